/*
 * Drives FramesActivity with the side menu, hardware keys, touches and list taps, then checks
 * titles, icons, toasts, dialogs, started intents and stored choices. The list helpers work
 * together: values reads one key from each data row between headers and footers, checked joins the
 * names whose check flag is true, and choose taps a row by name or by position. Saved cities are
 * read back through a fresh RGDB over the application. Client-day offers are compared as one flat
 * list, with date headers formatted the way the app formats days sitting between brands. Analytics
 * are checked through Robolectric's log under the FlurryAgent and GAv2 tags.
 */
package ru.lanvera.lanvera;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.lanvera.lanvera.rgclasses.ProcessingListData;
import ru.lanvera.lanvera.rgclasses.RGDB;

/** Side menu and back, About, city choices, client days, city from GPS, analytics. */
public class MenuCityClientDaysTest extends AppTestBase {

    /** The user touches the screen: the window is in touch mode. */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void offersBack() {
        // Turns off the past-only client days switch after each test, because one test turns it
        // on.
        Backend.setClientDaysPast(false);
    }

    @Test
    public void menuButtonAndKeyToggleMenuRowsOpenScreensAndLightIcons() {
        launch();
        // The menu opens and closes from the action-bar button and from the MENU key alike.
        click(R.id.ab_menu);
        assertTrue(menuShown());
        click(R.id.ab_menu);
        assertFalse(menuShown());
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(menuShown());
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(menuShown());

        // Each row lists the menu entry, its icon view, the lit icon drawable, and the title its
        // screen shows.
        int[][] rows = {
                {R.id.left_menu_promo, R.id.left_menu_promo_img, R.drawable.menu_promo_on, R.string.ab_title_promo},
                {R.id.left_menu_shops, R.id.left_menu_shops_img, R.drawable.menu_shops_on, R.string.ab_title_shops},
                {R.id.left_menu_card, R.id.left_menu_card_img, R.drawable.menu_card_on, R.string.ab_title_card},
                {R.id.left_menu_client, R.id.left_menu_client_img, R.drawable.menu_client_days_on, R.string.about_client_city},
                {R.id.left_menu_about, R.id.left_menu_about_img, R.drawable.menu_about_on, R.string.ab_title_about},
                {R.id.left_menu_news, R.id.left_menu_news_img, R.drawable.menu_news_on, R.string.ab_title_news}};
        for (int[] row : rows) {
            key(KeyEvent.KEYCODE_MENU);
            click(row[0]);
            assertFalse(menuShown());
            assertEquals(s(row[3]), title());
            for (int[] other : rows) {
                ImageView icon = (ImageView) activity.findViewById(other[1]);
                // Only the chosen row's icon uses its lit drawable; every other icon must not.
                assertEquals(other == row, shadowOf(icon.getDrawable()).getCreatedFromResId() == other[2]);
            }
        }
    }

