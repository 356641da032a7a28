/*
 * Holds the bubble's ARGB colours, corner radii and a letter-spacing value, and supplies its
 * typefaces. The display face is loaded once and kept in a static field; if loading throws or
 * returns null, the system default bold takes its place and is cached the same way, so later calls
 * never retry the font resource.
 */
package com.drabevel.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

final class BubbleBrand {
    static final int INK_900 = 0xFF090B0F;
    static final int INK_600 = 0xFF1C232D;
    static final int INK_400 = 0xFF303A48;
    /**
     * Same RGB as INK_900 with alpha 0xF2, so panels are slightly translucent.
     */
    static final int PANEL_BG = 0xF2090B0F;
    static final int SIDE_B = 0xFFFB923C;
    static final int ACCENT = 0xFFF5B524;
    static final int TEXT_1 = 0xFFF3F6FA;
    static final int TEXT_2 = 0xFFAAB4C0;
    static final int TEXT_3 = 0xFF6E7A88;
    static final int WARN = 0xFFF59E0B;
    static final int LOSS = 0xFFE5484D;
    static final int INFO = 0xFF5B9BFF;
    static final int TEXT_ON_ACCENT = 0xFF0A0C10;
    static final int ACCENT_LINE_ON_INK = 0xFF674F17;
    static final int WIN = 0xFF2FBF71;
    static final int WARN_DIM = 0xFF4A3410;

    static final int RADIUS_XL = 16;
    static final int RADIUS_LG = 12;
    static final int RADIUS_MD = 8;

    static final float TRACKING_WIDE = 0.04f;

    private static Typeface display;       // cached after the first load
    private BubbleBrand() {}

    /**
     * Not synchronized, so two first calls on different threads may both load the font; either
     * result is usable.
     */
    static Typeface display(Context ctx) {
        if (display != null) return display;
        try {
            display = ResourcesCompat.getFont(ctx, R.font.chakra_petch_bold);
        } catch (RuntimeException e) {
            Log.w("TcxBubble", "display face: the system bold stands in", e);
        }
        if (display == null) display = Typeface.DEFAULT_BOLD;
        return display;
    }

    static Typeface textBold() {
        return Typeface.DEFAULT_BOLD;
    }
}
