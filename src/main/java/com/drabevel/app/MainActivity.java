/*
 * Starts the Capacitor bridge activity with three app plugins registered, then makes sure the push
 * notification channel exists. Channel setup runs after super.onCreate, and on later launches it
 * finds the channel already present and stops early.
 */
package com.drabevel.app;

import android.content.Context;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Once a channel with this id exists, the name, importance, sound and vibration set below are
     * never applied again.
     */
    public static final String PUSH_CHANNEL_ID = "drabevel_notifications";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Always register before super.onCreate
        registerPlugin(TcxScorePlugin.class);
        registerPlugin(TcxPushPlugin.class);
        registerPlugin(TcxBubblePlugin.class);
        super.onCreate(savedInstanceState);
        ensurePushChannel();
    }

    /** Creates the push notification channel if it does not exist yet. */
    private void ensurePushChannel() {
        // Notification channels exist only from API 26, so older devices skip setup.
        if (android.os.Build.VERSION.SDK_INT < 26) return;
        // Any exception during channel setup is swallowed, so onCreate still completes.
        try {
            android.app.NotificationManager nm =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || nm.getNotificationChannel(PUSH_CHANNEL_ID) != null) return;
            android.app.NotificationChannel ch = new android.app.NotificationChannel(
                PUSH_CHANNEL_ID, "TopCut X", android.app.NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Team invites, your next match, and your team's news");
            ch.enableVibration(true);
            // Uses the device's default notification tone, tagged with notification usage.
            ch.setSound(android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_NOTIFICATION),
                new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION).build());
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) { /* best effort */ }
    }
}
