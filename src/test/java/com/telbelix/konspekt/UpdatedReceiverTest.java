/*
 * Checks under Robolectric that an update receiver acts on its own package-replaced broadcast only
 * when a pending marker file exists in the cache. With the marker present, the receiver must
 * delete it, post a notification on the updates channel that opens MainActivity, and start
 * MainActivity. A different action leaves the marker in place, and a missing marker gives no
 * notification and no started activity.
 */
package com.telbelix.konspekt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The presence of the cache/update/pending marker is what gates the receiver's work.
     */
    private final File mark = new File(new File(app.getCacheDir(), "update"), "pending");

    private void replaced() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Idling the main looper runs the queued broadcast, so the assertions after it see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void markedUpdateNotifiesAndOpensMainActivity() throws Exception {
        assertEquals("com.telbelix.konspekt", app.getPackageName());
        mark.getParentFile().mkdirs();
        assertTrue(mark.createNewFile());
        replaced();
        assertFalse(mark.exists());

        Notification n = shadowOf(nm).getNotification(UpdatedReceiver.NOTIFICATION_ID);
        assertEquals("updates", n.getChannelId());
        assertEquals("XNotes обновлён", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Нажми, чтобы открыть", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masking limits the check to these two flags, so any extra flags the receiver sets won't
        // fail it.
        assertEquals(flags, started.getFlags() & flags);
        assertNotNull(Robolectric.buildActivity(MainActivity.class, started).setup().get());
    }

    @Test public void otherActionOrNoMarkerDoesNothing() throws Exception {
        mark.getParentFile().mkdirs();
        assertTrue(mark.createNewFile());
        // Calling onReceive directly with a different action shows that the receiver's action
        // check itself rejects it.
        new UpdatedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertTrue(mark.exists());

        // With the marker removed, the correct action on its own must do nothing.
        assertTrue(mark.delete());
        replaced();
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
