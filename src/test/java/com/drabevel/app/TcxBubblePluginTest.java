/*
 * Covers the TcxBubble plugin's calls and how the bubble ends. overlayStatus is checked under
 * different device and permission settings. openSettings picks a settings page from those the
 * package manager resolves, and start and stop run BubbleService and set the web view's renderer
 * priority. The beat is sent to a LocalServer while the app is behind, and the bubble ends from
 * its notification action, a removed task or a destroyed activity. Each test starts its own host,
 * and some set device state before doing so, so tearDown closes the host only if one was made.
 */
package com.drabevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 7 to 10, 16, 18 and 19: TcxBubble's status, settings, start, stop and beat; the bubble's end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ServiceWorkers.class, AppHost.RecordingWebView.class})
public class TcxBubblePluginTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppHost app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    // Asserts the call succeeded and returns only its data object.
    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = app.call("TcxBubble", method, options);
        AppHost.assertOk(answer);
        return answer.getJSONObject("data");
    }

    // The recording shadow exposes the priority and waived values the plugin last set on the web
    // view.
    private AppHost.RecordingWebView web() {
        return Shadow.extract(app.webView);
    }

    @Test
    public void overlayStatusReportsSupportPermissionAndDevice() throws Exception {
        // The maker is set before start, and overlayStatus reports it lowercased.
        ShadowBuild.setManufacturer("Xiaomi");
        app = AppHost.start();
        JSONObject s = data("overlayStatus", "{}");
        assertTrue(s.getBoolean("supported"));
        assertFalse(s.getBoolean("granted"));
        assertFalse(s.getBoolean("running"));
        assertEquals("xiaomi", s.getString("maker"));
        // sdk is the API level the test runs at, 35 here.
        assertEquals(35, s.getInt("sdk"));
        assertFalse(s.has("reason"));

        ShadowSettings.setCanDrawOverlays(true);
        // A low-RAM device makes the bubble unsupported, and granted stays false even with the
        // overlay permission, both under reason "go-device".
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        s = data("overlayStatus", "{}");
        assertFalse(s.getBoolean("supported"));
        assertFalse(s.getBoolean("granted"));
        assertEquals("go-device", s.getString("reason"));
        // start refuses with the same reason.
        assertEquals("go-device", data("start", "{}").getString("reason"));
    }

    private void resolvable(Intent i) {
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = "com.android.settings";
        r.activityInfo.name = "Page";
        // Registers a settings activity for the intent, so it can start once activity checking is
        // on.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(i, r);
    }

    private Intent opened() {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void openSettingsTriesEachPageThenTheAppDetails() throws Exception {
        app = AppHost.start();
        // With checking on, an intent that no activity resolves fails to start, so openSettings
        // reports false until pages are registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri pkg = Uri.parse("package:" + ctx.getPackageName());
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        assertFalse(data("openSettings", "{}").getBoolean("opened"));

        resolvable(details);
        resolvable(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertTrue(data("openSettings", "{\"which\":\"overlay\"}").getBoolean("opened"));
        Intent i = opened();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        // When only the overlay page without package data resolves, that plain form is opened.
        assertNull(i.getData());

        resolvable(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg));
        data("openSettings", "{}");
        // Once the per-package overlay page resolves, it wins; empty options act like which
        // "overlay".
        assertEquals(pkg, opened().getData());

        assertTrue(data("openSettings", "{\"which\":\"popups\"}").getBoolean("opened"));
        // With no maker page registered, popups falls back to the app details page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().getAction());

        resolvable(new Intent("miui.intent.action.APP_PERM_EDITOR").setComponent(new ComponentName(
                "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")));
        data("openSettings", "{\"which\":\"popups\"}");
        i = opened();
        // Once the maker's permission editor resolves, popups opens it and passes the package name
        // as extra_pkgname.
        assertEquals("com.miui.securitycenter", i.getComponent().getPackageName());
        assertEquals(ctx.getPackageName(), i.getStringExtra("extra_pkgname"));

        data("openSettings", "{\"which\":\"battery\"}");
        // battery opens the app details page here.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().getAction());
    }

    @Test
    public void startNeedsTheOverlayPermission() throws Exception {
        app = AppHost.start();
        JSONObject r = data("start", "{}");
        assertFalse(r.getBoolean("started"));
        assertEquals("no-overlay-permission", r.getString("reason"));
        app.idle();
        // A refused start never creates the service.
        assertNull(app.service(BubbleService.class));
    }

    @Test
    public void startAndStopRunTheServiceAndTheRendererPriority() throws Exception {
        app = AppHost.start();
        // The overlay permission is granted only after the host starts, which is enough for start.
        ShadowSettings.setCanDrawOverlays(true);
        JSONObject r = data("start", "{}");
        assertTrue(r.getBoolean("started"));
        assertTrue(r.getBoolean("direct"));
        app.idle();
        BubbleService s = app.service(BubbleService.class);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Floating scorer is on", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Turn off", n.actions[0].title);
        assertTrue(data("overlayStatus", "{}").getBoolean("running"));
        // While the bubble runs, the renderer is IMPORTANT and not waived.
        assertEquals(WebView.RENDERER_PRIORITY_IMPORTANT, web().priority);
        assertFalse(web().waived);

        // Pausing and stopping the activity puts the app behind, which shows the bubble window.
        app.controller.pause().stop();
        app.idle();
        assertNotNull(app.bubble());
        AppHost.assertOk(app.call("TcxBubble", "stop", "{}"));
        app.idle();
        assertFalse(BubbleService.running());
        assertTrue(app.windows().isEmpty());
        assertTrue(shadowOf(s).isForegroundStopped());
        // After stop, the priority drops back to BOUND and is waived.
        assertEquals(WebView.RENDERER_PRIORITY_BOUND, web().priority);
        assertTrue(web().waived);
    }

    @Test
    public void theBeatIsSentWhileTheAppIsBehindAtMostEvery30s() throws Exception {
        try (LocalServer server = new LocalServer()) {
            app = AppHost.start();
            app.bubbleBehind();
            String beat = "{\"beat\":{\"to\":[{\"url\":\"" + server.url("/beat")
                    + "\",\"key\":\"k\"}],\"msg\":{\"id\":\"b\",\"body\":\"{\\\"on\\\":1}\"}}}";
            AppHost.assertOk(app.call("TcxBubble", "setBeat", beat));
            app.idle();
            // One BEAT_CHECK_MS of fake time lets the periodic check send the beat with its body
            // and key.
            app.later(BubbleService.BEAT_CHECK_MS);
            LocalServer.Request sent = server.next();
            assertEquals("{\"on\":1}", sent.body);
            assertEquals("k", sent.apikey);
            // A fresh beat still waits out the 30 s since the last one.
            AppHost.assertOk(app.call("TcxBubble", "setBeat", beat));
            app.later(BubbleService.BEAT_CHECK_MS);
            // One check interval is too soon after the last beat; after a second interval the beat
            // goes out again.
            assertNull(server.next(300));
            app.later(BubbleService.BEAT_CHECK_MS);
            assertEquals("{\"on\":1}", server.next().body);

            // A missing piece clears the beat.
            AppHost.assertOk(app.call("TcxBubble", "setBeat", "{\"beat\":{\"to\":[]}}"));
            // Three minimum gaps pass with nothing sent.
            app.later(BubbleService.BEAT_MIN_GAP_MS * 3);
            assertNull(server.next(300));

            // So does a stop: a bubble started again sends none.
            AppHost.assertOk(app.call("TcxBubble", "setBeat", beat));
            AppHost.assertOk(app.call("TcxBubble", "stop", "{}"));
            AppHost.assertOk(app.call("TcxBubble", "start", "{}"));
            // The restarted bubble runs but has no beat to send.
            app.later(BubbleService.BEAT_MIN_GAP_MS * 3);
            assertTrue(BubbleService.running());
            assertNull(server.next(300));
        }
    }

    @Test
    public void turnOffAndARemovedTaskEndTheBubble() throws Exception {
        app = AppHost.start();
        app.bubbleBehind();
        BubbleService s = app.service(BubbleService.class);
        // Fires the notification's Turn off action as the system would.
        shadowOf(s).getLastForegroundNotification().actions[0].actionIntent.send();
        app.idle();
        assertFalse(BubbleService.running());
        assertTrue(app.windows().isEmpty());
        assertTrue(shadowOf(s).isStoppedBySelf());

        data("start", "{}");
        app.idle();
        assertTrue(BubbleService.running());
        // A removed task ends the bubble and also clears wanted.
        s.onTaskRemoved(null);
        assertFalse(BubbleService.running());
        assertTrue(app.windows().isEmpty());
        assertFalse(BubbleService.wanted);
    }

    @Test
    public void theBubbleTellsWhenTheBridgeIsGone() {
        app = AppHost.start();
        app.bubbleBehind();
        app.controller.destroy();
        app.idle();
        // After the activity is destroyed, the bubble's label shows "!" and the expanded panel
        // shows the gone state's message.
        assertEquals("!", AppHost.drawn(app.bubble(), "label"));
        AppHost.find(app.expand(), BubbleState.gone().msg);
    }
}
