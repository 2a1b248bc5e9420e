/*
 * Runs as a foreground service with an ongoing low-importance notification and a partial wake
 * lock, so the page's loop keeps going with the screen off. Bridge.setRunning starts and stops it,
 * and MainActivity.onDestroy stops it when idle. The lock is taken on each start and released only
 * in onDestroy.
 */
package com.valvato.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground service + partial wake lock keep the bot's loop running with the screen off. */
public class JumpService extends Service {
    private PowerManager.WakeLock lock;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
            "valvato_running", "Bot is on", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ch);

        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "valvato_running")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Jump Bot is running")
            .setContentText("Keeping watch. Tap to open the app.")
            .setContentIntent(pi)
            .setOngoing(true)
            .build();
        // Required soon after startForegroundService, otherwise the system treats the service as
        // misbehaving.
        startForeground(1, n);

        // Created once per service instance and not reference-counted, so repeated start commands
        // never stack acquisitions and one release frees it.
        if (lock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valvato:running");
            lock.setReferenceCounted(false);
        }
        // No timeout is given; the lock stays held until onDestroy.
        lock.acquire();
        // If the process is killed the system does not recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (lock != null && lock.isHeld()) lock.release();
        stopForeground(true);
        super.onDestroy();
    }
}
