package ru.lanvera.lanvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Loyalty card: balance, registration and activation against the gateway stand-in. */
public class CardTest extends AppTestBase {

    /**
     * ARGB text colors for invalid, neutral and accepted input. They are compared with
     * getCurrentTextColor, so they must equal the app's values exactly.
     */
    private static final int RED = 0xFFE0969C, WHITE = 0xFFFFFFFF, GREEN = 0xFF00FF00;

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private int color(int id) {
        return field(id).getCurrentTextColor();
    }

    /**
     * Robolectric keeps the latest toast of the whole test, so this may be one shown earlier.
     * waitToast polls for an exact match instead.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    private void openCard() {
        click(R.id.left_menu_card);
    }

    /**
     * Position 0 is the gold card and 1 the blue one. The idle lets the spinner's selection
     * handling run before the next step.
     */
    private void chooseGold(boolean gold) {
        ((Spinner) activity.findViewById(R.id.choose_card)).setSelection(gold ? 0 : 1);
        idle();
    }

    /** Picks the card type, types the number, presses Check and waits for the answer. */
    private void check(boolean gold, String number) {
        chooseGold(gold);
        field(R.id.card_number).setText(number);
        click(R.id.balance_pick_but);
        // The check button is disabled while a request runs and enabled again when the answer
        // arrives, so its enabled state marks the end.
        waitFor("balance answer", () -> activity.findViewById(R.id.balance_pick_but).isEnabled());
    }

    /** Types into a registration field, then moves the focus on, as leaving the field does. */
    private void leave(int id, String text) {
        // Focusing first makes the text go into a focused field. Moving the focus to another field
        // then triggers the app's check on leaving: the first name hands focus to the last name,
        // and every other field hands it to the first name.
        field(id).requestFocus();
        field(id).setText(text);
        field(id == R.id.card_reg_fname ? R.id.card_reg_lname : R.id.card_reg_fname).requestFocus();
        idle();
    }

