/*
 * Drives a system-overlay control that is shown either as a collapsed bubble window or as an
 * expanded panel window, one at a time. expand removes the bubble before adding the panel, and
 * collapse removes the panel before showing the bubble. The host pushes state through setState and
 * reports outcomes through markError, flash and rest, and whichever window is present rebinds from
 * that shared state. Touches on the bubble go through DragOrTap: a drag moves the bubble and snaps
 * it to the nearer edge, and a tap expands it; the panel calls back through the BubblePanel.Host
 * methods. Main-looper timers tuck the idle bubble into the screen edge and collapse an untouched
 * panel, and positions are stored as fractions of the usable area under keys ending in "l" or "p".
 */
package com.drabevel.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

/**
 * Floating overlay: a collapsed bubble that tucks into the screen edge, and a panel it expands
 * into. Bubble and panel positions are persisted per orientation.
 */
public class BubbleOverlay implements BubblePanel.Host {

    static final String TAG = "TcxBubble";
    /**
     * Length of the window opened by rest(); accepts(true) refuses presses until it ends.
     */
    static final long REST_MS = 1000;
    static final long FLASH_MS = 2500;
    /**
     * accepts refuses every press for this many ms after the panel window is added.
     */
    static final long OPEN_GUARD_MS = 300;
    /**
     * Delay before an untouched bubble is tucked half into the screen edge.
     */
    static final long TUCK_MS = 3000;
    /**
     * A panel with no touches from the user or the host for this long is collapsed by
     * collapseIfIdle.
     */
    static final long PANEL_IDLE_MS = 8000;
    /**
     * SharedPreferences file holding "swap", bubble side and height ("r_", "y_") and panel
     * position ("px_", "py_"), each suffixed with the orientation key.
     */
    private static final String PREFS = "tcx_bubble";

    /**
     * Callbacks into the owner; onExpand runs after expand has swapped the bubble for the panel.
     */
    public interface Host {
        void onExpand();
        void onPress(String action, String side, String finish);
        void onOpenApp();
        boolean pressBusy();      // while true the panel must not accept presses
        void hapticTick();
    }

    /**
     * Window context from windowContext; it creates every view and opens the prefs.
     */
    private final Context ctx;
    private final Host host;
    private final WindowManager wm;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final float dp;
    private final int slop;                 // tap vs drag threshold
    /**
     * Bubble diameter is 56dp, or 64dp when the smallest screen width is at least 600dp; at
     * density 2.75 that gives 154 px. marginPx is the 6dp gap kept from the edge.
     */
    private final int sizePx, marginPx;

    private BubbleView bubble;
    private BubblePanel panel;
    /**
     * Both are mutated in place and pushed to the window manager through update.
     */
    private WindowManager.LayoutParams blp, plp;
    /**
     * The last state from the host; it starts blank, so a bubble shown before any setState still
     * has something to draw.
     */
    private BubbleState state = BubbleState.blank();
    private boolean errorLocal;             // a press failed locally; cleared by the next state
    /**
     * Both are uptimeMillis values; restUntil is also read by newPanel, so a panel rebuilt during
     * the rest window starts out resting.
     */
    private long restUntil, openedAt;
    private boolean swap;                   // side swap, persisted in prefs
    /**
     * tucked means the bubble window is half width against the edge; dragging is set once a bubble
     * drag passes slop, and tuck does nothing while it is set.
     */
    private boolean tucked, dragging;
    /**
     * Origin of a panel header drag, recorded on phase 0 and used by every later phase.
     */
    private float dragRawX, dragRawY;
    private int dragStartX, dragStartY;

    /**
     * Each Runnable is a single field instance, so removeCallbacks cancels exactly the pending
     * post before a new one is scheduled.
     */
    private final Runnable tuckNow = this::tuck;
    private final Runnable idleCollapse = this::collapseIfIdle;
    private final Runnable restEnd = () -> { if (panel != null) panel.setResting(false); };
    private final Runnable flashEnd = () -> { if (panel != null) panel.clearFlash(); };
    /**
     * The current edge-snap animator; it is cancelled by a new touch, expand, hideAll and
     * onConfigChanged.
     */
    private ValueAnimator snap;

