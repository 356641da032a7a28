/*
 * Builds a floating scorer panel as one vertical layout: a draggable header with a status dot,
 * title lines and buttons; then either two side blocks with finish pads, a penalty button, an undo
 * pad and a press-and-hold button (score mode) or a short message with an open button; and finally
 * a status line with an optional action button. The owner pushes a BubbleState through bind, which
 * stores it and calls refresh, and refresh repaints every child from that state plus a little
 * local UI state: the side whose penalty confirm is open, a transient flash note, and the resting
 * and error flags. Input leaves only through the Host callbacks, with accepts deciding whether
 * scoring pads and the hold button may arm. The inner view classes are non-static so they read the
 * panel's state, dp, slop and host directly.
 */
package com.drabevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The layout is fixed at construction: the mode flags are final and the view tree is built once,
 * so changing orientation, score mode or team layout means building a new panel.
 */
final class BubblePanel extends LinearLayout {

    /** Block heights and spacing, in dp. */
    static final int HEADER_H = 42, STRIP_H = 30, NAME_H = 36, WHO_H = 32;
    /**
     * PAD_H is the height of the finish-pad row, HOLD_H and UNDO_H the hold and undo rows,
     * STATUS_H the status line.
     */
    static final int PAD_H = 50, UNDO_H = 42, HOLD_H = 50, STATUS_H = 34;
    static final int OPEN_H = 46, MSG_H = 58, GAP = 6;
    static final int PAD = 8, PAD_GAP = 5, LOGO = 26;
    static final int BAND = 3;

    /**
     * Every colour is an alias of a BubbleBrand value, so the panel and all its inner views draw
     * from one palette.
     */
    static final int C_BG = BubbleBrand.PANEL_BG, C_LINE = BubbleBrand.INK_400;
    static final int C_RAISED = BubbleBrand.INK_600;
    static final int C_TEXT = BubbleBrand.TEXT_1, C_TEXT2 = BubbleBrand.TEXT_2;
    static final int C_TEXT3 = BubbleBrand.TEXT_3;
    static final int C_GREY = BubbleBrand.TEXT_3;
    static final int C_GOLD = BubbleBrand.ACCENT, C_GOLD_DIM = BubbleBrand.ACCENT_LINE_ON_INK;
    static final int C_WIN = BubbleBrand.WIN, C_DRAW = BubbleBrand.WARN, C_LOSS = BubbleBrand.LOSS;
    static final int C_GROUND = BubbleBrand.INK_900, C_DARK = BubbleBrand.TEXT_ON_ACCENT;
    static final int C_DRAW_DIM = BubbleBrand.WARN_DIM;

    /**
     * An action value that, when it appears as the status action or the hold action, is routed to
     * host.openApp instead of host.press.
     */
    static final String OPEN_APP = "open";

    /**
     * Finish keys sent as the third argument of press("finish", side, key); pad i of each side
     * sends FT[i] and shows state.fin[i], so the two arrays pair up by index.
     */
    static final String[] FT = {"spin", "over", "burst", "xtreme"};

    /**
     * Because equals is called on the literal, a null or unknown tone is allowed and falls through
     * to C_TEXT3.
     */
    static int dotColor(String tone) {
        if ("ok".equals(tone)) return C_WIN;
        if ("pending".equals(tone)) return C_DRAW;
        if ("error".equals(tone)) return C_LOSS;
        return C_TEXT3;
    }

    /**
     * Uses "warn" where dotColor uses "pending"; any other tone, including the default flash tone
     * "info" and null, gives C_TEXT2.
     */
    static int toneColor(String tone) {
        if ("ok".equals(tone)) return C_WIN;
        if ("warn".equals(tone)) return C_DRAW;
        if ("error".equals(tone)) return C_LOSS;
        return C_TEXT2;
    }

    /**
     * The panel changes none of the BubbleState fields itself, so the visible result of a press
     * depends on what the host does next, such as calling bind with a new state.
     */
    interface Host {
        /**
         * action is "undo", "penalty", "finish" or an action string taken from the state; side is
         * "a" or "b" only for penalty and finish, otherwise null; finish is an FT key only for
         * "finish".
         */
        void press(String action, String side, String finish);

        void openApp();

        void collapse();

        /** Swap which side is shown first. */
        void toggleSwap();

        /** Called as a hold passes each third of its length. */
        void holdTick();

        /** Team logo for a URL, or null if none is available. */
        Bitmap logo(String url);

        /** Whether a press on a pad should be taken right now. */
        boolean accepts(boolean scoringPad);

        /** Any press inside the panel. */
        void touched();

        /** Header drag: phase 0 on down, 2 on move, 1 on release, with raw
         *  screen coordinates. */
        void dragHeader(int phase, float rawX, float rawY);
    }

    /**
     * team is true only in score mode, and compact only when team is, so compact also implies
     * score mode.
     */
    final boolean scoreMode, landscape, team, compact;
    private final Host host;
    /**
     * Pixels per dp, used by px and by every fit routine when converting dp sizes to pixels.
     */
    private final float dp;
    /**
     * Touch slop in pixels: a pad disarms past it, the hold button past twice it, and a header
     * drag starts past it.
     */
    private final int slop;

    /**
     * Starts blank so refresh and side lookups have non-null data before the first bind.
     */
    private BubbleState state = BubbleState.blank();
    /**
     * errorLocal overrides the dot colour with C_LOSS; resting dims the pads to half alpha.
     */
    private boolean swap, errorLocal, resting;
    /** Side whose penalty confirm is open, or null. */
    private String askSide;
    /** Transient status note; overrides the live status line while set. */
    private String flashMsg;
    private String flashTone = "info";
    /** Whether the flash note's button opens the app. */
    private boolean flashOpen;