    /**
     * The picker's month is zero-based, hence the minus one. The positive button hands the date to
     * the app's listener.
     */
    private void pickDate(LocalDate date) {
        click(R.id.card_reg_date);
        DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types letters into an address field and picks the first suggestion of the autocomplete server. */
    private void suggest(int id, String letters) {
        AutoCompleteTextView v = (AutoCompleteTextView) activity.findViewById(id);
        v.requestFocus();
        v.setText(letters);
        // Suggestions arrive from the server asynchronously. Once the popup shows, the first entry
        // is selected, and the wait ends when selection 0 holds.
        waitFor("suggestions for " + letters, () -> {
            if (v.isPopupShowing()) v.setListSelection(0);
            return v.getListSelection() == 0;
        });
        // performCompletion fills the field from the selected suggestion, as a tap on it would.
        v.performCompletion();
        idle();
    }

    /** Opens registration from the picker and fills every field rightly for this gold card. */
    private void fillForm(String card) {
        // With these letters registerGoldCardWithAddressFromSuggestions expects the street
        // Тверская and the index 125009.
        fillForm(card, "Тв");
    }

    /** The same, picking the first street that starts with these letters. */
    private void fillForm(String card, String street) {
        openCard();
        click(R.id.balance_pick_reg);
        // Entering the number through leave runs the server card check on focus loss; GREEN means
        // the card was accepted.
        leave(R.id.card_reg_number, card);
        waitFor("card accepted", () -> color(R.id.card_reg_number) == GREEN);
        field(R.id.card_reg_lname).setText("Иванова");
        field(R.id.card_reg_fname).setText("Анна");
        // A birth date well inside the ages the form accepts; registrationFieldChecks shows dates
        // outside them being pulled back.
        pickDate(LocalDate.of(1990, 5, 15));
        field(R.id.card_reg_phone).setText("8 (999) 555-55-55");
        suggest(R.id.card_reg_city, "Мо");
        suggest(R.id.card_reg_street, street);
    }

    /** Presses Register and waits for the "code sent by SMS" dialog. */
    private AlertDialog register() {
        // getLatestAlertDialog keeps returning old dialogs, so the previous one is remembered to
        // detect that a new dialog appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.card_reg_but);
        waitFor("sms dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void goldCardBalanceRefreshRulesAndAnotherCard() {
        launch();
        openCard();
        check(true, "1234");
        assertTrue(activity.findViewById(R.id.card_balance).isShown());
        assertEquals("48 250", text(R.id.card_balance));
        assertEquals("1 000", text(R.id.card_bonus));
        assertEquals("0 баллов Kenzo", text(R.id.balance_kenzo));
        assertEquals("300 баллов Sisley", text(R.id.balance_orhid));
        assertEquals("250 баллов Givenchy", text(R.id.balance_key));

        click(R.id.menu_upd_balance);
        // Right after the click, even after idle, the progress circle is VISIBLE because the
        // answer is not back yet. It turns GONE when the reload finishes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circleProgressBalance).getVisibility());
        waitFor("refreshed", () -> activity.findViewById(R.id.circleProgressBalance).getVisibility() == View.GONE);
        assertEquals("48 250", text(R.id.card_balance));

        click(R.id.balance_rules);
        Intent rules = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardRulesActivity.class.getName(), rules.getComponent().getClassName());
        // The started Intent only records the request, so the activity is built from it separately
        // to check that its WebView loads the rules_body string.
        CardRulesActivity shown = Robolectric.buildActivity(CardRulesActivity.class, rules).setup().get();
        assertEquals(shown.getString(R.string.rules_body),
                shadowOf((android.webkit.WebView) shown.findViewById(R.id.rulesContent)).getLastLoadDataWithBaseURL().data);

        click(R.id.balance_another);
        assertTrue(activity.findViewById(R.id.balance_pick_but).isShown());
        assertEquals("", text(R.id.card_number));
        // Leaving and coming back must keep the empty picker rather than restore the dropped card.
        click(R.id.left_menu_news);
        openCard();
        assertTrue(activity.findViewById(R.id.balance_pick_but).isShown());
    }

    @Test
    public void balanceAnswersOfBlockedUnregisteredUnusedAndUnknownCards() {
        launch();
        openCard();
        check(false, "2000000000035");
        assertEquals(activity.getString(R.string.card_error_blocked), toast());
        assertEquals(RED, color(R.id.card_number));
        check(true, "2345");
        assertEquals(activity.getString(R.string.card_error_unregistered), toast());
        check(false, "2000000000028");
        assertEquals(activity.getString(R.string.card_error_no_shops), toast());
        // the server's own text; the short gold number went out with its offset
        check(true, "9999");
        assertEquals("Карта 99900009999 не найдена", toast());
        // After an unknown card the picker stays on screen instead of a balance.
        assertTrue(activity.findViewById(R.id.balance_pick_but).isShown());
    }

    @Test
    public void cardNumberRangesForGoldAndBlue() {
        launch();
        openCard();
        EditText number = field(R.id.card_number);
        chooseGold(true);
        // Gold numbers are valid from 1000 to 6000000 inclusive: 999 and 6000001 turn RED, while
        // both bounds stay WHITE.
        String[][] gold = {{"999", "r"}, {"1000", "w"}, {"6000000", "w"}, {"6000001", "r"}};
        for (String[] c : gold) {
            number.setText(c[0]);
            assertEquals(c[0], c[1].equals("r") ? RED : WHITE, number.getCurrentTextColor());
        }
        // A nine-digit entry is cut to its first eight characters, so the gold field limits
        // length.
        number.setText("123456789");
        assertEquals("12345678", text(R.id.card_number));
        chooseGold(false);
        // Blue numbers need thirteen digits: twelve nines are RED, while 1000000000000 and
        // 9999999999999 are WHITE.
        String[][] blue = {{"999999999999", "r"}, {"1000000000000", "w"}, {"9999999999999", "w"}};
        for (String[] c : blue) {
            number.setText(c[0]);
            assertEquals(c[0], c[1].equals("r") ? RED : WHITE, number.getCurrentTextColor());
        }
        // Switching the type checks the current number again; this thirteen-digit number is
        // outside the gold range.
        chooseGold(true);
        assertEquals("a blue number is out of the gold range", RED, number.getCurrentTextColor());
        // An invalid number gives only a toast and sends no request, so the button stays enabled.
        click(R.id.balance_pick_but);
        assertEquals(activity.getString(R.string.card_error_number), toast());
        assertTrue("no request", activity.findViewById(R.id.balance_pick_but).isEnabled());
        // Lets 2.1 seconds of wall time pass before the button is pressed again.
        settle(2100);
        // An empty field gets its own toast, different from the one for an out-of-range number.
        number.setText("");
        click(R.id.balance_pick_but);
        assertEquals(activity.getString(R.string.balance_enter_card), toast());
    }

    @Test
    public void rememberedCardAfterLeavingAndRelaunch() {
        launch();
        openCard();
        check(false, "2000000000011");
        // Switching to another screen and back keeps the balance that was shown.
        click(R.id.left_menu_news);
        openCard();
        assertTrue(activity.findViewById(R.id.card_balance).isShown());
        assertEquals("15 430", text(R.id.card_balance));

        // A new activity must bring the stored card back. Its balance may arrive later, so it is
        // awaited.
        controller.pause().stop().destroy();
        launch();
        openCard();
        waitFor("restored balance", () -> activity.findViewById(R.id.card_balance) != null
                && "15 430".equals(text(R.id.card_balance)));
        assertTrue(activity.findViewById(R.id.card_balance).isShown());
    }

    @Test
    public void restoredBlueCardIsCheckedAsBlueWhileTheSpinnerShowsGold() {
        launch();
        openCard();
        check(false, "2000000000042");
        assertEquals("3 200", text(R.id.card_balance));
        // Passes only if a new activity brings back this blue card's balance of 3 200 by itself.
        controller.pause().stop().destroy();
        launch();
        openCard();
        waitFor("restored balance", () -> "3 200".equals(text(R.id.card_balance)));
    }

    @Test
    public void registerGoldCardWithAddressFromSuggestions() {
        launch();
        fillForm("5001");
        // The postal index was never typed, so it must have been filled in from the chosen street.
        assertEquals("Москва", text(R.id.card_reg_city));
        assertEquals("Тверская", text(R.id.card_reg_street));
        assertEquals("125009", text(R.id.card_reg_idx));

        AlertDialog sent = register();
        assertEquals("Код подтверждения отправлен по sms", shadowOf(sent).getMessage().toString());
        assertNotNull(Backend.smsCode("5001"));
        // Confirming the dialog leads to the activation screen, with the card number already
        // filled in.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.ab_title_active), text(R.id.menu_title));
        assertEquals("5001", text(R.id.card_code_card));
    }

    @Test
    public void namesWithYoAndAStreetOfSeveralWords() {
        launch();
        fillForm("5004", "Бо");
        // Changing the last name to one with ё after filling still lets the registration through,
        // as the recorded SMS code shows, with a street of several words.
        field(R.id.card_reg_lname).setText("Фёдорова");
        assertEquals("Большая Ордынка", text(R.id.card_reg_street));
        register();
        assertNotNull(Backend.smsCode("5004"));
    }

    @Test
    public void citySuggestionsFollowTheTypedText() {
        launch();
        openCard();
        click(R.id.balance_pick_reg);
        AutoCompleteTextView city = (AutoCompleteTextView) activity.findViewById(R.id.card_reg_city);
        city.requestFocus();
        city.setText("Мо");
        // Two letters bring two cities from the server.
        waitFor("Москва and Можайск", () -> city.getAdapter().getCount() == 2);
        Backend.stop(); // only the app's own filtering answers from here
        city.setText("Мож");
        waitFor("Можайск alone", () -> city.getAdapter().getCount() == 1);
        // Shortening the text must widen the list back to two without the server, so the filter
        // still holds the first full answer.
        city.setText("Мо");
        waitFor("both again", () -> city.getAdapter().getCount() == 2);
    }

    @Test
    public void registrationFieldChecks() {
        launch();
        fillForm("5003");
        // Latin letters turn the last name RED while typing, before the focus leaves.
        field(R.id.card_reg_lname).requestFocus();
        field(R.id.card_reg_lname).setText("Ivanova");
        assertEquals("Latin while typing", RED, color(R.id.card_reg_lname));
        // A hyphenated name and one with ё are accepted. Moving the focus out of the last name
        // checks it again on leaving, and it stays RED.
        leave(R.id.card_reg_fname, "Анна-Мария");
        assertEquals(GREEN, color(R.id.card_reg_fname));
        assertEquals("Latin on leaving", RED, color(R.id.card_reg_lname));
        leave(R.id.card_reg_fname, "Алёна");
        assertEquals(GREEN, color(R.id.card_reg_fname));

        // Dates show as dd/MM/yyyy. Both limits keep the day and month that were picked and move
        // only the year.
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        LocalDate today = LocalDate.now();
        pickDate(today.minusYears(5));
        assertEquals("under 10 is held at 10", today.minusYears(10).format(shown), text(R.id.card_reg_date));
        pickDate(today.minusYears(90));
        assertEquals("over 80 is held at 80", today.minusYears(80).format(shown), text(R.id.card_reg_date));

        // A five-digit phone fails on leaving: a toast appears, and the label changes to show the
        // expected format.
        leave(R.id.card_reg_phone, "12345");
        assertEquals("Проверьте формат ввода телефона", toast());
        assertEquals("Телефон (+7 999 555 55 55)", text(R.id.card_reg_phone_label));
        // The international form with +7 and spaces turns the phone GREEN.
        leave(R.id.card_reg_phone, "+7 999 555 55 55");
        assertEquals(GREEN, color(R.id.card_reg_phone));

        // While typing, five digits stay WHITE because up to six may still come; on leaving, five
        // digits turn RED.
        field(R.id.card_reg_idx).requestFocus();
        field(R.id.card_reg_idx).setText("12345");
        assertEquals("up to six digits while typing", WHITE, color(R.id.card_reg_idx));
        leave(R.id.card_reg_idx, "12345");
        assertEquals(RED, color(R.id.card_reg_idx));

        settle(2100);
        click(R.id.card_reg_but);
        waitToast("Проверьте все поля");
        assertTrue(activity.findViewById(R.id.card_reg_but).isEnabled());
        assertNull("nothing was sent", Backend.smsCode("5003"));
    }

    @Test
    public void cardCheckCodesOnTheRegistrationForm() {
        launch();
        openCard();
        click(R.id.balance_pick_reg);
        // 1234 is in the gold range, so the server is asked. It answers with code 101, which has
        // its own toast, and the field turns RED.
        leave(R.id.card_reg_number, "1234");
        waitToast(activity.getString(R.string.card_error_code_101));
        assertEquals(RED, color(R.id.card_reg_number));
        // 999 is below the gold range, so it is rejected locally and the check spinner never
        // shows.
        leave(R.id.card_reg_number, "999");
        assertEquals("out of range, not asked", View.GONE, activity.findViewById(R.id.card_reg_number_spinner).getVisibility());
        assertEquals(RED, color(R.id.card_reg_number));
        leave(R.id.card_reg_number, "5003");
        waitFor("card accepted", () -> color(R.id.card_reg_number) == GREEN);
    }

    @Test
    public void activateWithTheSmsCode() {
        launch();
        fillForm("5002");
        register().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing activate with the code field empty only shows a toast, without asking the
        // server.
        click(R.id.card_code_but);
        assertEquals("Проверьте поля", toast());

        String code = Backend.smsCode("5002");
        // Enters a code that differs from the real one: 1111 when the real code is 0000, and 0000
        // otherwise.
        field(R.id.card_code_code).setText(code.equals("0000") ? "1111" : "0000");
        click(R.id.card_code_but);
        waitToast("Неверный код подтверждения");
        assertEquals(RED, color(R.id.card_code_code));

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        field(R.id.card_code_code).setText(code);
        click(R.id.card_code_but);
        // Success opens a further dialog, and confirming it returns to the balance picker.
        waitFor("activated", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.balance_pick_but).isShown());
        // The card is active now, so a gold check gets the no-purchases answer instead of
        // unregistered.
        check(true, "5002");
        assertEquals("active now, no purchases yet", activity.getString(R.string.card_error_no_shops), toast());
    }

