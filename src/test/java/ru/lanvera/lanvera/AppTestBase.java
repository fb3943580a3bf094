/*
 * Gives each test class three kinds of help. Device setup must be done before launch: location,
 * the geocoder's answer and the Play services package. launch keeps the ActivityController for
 * later lifecycle steps, and other helpers find views, click, pull lists and poll conditions.
 * Results come from other threads, so waiting means idling the main looper in a loop with short
 * sleeps. The backend starts once per class and is started again after every test, so a test may
 * stop it. One static address list in the geocoder shadow serves every Geocoder.
 */
package ru.lanvera.lanvera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import backend.Backend;

/**
 * Launches FramesActivity as Android does, with the backend stand-in running, and waits for the
 * app's background work (AsyncTask and Timer threads that post to the main looper).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.DeviceGeocoder.class)
public abstract class AppTestBase {

    /**
     * Set by launch and kept so tests can pause, stop, destroy or restart the same activity.
     */
    protected ActivityController<FramesActivity> controller;
    protected FramesActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /**
     * Runs after every test. It clears both failure switches a test may have turned on and starts
     * the backend again, since connection tests stop it.
     */
    @After
    public void finish() {
        Backend.setDetailError(false);
        Backend.setRegistrationDropped(false);
        Backend.start();
    }

    /** The device's part: a location on, and the geocoder naming its city ("" for none). Call before launch. */
    protected void deviceAt(double lat, double lng, String city) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        Address address = new Address(new Locale("ru", "RU"));
        // An empty city leaves the address without a locality, so the geocoder answers with an
        // address that names no city.
        if (!city.isEmpty()) address.setLocality(city);
        // A static field read by every Geocoder shadow; the @Resetter puts it back to an empty
        // list between tests.
        DeviceGeocoder.addresses = Collections.singletonList(address);
    }

    /** Location providers off. Call before launch. */
    protected void locationOff() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network providers are switched off, so the app finds no way to get a
        // position.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** Installs the Play services package that FramesActivity.checkGoogleServices looks up. */
    protected void playServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Registered in Robolectric's package manager so that the app's lookup of this package
        // finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    protected FramesActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, as a real launch does.
        // deviceAt, locationOff and playServices must come before this call.
        controller = Robolectric.buildActivity(FramesActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    protected void idle() {
        // Runs the tasks already due on the main looper, including those posted from worker
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 15 seconds. Each round idles the looper first so that posted results are
     * applied, then tests the condition. After the deadline there is one more round before fail
     * throws and ends the loop. The 20 ms sleep gives worker threads time to run.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets background work that is not awaited otherwise settle for a while. */
    protected void settle(long millis) {
        // Unlike waitFor, it always runs for the full wall-clock time. The final idle runs tasks
        // posted during the last sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        idle();
    }

    /** The ListView inside the list fragment declared under this id. */
    protected ListView list(int fragmentId) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(fragmentId);
        return ((PullToRefreshListView) f.getView().findViewById(R.id.newsList)).getRefreshableView();
    }

    /** The rows of a list without its pull-to-refresh header and footer. */
    protected int rows(ListView list) {
        // Without an adapter getCount is 0 while header and footer views may still be counted, so
        // the subtraction would go below zero.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the listeners synchronously; idle then runs whatever they posted to the
     * looper.
     */
    protected void click(int id) {
        View v = activity.findViewById(id);
        v.performClick();
        idle();
    }

    /** Pulls the list from its top (true) or, scrolled to its end, from its bottom (false) with a finger. */
    protected void pull(int fragmentId, boolean fromTop) {
        PullToRefreshListView ptr = (PullToRefreshListView) activity.getSupportFragmentManager().findFragmentById(fragmentId).getView().findViewById(R.id.newsList);
        ListView list = ptr.getRefreshableView();
        // Selecting near the top or near the end puts the list where a pull in that direction can
        // begin.
        list.setSelection(fromTop ? 1 : list.getCount() - 2);
        // Advances the looper clock 50 ms so the new selection is laid out before the touches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // From the top the finger starts 20 px down and moves 30 px per step, so after 10 steps it
        // is 300 px lower. From the bottom it starts 20 px above the edge and ends 300 px higher.
        float x = ptr.getWidth() / 2f, y = fromTop ? 20 : ptr.getHeight() - 20, step = fromTop ? 30 : -30;
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
        idle();
    }

    /** Every Geocoder the app makes answers with the address deviceAt gave (Robolectric's keeps one per instance). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so one address list reaches every Geocoder instance. A test may set it to null,
         * and null is returned as it is.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }

        @Resetter
        public static void reset() {
            addresses = Collections.emptyList();
        }
    }
}
