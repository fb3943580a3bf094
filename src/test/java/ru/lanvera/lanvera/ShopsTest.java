/*
 * Tests the shops screen: a list of shops with distance texts, normalised phones and dialling
 * through a confirm dialog; a map tab with markers and an info window; and the alerts shown when
 * location is off or Play Services is absent. Each test places the device with deviceAt or
 * locationOff, may enable Play Services, then launches and opens the screen by waiting for seven
 * rows. Row helpers add the list's header count, so row 0 is the first shop. find walks the view
 * tree to reach tabs and info windows by their text.
 */
package ru.lanvera.lanvera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shops list and the shops map, with the device in Moscow unless a test says otherwise. */
public class ShopsTest extends AppTestBase {

    /**
     * The number of shops served. Both the row count and the marker count are checked against it.
     */
    private static final int SHOPS = 7;

    @Test
    public void listSortedByDistancePullTellsGpsOnAndPhoneTapDials() {
        // Puts the device at central Moscow, so the rows sort by distance from there.
        deviceAt(55.7558, 37.6173, "Москва");
        playServices();
        launch();
        ListView shops = openShops();

        assertEquals(activity.getString(R.string.ab_title_shops), text(R.id.menu_title));
        assertEquals("ГУМ", field(shops, 0, R.id.shops_addr));
        assertEquals("м.Охотный ряд", field(shops, 0, R.id.shops_subway));

        // While location works, a top pull only shows the distance toast.
        pull(R.id.list_shops, true);
        waitFor("distance toast", () -> activity.getString(R.string.shop_distance).equals(ShadowToast.getTextOfLatestToast()));

        // The click goes to the row's on-screen child. Confirming the call dialog then starts a
        // dial intent with the normalised phone.
        rowView(shops, 0).findViewById(R.id.shops_phone_blk).performClick();
        answerCallDialog();
        assertDial("tel:+7(495)788-43-43");
    }

    @Test
    public void listShowsDistanceTextsInOrderAndNormalisedPhonesAndMarkersTheirSnippets() {
        deviceAt(55.7558, 37.6173, "Москва");
        playServices();
        launch();
        ListView shops = openShops();

        assertEquals(Arrays.asList("ГУМ", "ул. Тверская, д. 15", "ТЦ «Европейский»", "г. Зеленоград, корп. 1106",
                "ТРК «Галерея»", "Невский пр., д. 48", "ул. Светланская, д. 29"), column(shops, R.id.shops_addr));
        // Under a kilometre the distance shows in metres. Above that it shows kilometres with one
        // decimal, and past 999 km it reads ">999 км".
        assertEquals(Arrays.asList("291 м", "1.1 км", "3.5 км", "37.2 км", "633.0 км", "634.6 км", ">999 км"),
                column(shops, R.id.shops_dist));
        // The first of two numbers, spaces inside the brackets, " - " and plain spaces, no prefix
        // before the bracket, and no bracket at all (no "+7").
        assertEquals(Arrays.asList("+7(495)788-43-43", "+7(495)123-45-67", "+7(495)987-65-43", "+7(499)735-10-20",
                "+7(812)600-12-34", "+7(812)312-00-11", "8-800-100-20-30"), column(shops, R.id.shops_phone));

        Map<String, String> snippets = new HashMap<>();
        // Snippets are keyed by marker title, so a size of seven also shows that no two markers
        // share a title.
        for (Marker m : map().getMarkers()) snippets.put(m.getTitle(), m.getSnippet());
        assertEquals(SHOPS, snippets.size());
        // Markers take the number after the last "(" and are titled by street even when the shop has a name.
        assertEquals("Телефон: +7(495)123-45-68|Время работы: Пн-Вс 10:00-22:00", snippets.get("ул. Тверская, д. 15"));
        assertEquals("Телефон: +7(495)987-65-43|Время работы: Пн-Вс 10:00-22:00", snippets.get("пл. Киевского Вокзала, д. 2"));
        assertEquals("Телефон: +7(812)312-00-11|Время работы: Пн-Вс 10:00-22:00", snippets.get("Невский пр., д. 48"));
        // A shop without working hours gets a snippet that ends right after the bar.
        assertEquals("Телефон: +7(495)788-43-43|", snippets.get("Красная пл., д. 3"));
    }