    @Test
    public void backStepsInsideScreensThenOpensMenuWarnsAndQuitsWithinFourSeconds() {
        launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.newsPager);
        // Back first steps the news pager back to page 0 before doing anything else.
        pager.setCurrentItem(1, false);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, pager.getCurrentItem());

        openMenuRow(R.id.left_menu_card);
        click(R.id.balance_pick_reg);
        assertEquals(s(R.string.ab_title_reg), title());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(s(R.string.ab_title_card), title());

        openMenuRow(R.id.left_menu_client);
        click(R.id.client_days_settings);
        click(R.id.news_city);
        assertEquals(s(R.string.about_news_city), title());
        // Back leaves the screens in reverse order: news city list, then About, then client days,
        // with the menu still closed.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(s(R.string.ab_title_about), title());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(s(R.string.about_client_city), title());
        assertFalse(menuShown());

        // At top level the first back opens the menu, and with the menu open the next back shows a
        // warning toast.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(menuShown());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(s(R.string.back_but_message), ShadowToast.getTextOfLatestToast());
        // Waiting 4.3 seconds lets the four-second window lapse. The next back only warns again,
        // making a second toast without finishing, and a back right after it finishes the
        // activity.
        settle(4300);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutLinksOpenBrowserPhoneAsksThenDialsShareOpensChooser() {
        launch();
        openMenuRow(R.id.left_menu_about);
        // Each link view must start a VIEW intent that carries exactly its address.
        Object[][] links = {
                {R.id.about_site, "http://www.cosmetics-chain.example/"},
                {R.id.about_shop, "http://shop.cosmetics-chain.example/"},
                {R.id.vk_link, "http://vk.com/cosmeticschain"},
                {R.id.fb_link, "http://www.facebook.com/pages/КОСМЕТИКС/000000000000000"},
                {R.id.tw_link, "https://twitter.com/CosmeticsChain"},
                {R.id.logo_mobileup, "http://app-studio.example/"}};
        for (Object[] link : links) {
            tap((Integer) link[0]);
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link[1], browser.getData().toString());
            // Replays the return from the browser so the next tap meets a resumed activity.
            comeBack();
        }

        // The phone entry asks first and starts no intent until the positive button; only then
        // does a DIAL intent follow.
        tap(R.id.about_phone);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.call_to_lanvera), shadowOf(ask).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8-800-000-00-00", dial.getData().toString());

        tap(R.id.about_share);
        // Share starts a chooser. The SEND intent sits in its EXTRA_INTENT extra and its text
        // carries a store link.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://play.google.com/store/apps/details?id="));
    }

    @Test
    public void newsCityChoiceIsSavedCheckedAndReloadsNewsAndPromo() {
        launch();
        ListView news = list(R.id.list_news);
        // With all cities chosen, news has six rows.
        waitFor("news", () -> rows(news) == 6);
        openMenuRow(R.id.left_menu_about);
        click(R.id.news_city);
        ListView cities = cities(activity.citiesNewsView);
        // Four fixed news cities, with all cities checked before any choice.
        assertEquals(asList("Москва", "Санкт-Петербург", "Регионы", "Все города"), values(cities, "name"));
        assertEquals("Все города", checked(cities));

        // Choosing Moscow cuts news to four rows whose regions name Moscow or all regions, and the
        // choice is checked when the list reopens.
        choose(cities, "Москва");
        assertEquals("Москва", text(R.id.news_city_name));
        waitFor("news of Moscow", () -> rows(news) == 4);
        assertRegions(news, "Москва");
        key(KeyEvent.KEYCODE_BACK);
        click(R.id.news_city);
        assertEquals("Москва", checked(cities));

        // The same city filters promotions as well.
        openMenuRow(R.id.left_menu_promo);
        ListView promo = list(R.id.list_promo);
        waitFor("promotions of Moscow", () -> rows(promo) == 4);
        assertRegions(promo, "Москва");

        openMenuRow(R.id.left_menu_about);
        click(R.id.news_city);
        // Going back to all cities brings both lists back to six rows.
        choose(cities, "Все города");
        waitFor("all news", () -> rows(news) == 6);
        waitFor("all promotions", () -> rows(promo) == 6);
    }

    @Test
    public void clientCitiesFromServerMoscowPetersburgFirstChoiceSaved() {
        launch();
        openMenuRow(R.id.left_menu_about);
        click(R.id.client_city);
        ListView cities = cities(activity.citiesClientView);
        // Client cities come from the server with Moscow and Petersburg first, and none is checked
        // before a choice.
        waitFor("client cities", () -> rows(cities) == 4);
        assertEquals(asList("Москва", "Санкт-Петербург", "Екатеринбург", "Новосибирск"), values(cities, "name"));
        assertEquals("", checked(cities));

        choose(cities, "Екатеринбург");
        assertEquals("Екатеринбург", text(R.id.client_city_name));
        key(KeyEvent.KEYCODE_BACK);
        click(R.id.client_city);
        assertEquals("Екатеринбург", checked(cities));
        // The choice is stored in the database as well as shown on the screen.
        assertEquals("Екатеринбург", db().getCityClientName());
    }

    @Test
    public void clientCitiesWithoutConnectionStopTheirSpinner() {
        launch();
        Backend.stop();
        openMenuRow(R.id.left_menu_about);
        click(R.id.client_city);
        // Without a connection the city list shows the connection toast and hides its progress
        // circle.
        waitFor("connection toast", () -> s(R.string.inet_connection).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertFalse(activity.citiesClientView.findViewById(R.id.circleProgressCities).isShown());
    }

    @Test
    public void clientDaysOfCityFromTodayByDatePullRequestAndCityBlock() {
        launch();
        clientCity("Москва");
        openMenuRow(R.id.left_menu_client);
        // Moscow gives seven rows: three date headers, for today, three days on and ten days on,
        // and four offers under them.
        waitFor("client days", () -> rows(clientDays()) == 7);
        assertEquals(moscowOffers(), offers());
        assertEquals(s(R.string.client_days_main_city) + " Москва", text(R.id.client_user_city));

        // A pull when nothing has changed on the server shows a toast and leaves the list as it
        // was.
        pull();
        waitFor("nothing new", () -> s(R.string.client_days_not_new_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(moscowOffers(), offers());

        // The request button opens a chooser for a mail intent. Its mailto address and the end of
        // its body come from resources, with the city added.
        click(R.id.client_days_start);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:" + s(R.string.client_days_email_email)));
        assertTrue(mail.getData().toString().endsWith(s(R.string.client_days_email_body) + " Москва"));

        // Settings jumps to About, and back returns to the client days with the list shown.
        click(R.id.client_days_settings);
        assertEquals(s(R.string.ab_title_about), title());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(s(R.string.about_client_city), title());
        assertTrue(clientDays().isShown());
    }

    @Test
    public void clientDaysTakeChangesNotUpdatedForPastOnlyEmptyForNone() {
        launch();
        clientCity("Москва");
        openMenuRow(R.id.left_menu_client);
        waitFor("client days", () -> rows(clientDays()) == 7);
        RGDB db = db();
        // Swaps a stored offer for a copy with another brand, so the stored data no longer matches
        // the server's.
        HashMap<String, Object> clarins = db.getsItemsFromClientDays().get(1), stale = new HashMap<>(clarins);
        db.deleteFromClientDays(asList(clarins));
        stale.put("brand", "Старое предложение");
        db.addItemToClientDays(asList(stale));

        // The pull must take the server's changes: the real offer comes back and the stale copy
        // goes.
        pull();
        waitFor("what changed taken", () -> {
            String offers = db.getsItemsFromClientDays().toString();
            return offers.contains("Clarins") && !offers.contains("Старое");
        });
        assertEquals(moscowOffers(), offers());

        // When the server has only past days, the not-updated block replaces the list.
        Backend.setClientDaysPast(true);
        pull();
        waitFor("not updated block", () -> activity.findViewById(R.id.client_promos_still_not_update).isShown());
        assertFalse(clientDays().isShown());

        Backend.setClientDaysPast(false);
        // A city with no offers shows the empty block and still names the chosen city.
        clientCity("Новосибирск");
        openMenuRow(R.id.left_menu_client);
        waitFor("empty block", () -> activity.findViewById(R.id.client_promos_empty).isShown());
        assertEquals(s(R.string.client_days_main_city) + " Новосибирск", text(R.id.client_user_city));
    }

    @Test
    public void requestWithoutClientCityOnlySaysChooseOne() {
        launch();
        openMenuRow(R.id.left_menu_client);
        // With no client city chosen, the request only asks for a city in a toast and starts
        // nothing.
        click(R.id.client_days_start);
        assertEquals(s(R.string.client_days_choose_city), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gpsCityYesSavesReloadsNewsAndBecomesClientCity() {
        // The device reports Moscow before launch, so on start the app asks whether that is the
        // user's city.
        deviceAt(55.75, 37.61, "Москва");
        launch();
        ListView news = list(R.id.list_news);
        // Yes saves Moscow for news, giving four rows and no hint. It also saves Moscow for client
        // days, giving seven rows, and as the client city.
        answerGpsCity("МОСКВА", AlertDialog.BUTTON_POSITIVE);
        waitFor("news of Moscow", () -> rows(news) == 4);
        assertRegions(news, "Москва");
        assertFalse(hint(R.id.list_news).isShown());

        openMenuRow(R.id.left_menu_client);
        waitFor("client days of Moscow", () -> rows(clientDays()) == 7);
        openMenuRow(R.id.left_menu_about);
        assertEquals("Москва", text(R.id.client_city_name));
        click(R.id.news_city);
        assertEquals("Москва", checked(cities(activity.citiesNewsView)));
    }

    @Test
    public void gpsCityElsewhereIsRegionsAndNoKeepsCityWithHint() {
        // A city that is not in the news list counts as Regions, which has three news rows.
        deviceAt(55.79, 49.12, "Казань");
        launch();
        answerGpsCity("КАЗАНЬ", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Регионы", db().getCityNewsName());
        ListView news = list(R.id.list_news);
        waitFor("news of the regions", () -> rows(news) == 3);

        // Relaunching in Moscow and answering no keeps Regions and shows the hint.
        controller.pause().stop().destroy();
        deviceAt(55.75, 37.61, "Москва");
        launch();
        answerGpsCity("МОСКВА", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Регионы", db().getCityNewsName());
        waitFor("hint", () -> hint(R.id.list_news).isShown());
    }

    @Test
    public void noCityHintOnNewsAndPromoSwipeHidesTapOpensAbout() {
        // With location off there is no city, so the news shows the choose-city hint.
        locationOff();
        launch();
        View newsHint = hint(R.id.list_news);
        waitFor("hint on news", newsHint::isShown);
        ListView news = list(R.id.list_news);
        // The swipe is repeated inside the wait until one of them hides the hint.
        waitFor("a swipe hides the hint", () -> {
            swipe(news);
            return !newsHint.isShown();
        });

        // A new activity shows the hint on promotions again. Tapping it opens About and hides it,
        // and back from the news city list returns to About.
        controller.pause().stop().destroy();
        launch();
        openMenuRow(R.id.left_menu_promo);
        View promoHint = hint(R.id.list_promo);
        waitFor("hint on promotions", promoHint::isShown);
        promoHint.performClick();
        idle();
        assertEquals(s(R.string.ab_title_about), title());
        assertFalse(promoHint.isShown());
        click(R.id.news_city);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(s(R.string.ab_title_about), title());
    }

    @Test
    public void geocoderWithoutAnswerMeansNoCityWithHint() {
        deviceAt(55.75, 37.61, "");
        // Overrides the address deviceAt set with a null answer, which the app must treat as no
        // city.
        DeviceGeocoder.addresses = null;
        launch();
        waitFor("hint on news", hint(R.id.list_news)::isShown);
    }

    @Test
    public void screensShopPicksAndLinksReachFlurryAndAnalytics() {
        // Installed before launch so that the app's Play services check finds the package.
        playServices();
        launch();
        // Analytics calls show up as log lines under the two tags; a session start and an activity
        // start appear on launch.
        assertTrue(logged("FlurryAgent", "onStartSession(") && logged("GAv2", "EasyTracker.activityStart("));
        openMenuRow(R.id.left_menu_client);
        openMenuRow(R.id.left_menu_shops);
        for (int screen : new int[] {R.string.menu_news, R.string.menu_client, R.string.menu_shops}) {
            assertTrue(logged("FlurryAgent", "logEvent(" + s(screen) + ")"));
        }
        ListView shops = list(R.id.list_shops);
        waitFor("shops", () -> rows(shops) > 0);
        // Tapping a shop logs an event that carries its address.
        choose(shops, 1);
        assertTrue(logged("GAv2", "Магазин по адресу: "));

        openMenuRow(R.id.left_menu_news);
        ListView news = list(R.id.list_news);
        waitFor("news", () -> rows(news) > 0);
        choose(news, 1);
        // Opening the first news item logs a view event with its link.
        waitFor("a news view", () -> logged("GAv2", "Просмотр новости по ссылке: http://www.shop.example/news/1?mobile=2"));

        openMenuRow(R.id.left_menu_card);
        ((Spinner) activity.findViewById(R.id.choose_card)).setSelection(1);
        ((TextView) activity.findViewById(R.id.card_number)).setText("2000000000011");
        click(R.id.balance_pick_but);
        waitFor("a balance check", () -> logged("GAv2", "Баланс по синей"));

        openMenuRow(R.id.left_menu_about);
        tap(R.id.about_site);
        comeBack();
        tap(R.id.about_shop);
        assertTrue(logged("GAv2", "Переход на оффициальный сайт") && logged("GAv2", "Переход в интернет-магазин"));
        // Pausing and stopping must end the session and the tracked activity.
        controller.pause().stop();
        assertTrue(logged("FlurryAgent", "onEndSession(") && logged("GAv2", "EasyTracker.activityStop("));
    }

    // ---- helpers ----

    private String s(int id) {
        return activity.getString(id);
    }

    private String title() {
        return text(R.id.menu_title);
    }

    private RGDB db() {
        // A fresh RGDB over the application reads back what the app stored.
        return new RGDB(RuntimeEnvironment.getApplication());
    }

    private boolean menuShown() {
        // The news entry belongs to the side menu, so whether it is shown tells whether the menu
        // is open.
        return activity.findViewById(R.id.left_menu_news).isShown();
    }

    /** A hardware key as the window hands it on: down and up to the decor view. */
    private void key(int code) {
        // Sends down and then up to the decor view, so the activity's key handling sees a whole
        // press.
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    private void openMenuRow(int row) {
        click(R.id.ab_menu);
        click(row);
    }

    /** A tap on a view the user can reach (enabled). */
    private void tap(int id) {
        assertTrue(activity.findViewById(id).isEnabled());
        click(id);
    }

    /** Back from the browser, dialer or chooser. */
    private void comeBack() {
        // Replays returning from another app: pause, stop, restart, start and resume.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    private ListView cities(View screen) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.cities_list)).getRefreshableView();
        // The city list fills after its screen opens, so callers get it only once it has rows.
        waitFor("city rows", () -> rows(list) > 0);
        return list;
    }

    /** The value under key of each row; a section header as it is. */
    private List<Object> values(ListView list, String key) {
        List<Object> out = new ArrayList<>();
        // Walks only the data rows: it starts at the first position after the headers and covers
        // rows(list) positions.
        for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + rows(list); i++) {
            Object item = list.getItemAtPosition(i);
            out.add(item instanceof HashMap ? ((HashMap<?, ?>) item).get(key) : item);
        }
        return out;
    }

    private String checked(ListView list) {
        List<String> out = new ArrayList<>();
        List<Object> names = values(list, "name"), checks = values(list, "check");
        // Names and checks line up by index because both are read from the same rows.
        for (int i = 0; i < names.size(); i++) if (Boolean.TRUE.equals(checks.get(i))) out.add((String) names.get(i));
        return String.join(",", out);
    }

    private void choose(ListView list, String name) {
        // indexOf counts from the first data row, so the header count is added back to get the
        // list position.
        choose(list, values(list, "name").indexOf(name) + list.getHeaderViewsCount());
    }

    /** A tap on a row, with the row's own view. */
    private void choose(ListView list, int position) {
        // Passes the adapter's own view for the row and uses the position as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private void clientCity(String name) {
        openMenuRow(R.id.left_menu_about);
        click(R.id.client_city);
        choose(cities(activity.citiesClientView), name);
        key(KeyEvent.KEYCODE_BACK);
    }

    private void assertRegions(ListView list, String city) {
        for (Object region : values(list, "region")) {
            // Every row's region must contain either the city or the all-regions text.
            assertTrue((String) region, ((String) region).matches(".*(" + city + "|" + s(R.string.news_promo_all_regions) + ").*"));
        }
    }

    private PullToRefreshListView clientDaysPull() {
        return (PullToRefreshListView) activity.findViewById(R.id.client_promos_list);
    }

    private ListView clientDays() {
        return clientDaysPull().getRefreshableView();
    }

    private List<Object> offers() {
        return values(clientDays(), "brand");
    }

    private List<Object> moscowOffers() {
        // Headers and brands in list order; day must format each date exactly as the app does.
        return asList(day(0), "Givenchy", "Kenzo", day(3), "Clarins", day(10), "Lancome");
    }

    private String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Day of month, then the month name from the app's MONTHS table, then the year. Calendar
        // months are zero-based and index that table directly.
        return c.get(Calendar.DAY_OF_MONTH) + " " + ProcessingListData.MONTHS[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    /** A finger pulls the client days down from their top. */
    private void pull() {
        PullToRefreshListView ptr = clientDaysPull();
        // A pull only counts once the list is idle at its top, so no pull starts during a running
        // refresh.
        waitFor("the list idle at its top", () -> !ptr.isRefreshing() && ptr.getScrollY() == 0 && ptr.getRefreshableView().getFirstVisiblePosition() == 0);
        touch(ptr, MotionEvent.ACTION_DOWN, 5);
        // Moves from y 25 to 605 in 20 px steps, which is 30 moves and a 600 px drag from the
        // starting 5, enough to start a refresh.
        for (int y = 25; y <= 605; y += 20) touch(ptr, MotionEvent.ACTION_MOVE, y);
        touch(ptr, MotionEvent.ACTION_UP, 605);
        assertTrue(ptr.isRefreshing());
        idle();
    }

    /** A finger drags up a third of the screen on the list. */
    private void swipe(ListView list) {
        // Drags from half the screen height up to a sixth, a third of the height. On a 1200 px
        // screen that is 600 to 200.
        float h = activity.getResources().getDisplayMetrics().heightPixels;
        touch(list, MotionEvent.ACTION_DOWN, h / 2);
        touch(list, MotionEvent.ACTION_MOVE, h / 6);
        touch(list, MotionEvent.ACTION_UP, h / 6);
        idle();
    }

    private void touch(View v, int action, float y) {
        // Down time and event time are the same instant, and x is fixed at 50.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, y, 0));
    }

    private void answerGpsCity(String city, int button) {
        waitFor("your city?", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question is the resource text, a newline, the city in capitals, and a question mark.
        assertEquals(s(R.string.city_news_promo_gps_your_city) + "\n" + city + "?", shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        idle();
        // Forgets shown dialogs so a later call waits for a new question instead of finding this
        // one.
        ShadowAlertDialog.reset();
    }

    private View hint(int fragmentId) {
        return activity.getSupportFragmentManager().findFragmentById(fragmentId).getView().findViewById(R.id.news_promo_settings_city);
    }

    private boolean logged(String tag, String text) {
        // Matches any log line that contains the text, so a prefix such as an event name is
        // enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }
}