    @Test
    public void lostConnection() {
        launch();
        openCard();
        check(false, "2000000000011");
        // With the backend stopped, a refresh shows the connection toast, keeps the refresh
        // control enabled with its off icon, and leaves the old balance shown.
        Backend.stop();
        click(R.id.menu_upd_balance);
        waitToast(activity.getString(R.string.inet_connection));
        assertTrue(activity.findViewById(R.id.menu_upd_balance).isEnabled());
        assertEquals(R.drawable.ic_action_refresh_off,
                shadowOf(((ImageView) activity.findViewById(R.id.menu_upd_balance)).getDrawable()).getCreatedFromResId());
        assertEquals("15 430", text(R.id.card_balance));

        // activation: the SOAP client reports a lost connection too
        click(R.id.balance_reg);
        // Reaches the code form straight from the card screen, without filling in a registration.
        click(R.id.card_get_bef);
        field(R.id.card_code_card).setText("5001");
        field(R.id.card_code_code).setText("1234");
        settle(2100);
        // Clears earlier toasts, since the refresh failure left the same text and the wait would
        // otherwise match it.
        ShadowToast.reset();
        click(R.id.card_code_but);
        waitToast(activity.getString(R.string.inet_connection));
        assertEquals(activity.getString(R.string.ab_title_active), text(R.id.menu_title));
    }

    @Test
    public void connectionLostWhileRegistering() {
        launch();
        fillForm("5003");
        Backend.setRegistrationDropped(true);
        click(R.id.card_reg_but);
        waitToast(activity.getString(R.string.inet_connection));
        assertTrue("the form is usable again", field(R.id.card_reg_lname).isEnabled());
    }
}
