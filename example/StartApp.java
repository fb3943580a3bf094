import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import ru.lanvera.lanvera.FramesActivity;
import ru.lanvera.lanvera.R;

/**
 * Start example: runs the backend stand-in, launches FramesActivity under Robolectric as Android
 * does and prints what the screen shows. README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        FramesActivity activity = Robolectric.buildActivity(FramesActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.list_news).getView().findViewById(R.id.newsList)).getRefreshableView();
        // The list fills from background threads that post to the main looper. Each pass idles the
        // looper to run what was posted, then sleeps 50 ms so the threads can progress. On timeout
        // the loop ends and whatever is there gets printed.
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (list.getAdapter() == null && System.currentTimeMillis() < end);

        System.out.println("== " + ((TextView) activity.findViewById(R.id.menu_title)).getText() + " ==");
        // Only data rows are printed: positions start after the pull-to-refresh header views and
        // stop before the footer views.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            HashMap<?, ?> row = (HashMap<?, ?>) list.getItemAtPosition(i);
            System.out.println("* " + row.get("title") + " | " + row.get("subtitle"));
        }
        Backend.stop();
    }
}
