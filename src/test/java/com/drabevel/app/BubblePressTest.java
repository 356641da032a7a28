/*
 * Drives the floating scorer panel under Robolectric with the app held behind. It taps the panel's
 * controls and checks the press events the web screen receives, the status line and vibration each
 * answer produces, and the HTTP sends that answers start. setUp starts a host with the shared
 * score state, and tearDown closes it. Each test opens the panel with or without a listener for
 * TcxBubble "press" events. Press events are read strictly in emit order through a running
 * counter, so tests must consume them one by one. LocalServer's status and hold latch are set to
 * stall, fail or release the sends.
 */
package com.drabevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.VibratorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** Jobs 14 and 15: presses on the panel reach the web screen, its answers show and are sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ServiceWorkers.class, AppHost.RecordingWebView.class})
public class BubblePressTest {

    private AppHost app;
    private BubblePanel panel;
    // Listener id from app.listen; it stays null after open(false), so press() may only follow
    // open(true).
    private String presses;
    // Index of the next press event to read. Tests compare answers(presses).size() with it to
    // prove no extra press arrived.
    private int answered;

    @Before
    public void setUp() {
        app = AppHost.start();
        app.bubbleBehind();
        // Every test begins from BubbleOverlayTest's SCORE state; later steps push edited copies
        // of it.
        app.state(BubbleOverlayTest.SCORE);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so no host carries over into the next test.
        app.close();
    }

    private void open(boolean listening) {
        // The listener is registered before the panel expands, so the very first tap already has a
        // receiver.
        if (listening) presses = app.listen("TcxBubble", "press");
        panel = app.expand();
    }

    /** The next press event the web screen got. */
    private JSONObject press() throws Exception {
        // Waits for the event at index answered, then advances the counter, so successive calls
        // return presses in the order they were emitted.
        return app.await(presses, answered++).getJSONObject("data");
    }

    private String statusLine() {
        // The status line is the TextView the panel draws under the name "status".
        return ((TextView) AppHost.drawn(panel, "status")).getText().toString();
    }

