package com.drabevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.VibratorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 11 to 13 and 17: the bubble floats while the app is behind, shows the state, is handled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.ServiceWorkers.class, AppHost.RecordingWebView.class})
public class BubbleOverlayTest {

    static final String PADS = "\"fin\":[true,true,true,true]";
    static final String SCORE = "{\"mode\":\"score\",\"text\":\"2–1\",\"cap\":\"R3\",\"dot\":\"ok\",\"ring\":true,"
            + "\"title\":\"Final\",\"sub\":\"Table 2\",\"a\":{\"name\":\"Ana\",\"sub\":\"Blue\",\"score\":\"2\","
            + PADS + ",\"pen\":true,\"ask\":\"Give Ana +1?\"},\"b\":{\"name\":\"Ben\",\"score\":\"1\"," + PADS
            + "},\"undoOn\":true,\"ok\":\"Confirm\",\"okOn\":true,\"okAct\":\"result\",\"status\":\"Round 3\","
            + "\"sAct\":\"board\",\"sBtn\":\"Board\"}";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("tcx_bubble", Context.MODE_PRIVATE);
    private AppHost app;

    @Before
    public void setUp() {
        app = AppHost.start();
        app.bubbleBehind();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private WindowManager.LayoutParams at(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    @Test
    public void theBubbleFloatsOnlyWhileTheAppIsBehind() {
        assertNotNull(app.bubble());
        app.controller.restart();
        app.idle();
        assertTrue(app.windows().isEmpty());
        app.controller.pause().stop();
        app.idle();
        assertNotNull(app.bubble());
    }

    @Test
    public void theBubbleAndThePanelShowTheState() {
        app.state(SCORE);
        View bubble = app.bubble();
        assertEquals("2–1", AppHost.drawn(bubble, "label"));
        assertEquals("R3", AppHost.drawn(bubble, "capLabel"));
        assertEquals(true, AppHost.drawn(bubble, "ringOn"));
        assertEquals(BubblePanel.C_WIN, AppHost.drawn(bubble, "dotColor"));

        BubblePanel p = app.expand();
        for (String shown : new String[] {"Final", "Table 2", "Ana", "Blue", "Ben", "2", "1",
                "Round 3", "BOARD", "↶ Undo", "⚠ +1"}) {
            AppHost.find(p, shown);
        }
        assertEquals(2, AppHost.all(p, "XTREME").size());
        assertEquals("Confirm", AppHost.drawn(AppHost.drawn(p, "hold"), "text"));

        app.state("{\"mode\":\"msg\",\"msg\":\"Pick a match\"}");
        AppHost.find(app.panel(), "Pick a match");

        app.state("{\"mode\":\"score\",\"kind\":\"team\",\"a\":{\"name\":\"Ana\",\"team\":\"Sharks\",\"tno\":\"T3\","
                + "\"col\":\"#1E90FF\"},\"b\":{\"name\":\"Ben\",\"team\":\"Red Dragons\"}}");
        p = app.panel();
        View sharks = AppHost.find(p, "T3 Sharks");
        assertEquals(BubbleTeamLook.textOn(0xFF1E90FF, BubblePanel.C_DARK, BubblePanel.C_TEXT),
                ((TextView) sharks).getCurrentTextColor());
        assertEquals("S", AppHost.drawn(AppHost.drawn(AppHost.find(p, "T3 Sharks · Ana"), "logo"), "ini"));
        AppHost.find(p, "Red Dragons · Ben");
    }

    @Test
    public void aRisingAlertBuzzesAndAnErrorDotPullsTheTuckedBubbleOut() {
        app.state(SCORE);
        app.later(BubbleOverlay.TUCK_MS);
        View bubble = app.bubble();
        int size = at(bubble).height;
        assertEquals(size / 2, at(bubble).width);

        app.state(SCORE.replace("\"dot\":\"ok\"", "\"alert\":1,\"dot\":\"error\""));
        assertEquals(size, at(bubble).width);
        VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        assertArrayEquals(new long[] {0, 200, 120, 200}, shadowOf(vm.getDefaultVibrator()).getPattern());
    }

    @Test
    public void theBubbleIsTappedDraggedTuckedAndThePanelHandled() {
        app.state(SCORE);
        String wake = app.listen("TcxBubble", "wake");
        BubblePanel p = app.expand();
        assertNull(app.bubble());
        assertNotNull(app.await(wake, 0));
        app.later(BubbleOverlay.PANEL_IDLE_MS);
        assertNull(app.panel());

        // Dragged to the left, it snaps to the left edge and stays there next time.
        View bubble = app.bubble();
        int x0 = at(bubble).x;
        AppHost.touch(bubble, MotionEvent.ACTION_DOWN, x0 + 10, 100);
        AppHost.touch(bubble, MotionEvent.ACTION_MOVE, x0 - 150, 160);
        AppHost.touch(bubble, MotionEvent.ACTION_UP, x0 - 150, 160);
        app.later(300);
        int left = at(bubble).x;
        assertTrue(left < x0);
        assertFalse(prefs.getBoolean("r_p", true));
        app.later(BubbleOverlay.TUCK_MS);
        assertEquals(at(bubble).height / 2, at(bubble).width);
        app.controller.restart();
        app.idle();
        app.controller.pause().stop();
        app.idle();
        assertEquals(left, at(app.bubble()).x);

        // The panel: header drag, swap, open the app, tuck away.
        p = app.expand();
        View header = (View) AppHost.find(p, "Final").getParent();
        int y0 = at(p).y;
        AppHost.touch(header, MotionEvent.ACTION_DOWN, 50, 50);
        AppHost.touch(header, MotionEvent.ACTION_MOVE, 50, 70);
        AppHost.touch(header, MotionEvent.ACTION_UP, 50, 70);
        assertEquals(y0 + 20, at(p).y);
        assertTrue(prefs.contains("py_p"));

        assertEquals(1, AppHost.all(p.getChildAt(1), "Ana").size());
        app.tap(AppHost.find(p, "Swap sides on screen"));
        assertEquals(1, AppHost.all(p.getChildAt(1), "Ben").size());
        assertTrue(prefs.getBoolean("swap", false));

        app.tap(AppHost.find(p, "Open TopCut X"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        app.tap(AppHost.find(p, "Tuck the scorer away"));
        assertNull(app.panel());
        assertNotNull(app.bubble());
    }

    @Test
    public void teamLogosAreFetchedFittedCachedAndDrawn() throws Exception {
        try (LocalServer server = new LocalServer()) {
            BufferedImage img = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            server.reply = png.toByteArray();
            String logo = server.url("/sharks.png");
            app.state("{\"mode\":\"score\",\"kind\":\"team\",\"a\":{\"name\":\"Ana\",\"team\":\"Sharks\",\"logo\":\""
                    + logo + "\"},\"b\":{\"name\":\"Ben\",\"team\":\"Red Dragons\"}}");
            BubblePanel p = app.expand();
            Object logoView = AppHost.drawn(AppHost.find(p, "Sharks · Ana"), "logo");
            assertEquals("S", AppHost.drawn(logoView, "ini"));
            assertEquals("/sharks.png", server.next().path);
            Bitmap bmp = null;
            for (int i = 0; i < 500 && bmp == null; i++) {
                app.idle();
                bmp = (Bitmap) AppHost.drawn(logoView, "bmp");
                if (bmp == null) AppHost.pause(10);
            }
            assertEquals(BubbleLogoBitmaps.SIZE_PX, bmp.getWidth());
            assertEquals(BubbleLogoBitmaps.SIZE_PX, bmp.getHeight());
            File[] cached = new File(ctx.getCacheDir(), "bubble-logos-fit").listFiles();
            assertEquals(1, cached.length);
        }
    }
}