    /**
     * Size and swap are read once here; a later configuration change does not recompute sizePx.
     */
    BubbleOverlay(Context app, Host host) {
        this.ctx = windowContext(app.getApplicationContext());
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        this.host = host;
        this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        dp = ctx.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        sizePx = Math.round((ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? 64 : 56) * dp);
        marginPx = Math.round(6 * dp);
        swap = prefs.getBoolean("swap", false);
    }

    /** On API 30+ prefers a TYPE_APPLICATION_OVERLAY window context on the default display;
     *  falls back to the given context when anything is unavailable. */
    private static Context windowContext(Context app) {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                DisplayManager dm = app.getSystemService(DisplayManager.class);
                Display d = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
                // createWindowContext is called on a context tied to the default display; a null
                // manager or display falls through.
                if (d != null) return app.createDisplayContext(d)
                        .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
            } catch (Exception ignored) {}
        }
        // Reached below API 30, when no display is found, or when any step throws.
        return app;
    }

    // ---- host-facing lifecycle -------------------------------------------------------------

    boolean isShowing() { return bubble != null || panel != null; }
    boolean isExpanded() { return panel != null; }

    /**
     * layoutChange must be computed before state is replaced, because it compares the new mode and
     * kind with the previous ones.
     */
    void setState(BubbleState s) {
        boolean layoutChange = !s.mode.equals(state.mode) || !s.kind.equals(state.kind);
        state = s;
        // Fresh state from the host clears a local press error.
        errorLocal = false;
        // Start loading the team logos the panel will show.
        if ("team".equals(s.kind)) { BubbleLogoBitmaps.want(ctx, s.a.logo); BubbleLogoBitmaps.want(ctx, s.b.logo); }
        // An alerting state pulls a tucked bubble out so the error dot can be seen.
        if (bubble != null) { bubble.bind(state, false); if (alerting()) untuck(); }
        if (panel != null) {
            if (layoutChange) rebuildPanel();   // mode or kind changed: the panel variant changes
            else { panel.setErrorLocal(false); panel.bind(state, swap); }
        }
    }

    /**
     * Only the panel draws logos, so the bubble needs no refresh.
     */
    void logosChanged() { if (panel != null) panel.logosChanged(); }

    /** A press failed locally: show the error state until fresh state arrives. */
    void markError() {
        // The flag also feeds newPanel, so a panel opened later shows the error as well.
        errorLocal = true;
        if (bubble != null) { bubble.bind(state, true); untuck(); }
        if (panel != null) panel.setErrorLocal(true);
    }

    /** Briefly shows a caption on the panel. */
    void flash(String text, String tone, boolean opensApp) {
        // With no panel or no text nothing is shown and no timer is armed.
        if (panel == null || text == null || text.isEmpty()) return;
        panel.flash(text, tone, opensApp);
        // Captions whose button opens the app last 5000 ms. Removing the pending end first stops an
        // earlier flash from clearing this one early.
        main.removeCallbacks(flashEnd); main.postDelayed(flashEnd, opensApp ? 5000 : FLASH_MS);
    }

    /** Short grace after a press during which rest-guarded presses are refused. */
    void rest() {
        restUntil = SystemClock.uptimeMillis() + REST_MS;
        if (panel != null) panel.setResting(true);
        // Removing the pending end first makes a repeated rest last a full REST_MS from the latest
        // call.
        main.removeCallbacks(restEnd); main.postDelayed(restEnd, REST_MS);
    }

    void touchedByHost() { if (panel != null) scheduleIdle(); }   // host activity keeps the panel open

    void showCollapsed() {
        // Does nothing while either window exists, or below API 26, where TYPE_APPLICATION_OVERLAY
        // is unavailable.
        if (bubble != null || panel != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        bubble = new BubbleView(ctx, sizePx);
        bubble.bind(state, errorLocal);
        // FLAG_NOT_FOCUSABLE leaves key input with whatever window is below the overlay.
        blp = new WindowManager.LayoutParams(sizePx, sizePx, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        blp.gravity = Gravity.TOP | Gravity.START;
        // placeBubble restores full width, so the untucked flag must match it.
        tucked = false;
        placeBubble();
        bubble.setOnTouchListener(new DragOrTap());
        // On failure the bubble field is cleared, so isShowing reports false and no tuck is armed.
        try { wm.addView(bubble, blp); } catch (Exception e) { Log.w(TAG, "addView(bubble) failed", e); bubble = null; return; }
        scheduleTuck();
    }

    void hideAll() {
        // Pending tuck, idle and flash callbacks and any snap are stopped before both windows go.
        main.removeCallbacks(tuckNow); main.removeCallbacks(idleCollapse); main.removeCallbacks(flashEnd);
        if (snap != null) snap.cancel();
        removePanel(); removeBubble();
    }

    private void removeBubble() {
        // removeView failures are ignored, and the field is cleared either way.
        if (bubble == null) return; try { wm.removeView(bubble); } catch (Exception ignored) {} bubble = null;
    }
    private void removePanel() {
        if (panel == null) return; try { wm.removeView(panel); } catch (Exception ignored) {} panel = null;
    }

    // ---- panel lifecycle -------------------------------------------------------------------

    void expand() {
        if (panel != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Cancelling a running snap fires its end listener while the bubble still exists, so the
        // spot is saved; the tuck that listener arms then finds the bubble null and does nothing.
        main.removeCallbacks(tuckNow); if (snap != null) snap.cancel();
        removeBubble();
        addPanel();
        host.onExpand();
    }

    /**
     * showCollapsed re-places the new bubble from the stored side and height.
     */
    @Override public void collapse() {
        main.removeCallbacks(idleCollapse); main.removeCallbacks(flashEnd);
        removePanel();
        showCollapsed();
    }

    /**
     * Runs from the idle timer; it is rescheduled instead of collapsing while an action is still
     * in progress.
     */
    private void collapseIfIdle() {
        if (panel == null) return;
        if (panel.holding() || host.pressBusy()) { scheduleIdle(); return; }   // never yank under a repeating action
        collapse();
    }

    /**
     * Width example at density 2.75 on a 1080 px wide portrait area in score mode: the target is
     * 344*2.75 = 946, the available width is 1080 - 2*17 = 1046, the floor is 605, so w = 946.
     */
    private void addPanel() {
        Rect b = safe();
        boolean landscape = b.width() > b.height();
        boolean score = "score".equals(state.mode);
        boolean teams = score && "team".equals(state.kind);
        int avail = b.width() - marginPx * 2;
        int targetW = Math.round((score ? (landscape ? 600 : 344) : (landscape ? 380 : 300)) * dp);
        int w = Math.max(Math.round(220 * dp), Math.min(avail, targetW));
        // Measured at exactly w wide with unspecified height, so getMeasuredHeight is the
        // content's natural height.
        BubblePanel p = newPanel(landscape, score, teams, false, w);
        int h = p.getMeasuredHeight();
        if (teams && h > b.height()) {   // team grid taller than the usable area: use the scrolling variant
            p = newPanel(landscape, true, true, true, w);
            h = p.getMeasuredHeight();
        }
        panel = p;
        plp = new WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        plp.gravity = Gravity.TOP | Gravity.START;
        placePanel(b, w, h);
        // Starts the OPEN_GUARD_MS window checked by accepts.
        openedAt = SystemClock.uptimeMillis();
        // If the panel cannot be added, the bubble is brought back so something stays on screen.
        try { wm.addView(panel, plp); } catch (Exception e) {
            Log.w(TAG, "addView(panel) failed", e); panel = null; showCollapsed(); return;
        }
        scheduleIdle();
    }

    /**
     * Copies the swap, error and rest state into a fresh panel, so a rebuild keeps them.
     */
    private BubblePanel newPanel(boolean landscape, boolean score, boolean teams, boolean scroll, int w) {
        BubblePanel p = new BubblePanel(ctx, this, landscape, score, teams, scroll, dp, slop);
        p.bind(state, swap);
        p.setErrorLocal(errorLocal);
        p.setResting(SystemClock.uptimeMillis() < restUntil);
        p.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return p;
    }

    /**
     * addPanel resets openedAt, so the open guard also applies after a rebuild.
     */
    private void rebuildPanel() { removePanel(); addPanel(); }   // fresh layout from the current display size

    /** Display size or orientation changed: rebuild the panel, or re-place the collapsed bubble
     *  from its stored fractional position. */
    void onConfigChanged() {
        if (panel != null) { rebuildPanel(); return; }
        if (bubble == null) return;
        // The snap's end listener would save the old spot under the new orientation's key.
        if (snap != null) { snap.removeAllListeners(); snap.cancel(); }
        // placeBubble sets full width, so the tucked flag and drawing are reset to match it.
        tucked = false; bubble.setTucked(false, false);
        placeBubble(); update(bubble, blp); scheduleTuck();
    }

    // ---- BubblePanel.Host -----------------------------------------------------------------

    @Override public boolean accepts(boolean withRest) {
        // Example: a panel opened at 10000 ms refuses a press at 10200 ms because only 200 ms have
        // passed; a busy host or an unexpired rest also refuses.
        long now = SystemClock.uptimeMillis();
        return (now - openedAt) >= OPEN_GUARD_MS && !host.pressBusy()
                && (!withRest || now >= restUntil);
    }
    @Override public void touched() { scheduleIdle(); }

    @Override public void press(String action, String side, String finish) { host.onPress(action, side, finish); }
    @Override public void openApp() { host.onOpenApp(); }
    /**
     * Saved at once; only the panel uses swap, so the bubble is not rebound.
     */
    @Override public void toggleSwap() {
        swap = !swap;
        prefs.edit().putBoolean("swap", swap).apply();
        if (panel != null) panel.bind(state, swap);
    }

    /**
     * Phase 0 records the origin; phase 1 moves and saves; any other phase only moves.
     */
    @Override public void dragHeader(int phase, float rawX, float rawY) {
        if (panel == null) return;
        Rect b = safe();
        if (phase == 0) {   // drag start
            dragRawX = rawX; dragRawY = rawY;
            dragStartX = plp.x; dragStartY = plp.y;
            return;
        }
        // The clamp keeps the whole panel inside the safe area.
        plp.x = clamp(Math.round(dragStartX + rawX - dragRawX), b.left, b.right - plp.width);
        plp.y = clamp(Math.round(dragStartY + rawY - dragRawY), b.top, b.bottom - plp.height);
        update(panel, plp);
        if (phase == 1) {   // drag end: persist per orientation
            String o = orientationKey();
            // Stored as a fraction of free travel: with left 0, width 1080 and a 946 px panel at x
            // 67, fx = 67/134 = 0.5. With no free space the fraction is 0.
            float fx = b.width() > plp.width ? (float) (plp.x - b.left) / (b.width() - plp.width) : 0f;
            float fy = b.height() > plp.height ? (float) (plp.y - b.top) / (b.height() - plp.height) : 0f;
            prefs.edit().putFloat("px_" + o, frac(fx)).putFloat("py_" + o, frac(fy)).apply();
        }
    }

    @Override public void holdTick() { host.hapticTick(); }

    /**
     * Passes the window context to BubbleLogoBitmaps.peek.
     */
    @Override public Bitmap logo(String logo) { return BubbleLogoBitmaps.peek(ctx, logo); }

    // ---- geometry / drag / tuck ------------------------------------------------------------

    private Rect bounds() {
        // Below API 30 the real display size is used, which includes system decoration areas.
        if (Build.VERSION.SDK_INT >= 30) return wm.getCurrentWindowMetrics().getBounds();
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        return new Rect(0, 0, m.widthPixels, m.heightPixels);
    }

    /** Usable area inside the window bounds: on 30+ inset by system bars and display cutouts,
     *  otherwise by the status-bar height on top and a fixed pad at the bottom. */
    private Rect safe() {
        Rect b = bounds();
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Insets cut = wm.getCurrentWindowMetrics().getWindowInsets().getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                return new Rect(b.left + cut.left, b.top + cut.top, b.right - cut.right, b.bottom - cut.bottom);
            } catch (Exception ignored) {}
        }
        // This fallback also runs when the inset query throws on API 30+.
        int sb = 0;
        try {
            Resources res = ctx.getResources();
            // getIdentifier returns 0 when the framework dimension is not found, and sb then stays
            // 0.
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) sb = res.getDimensionPixelSize(id);
        } catch (Exception ignored) {}
        int bottomPad = Math.round(48 * dp);
        return new Rect(b.left, b.top + sb, b.right, b.bottom - bottomPad);
    }

    /**
     * Uses full bounds, not the safe area; a square screen counts as portrait.
     */
    private String orientationKey() { return bounds().width() > bounds().height() ? "l" : "p"; }

    /**
     * Defaults are the right edge, 38% down. Example: safe top 80, height 2000, size 154 gives y =
     * 80 + 0.38*1846, which rounds to 781.
     */
    private void placeBubble() {
        Rect b = safe();
        String o = orientationKey();
        boolean right = prefs.getBoolean("r_" + o, true);
        float fy = prefs.getFloat("y_" + o, 0.38f);
        // Restores full width and opacity, undoing any tuck.
        blp.width = sizePx; blp.height = sizePx; blp.alpha = 1f;
        blp.x = right ? b.right - sizePx - marginPx : b.left + marginPx;
        blp.y = clamp(Math.round(b.top + fy * (b.height() - sizePx)), b.top, b.bottom - sizePx);
    }

    /**
     * The side is chosen by whether the bubble's centre lies right of the safe area's centre, and
     * fy reverses placeBubble's formula.
     */
    private void saveBubble() {
        Rect b = safe();
        boolean right = blp.x + blp.width / 2 > b.centerX();
        float fy = b.height() > sizePx ? (float) (blp.y - b.top) / (b.height() - sizePx) : 0f;
        String o = orientationKey();
        prefs.edit().putBoolean("r_" + o, right).putFloat("y_" + o, frac(fy)).apply();
    }

    /**
     * Both "px_" and "py_" are written together by dragHeader, so checking one key is enough.
     */
    private void placePanel(Rect b, int w, int h) {
        String o = orientationKey();
        if (prefs.contains("px_" + o)) {   // user dragged: restore their spot
            plp.x = clamp(Math.round(b.left + prefs.getFloat("px_" + o, 1f) * (b.width() - w)), b.left, b.right - w);
            plp.y = clamp(Math.round(b.top + prefs.getFloat("py_" + o, 0.3f) * (b.height() - h)), b.top, b.bottom - h);
            return;
        }
        boolean right = prefs.getBoolean("r_" + o, true);
        float fy = prefs.getFloat("y_" + o, 0.38f);
        // The bubble centre is computed as placeBubble does, so the panel opens vertically centred
        // on it on the same side.
        int anchor = Math.round(b.top + fy * (b.height() - sizePx)) + sizePx / 2;   // open next to the bubble
        plp.x = right ? b.right - w - marginPx : b.left + marginPx;
        plp.y = clamp(anchor - h / 2, b.top, Math.max(b.top, b.bottom - h));
    }

    /**
     * When hi is below lo the result is lo, so an oversized window pins to the top or left;
     * clamp(50, 100, 80) gives 100.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(v, Math.max(lo, hi))); }
    private static float frac(float v) { return Math.max(0f, Math.min(1f, v)); }

    /**
     * Failures are ignored, for example when the view has already been removed.
     */
    private void update(View v, WindowManager.LayoutParams lp) {
        try { wm.updateViewLayout(v, lp); } catch (Exception ignored) {}
    }

    // ---- idle / tuck ------------------------------------------------------------------------

    private boolean alerting() { return errorLocal || "error".equals(state.dot); }

    /**
     * Removing first leaves only one tuck pending.
     */
    private void scheduleTuck() { main.removeCallbacks(tuckNow); main.postDelayed(tuckNow, TUCK_MS); }
    private void scheduleIdle() { main.removeCallbacks(idleCollapse); main.postDelayed(idleCollapse, PANEL_IDLE_MS); }

    private void tuck() {
        if (bubble == null || tucked || dragging) return;
        if (alerting()) { scheduleTuck(); return; }   // problems stay glanceable
        Rect b = safe();
        boolean right = blp.x + blp.width / 2 > b.centerX();
        tucked = true;
        // Half width and x at the screen edge leave the inner half of the disc visible at 60%
        // opacity.
        blp.width = sizePx / 2;
        blp.x = right ? b.right - sizePx / 2 : b.left;
        blp.alpha = 0.6f;
        bubble.setTucked(true, !right);   // flat side faces the bezel
        update(bubble, blp);
    }

    /**
     * Restores full size on the same side the tucked bubble was on.
     */
    private void untuck() {
        if (bubble == null || !tucked) return;
        Rect b = safe();
        boolean right = blp.x + blp.width / 2 > b.centerX();
        tucked = false;
        blp.width = sizePx; blp.alpha = 1f;
        blp.x = right ? b.right - sizePx - marginPx : b.left + marginPx;
        bubble.setTucked(false, false);
        update(bubble, blp);
    }

    private void snapToEdge() {
        if (bubble == null) return;
        Rect b = safe();
        // Snaps to whichever edge is nearer the bubble's centre.
        int target = blp.x + sizePx / 2 < b.centerX() ? b.left + marginPx : b.right - sizePx - marginPx;
        snap = ValueAnimator.ofInt(blp.x, target);
        // Runs for 180 ms and slows down toward the end.
        snap.setDuration(180);
        snap.setInterpolator(new DecelerateInterpolator());
        snap.addUpdateListener(a -> {
            if (bubble == null) return;   // torn down mid-snap
            blp.x = (int) a.getAnimatedValue(); update(bubble, blp);
        });
        snap.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (bubble == null) return;   // torn down mid-snap: don't persist, don't arm tuck
                saveBubble();
                scheduleTuck();
            }
        });
        snap.start();
    }

    // ---- collapsed bubble: drag or tap -----------------------------------------------------

    private final class DragOrTap implements View.OnTouchListener {
        /**
         * Window position and raw finger position at ACTION_DOWN; moves are measured from these.
         */
        private int startX, startY;
        private float downRawX, downRawY;

        @Override public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the pending tuck and any running snap so the window holds still under
                    // the finger.
                    main.removeCallbacks(tuckNow);
                    if (snap != null) snap.cancel();
                    downRawX = e.getRawX(); downRawY = e.getRawY();
                    startX = blp.x; startY = blp.y;
                    dragging = false;
                    v.setPressed(true);   // disc darkens while touched
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downRawX, dy = e.getRawY() - downRawY;
                    // A move counts as a drag only once the straight-line distance exceeds the
                    // system touch slop.
                    if (!dragging && Math.hypot(dx, dy) > slop) {
                        dragging = true;
                        // startX is reset because untuck moved the window; dx is still measured
                        // from the down point.
                        if (tucked) { untuck(); startX = blp.x; }   // pull out of the bezel first
                    }
                    if (dragging) {
                        Rect b = safe();
                        blp.x = clamp(Math.round(startX + dx), b.left, b.right - sizePx);
                        blp.y = clamp(Math.round(startY + dy), b.top, b.bottom - sizePx);
                        update(bubble, blp);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    if (dragging) { dragging = false; snapToEdge(); }
                    else {
                        // getX and getY are in view-local coordinates, so values outside 0..size
                        // mean the finger ended off the bubble.
                        float ex = e.getX(), ey = e.getY();
                        // Only a tap that lands on the bubble expands it.
                        if (ex < 0 || ey < 0 || ex > v.getWidth() || ey > v.getHeight()) {
                            // Releasing off the bubble without dragging only re-arms the tuck.
                            scheduleTuck();
                        } else {
                            if (tucked) untuck();
                            expand();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // Treat a cancelled gesture as a drop at the current spot so the bubble
                    // never stays pressed or un-snapped.
                    v.setPressed(false);
                    if (dragging) { dragging = false; snapToEdge(); }
                    else scheduleTuck();
                    return true;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        }
    }

    /**
     * Draws the disc, ring, label, caption and status dot, all sized in proportion to the bubble
     * diameter.
     */
    private static final class BubbleView extends View {
        private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint cap = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private String label = "–", capLabel = "";
        private boolean ringOn, tucked, tuckLeft;
        private int dotColor = BubbleBrand.TEXT_3;

        BubbleView(Context c, int size) {
            super(c);
            this.size = size;
            setSoundEffectsEnabled(false);
            setHapticFeedbackEnabled(false);
            disc.setColor(BubbleBrand.INK_900);   // alpha is raised while pressed
            ring.setStyle(Paint.Style.STROKE);
            // The ring stroke is 6% of the size, and the disc radius is reduced by the same
            // amount.
            ring.setStrokeWidth(size * 0.06f);
            text.setColor(BubbleBrand.TEXT_1);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(BubbleBrand.display(c));
            cap.setColor(BubbleBrand.TEXT_2);
            cap.setTextAlign(Paint.Align.CENTER);
            cap.setTextSize(size * 0.16f);
            cap.setTypeface(BubbleBrand.display(c));
        }

        void bind(BubbleState s, boolean errorLocal) {
            // Null text and caption are drawn as empty.
            label = s.text == null ? "" : s.text;
            capLabel = s.cap == null ? "" : s.cap;
            ringOn = s.ring;
            // A local error replaces the state's dot colour with LOSS.
            dotColor = errorLocal ? BubbleBrand.LOSS : BubblePanel.dotColor(s.dot);
            invalidate();
        }

        void setTucked(boolean t, boolean left) { tucked = t; tuckLeft = left; invalidate(); }

        @Override public void setPressed(boolean p) { super.setPressed(p); invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            float r = size / 2f;
            // In a tucked window only size/2 wide, a centre at x 0 or x size/2 keeps only the half
            // of the disc on the screen side visible.
            float cx = tucked ? (tuckLeft ? 0 : size / 2f) : r;   // flat edge against the bezel
            float rad = r - ring.getStrokeWidth();
            // The disc is drawn at alpha 240 and fully opaque while pressed.
            disc.setAlpha(isPressed() ? 255 : 240);
            canvas.drawCircle(cx, r, rad, disc);
            ring.setColor(ringOn ? BubbleBrand.ACCENT : BubbleBrand.INK_400);
            canvas.drawCircle(cx, r, rad, ring);

            if (!tucked) {
                int n = label.length();
                // Text size steps down with label length; a 5-character label on a 154 px bubble
                // gets 0.20*154 = 30.8 px.
                float ts = size * (n <= 3 ? 0.34f : n <= 4 ? 0.28f : n <= 6 ? 0.20f : 0.17f);
                text.setTextSize(ts);
                float w = text.measureText(label);
                // A label wider than 74% of the size is scaled to fit: 130 px wide at 30.8 px
                // becomes 30.8*113.96/130, about 27 px.
                if (w > size * 0.74f) text.setTextSize(ts * size * 0.74f / w);
                Paint.FontMetrics fm = text.getFontMetrics();
                // Subtracting half of ascent plus descent centres the glyphs on the line, which
                // moves up by 6% of the size when there is a caption.
                float baseline = (capLabel.isEmpty() ? r : r - size * 0.06f) - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(label, r, baseline, text);
                if (!capLabel.isEmpty()) {
                    // Small caption as the bubble's second line.
                    canvas.drawText(capLabel, r, size * 0.80f, cap);
                }
            }
            dot.setColor(dotColor);
            // The dot sits 80% across on a full bubble and is moved inside the half-width window
            // when tucked; it is 20% down with a radius of 9%.
            float dx = tucked ? (tuckLeft ? size * 0.30f : size * 0.20f) : size * 0.80f;
            canvas.drawCircle(dx, size * 0.20f, size * 0.09f, dot);
        }
    }
}
