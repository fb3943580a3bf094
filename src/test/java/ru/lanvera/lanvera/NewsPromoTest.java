/*
 * Drives the news and promotions screens end to end under Robolectric. Lists load from the
 * backend, pulls fetch newer or older items, and detail pages in a ViewPager show HTML, share text
 * and swipe on to further items. Failures show a try-again state. Each test launches the activity
 * and waits on the main looper for an expected row count or page HTML, then acts and asserts
 * again. Backend's detail-error flag and its stop and start calls create the failures. The helpers
 * read the WebView's last loaded data, tap rows after scrolling them in, and fake-drag the pager
 * while advancing the clock so its settle scroll finishes.
 */
package ru.lanvera.lanvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.lanvera.lanvera.rgclasses.ProcessingListData;
import ru.lanvera.lanvera.rgclasses.RGDB;
import ru.lanvera.lanvera.rgclasses.RGJson;

public class NewsPromoTest extends AppTestBase {

    @Test
    public void newsListLoadsAMonthThenOlderOnBottomPullAndSaysNoNewsOnTopPull() {
        launch();
        ListView news = list(R.id.list_news);
        // The first load shows six rows, and the database then holds the same six, so what is
        // shown has also been stored.
        waitFor("a month of news", () -> rows(news) == 6);
        assertEquals("Весенняя коллекция ароматов", title(news, 1));
        assertEquals(6, new RGDB(activity).getsItemsFromNews().size());

        // A pull with false adds three older items, so the list grows from six to nine and
        // position 9 holds the oldest.
        pull(R.id.list_news, false);
        waitFor("older news", () -> rows(news) == 9);
        assertEquals("Вечер ароматов Givenchy", title(news, 9));

        // With nothing newer on the server, this pull leaves all nine rows in place and only
        // raises the no-news toast.
        pull(R.id.list_news, true);
        waitFor("no news toast", () -> activity.getString(R.string.not_news).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(9, rows(news));
    }

    @Test
    public void recycledRowsOfItemsWithoutImagesKeepTheLogo() {
        launch();
        click(R.id.left_menu_promo);
        for (int id : new int[] {R.id.list_news, R.id.list_promo}) {
            ListView list = list(id);
            waitFor("rows", () -> rows(list) == 6);
            ImageLoader.getInstance().clearMemoryCache();
            // Row 1 is built fresh and then passed back as the convert view for row 3, so the
            // check sees what rebinding a reused row leaves in its image.
            View row = list.getAdapter().getView(1, null, list);
            list.getAdapter().getView(3, row, list);
            // Gives any pending image load time to finish before the drawable is read.
            settle(1000);
            ImageView image = (ImageView) row.findViewById(R.id.list_image);
            assertEquals(R.drawable.logo_transparent, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void storedNewsShowWithoutServerAndTopPullBringsNewerOnes() {
        // Seeds the database before launch with one item dated six days back, so the first screen
        // can show only stored data.
        RGDB db = new RGDB(RuntimeEnvironment.getApplication());
        HashMap<String, Object> old = new HashMap<>();
        old.put("title", "Мастер-класс визажиста");
        old.put("path", "http://www.shop.example/news/3");
        old.put("region", "Санкт-Петербург");
        old.put("date", midnight(-6));
        db.addItemToNews(List.of(old));
        launch();
        ListView news = list(R.id.list_news);
        waitFor("stored news", () -> rows(news) == 1);

        // A top pull brings two newer items, which go above the stored one and push it down to
        // position 3.
        pull(R.id.list_news, true);
        waitFor("newer news", () -> rows(news) == 3);
        assertEquals("Весенняя коллекция ароматов", title(news, 1));
        assertEquals("Мастер-класс визажиста", title(news, 3));
    }

    @Test
    public void chosenCityShowsItsItemsAndAllRegionsOnes() {
        // Stores the chosen city before launch, so the list shows only four rows, each from that
        // region or marked for all regions.
        new RGDB(RuntimeEnvironment.getApplication()).setCityNews("Москва");
        launch();
        ListView news = list(R.id.list_news);
        waitFor("news for Moscow", () -> rows(news) > 0);
        assertEquals(4, rows(news));
        for (int i = 1; i <= 4; i++) {
            String region = (String) ((HashMap<?, ?>) news.getItemAtPosition(i)).get("region");
            assertTrue(region, region.contains("Москва") || region.contains(activity.getString(R.string.news_promo_all_regions)));
        }
    }

    @Test
    public void parsersMapTheNodeFieldsAndStopAtADateWithoutComma() {
        // One node template: %d numbers the title and %s fills the date. Of the three nodes built,
        // only the second has a date without the weekday and comma.
        String row = "{\"node\":{\"title\":\"T%d\",\"field_news_subtitle_value\":\"S\",\"path\":\"http://h/p\","
                + "\"field_news_image_fid_1\":\"small\",\"field_news_image_fid_2\":\"big\",\"tid\":\"Москва\","
                + "\"field_news_date_value\":\"%s\"}}";
        String json = "{\"nodes\":[" + String.format(row, 1, "пятница, 2024-03-01") + "," + String.format(row, 2, "2024-03-02")
                + "," + String.format(row, 3, "суббота, 2024-03-03") + "]}";
        RGJson parser = new RGJson();
        // Both parsers must give the same single item, so the well-formed third node never appears
        // once the second node's comma-less date is met.
        for (List<HashMap<String, Object>> parsed : List.of(parser.parseNews(json), parser.parsePromo(json))) {
            assertEquals(1, parsed.size());
            HashMap<String, Object> item = parsed.get(0);
            assertEquals("T1", item.get("title"));
            assertEquals("S", item.get("subtitle"));
            assertEquals("small", item.get("imagesmall"));
            assertEquals("big", item.get("imagebig"));
            assertEquals("Москва", item.get("region"));
            // Only the date after the comma is used: "пятница, 2024-03-01" becomes 2024-03-01 at
            // local midnight, in epoch milliseconds.
            assertEquals(LocalDate.of(2024, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), item.get("date"));
        }
    }

    @Test
    public void newsDetailShowsDateAndPageSharesAndSwipesOnToOlderNews() {
        // Row 5 opens on pager index 1, and its HTML shows the day and month of a date 17 days
        // back.
        ViewPager pager = openNewsDetail(5, "Новые правила программы лояльности");
        assertEquals(1, pager.getCurrentItem());
        assertTrue(html(activity.news1).contains(dayMonth(-17)));
        waitFor("share button", () -> activity.findViewById(R.id.menu_share).isShown());
        assertEquals("Новые правила программы лояльности http://www.shop.example/news/5", shared());

        // After the swipe the pager is back on index 1 with the next item loaded there, so the
        // current item always sits on page 1.
        swipe(pager, 1);
        waitFor("next news", () -> html(activity.news1).contains("Магазин в Екатеринбурге"));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(html(activity.news1).contains(dayMonth(-24)));

        // Row 6 is the last of the first load, so swiping on fetches older items: the list grows
        // to nine and the detail shows the first older one.
        swipe(pager, 1);
        waitFor("older news after the list end", () -> html(activity.news1).contains("Подарочные сертификаты"));
        assertEquals(9, rows(list(R.id.list_news)));
        assertEquals(1, pager.getCurrentItem());

        // Nothing newer arrives, so the detail keeps its page and the refresh button stays hidden.
        pull(R.id.list_news, true);
        waitFor("no news toast", () -> activity.getString(R.string.not_news).equals(ShadowToast.getTextOfLatestToast()));
        settle(1000);
        assertFalse(activity.findViewById(R.id.menu_upd_balance).isShown());
        assertTrue(html(activity.news1).contains("Подарочные сертификаты"));
    }

    @Test
    public void promoListAndDetailFetchOlderAtTheEndAndShareWithoutMobile() {
        launch();
        click(R.id.left_menu_promo);
        ListView promo = list(R.id.list_promo);
        waitFor("a month of promotions", () -> rows(promo) == 6);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.promoPager);

        // Opens the sixth promotion, the last of the first load, so the next swipe has to fetch
        // older ones.
        tap(promo, 6);
        settlePager(pager);
        waitFor("promo detail", () -> html(activity.promo1).contains("Скидки в Екатеринбурге"));
        waitFor("share button", () -> activity.findViewById(R.id.menu_share).isShown());
        assertEquals("Скидки в Екатеринбурге http://www.shop.example/promo/item?id=6", shared());

        swipe(pager, 1);
        waitFor("older promotion after the list end", () -> html(activity.promo1).contains("Sisley: набор миниатюр"));
        assertEquals(9, rows(promo));
        // The older promotion is dated 33 days back, which matches the date shown on its page.
        assertTrue(html(activity.promo1).contains(dayMonth(-33)));

        pull(R.id.list_promo, true);
        waitFor("no promotions toast", () -> activity.getString(R.string.not_promo).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void errorPageShowsErrorStateAndTryAgainLoads() {
        launch();
        ListView news = list(R.id.list_news);
        waitFor("news rows", () -> rows(news) == 6);
        // From here every detail request fails, so opening row 1 puts page 1 into its error state
        // instead of showing content.
        Backend.setDetailError(true);
        tap(news, 1);
        settlePager((ViewPager) activity.findViewById(R.id.newsPager));
        TextView tryAgain = (TextView) activity.news1.findViewById(R.id.detail_tryagain);
        waitFor("error state", tryAgain::isShown);
        assertEquals(activity.getString(R.string.detail_download_news_first), tryAgain.getText().toString());
        assertFalse(activity.news1.findViewById(R.id.detailContent).isShown());
        assertEquals("При получении страницы произошла ошибка", ShadowToast.getTextOfLatestToast());

        // With errors off, try again reloads the page: the content shows, the HTML holds an h1,
        // and the button hides.
        Backend.setDetailError(false);
        tryAgain.performClick();
        waitFor("page after try again", () -> activity.news1.findViewById(R.id.detailContent).isShown());
        assertTrue(html(activity.news1).contains("<h1>"));
        assertFalse(tryAgain.isShown());
    }

    @Test
    public void lostConnectionShowsErrorOnBothDetailPagesAndTryAgainWorks() {
        ViewPager pager = openNewsDetail(1, "Весенняя коллекция ароматов");

        // With the backend stopped, the swipe to page 2 fails. Page 2 shows the download error,
        // and the internet-connection toast appears.
        Backend.stop();
        swipe(pager, 1);
        TextView tryAgain2 = (TextView) activity.news2.findViewById(R.id.detail_tryagain);
        waitFor("error on page 2", tryAgain2::isShown);
        assertEquals(activity.getString(R.string.detail_download_error), text(activity.news2, R.id.detail_download_text));
        assertEquals(activity.getString(R.string.inet_connection), ShadowToast.getTextOfLatestToast());
        Backend.start();
        // Once the backend is back, try again on page 2 loads the next item, and the pager
        // re-centres so that item sits on page 1.
        tryAgain2.performClick();
        waitFor("next news after try again on page 2", () -> html(activity.news1).contains("Открытие магазина на Тверской"));
        assertEquals(1, pager.getCurrentItem());

        // Failing page 2 again and swiping back shows page 1 in its error state too. Its try again
        // then loads the next item onto page 1.
        Backend.stop();
        swipe(pager, 1);
        waitFor("error on page 2 again", tryAgain2::isShown);
        swipe(pager, -1);
        TextView tryAgain1 = (TextView) activity.news1.findViewById(R.id.detail_tryagain);
        assertTrue(tryAgain1.isShown());
        Backend.start();
        tryAgain1.performClick();
        waitFor("next news after try again on page 1", () -> html(activity.news1).contains("Мастер-класс визажиста"));
        assertTrue(activity.news1.findViewById(R.id.detailContent).isShown());
    }

    @Test
    public void lostConnectionAtTheListEndShowsErrorAndTryAgainFetchesOlder() {
        // Row 6 is the last loaded row, so the swipe needs older items. Stopping the backend makes
        // that fetch fail, and try again later brings them in.
        ViewPager pager = openNewsDetail(6, "Магазин в Екатеринбурге");

        Backend.stop();
        swipe(pager, 1);
        TextView tryAgain2 = (TextView) activity.news2.findViewById(R.id.detail_tryagain);
        waitFor("error on page 2", tryAgain2::isShown);
        Backend.start();
        tryAgain2.performClick();
        waitFor("older news after try again", () -> html(activity.news1).contains("Подарочные сертификаты"));
    }

    @Test
    public void detailArrivingWhileOneIsShownWaitsBehindTheLitRefreshButton() {
        ViewPager pager = openNewsDetail(1, "Весенняя коллекция ароматов");

        // Swiping forward and straight back makes the next item's detail arrive while the first is
        // shown. It is held back: the page keeps the first item and the refresh button lights up.
        swipe(pager, 1);
        swipe(pager, -1);
        View refresh = activity.findViewById(R.id.menu_upd_balance);
        waitFor("lit refresh button", refresh::isShown);
        assertEquals(R.drawable.ic_action_refresh_off, shadowOf(((ImageView) refresh).getDrawable()).getCreatedFromResId());
        assertTrue(html(activity.news1).contains("Весенняя коллекция ароматов"));

        // Tapping refresh shows the held detail and hides the button again.
        refresh.performClick();
        idle();
        assertTrue(html(activity.news1).contains("Открытие магазина на Тверской"));
        assertFalse(refresh.isShown());
    }

    // ---- helpers ----

    private static long midnight(int dayOffset) {
        // Local midnight of today plus dayOffset, in epoch milliseconds, the same form the parser
        // test expects for parsed dates.
        return LocalDate.now().plusDays(dayOffset).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String dayMonth(int dayOffset) {
        LocalDate d = LocalDate.now().plusDays(dayOffset);
        // Day of month followed by the month name from MONTHS, whose index is 0-based. For
        // example, offset 0 on 5 March gives 5 followed by MONTHS[2].
        return d.getDayOfMonth() + " " + ProcessingListData.MONTHS[d.getMonthValue() - 1];
    }

    private static String title(ListView list, int position) {
        // List items are maps, and the test reads their title key.
        return (String) ((HashMap<?, ?>) list.getItemAtPosition(position)).get("title");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Launches the app and opens the news item at this list position in detail page 1. */
    private ViewPager openNewsDetail(int position, String title) {
        launch();
        ListView news = list(R.id.list_news);
        waitFor("news rows", () -> rows(news) == 6);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.newsPager);
        tap(news, position);
        settlePager(pager);
        waitFor("detail", () -> html(activity.news1).contains(title));
        return pager;
    }

    private static String html(View detailPage) {
        WebView web = (WebView) detailPage.findViewById(R.id.detailUrl);
        // Returns an empty string until something has been loaded, so contains checks simply fail
        // and waitFor keeps polling.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** Frames pass: layout runs and delayed posts come due. */
    private void frames(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Scrolls the row into view and taps it. */
    private void tap(ListView list, int position) {
        // setSelection scrolls the row in, and the frame pass lays it out. Only rows on screen are
        // children, so the child index is the position minus the first visible position.
        list.setSelection(position);
        frames(50);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** Drags the pager by more than half a page to the next (1) or previous (-1) page and lets it settle. */
    private void swipe(ViewPager pager, int direction) {
        pager.beginFakeDrag();
        // A negative x drag of 0.6 of the width moves forward when direction is 1. Being over half
        // a page, it makes the pager commit to the next page.
        pager.fakeDragBy(-direction * pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        settlePager(pager);
    }

    /** Runs the pager's settling scroll to its end as the frames drawn on a device do (the clock moves, nothing else runs). */
    private void settlePager(ViewPager pager) {
        // Fifty 16 ms steps move the clock 800 ms, and each computeScroll call advances the scroll
        // to match the new time.
        for (int i = 0; i < 50; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** Taps the share button and returns the text handed to the chooser. */
    private String shared() {
        activity.findViewById(R.id.menu_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The text comes from the intent wrapped inside the chooser, not from the chooser intent
        // itself.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