    @Test
    public void mapTabShowsMarkersCentresOnPickedShopAndInfoWindowDials() {
        deviceAt(55.7558, 37.6173, "Москва");
        playServices();
        launch();
        ListView shops = openShops();
        GoogleMap map = map();
        waitFor("markers", () -> map.getMarkers().size() == SHOPS);
        ViewSwitcher content = (ViewSwitcher) activity.findViewById(R.id.shops_content);

        // The tabs switch the ViewSwitcher: the map is child 1 and the list is child 0.
        tab("НА КАРТЕ");
        assertEquals(1, content.getDisplayedChild());
        tab("СПИСКОМ");
        assertEquals(0, content.getDisplayedChild());

        // Tapping a row switches to the map, selects tab 1, and centres the camera at zoom 17 on
        // that shop's coordinates.
        tap(shops, 1);
        assertEquals(1, content.getDisplayedChild());
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(55.7634, map.getCameraTarget().latitude, 1e-9);
        assertEquals(37.6060, map.getCameraTarget().longitude, 1e-9);
        assertEquals(17f, map.getCameraZoom(), 0f);

        // The marker's info window is found by its street text under the map fragment's view, and
        // clicking it shows the bubble.
        find(activity.getSupportFragmentManager().findFragmentById(R.id.map).getView(), "ул. Тверская, д. 15").performClick();
        assertEquals("ул. Тверская, д. 15", text(R.id.bubble_addr));
        assertEquals("Телефон: +7(495)123-45-68", text(R.id.bubble_phone));
        assertEquals("Время работы: Пн-Вс 10:00-22:00", text(R.id.bubble_time));
        ((View) activity.findViewById(R.id.bubble_addr).getParent()).performClick();
        answerCallDialog();
        assertDial("tel:+7(495)123-45-68");
    }

    @Test
    public void gpsOffShowsUnknownDistancesToastAndDialogToLocationSettings() {
        locationOff();
        playServices();
        launch();
        ListView shops = openShops();

        // With location off, no distance can be worked out, so every row shows "?".
        for (String d : column(shops, R.id.shops_dist)) assertEquals("?", d);
        AlertDialog gps = waitForDialog(activity.getString(R.string.gps_alert_title), null);
        assertEquals(activity.getString(R.string.gps_alert_body), shadowOf(gps).getMessage().toString());
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The alert's positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        pull(R.id.list_shops, true);
        waitFor("GPS off toast", () -> activity.getString(R.string.shop_gps_error).equals(ShadowToast.getTextOfLatestToast()));
        // A pull shows the GPS-error toast and raises a new GPS alert, a different instance from
        // the one already answered.
        waitForDialog(activity.getString(R.string.gps_alert_title), gps);
    }

    @Test
    public void withoutPlayServicesAlertOffersInstallAndListTabStays() {
        deviceAt(55.7558, 37.6173, "Москва");
        launch();
        ListView shops = openShops();
        ViewSwitcher content = (ViewSwitcher) activity.findViewById(R.id.shops_content);

        // Play Services is never enabled in this test, so opening the shops screen raises the
        // install alert.
        AlertDialog first = waitForDialog("Google Play Services", null);
        assertEquals(activity.getString(R.string.google_service), shadowOf(first).getMessage().toString());
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent is aimed at the store package, using the Play Services details URL.
        assertEquals("http://play.google.com/store/apps/details?id=com.google.android.gms", install.getDataString());
        assertEquals("com.android.vending", install.getPackage());

        // The map tab is refused: the switcher and the navigation index stay on the list, and the
        // alert is shown again.
        tab("НА КАРТЕ");
        assertEquals(0, content.getDisplayedChild());
        assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
        waitForDialog("Google Play Services", first);

        // Tapping a row also fails to switch to the map without Play Services.
        tap(shops, 0);
        assertEquals(0, content.getDisplayedChild());
    }

    /** Stops the shops screen's five-minute refresh (the app's onPause), so it acts in no later test. */
    @After
    public void pause() {
        if (controller != null) controller.pause();
    }

    private ListView openShops() {
        click(R.id.left_menu_shops);
        ListView shops = list(R.id.list_shops);
        waitFor("shop rows", () -> rows(shops) == SHOPS);
        return shops;
    }

    private GoogleMap map() {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** One text view of each row, as the list's adapter fills it. */
    private List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // field builds each row fresh through the adapter, so rows that are off screen are read
        // too.
        for (int i = 0; i < rows(list); i++) out.add(field(list, i, id));
        return out;
    }

    /** The list's own view of a row on screen. */
    private View rowView(ListView list, int row) {
        // Children cover only the visible rows, headers included, so the child index is the header
        // count plus the row minus the first visible position.
        return list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
    }

    private void tap(ListView list, int row) {
        // The item position counts the headers, the same way rowView does.
        int pos = list.getHeaderViewsCount() + row;
        list.performItemClick(rowView(list, row), pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private String field(ListView list, int row, int id) {
        // With no convert view, the adapter builds a new row, so no reused view can carry over
        // stale text.
        View v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the action bar tab with this text. */
    private void tab(String label) {
        View tab = find(activity.getWindow().getDecorView(), label);
        ((View) tab.getParent()).performClick();
        idle();
    }

    /** The first text view with this text under v. */
    private View find(View v, String text) {
        // Depth-first search in child order that returns the first match. It returns null when
        // nothing under v has this text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void answerCallDialog() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be the call confirmation before its positive button is pressed.
        assertEquals(activity.getString(R.string.call_to_shop), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void assertDial(String uri) {
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(uri, dial.getDataString());
    }

    /** Waits for a shown dialog with this title other than previous. */
    private AlertDialog waitForDialog(String title, AlertDialog previous) {
        // Comparing against previous means a re-shown alert counts only if it is a new dialog
        // instance. String.valueOf turns a null title into "null", so a missing title fails the
        // check rather than throwing.
        waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
