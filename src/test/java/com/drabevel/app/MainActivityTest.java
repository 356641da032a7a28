/*
 * Starts the host activity under Robolectric and checks what startup sets up: the three bridge
 * plugins, the first URL loaded and the push notification channel. It also checks that an existing
 * channel of the same id is kept, and how TcxPush.status answers when no Google app id is present.
 */
package com.drabevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 1 and 2: the app starts with its plugins and push channel; TcxPush.status answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ServiceWorkers.class, AppHost.RecordingWebView.class})
public class MainActivityTest {

    // Taken from the application context, so a test can pre-create a channel before the activity
    // starts and inspect it afterwards.
    private final NotificationManager nm = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void startRegistersThePluginsAndCreatesThePushChannel() {
        AppHost app = AppHost.start();
        for (String plugin : new String[] {"TcxScore", "TcxPush", "TcxBubble"}) {
            assertNotNull(plugin, app.activity.getBridge().getPlugin(plugin));
        }
        // At start the web view loads the local origin.
        assertEquals("https://localhost", shadowOf(app.webView).getLastLoadedUrl());
        NotificationChannel ch = nm.getNotificationChannel(MainActivity.PUSH_CHANNEL_ID);
        assertEquals("TopCut X", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        assertTrue(ch.shouldVibrate());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), ch.getSound());
        // Only prints a summary to the test output; it asserts nothing.
        System.out.println("MainActivity up: plugins TcxScore, TcxPush, TcxBubble registered; push channel "
                + ch.getId() + " \"" + ch.getName() + "\" importance " + ch.getImportance());
    }

    @Test
    public void aSecondStartLeavesAnExistingChannelAlone() {
        // The channel is made first with another name and LOW importance, so the assertions below
        // show start kept it and did not replace it.
        nm.createNotificationChannel(new NotificationChannel(MainActivity.PUSH_CHANNEL_ID, "Mine",
                NotificationManager.IMPORTANCE_LOW));
        AppHost.start();
        NotificationChannel ch = nm.getNotificationChannel(MainActivity.PUSH_CHANNEL_ID);
        assertEquals("Mine", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getImportance());
    }

    @Test
    public void pushStatusIsNotConfiguredWithoutAGoogleAppId() throws Exception {
        // Without a Google app id, status reports configured false but still names the channel id.
        JSONObject answer = AppHost.start().call("TcxPush", "status", "{}");
        AppHost.assertOk(answer);
        JSONObject data = answer.getJSONObject("data");
        assertEquals(false, data.getBoolean("configured"));
        assertEquals("drabevel_notifications", data.getString("channel"));
    }
}