    private long[] buzz() {
        VibratorManager vm = (VibratorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        // The last pattern given to the default vibrator, as alternating off/on milliseconds: {0,
        // 28} is one 28 ms pulse and {0, 200, 120, 200} two 200 ms pulses.
        return shadowOf(vm.getDefaultVibrator()).getPattern();
    }

    private void answer(String json) {
        // Idling after the call lets the status line and vibration reflect the answer before
        // anything is asserted.
        AppHost.assertOk(app.call("TcxBubble", "answer", json));
        app.idle();
    }

    @Test
    public void everyControlEmitsItsPressOneAtATime() throws Exception {
        open(true);
        // The first SPIN belongs to side a, as the press's side field confirms.
        app.tap(AppHost.all(panel, "SPIN").get(0));
        JSONObject p = press();
        assertEquals(1, p.getInt("seq"));
        assertEquals("finish", p.getString("act"));
        assertEquals("a", p.getString("side"));
        assertEquals("spin", p.getString("ft"));
        assertTrue(p.getLong("at") > 0);
        String sid = p.getString("sid");
        // A second tap while seq 1 is unanswered emits nothing: the answer count stays at 1.
        app.tap(AppHost.all(panel, "OVER").get(1));
        assertEquals(1, app.answers(presses).size());
        answer("{\"seq\":1,\"ok\":true,\"msg\":\"Ana spin\"}");
        assertEquals("Ana spin", statusLine());
        assertArrayEquals(new long[] {0, 28}, buzz());

        // REST_MS of fake time passes before the next tap, as after the other answered presses
        // here.
        app.later(BubbleOverlay.REST_MS);
        app.tap(AppHost.find(panel, "↶ Undo"));
        p = press();
        assertEquals("undo", p.getString("act"));
        // Undo carries the session id of the first press but no side.
        assertEquals(sid, p.getString("sid"));
        assertFalse(p.has("side"));
        answer("{\"seq\":2,\"ok\":true}");

        app.later(BubbleOverlay.FLASH_MS);
        app.tap(AppHost.find(panel, "BOARD"));
        assertEquals("board", press().getString("act"));
        answer("{\"seq\":3,\"ok\":true}");

        // ⚠ +1 only asks in the status line; the penalty press is emitted by GIVE +1.
        app.tap(AppHost.all(panel, "⚠ +1").get(0));
        assertEquals("Give Ana +1?", statusLine());
        app.tap(AppHost.find(panel, "GIVE +1"));
        p = press();
        assertEquals("penalty", p.getString("act"));
        assertEquals("a", p.getString("side"));
        answer("{\"seq\":4,\"ok\":true}");

        // The hold fires after 800 ms, or 1600 ms when warned; frames come only as time passes.
        ShadowChoreographer.setPaused(true);
        View hold = (View) AppHost.drawn(panel, "hold");
        app.later(BubbleOverlay.REST_MS);
        // At 700 ms no result has arrived; at 850 ms the 800 ms hold is passed and exactly one
        // result press arrives.
        AppHost.touch(hold, MotionEvent.ACTION_DOWN, 1, 1);
        app.later(700);
        assertEquals(answered, app.answers(presses).size());
        app.later(150);
        assertEquals("result", press().getString("act"));
        answer("{\"seq\":5,\"ok\":true}");

        // okWarn doubles the hold: nothing arrives by 1500 ms, and the result arrives by 1650 ms.
        app.state(BubbleOverlayTest.SCORE.replace("\"okOn\":true", "\"okOn\":true,\"okWarn\":true"));
        AppHost.touch(hold, MotionEvent.ACTION_DOWN, 1, 1);
        app.later(1500);
        assertEquals(answered, app.answers(presses).size());
        app.later(150);
        assertEquals("result", press().getString("act"));
    }

    @Test
    public void aPressWithoutAListenerIsNotCounted() {
        open(false);
        // With no listener the tap is refused at once, with the not-counted line and the two-pulse
        // pattern.
        app.tap(AppHost.all(panel, "SPIN").get(0));
        assertEquals("Not counted — open TopCut X", statusLine());
        assertArrayEquals(new long[] {0, 200, 120, 200}, buzz());
    }

    @Test
    public void anUnansweredPressWarnsGivesUpAndTakesALateAnswer() throws Exception {
        open(true);
        app.tap(AppHost.all(panel, "SPIN").get(0));
        press();
        app.later(BubbleService.ANSWER_MS);
        assertEquals("No answer yet — wait…", statusLine());
        // Advancing by the difference brings total elapsed time to GIVE_UP_MS.
        app.later(BubbleService.GIVE_UP_MS - BubbleService.ANSWER_MS);
        assertEquals("Not counted — open TopCut X", statusLine());
        // An answer after giving up is still taken and marked as counted after all.
        answer("{\"seq\":1,\"ok\":true,\"msg\":\"Ana spin\"}");
        assertEquals("✓ Counted after all · Ana spin", statusLine());

        // Free again; a refused press says why.
        app.later(BubbleOverlay.REST_MS);
        app.tap(AppHost.all(panel, "SPIN").get(1));
        // The seq keeps counting across presses, so this one is 2.
        assertEquals(2, press().getInt("seq"));
        answer("{\"seq\":2,\"ok\":false,\"msg\":\"Round is over\"}");
        assertEquals("Round is over", statusLine());
        // A refused answer buzzes with the same two-pulse pattern as an unheard tap.
        assertArrayEquals(new long[] {0, 200, 120, 200}, buzz());
    }

    private String sendTo(LocalServer server, String id) {
        // Two targets: /cloud with key k and /lan with none, plus one message with the given id.
        // The loop below checks that only /cloud gets the key, as apikey and as a Bearer header.
        return ",\"send\":{\"to\":[{\"url\":\"" + server.url("/cloud") + "\",\"key\":\"k\"},{\"url\":\""
                + server.url("/lan") + "\"}],\"msgs\":[{\"id\":\"" + id + "\",\"ev\":\"finish\",\"body\":\"{}\"}]}";
    }

    @Test
    public void countedTapsAreSentToEveryTargetAndStuckOnesShown() throws Exception {
        try (LocalServer server = new LocalServer()) {
            open(true);
            app.tap(AppHost.all(panel, "SPIN").get(0));
            press();
            // Holding the server keeps both requests in flight, so the "sending…" line can be read
            // before either completes.
            server.hold = new CountDownLatch(1);
            answer("{\"seq\":1,\"ok\":true,\"msg\":\"✓ Ana spin\"" + sendTo(server, "m1") + "}");
            // The leading ✓ of msg is dropped while sending and comes back once the line reads
            // sent.
            assertEquals("Ana spin · sending…", statusLine());
            server.hold.countDown();
            // The two targets may arrive in either order, so headers are checked by path.
            for (int i = 0; i < 2; i++) {
                LocalServer.Request r = server.next();
                boolean cloud = r.path.equals("/cloud");
                assertEquals(cloud ? "k" : null, r.apikey);
                assertEquals(cloud ? "Bearer k" : null, r.authorization);
            }
            // Sends finish on other threads, so this polls up to 500 times at 10 ms, idling the
            // looper each time.
            for (int i = 0; i < 500 && !statusLine().endsWith("sent"); i++) {
                AppHost.pause(10);
                app.idle();
            }
            assertEquals("✓ Ana spin · sent", statusLine());

            // Nothing takes it: retried with backoff, then shown as stuck until it drains.
            server.status = 500;
            app.later(BubbleOverlay.REST_MS);
            app.tap(AppHost.all(panel, "SPIN").get(0));
            press();
            answer("{\"seq\":2,\"ok\":true,\"msg\":\"Ana spin\"" + sendTo(server, "m2") + "}");
            // Every request fails with 500, so each of the two targets is tried once plus once per
            // BACKOFF_MS entry. That gives 2 × (length + 1) requests to drain before the line
            // turns to Not sent.
            for (int i = 0; i < 2 * (BubbleSender.BACKOFF_MS.length + 1); i++) server.next();
            for (int i = 0; i < 500 && !statusLine().startsWith("Not sent"); i++) {
                AppHost.pause(10);
                app.idle();
            }
            assertEquals("Not sent — open TopCut X", statusLine());
            // Five seconds later the line turns into a count of unsent taps.
            app.later(5000);
            assertEquals("1 tap not sent — open TopCut X", statusLine());

            server.status = 200;
            app.tap(AppHost.all(panel, "SPIN").get(0));
            press();
            answer("{\"seq\":3,\"ok\":true,\"msg\":\"Ana spin\"" + sendTo(server, "m3") + "}");
            // Polls up to 200 times, advancing 100 ms of fake time each round, until the line
            // falls back to the round.
            for (int i = 0; i < 200 && !statusLine().equals("Round 3"); i++) {
                AppHost.pause(10);
                app.later(100);
            }
            assertEquals("Round 3", statusLine());
        }
    }

    // No panel is opened here: answers alone drive the sender.
    @Test
    public void aTapSentAgainBehindAFullQueueIsSentOnce() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.hold = new CountDownLatch(1);
            String to = "{\"to\":[{\"url\":\"" + server.url("/lan") + "\"}],\"msgs\":[";
            // The tap closes the msgs array, the send object and the answer, so both answers end
            // with it. Queued ids q0 to q(KEEP_IDS−1) come before m in the first answer.
            String tap = "{\"id\":\"m\",\"ev\":\"finish\",\"body\":\"{}\"}]}}";
            StringBuilder queued = new StringBuilder();
            for (int i = 0; i < BubbleSender.KEEP_IDS; i++)
                queued.append("{\"id\":\"q").append(i).append("\",\"ev\":\"finish\",\"body\":\"{}\"},");
            answer("{\"seq\":7,\"ok\":true,\"send\":" + to + queued + tap);
            answer("{\"seq\":8,\"ok\":true,\"send\":" + to + tap);
            server.hold.countDown();
            // KEEP_IDS queued messages plus m make KEEP_IDS + 1 requests; the null poll shows that
            // m, given a second time, was not sent again.
            for (int i = 0; i <= BubbleSender.KEEP_IDS; i++) server.next();
            assertNull(server.next(300));
        }
    }

    @Test
    public void liveUpdatesAreRateLimitedAndSentOnlyWhileTheAppIsBehind() throws Exception {
        try (LocalServer server = new LocalServer()) {
            open(true);
            String live = ",\"live\":{\"to\":[{\"url\":\"" + server.url("/live") + "\"}],\"msg\":{\"id\":\"l%d\","
                    + "\"ev\":\"live\",\"body\":\"%d\"}}";
            answer("{\"seq\":9" + String.format(live, 1, 1) + "}");
            // The first live update goes out at once.
            assertEquals("1", server.next().body);
            answer("{\"seq\":9" + String.format(live, 2, 2) + "}");
            answer("{\"seq\":9" + String.format(live, 3, 3) + "}");
            // Updates 2 and 3 arrive within GAP_MS, so nothing is sent yet, and only the latest,
            // 3, goes out once the gap has passed.
            assertNull(server.next(300));
            app.later(BubbleLiveGate.GAP_MS);
            assertEquals("3", server.next().body);
            assertNull(server.next(300));

            // Restarting the activity brings the app back in front, so the later update is not
            // sent at all.
            app.controller.restart();
            app.idle();
            app.later(BubbleLiveGate.GAP_MS);
            answer("{\"seq\":9" + String.format(live, 4, 4) + "}");
            assertNull(server.next(300));
        }
    }
}
