/*
 * Robolectric tests for MainActivity and the Bridge object it exposes to the page's JavaScript.
 * They cover the launch setup, alert notifications, battery-exemption requests and their fallback,
 * the foreground service and its wake lock, back handling, and how one shared WebView passes
 * between activity instances or is torn down. The tests share state through Bridge's static
 * fields, which are cleared before each test. Each test builds activities through Robolectric
 * controllers and reaches the Bridge through the JavaScript interface registered on Bridge.page.
 */
package com.valvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, whose shadow records the activities and services started or
     * stopped through it.
     */
    private Application app;

    @Before
    public void reset() {
        // Clears the static page, wrapper and flags so that a page or running state left by an
        // earlier test is never reused.
        Bridge.running = false;
        Bridge.page = null;
        Bridge.wrapper = null;
        Bridge.shown = false;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Looks up the interface registered on the shared page under the JavaScript name
     * "ValvaToAndroid", so it is only called once an activity has been set up and Bridge.page is
     * set.
     */
    private static Bridge bridge() {
        return (Bridge) Shadows.shadowOf(Bridge.page).getJavascriptInterface("ValvaToAndroid");
    }

    /**
     * The first child of the content frame, which the tests expect to be the shared page itself.
     */
    private static WebView content(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchShowsTheCachedPageWithTheBridge() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView v = content(a);
        assertSame(Bridge.page, v);
        assertTrue(v.getSettings().getJavaScriptEnabled());
        assertTrue(v.getSettings().getDomStorageEnabled());
        // The page is loaded from the bundled assets, and the asset must really exist, because
        // opening it below would otherwise throw and fail the test.
        assertEquals("file:///android_asset/index.html", Shadows.shadowOf(v).getLastLoadedUrl());
        assertNotNull(bridge());
        assertEquals(0xFF0B0819, a.getWindow().getStatusBarColor());
        a.getAssets().open("index.html").close();
    }

    @Test
    public void alertPostsNotificationThatOpensTheApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        bridge().alert("Hi", "There");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The alert is posted under id 2, and the size check confirms that it is the only
        // notification.
        Notification n = Shadows.shadowOf(nm).getNotification(2);
        assertEquals(1, Shadows.shadowOf(nm).size());
        assertEquals("valvato_alerts", n.getChannelId());
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("There", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The tap intent targets MainActivity, so opening the notification brings the app forward.
        Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void allowBackgroundAsksForTheExemption() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Drops earlier starts, so the next started activity is the one requested by
        // allowBackground.
        Shadows.shadowOf(app).clearNextStartedActivities();
        assertTrue(bridge().allowBackground());
        Intent i = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The data URI names the app's own package, and NEW_TASK lets the start work from a
        // non-activity context such as the application the wrapper may be based on.
        assertEquals("package:com.valvato.app", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A context whose first {@code failures} activity starts throw. */
    private ContextWrapper failingStarts(int failures, AtomicInteger tries) {
        return new ContextWrapper(app) {
            @Override public void startActivity(Intent i) {
                // Every call is counted, successful ones included, so the counter shows how many
                // starts were attempted.
                if (tries.incrementAndGet() <= failures) throw new SecurityException("refused");
                super.startActivity(i);
            }
        };
    }

    @Test
    public void allowBackgroundFallsBackToTheSettingsListThenGivesUp() {
        Shadows.shadowOf(app).clearNextStartedActivities();
        // With one refusal the direct request throws, and Bridge falls back to the general
        // settings list while still reporting true; the start passes through the wrapper, so the
        // application's shadow records it.
        assertTrue(new Bridge(failingStarts(1, new AtomicInteger())).allowBackground());
        Intent i = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, i.getAction());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        AtomicInteger tries = new AtomicInteger();
        // When both starts are refused, exactly two are attempted and the call reports false.
        assertFalse(new Bridge(failingStarts(2, tries)).allowBackground());
        assertEquals(2, tries.get());
    }

    @Test
    public void isUnrestrictedFollowsThePowerManager() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric's power manager reports no exemption until one is set for the package.
        assertFalse(bridge().isUnrestricted());
        Shadows.shadowOf(app.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations("com.valvato.app", true);
        assertTrue(bridge().isUnrestricted());
    }

    @Test
    public void setRunningStartsTheServiceThatHoldsTheWakeLock() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first call starts JumpService; a second call while already running starts nothing
        // new, as the null check below shows.
        assertTrue(bridge().setRunning(true));
        assertTrue(Bridge.running);
        Intent svc = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, JumpService.class), svc.getComponent());
        assertTrue(bridge().setRunning(true));
        assertNull(Shadows.shadowOf(app).getNextStartedService());

        // The service is run with the recorded intent. Its foreground notification uses id 1 on
        // its own channel, separate from the alerts' id 2.
        ServiceController<JumpService> sc = Robolectric.buildService(JumpService.class, svc).create().startCommand(0, 1);
        Notification n = Shadows.shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(1, Shadows.shadowOf(sc.get()).getLastForegroundNotificationId());
        assertEquals("valvato_running", n.getChannelId());
        assertEquals("Jump Bot is running", n.extras.getString(Notification.EXTRA_TITLE));
        // The most recent wake lock is the one the service took; destroying the service must
        // release it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        sc.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void setRunningReportsAFailedStart() {
        // A context whose foreground-service start throws, so setRunning must report false and
        // leave the running flag unset.
        Bridge b = new Bridge(new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent i) {
                throw new IllegalStateException("not allowed");
            }
        });
        assertFalse(b.setRunning(true));
        assertFalse(Bridge.running);
    }

    @Test
    public void backMovesToBackgroundWhileRunningAndFinishesWhenIdle() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge().setRunning(true);
        // While running, back leaves the activity alive instead of finishing it; once idle, the
        // same key finishes it.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        bridge().setRunning(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void closedWindowKeepsThePageOnlyWhileRunning() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = Bridge.page;
        bridge().setRunning(true);
        // Destroying the window while running keeps the page, and the wrapper is rebased onto the
        // application so bridge calls still have a context.
        first.pause().stop().destroy();
        assertSame(page, Bridge.page);
        assertSame(app, Bridge.wrapper.getBaseContext());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // A new window adopts the same WebView and rebases the wrapper onto itself.
        assertSame(page, content(second.get()));
        assertSame(second.get(), Bridge.wrapper.getBaseContext());

        bridge().setRunning(false);
        // Drains any stop already recorded, so the check below sees a stop issued when the last
        // window closes.
        Shadows.shadowOf(app).getNextStoppedService();
        second.pause().stop().destroy();
        // Not running and no window left, so the destroy releases the page.
        assertNull(Bridge.page);
        assertFalse(Bridge.running);
        assertEquals(new ComponentName(app, JumpService.class),
            Shadows.shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void stoppingWithNoWindowTearsThePageDown() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Bridge b = bridge();
        b.setRunning(true);
        first.pause().stop().destroy();

        // Stopped while hidden, but a window opens before the Cleaner runs: the page stays.
        b.setRunning(false);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper runs the posted cleanup, which must leave the page to the window
        // that now shows it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Bridge.page);

        b.setRunning(true);
        second.pause().stop().destroy();
        b.setRunning(false);
        // Teardown is not immediate: it is posted to the main looper, so the page survives until
        // the looper idles.
        assertNotNull(Bridge.page);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(Bridge.page);
        assertNull(Bridge.wrapper);
    }

    @Test
    public void aWindowOpenedOverAnotherLeavesThePageToTheOneOnScreen() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = Bridge.page;
        // The first instance is stopped but not destroyed, so it stays beneath the others.
        first.pause().stop();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> third = Robolectric.buildActivity(MainActivity.class).setup();

        // An instance that no longer holds the page is destroyed while another is on screen.
        second.pause().stop().destroy();
        // The destroyed instance no longer held the page, so it must neither detach it nor clear
        // the shown flag.
        assertSame(page, content(third.get()));
        assertTrue(Bridge.shown);

        // Back on the top one: the one beneath comes back with the page, which lives on.
        third.get().onBackPressed();
        // Follows Android's order for returning: the top pauses, the one beneath restarts and
        // resumes and takes the page back, and only then is the top destroyed, which must not tear
        // the page down.
        third.pause();
        first.restart().resume();
        third.stop().destroy();
        assertSame(page, content(first.get()));
        assertSame(first.get(), Bridge.wrapper.getBaseContext());
        assertTrue(Bridge.shown);
        // The shared WebView is never destroyed along the way.
        assertFalse(Shadows.shadowOf(page).wasDestroyCalled());
    }
}