    /**
     * Score-mode views (first, second, undo, hold) stay null otherwise, and msg stays null in
     * score mode; every use is guarded by scoreMode.
     */
    private final Dot dot;
    private final TextView title, sub, status;
    private TextView msg;
    private final Pad statusBtn;
    private SideBlock first, second;
    private Pad undo;
    private HoldButton hold;
    /**
     * What statusBtn does when pressed: "ask", "sact", "open" or empty; refresh sets it together
     * with the button label and statusPressed switches on it.
     */
    private String statusDoes = "";

    BubblePanel(Context ctx, Host host, boolean landscape, boolean scoreMode, boolean team,
                boolean compact, float dp, int slop) {
        super(ctx);
        this.host = host;
        this.landscape = landscape;
        this.scoreMode = scoreMode;
        // Team info only applies in score mode.
        this.team = team && scoreMode;
        // Computed from this.team rather than the team argument, so compact cannot be true outside
        // score mode.
        this.compact = compact && this.team;
        this.dp = dp;
        this.slop = slop;

        setOrientation(VERTICAL);
        setSoundEffectsEnabled(false);
        // With splitting off, a second finger goes to the view that took the first down rather
        // than to a different pad, and Pad treats that pointer-down as a cancel.
        setMotionEventSplittingEnabled(false);
        int pad = px(PAD);
        setPadding(pad, pad, pad, pad);
        // Rounded panel background with a 1dp outline in the line colour.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(C_BG);
        bg.setCornerRadius(px(BubbleBrand.RADIUS_XL));
        bg.setStroke(px(1), C_LINE);
        setBackground(bg);

        // ── header: status dot, drag area with title and sub-line, buttons ──
        LinearLayout head = new LinearLayout(ctx);
        head.setMotionEventSplittingEnabled(false);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        dot = new Dot(ctx);
        head.addView(dot, new LayoutParams(px(10), px(10)));
        // the whole stretch between the dot and the buttons grabs the bubble
        DragHandle box = new DragHandle(ctx);
        box.setOrientation(VERTICAL);
        box.setPadding(px(8), 0, px(4), 0);
        title = label(ctx, 14, C_TEXT, BubbleBrand.textBold());
        sub = label(ctx, 11, C_TEXT2, null);
        box.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, px(20)));
        box.addView(sub, new LayoutParams(LayoutParams.MATCH_PARENT, px(16)));
        // Weight 1 with zero width lets the drag area take all width between the dot and the
        // buttons.
        head.addView(box, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // The swap button exists only in score mode, since only there are two sides shown.
        if (scoreMode) {
            Pad swap = new Pad(ctx, false, false);
            swap.setText("⇄");
            swap.setContentDescription("Swap sides on screen");
            swap.onFire = host::toggleSwap;
            head.addView(swap, sq(38));
        }
        Pad open = new Pad(ctx, false, false);
        open.setText("↗");
        open.setContentDescription("Open TopCut X");
        open.onFire = host::openApp;
        head.addView(open, sq(38));
        Pad hide = new Pad(ctx, false, false);
        hide.setText("▾");
        hide.setContentDescription("Tuck the scorer away");
        hide.onFire = host::collapse;
        head.addView(hide, sq(38));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, px(HEADER_H)));

        if (scoreMode) {
            first = new SideBlock(ctx);
            second = new SideBlock(ctx);
            // Side height in dp chosen once from the team and compact flags.
            int h = sideHeight();
            undo = new Pad(ctx, false, true);
            undo.setTypeface(BubbleBrand.textBold());
            // The undo label keeps its full text as long as possible: the size drops from 14 to
            // 12dp first, then BubbleFit.undo may shorten the text.
            undo.fitName(14, 12);
            undo.onFire = () -> {
                host.press("undo", null, null);
            };
            hold = new HoldButton(ctx);
            if (landscape) {
                // Landscape: the two sides next to each other, undo and hold below.
                LinearLayout row = new LinearLayout(ctx);
                row.setMotionEventSplittingEnabled(false);
                row.setOrientation(HORIZONTAL);
                row.addView(first, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                LayoutParams sp2 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                sp2.leftMargin = px(12);
                row.addView(second, sp2);
                // The row takes the side height, for example 125dp for the full team layout, plus
                // the GAP top margin.
                addView(row, gapped(h));

                LinearLayout bottom = new LinearLayout(ctx);
                bottom.setMotionEventSplittingEnabled(false);
                bottom.setOrientation(HORIZONTAL);
                bottom.addView(undo, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                LayoutParams hp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                hp.leftMargin = px(12);
                bottom.addView(hold, hp);
                addView(bottom, gapped(HOLD_H));
            } else {
                addView(first, gapped(h));
                addView(second, gapped(h));
                addView(undo, gapped(UNDO_H));
                addView(hold, gapped(HOLD_H));
            }
        } else {
            // No score mode: a message of up to three lines and a button to
            // open the app.
            msg = label(ctx, 13, C_TEXT, null);
            msg.setSingleLine(false);
            msg.setMaxLines(3);
            msg.setGravity(Gravity.CENTER_VERTICAL);
            addView(msg, gapped(MSG_H));
            Pad open2 = new Pad(ctx, false, false);
            open2.brandCaps();
            open2.label("Open TopCut X");
            open2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            open2.accent = true;
            open2.onFire = host::openApp;
            addView(open2, gapped(OPEN_H));
        }

        // ── status line with an optional action button ──
        LinearLayout statusRow = new LinearLayout(ctx);
        statusRow.setMotionEventSplittingEnabled(false);
        statusRow.setOrientation(HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        status = label(ctx, 13, C_TEXT2, BubbleBrand.textBold());
        statusRow.addView(status, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // The status button is hidden with INVISIBLE rather than GONE in refresh, so its fixed
        // 84dp slot stays reserved and the status text does not change width when the button comes
        // and goes.
        statusBtn = new Pad(ctx, false, false);
        statusBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusBtn.brandCaps();
        statusBtn.onFire = this::statusPressed;
        LayoutParams sb = new LayoutParams(px(84), LayoutParams.MATCH_PARENT);
        sb.leftMargin = px(6);
        statusRow.addView(statusBtn, sb);
        addView(statusRow, gapped(STATUS_H));
    }

    // Every press that enters the panel is reported to the host first.
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Reported before any child handles the down, so the host hears about every touch,
        // including ones on padding or on disabled pads.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) host.touched();
        return super.dispatchTouchEvent(e);
    }

    /**
     * Rounds to the nearest pixel, so 42dp at a density of 2.75 gives 115.5 and then 116px.
     */
    private int px(float d) {
        return Math.round(d * dp);
    }

    /** Height of one side block; taller when team lines are shown. */
    private int sideHeight() {
        // The values add up from the side block's parts: 36dp name row + 5dp gap + 50dp pads = 91;
        // compact adds 8dp of band padding for 99; the full team layout uses a 30dp strip and a
        // 32dp name row, 30 + 32 + 5 + 50 + 8 = 125.
        if (!team) return 91;
        return compact ? 99 : 125;
    }

    private LayoutParams sq(int size) {
        LayoutParams lp = new LayoutParams(px(size), px(size));
        // A 2dp left margin separates the header buttons.
        lp.leftMargin = px(2);
        return lp;
    }

    private LayoutParams gapped(int h) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, px(h));
        // Each block gets a GAP top margin, including the first block under the header.
        lp.topMargin = px(GAP);
        return lp;
    }

    private TextView label(Context ctx, float sp, int color, Typeface tf) {
        TextView t = new TextView(ctx);
        t.setSoundEffectsEnabled(false);
        // Sizes are set in dp, not sp, despite the parameter name, so the system font scale does
        // not change them and the fixed block heights stay valid.
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        t.setTextColor(color);
        t.setSingleLine(true);
        // Single line with an end ellipsis, so long titles never grow the fixed-height rows.
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setIncludeFontPadding(false);
        if (tf != null) t.setTypeface(tf);
        return t;
    }

    /**
     * Copies the paint once and the lambda reuses that copy, changing its size and tracking on
     * each call so the view's own paint is never touched while measuring.
     */
    private static BubbleFit.Measure measuring(Paint p) {
        TextPaint tp = new TextPaint(p);
        return (text, sizePx, track) -> {
            tp.setTextSize(sizePx);
            tp.setLetterSpacing(track);
            return tp.measureText(text);
        };
    }

    // ── STATE BIND ────────────────────────────────────────────────────────────

    void bind(BubbleState s, boolean swap) {
        // Stores the state and swap flag before refresh, which reads both through side lookups and
        // the inner blocks.
        state = s;
        this.swap = swap;
        title.setText(state.title);
        sub.setText(state.sub);
        if (scoreMode) {
            // Swap only changes which side is shown first.
            first.bind(swap ? "b" : "a", swap ? state.b : state.a);
            second.bind(swap ? "a" : "b", swap ? state.a : state.b);
            // The undo pad uses fitName, so an unchanged label returns early without re-measuring.
            undo.label(state.undo);
            undo.on = state.undoOn;
            hold.set(state.ok, state.okOn, state.okWarn);
            // Drops an open penalty confirm when that side's penalty is no longer allowed, so the
            // status line stops offering a penalty the state has disabled.
            if (askSide != null && !side(askSide).pen) askSide = null;
        } else {
            msg.setText(state.msg);
        }
        // Binds only set text and data; refresh applies everything that also depends on local
        // flags.
        refresh();
    }

    /** A logo download landed: repaint whatever was waiting on it. */
    void logosChanged() {
        // Only the full team layout has logo views; SideBlock.refreshLogo skips the others.
        if (!scoreMode) return;
        first.refreshLogo();
        second.refreshLogo();
    }

    void setResting(boolean v) {
        // Resting dims pads to half alpha without disabling them; the pen stays bright while its
        // confirm is open.
        resting = v;
        refresh();
    }

    void setErrorLocal(boolean v) {
        errorLocal = v;
        refresh();
    }

    /** Show a transient note on the status line. Its button opens the app
     *  when {@code opensApp}. */
    void flash(String text, String tone, boolean opensApp) {
        flashMsg = text;
        flashTone = tone;
        flashOpen = opensApp;
        // A penalty confirm outranks a flash in refresh, so an app-opening flash closes it to be
        // seen at all.
        if (opensApp) askSide = null;
        refresh();
    }

    void clearFlash() {
        // flashTone is left as it was; the next flash always sets it again before it is read.
        flashMsg = null;
        flashOpen = false;
        refresh();
    }

    void cancelAsk() {
        // Nothing is open, so there is nothing to repaint.
        if (askSide == null) return;
        askSide = null;
        refresh();
    }

    /** Whether the hold button is currently being held. */
    boolean holding() {
        // hold is null outside score mode, which reads as not holding.
        return hold != null && hold.armed;
    }

    // ── STATE ────────────────────────────────────────────────────────────────

    private BubbleState.Side side(String which) {
        // Any key other than "b", including null, gives side a.
        return "b".equals(which) ? state.b : state.a;
    }

    private void refresh() {
        // A local error wins over the tone sent in the state.
        dot.color = errorLocal ? C_LOSS : dotColor(state.dot);
        dot.invalidate();
        if (scoreMode) {
            first.refresh();
            second.refresh();
            // Pads keep their own flags, so each needs refreshLook after bind changed on or
            // labels.
            undo.refreshLook();
            hold.invalidate();
        }

        // ── status line: penalty confirm first, then a flash note, then the
        //    live status ──
        String text, note, action;
        // Exactly one source fills the status line, in this priority order, and each branch also
        // sets statusDoes to match the button it offers.
        if (askSide != null) {
            BubbleState.Side s = side(askSide);
            // A non-empty warning replaces the question and raises the colour from warn to error;
            // an empty warn string shows s.ask in the warn colour.
            boolean warned = !s.warn.isEmpty();
            text = warned ? s.warn : s.ask;
            note = warned ? "error" : "warn";
            action = "Give +1";
            statusDoes = "ask";
        } else if (flashMsg != null) {
            text = flashMsg;
            note = flashTone;
            action = flashOpen ? "Open" : null;
            statusDoes = flashOpen ? "open" : "";
        } else {
            text = state.status;
            note = state.tone;
            // For example sAct "undo" with sBtn "" shows a button reading "Undo"; an empty sAct
            // hides the button whatever sBtn holds.
            action = state.sAct.isEmpty() ? null : (state.sBtn.isEmpty() ? "Undo" : state.sBtn);
            statusDoes = state.sAct.isEmpty() ? "" : "sact";
        }
        status.setText(text);
        status.setTextColor(toneColor(note));
        if (action == null) {
            // on is cleared as well as the visibility, matching the INVISIBLE slot kept for
            // layout.
            statusBtn.setVisibility(INVISIBLE);
            statusBtn.on = false;
        } else {
            // brandCaps makes label upper-case the action text before it is shown.
            statusBtn.label(action);
            statusBtn.on = true;
            // Only the penalty confirm gets the warn look; other status actions use the plain
            // raised look.
            statusBtn.warn = "ask".equals(statusDoes);
            statusBtn.setVisibility(VISIBLE);
            statusBtn.refreshLook();
        }
    }

    /**
     * An empty statusDoes matches no case, so a press on a stale button does nothing.
     */
    private void statusPressed() {
        switch (statusDoes) {
            case "ask": {
                // The side is copied before clearing, and the confirm is closed and repainted
                // before the host call, so it is gone even if the press leads to a new bind; the
                // null check guards a stale "ask".
                String side = askSide;
                askSide = null;
                refresh();
                if (side != null) host.press("penalty", side, null);
                break;
            }
            case "sact":
                // Same OPEN_APP routing as the hold button uses for its action.
                if (OPEN_APP.equals(state.sAct)) host.openApp();
                else host.press(state.sAct, null, null);
                break;
            case "open":
                host.openApp();
                break;
        }
    }

    // ── INNER CLASSES ────────────────────────────────────────────────────────

    private static final class Dot extends View {
        /**
         * Set by refresh from the state's dot tone or the local error flag; onDraw reads it on
         * each pass.
         */
        int color = C_TEXT3;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Dot(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            p.setColor(color);
            // Radius is half the shorter side, so the 10dp header dot draws as a 5dp-radius
            // circle.
            float r = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, p);
        }
    }

    /** The header's title area: dragging it moves the bubble. */
    private final class DragHandle extends LinearLayout {
        /**
         * Raw screen coordinates, so the distance stays right while the bubble itself moves under
         * the finger.
         */
        private float downX, downY;
        private boolean dragging;

        DragHandle(Context ctx) {
            super(ctx);
            setSoundEffectsEnabled(false);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    host.touched();
                    downX = e.getRawX();
                    downY = e.getRawY();
                    dragging = false;
                    // Every down reports phase 0, even for a tap. Phase 2 starts only after the
                    // finger passes the slop, and phase 1 is sent only if a drag began, so a plain
                    // tap sends 0 without a matching 1.
                    host.dragHeader(0, downX, downY);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    host.touched();
                    // Straight-line distance against slop: with slop 16px, a move of 10px by 13px
                    // gives about 16.4px and starts the drag; once started it never stops until
                    // release.
                    if (!dragging && Math.hypot(e.getRawX() - downX,
                            e.getRawY() - downY) > slop) dragging = true;
                    if (dragging) host.dragHeader(2, e.getRawX(), e.getRawY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cancel ends a started drag with phase 1 as well, so the host is not left
                    // mid-drag.
                    if (dragging) host.dragHeader(1, e.getRawX(), e.getRawY());
                    dragging = false;
                    return true;
            }
            // Consumes every event so the handle keeps receiving the rest of the gesture.
            return true;
        }
    }

    /**
     * A text button that arms on down, disarms when the finger moves past slop or leaves its
     * bounds, and runs onFire on a release that is still armed; host.accepts is asked on both down
     * and up.
     */
    private final class Pad extends TextView {
        private final GradientDrawable bg = new GradientDrawable();
        private boolean armed, caps;
        /**
         * Look flags read by refreshLook; after changing one, refreshLook has to run for it to
         * show.
         */
        boolean on = true, warn, accent, resting, dashed;
        private float downX, downY;
        // Optional fit of the text size to the pad's width.
        private boolean keepName;
        /**
         * fitMinDp stays 0 unless fitDown or fitName was called, and fit treats 0 as no fitting.
         */
        private float fitMaxDp, fitMinDp, fitCurDp;
        /**
         * The full label before fitName-style fitting may shorten it, used as the source text and
         * for comparing new labels.
         */
        private String whole;
        Runnable onFire;
        /**
         * Passed to host.accepts so the host can treat scoring pads differently from other
         * buttons.
         */
        final boolean scoring;

        Pad(Context ctx, boolean scoring, boolean rounded) {
            super(ctx);
            this.scoring = scoring;
            setSoundEffectsEnabled(false);
            setHapticFeedbackEnabled(false);
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
            setTypeface(BubbleBrand.display(ctx));
            // rounded only picks the starting text size, 14 or 16dp; every pad gets the same
            // RADIUS_MD corners.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, rounded ? 14 : 16);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            setPadding(px(4), 0, px(4), 0);
            bg.setCornerRadius(px(BubbleBrand.RADIUS_MD));
            setBackground(bg);
            // Runs with the default flags; anything a caller sets afterwards, such as accent, warn
            // or dashed, shows only after a later refreshLook.
            refreshLook();
        }

        /** Upper-case labels with slightly wider tracking. */
        void brandCaps() {
            caps = true;
            setLetterSpacing(BubbleBrand.TRACKING_WIDE);
        }

        /** Shrink the text between maxDp and minDp to fit the pad's width. */
        void fitDown(float maxDp, float minDp) {
            fitMaxDp = maxDp;
            fitMinDp = minDp;
            // fitCurDp assumes the text is already at maxDp; each caller here sets that size
            // first, so a fit that returns maxDp skips setTextSize.
            fitCurDp = maxDp;
        }

        /** Fit the whole label: shrink down to minDp, then shorten the text. */
        void fitName(float maxDp, float minDp) {
            keepName = true;
            fitDown(maxDp, minDp);
        }

        void label(String s) {
            // Locale.ROOT keeps the upper-casing independent of the device language.
            if (caps && s != null) s = s.toUpperCase(Locale.ROOT);
            if (keepName) {
                // Compares against the full label, not the shown text, because fitting may have
                // shortened what is on screen; a null label is ignored in this mode.
                if (s == null || s.equals(whole)) return;
                whole = s;
                setContentDescription(s);
            } else if (s != null && s.contentEquals(getText())) {
                return;
            }
            setText(s);
            // Once laid out, fits right away against the current inner width; before the first
            // layout, onMeasure does it.
            if (getWidth() > 0) fit(getWidth() - getPaddingLeft() - getPaddingRight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only an exact width is reliable for fitting; all pads here have fixed or weighted
            // widths that measure exactly.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                fit(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        private void fit(int innerPx) {
            // Skips ordinary pads, which never set a minimum, and zero or negative widths.
            if (fitMinDp <= 0 || innerPx <= 0) return;
            if (keepName) {
                if (whole == null) return;
                // BubbleFit.undo returns a size and text for the whole label, shrinking first and
                // shortening only after the minimum size.
                BubbleFit.Fit f = BubbleFit.undo(whole, fitMaxDp, fitMinDp, dp, innerPx, measuring(getPaint()));
                if (f.sizeDp != fitCurDp) {
                    fitCurDp = f.sizeDp;
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, f.sizeDp);
                }
                // The fitted text may differ from whole; whole stays intact so a wider pad can
                // show the full label again.
                if (!f.text.contentEquals(getText())) setText(f.text);
                return;
            }
            // This path keeps the text and may change both size and tracking, starting from the
            // tracking brandCaps set.
            float track = caps ? BubbleBrand.TRACKING_WIDE : 0;
            BubbleFit.Fit f = BubbleFit.pad(getText().toString(), fitMaxDp, fitMinDp,
                    track, dp, innerPx, measuring(getPaint()));
            if (f.track != getLetterSpacing()) setLetterSpacing(f.track);
            if (f.sizeDp != fitCurDp) {
                fitCurDp = f.sizeDp;
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, f.sizeDp);
            }
        }

        /**
         * Base colours go by precedence: accent, then dashed, then warn, then plain; pressing then
         * replaces fill and text colour.
         */
        void refreshLook() {
            int fill, border, color;
            if (accent) {
                fill = C_GOLD;
                border = C_GOLD;
                color = C_DARK;
            } else if (dashed) {
                // A zero fill is fully transparent, leaving only the outline.
                fill = 0;
                border = warn ? C_DRAW : C_LINE;
                color = warn ? C_DRAW : C_TEXT;
            } else if (warn) {
                fill = C_DRAW_DIM;
                border = C_DRAW;
                color = C_DRAW;
            } else {
                fill = C_RAISED;
                border = C_LINE;
                color = C_TEXT;
            }

            // For example the penalty pad, which is dashed and warn, turns solid C_DRAW with
            // C_DARK text and a solid outline while pressed.
            int curFill = armed ? (warn ? C_DRAW : C_GOLD) : fill;
            int curColor = armed ? C_DARK : color;

            bg.setColor(curFill);
            // Dashed outline unless pressed.
            if (dashed && !armed) {
                // Dash of 4dp with 3dp gaps; the stroke is never thinner than one pixel.
                bg.setStroke(Math.max(1, px(1)), border, px(4), px(3));
            } else {
                bg.setStroke(Math.max(1, px(1)), border);
            }
            setTextColor(curColor);
            // A disabled pad shows at 0.3 alpha even when resting; resting alone gives 0.5.
            setAlpha(!on ? 0.3f : (resting ? 0.5f : 1f));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    host.touched();
                    // on is checked first, so the host is not asked about disabled pads.
                    armed = on && host.accepts(scoring);
                    downX = e.getX();
                    downY = e.getY();
                    refreshLook();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once disarmed the pad stays disarmed for the rest of the gesture, even if
                    // the finger comes back.
                    if (armed && (Math.hypot(e.getX() - downX, e.getY() - downY) > slop
                            || !inside(this, e))) {
                        armed = false;
                        refreshLook();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // on and accepts are checked again at release, so a change of state during the
                    // press stops the fire.
                    boolean fire = armed && inside(this, e) && on && host.accepts(scoring);
                    // Disarms and repaints before running onFire, since the callback may trigger a
                    // rebind that reads these flags.
                    armed = false;
                    refreshLook();
                    if (fire && onFire != null) onFire.run();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                // A second finger cancels the press without firing.
                case MotionEvent.ACTION_POINTER_DOWN:
                    armed = false;
                    refreshLook();
                    return true;
            }
            // Consumes every event so the pad keeps the whole gesture.
            return true;
        }
    }

    /** The hold button: fires only after a full press that stays in place;
     *  the fill shows the progress of the hold. */
    private final class HoldButton extends View {
        private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * text is the requested label and shown the fitted one drawn; fitW is the width last
         * fitted, with -1 forcing a re-fit on the next draw.
         */
        private String text = "", shown = "";
        private int fitW = -1;

        boolean armed;
        private boolean on, warn;
        private float progress, downX, downY;
        /**
         * holdFor is taken at touch-down, so a warn change during the hold does not change its
         * length.
         */
        private long holdFor, downAt;

        /** Ticks reported so far in this hold (0-2). */
        private int ticks;

        /**
         * One Runnable instance so removeCallbacks can find and remove any pending step.
         */
        private final Runnable stepper = this::step;

        HoldButton(Context ctx) {
            super(ctx);
            setSoundEffectsEnabled(false);
            setHapticFeedbackEnabled(false);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Math.max(1, px(1.5f)));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(BubbleBrand.display(ctx));
            textPaint.setTextSize(15 * dp);
        }

        void set(String text, boolean on, boolean warn) {
            if (text == null) text = "";
            if (!text.equals(this.text)) { // same text => same fit, don't re-measure
                this.text = text;
                fitW = -1; // re-fit on the next draw
            }
            // Turning off during a hold cancels it at once.
            if (this.on && !on) cancel();
            this.on = on;
            this.warn = warn;
            invalidate();
        }

        private long holdMs() {
            // A warned action needs a longer press.
            return warn ? 1600 : 800;
        }

        private void cancel() {
            armed = false;
            removeCallbacks(stepper);
            progress = 0;
            invalidate();
        }

        private void step() {
            if (!armed) return;
            // Progress comes from elapsed uptime, not from frame counts, so dropped frames do not
            // slow the hold; 400ms into an 800ms hold gives 0.5.
            progress = Math.min(1f, (float) (SystemClock.uptimeMillis() - downAt) / holdFor);
            // A tick at each third of the hold.
            int due = progress >= 0.6666667f ? 2 : progress >= 0.33333334f ? 1 : 0;
            if (due > ticks) {
                ticks = due;
                host.holdTick();
            }
            // Reset before the action runs, so a rebind triggered by it sees an idle button.
            if (progress >= 1f) {
                armed = false;
                progress = 0;
                invalidate();
                // The action is read from the panel state at completion, not at touch-down, and
                // only runs if the button is still on and attached.
                if (on && !state.okAct.isEmpty() && isAttachedToWindow()) {
                    if (OPEN_APP.equals(state.okAct)) host.openApp();
                    else host.press(state.okAct, null, null);
                }
                return;
            }
            invalidate();
            // Schedules the next step for the next animation frame; the loop ends when disarmed or
            // complete.
            postOnAnimation(stepper);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the frame loop so no step fires an action after the view leaves the window.
            cancel();
            super.onDetachedFromWindow();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    host.touched();
                    // A refused touch is still consumed, but nothing arms and no loop starts.
                    if (!on || !host.accepts(false)) return true;
                    armed = true;
                    downX = e.getX();
                    downY = e.getY();
                    ticks = 0;
                    progress = 0;
                    downAt = SystemClock.uptimeMillis();
                    holdFor = holdMs();
                    // Removes any pending step before posting, so only one loop runs at a time.
                    removeCallbacks(stepper);
                    postOnAnimation(stepper);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    host.touched();
                    // Allows twice the slop here, so a finger resting still for the whole hold is
                    // not cancelled by small drift.
                    if (armed && (Math.hypot(e.getX() - downX, e.getY() - downY) > slop * 2
                            || !inside(this, e))) {
                        cancel();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Letting go before full cancels and resets the fill; no action runs.
                    if (armed) cancel();
                    return true;
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), cr = px(BubbleBrand.RADIUS_MD);
            r.set(0, 0, w, h);
            // Off draws a plain raised background; on uses the dim accent, or the dim warn colour
            // for a warned action.
            int bg = on ? (warn ? C_DRAW_DIM : C_GOLD_DIM) : C_RAISED;
            int bar = warn ? C_DRAW : C_GOLD;
            bgPaint.setColor(bg);
            canvas.drawRoundRect(r, cr, cr, bgPaint);
            if (progress > 0) {
                canvas.save();
                // Clips to the progress fraction so the fill grows left to right while keeping the
                // rounded corners; progress 0.25 on a 200px button fills 50px.
                canvas.clipRect(0, 0, progress * w, h);
                fillPaint.setColor(bar);
                canvas.drawRoundRect(r, cr, cr, fillPaint);
                canvas.restore();
            }
            strokePaint.setColor(on ? bar : C_LINE);
            // Insets by half the stroke so the outline lies fully inside the view.
            r.inset(strokePaint.getStrokeWidth() / 2, strokePaint.getStrokeWidth() / 2);
            canvas.drawRoundRect(r, cr, cr, strokePaint);
            // The label turns dark once more than half is filled, where it sits mostly on the
            // solid bar.
            textPaint.setColor(on ? (progress > 0.5f ? C_DARK : C_TEXT) : C_TEXT3);
            // Fitting is done lazily on draw when the width changed or set reset fitW.
            if (fitW != getWidth()) fit(getWidth());
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs vertically on h/2.
            canvas.drawText(shown, w / 2, h / 2 - (fm.ascent + fm.descent) / 2, textPaint);
        }

        /** Fits the label to the button's width, leaving 8dp on each side. */
        private void fit(int availPx) {
            fitW = availPx;
            // The label runs from 15dp down to 12dp, measured in textPaint's typeface, with 16dp
            // taken off the width for the side margins.
            BubbleFit.Fit f = BubbleFit.hold(text, 15, 12, dp,
                    availPx - px(16), measuring(textPaint));
            textPaint.setTextSize(f.sizeDp * dp);
            shown = f.text;
        }
    }

    /** One side: name line(s), the penalty button, the score, and the four
     *  finish pads. */
    private final class SideBlock extends LinearLayout {
        private final TextView name, nameSub, score;
        private final Pad pen;
        private final Pad[] pads = new Pad[4];
        /**
         * band is null unless team; strip, logo and teamName are null unless the full team layout
         * is used.
         */
        private final GradientDrawable band; // team background + edge
        private final GradientDrawable strip; // team colour strip
        private final LogoView logo;
        private final FitLabel teamName;
        /**
         * sideKey is set by bind and, after a swap, says which state side this block shows; it is
         * what penalty and finish presses report.
         */
        private String sideKey = "a", logoUrl = "";
        /**
         * Starts as an empty side so refresh can run before the first bind.
         */
        private BubbleState.Side data = new BubbleState.Side();

        SideBlock(Context ctx) {
            super(ctx);
            setOrientation(VERTICAL);
            setSoundEffectsEnabled(false);
            setMotionEventSplittingEnabled(false);
            // Team mode gets a tinted, rounded band; the non-compact layout
            // adds a coloured strip with logo and team name on top.
            boolean showStrip = team && !compact;
            int inset = 0;
            if (team) {
                band = new GradientDrawable();
                band.setCornerRadius(px(BubbleBrand.RADIUS_LG));
                setBackground(band);
                // Padding keeps the content inside the 3dp band outline, with 2dp extra at the
                // bottom.
                int pl = px(3);
                setPadding(pl, pl, pl, pl + px(2));
                inset = px(3);
            } else {
                band = null;
            }

            if (showStrip) {
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                strip = new GradientDrawable();
                float cr = px(9);
                // The first four values are the top-left and top-right radii, so only the top
                // corners of the strip are rounded to follow the band.
                strip.setCornerRadii(new float[]{cr, cr, cr, cr, 0, 0, 0, 0});
                row.setBackground(strip);
                row.setPadding(px(2), 0, px(8), 0);
                logo = new LogoView(ctx);
                row.addView(logo, new LayoutParams(px(LOGO), px(LOGO)));
                // The team name steps from 20dp down to 13dp before it ellipsizes.
                teamName = new FitLabel(ctx, 20, 13);
                LayoutParams tp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                tp.leftMargin = px(8);
                row.addView(teamName, tp);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, px(STRIP_H)));
            } else {
                strip = null;
                logo = null;
                teamName = null;
            }

            LinearLayout row = new LinearLayout(ctx);
            row.setMotionEventSplittingEnabled(false);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The left inset lines the name up with the finish pads, which use the same inset as
            // side margins.
            row.setPadding(inset, 0, 0, 0);

            LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(VERTICAL);
            name = label(ctx, 15, C_TEXT, BubbleBrand.textBold());
            if (showStrip) {
                // The strip shows the team; only the name line here.
                nameSub = null;
                box.setGravity(Gravity.CENTER_VERTICAL);
                box.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, px(20)));
            } else {
                nameSub = label(ctx, team ? 11 : 10, C_TEXT2, team ? BubbleBrand.textBold() : null);
                box.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, px(20)));
                box.addView(nameSub, new LayoutParams(LayoutParams.MATCH_PARENT, px(14)));
            }
            row.addView(box, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

            // The penalty pad is a scoring pad, so host.accepts decides whether it can arm.
            pen = new Pad(ctx, true, false);
            pen.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            pen.setSingleLine(false);
            pen.setMaxLines(2);
            // warn with dashed gives a transparent pad with a dashed warn-coloured outline.
            pen.warn = true;
            pen.dashed = true;
            pen.brandCaps();
            pen.onFire = this::penPressed;
            LayoutParams pp = new LayoutParams(px(78), px(32));
            pp.leftMargin = px(4);
            row.addView(pen, pp);

            score = label(ctx, 26, C_TEXT, BubbleBrand.display(ctx));
            score.setGravity(Gravity.CENTER);
            row.addView(score, new LayoutParams(px(46), LayoutParams.MATCH_PARENT));

            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, px(showStrip ? 32 : NAME_H)));

            // The four finish pads, equal width.
            LinearLayout grid = new LinearLayout(ctx);
            grid.setMotionEventSplittingEnabled(false);
            grid.setOrientation(HORIZONTAL);
            for (int i = 0; i < 4; i++) {
                // Copy of the loop index for the lambda, which picks FT[f] when it runs.
                final int f = i;
                Pad b = new Pad(ctx, true, false);
                b.setSingleLine(false);
                b.setMaxLines(2);
                b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                b.brandCaps();
                b.fitDown(13, 11);
                // Closes any penalty confirm first, then reports the finish with sideKey read at
                // tap time, so after a swap it names the side now shown here.
                b.onFire = () -> {
                    askSide = null;
                    BubblePanel.this.refresh();
                    host.press("finish", sideKey, FT[f]);
                };
                LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                if (i > 0) lp.leftMargin = px(PAD_GAP);
                grid.addView(b, lp);
                pads[i] = b;
            }
            LayoutParams gp = new LayoutParams(LayoutParams.MATCH_PARENT, px(PAD_H));
            gp.topMargin = px(PAD_GAP);
            // Side margins match the band inset, keeping the pads inside the team outline.
            gp.leftMargin = inset;
            gp.rightMargin = inset;
            addView(grid, gp);
        }

        void bind(String sideKey, BubbleState.Side s) {
            this.sideKey = sideKey;
            data = s;
            score.setText(s.score);
            for (int i = 0; i < 4; i++) {
                // Labels come from the shared state; enablement comes from this side's fin flags.
                pads[i].label(state.fin[i]);
                pads[i].on = s.fin[i];
            }
            // Whether this side may take a penalty; bind also closes an open confirm when this
            // turns false.
            pen.on = s.pen;
            // Outside team mode the name lines come straight from the side data and the team
            // colours are not applied.
            if (!team) {
                name.setText(s.name);
                nameSub.setText(s.sub);
                return;
            }
            // One set of team lines feeds the name, the strip and the
            // accessible description.
            BubbleTeamLook.Lines d = BubbleTeamLook.lines(s.team, s.tno, s.who, s.name, s.sub);
            // The sideKey is passed along, so when no team colour is given the choice can depend
            // on whether this is side a or b.
            int color = BubbleTeamLook.colour(s.col, sideKey);
            int tint = BubbleTeamLook.tint(color, C_GROUND, BubbleTeamLook.BAND_TINT);
            band.setColor(tint);
            band.setStroke(px(3), color);
            name.setText(d.who);
            // The content description combines team and person, or gives only the team when there
            // is no person line.
            setContentDescription(d.who.isEmpty() ? d.team : d.team + " · " + d.who);
            if (strip != null) {
                strip.setColor(color);
                teamName.setTextColor(BubbleTeamLook.textOn(color, C_DARK, C_TEXT));
                teamName.setFitText(d.team);
                logo.setInitials(BubbleTeamLook.initialsFor(s.ini, d.team));
                // The URL is kept so logosChanged can fetch the bitmap again once it arrives.
                logoUrl = s.logo;
                refreshLogo();
            } else {
                // Compact: the team name sits on the sub-line, in a readable
                // version of the team colour.
                nameSub.setText(d.team);
                nameSub.setTextColor(BubbleTeamLook.readableOn(color, tint, C_TEXT));
            }
        }

        /** Forward the cached logo, or a blank the initials paint over. */
        void refreshLogo() {
            if (logo != null) {
                // An empty URL gives a null bitmap, and the view then draws the initials instead.
                logo.setBitmap(logoUrl.isEmpty() ? null : host.logo(logoUrl));
            }
        }

        void refresh() {
            // True when this block's side has the penalty confirm open.
            boolean asking = sideKey.equals(askSide);
            // While asking, the pen shows the cancel label; otherwise the shared penalty label,
            // plus this side's note on a second line, which fits because the pen allows two lines.
            pen.label(asking ? "✕ Cancel" : (data.penNote.isEmpty() ? state.pen : state.pen + "\n" + data.penNote));
            // The pen stays at full alpha while its confirm is open, even when resting.
            pen.resting = resting && !asking;
            pen.refreshLook();
            for (Pad b : pads) {
                b.resting = resting;
                b.refreshLook();
            }
        }

        private void penPressed() {
            // Pressing the same side again closes the confirm; pressing the other side moves it
            // there.
            askSide = sideKey.equals(askSide) ? null : sideKey;
            BubblePanel.this.refresh();
        }
    }

    /** Square team logo, or the team's initials when there is no picture. */
    private final class LogoView extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint img = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Matrix m = new Matrix();
        private Bitmap bmp;
        private String ini = "";

        LogoView(Context ctx) {
            super(ctx);
            setSoundEffectsEnabled(false);
            fill.setColor(C_RAISED);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Math.max(1, px(1)));
            line.setColor(C_LINE);
            text.setColor(C_TEXT);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(BubbleBrand.display(ctx));
        }

        void setInitials(String s) {
            // An unchanged value skips the redraw.
            if (s.equals(ini)) return;
            ini = s;
            invalidate();
        }

        void setBitmap(Bitmap b) {
            // Compared by identity; the same bitmap keeps the existing shader.
            if (b == bmp) return;
            bmp = b;
            img.setShader(b == null ? null : new BitmapShader(b,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Corner radius is a sixth of the shorter side, at least 3dp: a 26dp logo at density 2
            // gives 52px / 6 ≈ 8.7px, above the 6px floor.
            float w = getWidth(), h = getHeight(), cr = Math.max(px(3), Math.min(w, h) / 6f);
            r.set(0, 0, w, h);
            canvas.drawRoundRect(r, cr, cr, fill);
            Shader sh = img.getShader();
            if (bmp != null && sh != null) {
                // stretch the picture over the whole square
                m.setScale(w / bmp.getWidth(), h / bmp.getHeight());
                sh.setLocalMatrix(m);
                canvas.drawRoundRect(r, cr, cr, img);
            } else {
                // Initials start at 40% of the height and shrink in proportion when wider than the
                // width less 4dp: 60px initials in 48px of space are scaled by 48/60.
                text.setTextSize(h * 0.4f);
                float tw = text.measureText(ini);
                if (tw > w - px(4)) text.setTextSize(text.getTextSize() * (w - px(4)) / tw);
                Paint.FontMetrics fm = text.getFontMetrics();
                canvas.drawText(ini, w / 2, h / 2 - (fm.ascent + fm.descent) / 2, text);
            }
            float inset = line.getStrokeWidth() / 2;
            r.inset(inset, inset);
            // The outline is drawn last, inset by half its width, over either the picture or the
            // initials.
            canvas.drawRoundRect(r, cr, cr, line);
        }
    }

    /** A one-line label that steps its size down to fit its width, from
     *  {@code maxDp} a dp at a time to {@code minDp}, and only then
     *  ellipsizes in the middle. */
    private final class FitLabel extends TextView {
        private final float maxDp, minDp;
        /**
         * The size currently applied, compared against each fit result to skip needless
         * setTextSize calls.
         */
        private float cur;

        FitLabel(Context ctx, float maxDp, float minDp) {
            super(ctx);
            this.maxDp = maxDp;
            this.minDp = minDp;
            this.cur = maxDp;
            setSoundEffectsEnabled(false);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxDp);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.MIDDLE);
            setGravity(Gravity.CENTER_VERTICAL);
            setIncludeFontPadding(false);
            setTypeface(BubbleBrand.display(ctx));
        }

        /** Re-fits only when the text actually changes. */
        void setFitText(String t) {
            // An unchanged text skips the re-fit.
            if (t.contentEquals(getText())) return;
            setText(t);
            if (getWidth() > 0) fit(getWidth() - getPaddingLeft() - getPaddingRight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // As in Pad, only an exact width is used for fitting.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                fit(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        private void fit(int innerPx) {
            if (innerPx <= 0) return;
            // Measures with a copy, so trying sizes does not change the paint used for drawing.
            TextPaint tp = new TextPaint(getPaint());
            String t = getText().toString();
            float d = maxDp;
            // minDp itself is never measured: from 20 with a minimum of 13, sizes 20 to 14 are
            // tried and 13 is used if none fit, leaving the rest to the middle ellipsis.
            while (d > minDp) {
                tp.setTextSize(d * dp);
                if (tp.measureText(t) <= innerPx) break;
                d -= 1f;
            }
            // setTextSize runs only when the chosen size changed.
            if (d != cur) {
                cur = d;
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, d);
            }
        }
    }

    /** Whether the event lies within the view's bounds. */
    private static boolean inside(View v, MotionEvent e) {
        // Local coordinates with inclusive edges, so a touch exactly on the right or bottom edge
        // still counts as inside.
        float x = e.getX(), y = e.getY();
        return x >= 0 && y >= 0 && x <= v.getWidth() && y <= v.getHeight();
    }
}
