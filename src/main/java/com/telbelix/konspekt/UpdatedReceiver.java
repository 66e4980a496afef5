/*
 * Reacts to the app's own package being replaced by posting a notification that reopens the app
 * and then trying to open it directly. This happens only when an update marker file exists in the
 * cache. The marker is consumed first, so each marker produces at most one notification and
 * launch.
 */
package com.telbelix.konspekt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class UpdatedReceiver extends BroadcastReceiver {
    static final int NOTIFICATION_ID = 1001;
    @Override public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // Only react to updates that left a pending marker in the cache
        File mark = new File(new File(ctx.getCacheDir(), "update"), "pending");
        if (!mark.exists()) return;
        // Deleting before any other work means a later replacement without a new marker does
        // nothing.
        mark.delete();

        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (open == null) return;
        // NEW_TASK is needed because a receiver context has no activity task to start into.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("updates",
                "Обновления", NotificationManager.IMPORTANCE_HIGH));
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(ctx, "updates")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("XNotes обновлён")
                .setContentText("Нажми, чтобы открыть")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
            nm.notify(NOTIFICATION_ID, n);
        } catch (Exception ignored) {}
        // The notification and the launch are wrapped separately, so a failed notification still
        // lets the launch be attempted.
        try { ctx.startActivity(open); } catch (Exception ignored) {}
    }
}
