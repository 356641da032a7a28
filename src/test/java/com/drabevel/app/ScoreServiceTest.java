/*
 * Tests the TcxScore plugin and ScoreService against a LocalServer. start shows a foreground
 * notification whose expanded view holds the score buttons. Tapping those buttons changes the
 * score and posts each change to a score url and a broadcast url; stop and keepAwake act on the
 * service and on the window. setUp makes a fresh server and host, and tearDown closes both.
 * Notification layouts are inflated from their RemoteViews into a FrameLayout, so buttons are
 * found and clicked as the system would show them.
 */
package com.drabevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 3 to 6: TcxScore.start, the score notification, TcxScore.stop and keepAwake. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ServiceWorkers.class, AppHost.RecordingWebView.class})
public class ScoreServiceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    private LocalServer server;
    private AppHost app;

    @Before
    public void setUp() throws Exception {
        // The server starts first because match() builds its urls from the server's port.
        server = new LocalServer();
        app = AppHost.start();
    }

    @After
    public void tearDown() {
        app.close();
        server.close();
    }

    // Both urls point at the server, with key k1 and fixed match, judge and player values. aScore
    // varies per test, and more is spliced in before the closing brace, so it must be empty or
    // begin with a comma.
    private String match(int aScore, String more) {
        return "{\"url\":\"" + server.url("/score") + "\",\"apikey\":\"k1\",\"broadcastUrl\":\""
                + server.url("/broadcast") + "\",\"topic\":\"match:7\",\"judgeId\":\"j1\",\"judgeName\":\"Jo\","
                + "\"tok\":\"t1\",\"matchId\":\"m7\",\"aName\":\"Ana\",\"bName\":\"Ben\",\"eventName\":\"Cup\","
                + "\"aScore\":" + aScore + more + "}";
    }

    private void startGranted(String options) {
        // Granting POST_NOTIFICATIONS first lets start answer at once, without the prompt
        // exercised in the denied-permission test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject answer = app.call("TcxScore", "start", options);
        AppHost.assertOk(answer);
        assertTrue(answer.optJSONObject("data").optBoolean("started"));
        app.idle();
    }

    /** The expanded notification, as the system shows it. */
    private View shown() {
        Notification n = shadowOf(nm).getNotification(4713);
        // Applying bigContentView gives a real view tree whose buttons can be found and clicked.
        return n.bigContentView.apply(ctx, new FrameLayout(ctx));
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        // The notification is inflated again for every tap, so the click acts on the latest state.
        shown().findViewById(id).performClick();
        app.idle();
    }

    /** The next POST to each of the two destinations, by path. */
    private Map<String, LocalServer.Request> sent() throws Exception {
        Map<String, LocalServer.Request> out = new HashMap<>();
        // Each scoring change makes two requests in no fixed order; keying them by path lets tests
        // pick /score or /broadcast.
        for (int i = 0; i < 2; i++) {
            LocalServer.Request r = server.next();
            out.put(r.path, r);
        }
        return out;
    }

    @Test
    public void startShowsTheMatchInAForegroundNotification() {
        startGranted(match(1, ",\"bScore\":2"));
        ScoreService s = app.service(ScoreService.class);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View small = n.contentView.apply(ctx, new FrameLayout(ctx));
        assertEquals("Cup", text(small, R.id.tcx_s_title));
        assertEquals("Ana 1 – 2 Ben", text(small, R.id.tcx_s_score));
        View big = shown();
        assertEquals("Ana", text(big, R.id.tcx_a_name));
        assertEquals("2", text(big, R.id.tcx_b_score));
        // With no firstTo given, the bar's max is 4, and its progress follows bScore at 2.
        assertEquals(4, ((ProgressBar) big.findViewById(R.id.tcx_b_bar)).getMax());
        assertEquals(2, ((ProgressBar) big.findViewById(R.id.tcx_b_bar)).getProgress());
        // Undo starts disabled because nothing has been scored, and confirm stays hidden until a
        // win.
        assertFalse(big.findViewById(R.id.tcx_undo).isEnabled());
        assertEquals(View.GONE, big.findViewById(R.id.tcx_confirm).getVisibility());
    }

    @Test
    public void aDeniedNotificationPermissionStartsNothing() throws Exception {
        // send returns a call id instead of an answer, because the answer only comes after the
        // permission result.
        String id = app.send("TcxScore", "start", match(0, ""));
        ShadowActivity.PermissionsRequest asked = null;
        // Polls up to 500 times at 5 ms until the permission request reaches the activity.
        for (int i = 0; i < 500 && asked == null; i++) {
            app.idle();
            asked = shadowOf(app.activity).getLastRequestedPermission();
            if (asked == null) AppHost.pause(5);
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        JSONObject data = app.await(id, 0).getJSONObject("data");
        assertFalse(data.getBoolean("started"));
        assertEquals("notifications-denied", data.getString("reason"));
        // A denied start never creates the service.
        assertNull(app.service(ScoreService.class));
    }

    @Test
    public void aFinishScoresAndIsSentToTheServerAndTheBroadcast() throws Exception {
        startGranted(match(0, ""));
        tap(R.id.tcx_a_over);
        View big = shown();
        // An over finish is worth 2, taking aScore from 0 to 2.
        assertEquals("2", text(big, R.id.tcx_a_score));
        assertTrue(big.findViewById(R.id.tcx_undo).isEnabled());

        Map<String, LocalServer.Request> got = sent();
        LocalServer.Request post = got.get("/score");
        assertEquals("k1", post.apikey);
        // The key is sent twice: as its own apikey header and as a Bearer token.
        assertEquals("Bearer k1", post.authorization);
        JSONObject body = new JSONObject(post.body);
        assertEquals("m7", body.getString("matchId"));
        assertEquals("j1", body.getString("judgeId"));
        assertEquals("Jo", body.getString("judgeName"));
        assertEquals("t1", body.getString("tok"));
        assertEquals("finish", body.getString("act"));
        assertEquals("a", body.getString("side"));
        assertEquals("over", body.getString("finish"));
        assertEquals(2, body.getInt("aScore"));
        assertEquals(0, body.getInt("bScore"));

        LocalServer.Request cast = got.get("/broadcast");
        assertEquals("k1", cast.apikey);
        JSONObject message = new JSONObject(cast.body).getJSONArray("messages").getJSONObject(0);
        assertEquals("match:7", message.getString("topic"));
        assertEquals("score", message.getString("event"));
        // The broadcast payload is the same JSON as the score body.
        assertEquals(body.toString(), message.getJSONObject("payload").toString());
    }

    @Test
    public void undoTakesBackTheLastFinish() throws Exception {
        startGranted(match(0, ""));
        tap(R.id.tcx_b_spin);
        tap(R.id.tcx_b_xtreme);
        // Both finishes' sends are drained so the next sent() reads the undo.
        sent();
        sent();
        tap(R.id.tcx_undo);
        // Undo takes back the xtreme and leaves the spin, so bScore is 1, and the body names the
        // finish taken back.
        assertEquals("1", text(shown(), R.id.tcx_b_score));
        JSONObject body = new JSONObject(sent().get("/score").body);
        assertEquals("undo", body.getString("act"));
        assertEquals("xtreme", body.getString("finish"));
        assertEquals(1, body.getInt("bScore"));
    }

    @Test
    public void reachingFirstToStopsScoringAndConfirmSendsTheResult() throws Exception {
        // aScore 3 with firstTo 4: one spin reaches the target, which shows confirm and disables
        // both sides' buttons.
        startGranted(match(3, ",\"firstTo\":4"));
        tap(R.id.tcx_a_spin);
        sent();
        View big = shown();
        assertEquals(View.VISIBLE, big.findViewById(R.id.tcx_confirm).getVisibility());
        assertFalse(big.findViewById(R.id.tcx_b_spin).isEnabled());
        tap(R.id.tcx_b_burst);
        // The burst on b is ignored: bScore stays 0 and no request follows.
        assertEquals("0", text(shown(), R.id.tcx_b_score));
        tap(R.id.tcx_confirm);
        JSONObject body = new JSONObject(sent().get("/score").body);
        assertEquals("confirm", body.getString("act"));
        assertEquals("a", body.getString("side"));
        assertEquals(4, body.getInt("aScore"));
        // Confirm sends one final score and broadcast; the null poll shows nothing more is sent.
        assertNull(server.next(300));
    }

    @Test
    public void scoringRulesHoldAtTheirEdges() throws Exception {
        // No url: the change is only broadcast; undo with nothing to undo, confirm before a win and a
        // second confirm do nothing.
        startGranted("{\"broadcastUrl\":\"" + server.url("/broadcast") + "\",\"firstTo\":2}");
        tap(R.id.tcx_undo);
        tap(R.id.tcx_confirm);
        assertNull(server.next(300));
        tap(R.id.tcx_a_over);
        // With no url, the over finish reaches only /broadcast.
        assertEquals("/broadcast", server.next().path);
        tap(R.id.tcx_confirm);
        assertEquals("/broadcast", server.next().path);
        tap(R.id.tcx_confirm);
        tap(R.id.tcx_undo);
        assertNull(server.next(300));
        // The undo after confirm was ignored, so aScore is still 2.
        assertEquals("2", text(shown(), R.id.tcx_a_score));
    }

    @Test
    public void stopRemovesTheNotificationAndStopsTheService() {
        startGranted(match(0, ""));
        ScoreService s = app.service(ScoreService.class);
        AppHost.assertOk(app.call("TcxScore", "stop", "{}"));
        app.idle();
        // stop ends the service itself and takes it out of the foreground.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(s).isForegroundStopped());
        // The notification posted as 4713 is gone after stop.
        assertNull(shadowOf(nm).getNotification(4713));
    }

    @Test
    public void keepAwakeSetsAndClearsTheScreenFlag() {
        // Empty options turn the flag on; on:false clears it again.
        AppHost.assertOk(app.call("TcxScore", "keepAwake", "{}"));
        int flags = app.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AppHost.assertOk(app.call("TcxScore", "keepAwake", "{\"on\":false}"));
        flags = app.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
