/*
 * Exposes methods to the page's JavaScript for posting alerts, asking for a battery-optimization
 * exemption and starting or stopping the foreground service. The static volatile fields are shared
 * with MainActivity and Cleaner: they hold the single cached WebView, the context wrapper it was
 * built on, and the running and shown flags that decide whether that WebView survives. Stopping
 * with no window on screen posts a Cleaner message so the teardown happens on the main thread.
 */
package com.valvato.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The Java interface the web page talks to, exposed as ValvaToAndroid.
 */
public class Bridge {
    /**
     * Written by setRunning and reset by MainActivity.onDestroy when idle; Back handling, Cleaner
     * and onDestroy read it to keep the WebView alive.
     */
    public static volatile boolean running = false;
    /**
     * The one WebView reused across MainActivity instances; null until the first onCreate and
     * again after teardown.
     */
    public static volatile WebView page;
    /**
     * Context the cached page was built on; its base is swapped between the current activity and
     * the application context.
     */
    public static volatile MutableContextWrapper wrapper;
    /** True while MainActivity's window is on screen. */
    public static volatile boolean shown = false;

    /**
     * MainActivity passes the application context, so starting activities from here needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context ctx;

    public Bridge(Context ctx) {
        this.ctx = ctx;
    }

    @JavascriptInterface
    public void alert(String title, String text) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not duplicate it, so this can run on
            // every alert.
            NotificationChannel ch = new NotificationChannel(
                "valvato_alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
            // Request code 1 keeps this PendingIntent apart from the service notification's, which
            // uses 0 for the same intent.
            PendingIntent pi = PendingIntent.getActivity(ctx, 1,
                new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(ctx, "valvato_alerts")
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
            // Fixed ID 2 means a new alert replaces the previous one, and it never replaces the
            // service's ongoing notification with ID 1.
            nm.notify(2, n);
        } catch (Throwable t) { /* best effort */ }
    }

    /** Ask the system to whitelist this app from battery optimization (screen-off running). */
    @JavascriptInterface
    public boolean allowBackground() {
        try {
            // The direct exemption dialog is tried first; if launching it throws, the general
            // battery-optimization settings list is opened instead.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:com.valvato.app"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            // True only means an activity was launched, not that the user granted anything;
            // isUnrestricted reports the outcome.
            return true;
        } catch (Throwable t) {
            try {
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return true;
            } catch (Throwable t2) { return false; }
        }
    }

    /** True if this app is already exempt from battery optimization. */
    @JavascriptInterface
    public boolean isUnrestricted() {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations("com.valvato.app");
        } catch (Throwable t) { return false; }
    }

    /** Start/stop the foreground service + wake lock. Returns true only if it
     *  actually took effect. On failure we revert running so the UI and the
     *  service never disagree. */
    @JavascriptInterface
    public boolean setRunning(boolean on) {
        // Asking for the current state is a no-op that reports success without touching the
        // service.
        if (running == on) return true;
        // The flag is set before the call and restored if it throws, so running keeps matching the
        // service.
        running = on;
        try {
            Intent svc = new Intent(ctx, JumpService.class);
            if (on) ctx.startForegroundService(svc);
            else ctx.stopService(svc);
        } catch (Throwable t) {
            running = !on;
            return false;
        }
        // Stopped with no window on screen: tear the cached WebView down on the main thread.
        if (!on && !shown) {
            // JavaScript interface calls arrive off the main thread, while WebView must be touched
            // on it. Cleaner rechecks both flags when the message runs, so a window opened in
            // between keeps the page.
            new Cleaner(Looper.getMainLooper()).sendEmptyMessage(0);
        }
        return true;
    }
}
