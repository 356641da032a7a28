/*
 * Fits a label into a pixel width through a caller-supplied Measure, so the fitting itself needs
 * no Android. pad drops tracking first, then steps the size down 1dp at a time, and at the floor
 * scales the size by width. hold and undo try the whole text at each size from sizeDp down to
 * floorDp. At the floor they shorten it with an ellipsis: hold keeps a trailing score whole, and
 * undo keeps everything from the first " · " on. cut trims from the end and cutStart from the
 * start.
 */
package com.drabevel.app;

import java.text.BreakIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BubbleFit {

    static final float FLOOR_DP = 8f;
    static final String NAME_SEP = " · ";
    static final String ELLIPSIS = "…";
    /**
     * Whitespace, digits, an en dash or hyphen, then digits at the end, as in " 2–1" after a team
     * name.
     */
    private static final Pattern SCORE_TAIL = Pattern.compile("\\s\\d+[–-]\\d+$");

    private BubbleFit() {}

    interface Measure {
        float width(String line, float sizePx, float track);
    }

    static final class Fit {
        final float sizeDp;
        final float track;
        final String text;

        Fit(float sizeDp, float track, String text) {
            this.sizeDp = sizeDp;
            this.track = track;
            this.text = text;
        }
    }

    static int scoreAt(String text) {
        Matcher m = SCORE_TAIL.matcher(text);
        // The index points at the leading whitespace, so substring(cut) keeps that space.
        return m.find() ? m.start() : -1;
    }

    static Fit pad(String text, float sizeDp, float floorDp, float track, float scale,
            float wPx, Measure m) {
        // Each line is measured separately and the widest decides.
        String[] lines = text.split("\n");
        while (true) {
            float body = widest(lines, sizeDp * scale, track, m);
            if (body <= wPx) return new Fit(sizeDp, track, text);  // fits at this size
            if (track > 0) {
                track = 0;   // drop letter-spacing before shrinking
            } else if (sizeDp - 1f >= floorDp) {
                sizeDp -= 1f;   // walk down one step
            } else {
                // With sizeDp 9, wPx 90 and body 100, this gives 8.1, rounded down to 8.0; it is
                // not re-measured, and FLOOR_DP, not floorDp, bounds it.
                return new Fit(Math.max(FLOOR_DP, down(sizeDp * wPx / body)),
                        0f, text);   // the walk hit the floor: scale the widest line to fit
            }
        }
    }

    static Fit hold(String text, float sizeDp, float floorDp, float scale, float wPx, Measure m) {
        for (float s = sizeDp; s >= floorDp; s -= 1f)
            if (m.width(text, s * scale, 0f) <= wPx) return new Fit(s, 0f, text);   // largest size that fits whole

        float floorPx = floorDp * scale;                 // size at the floor

        int cut = scoreAt(text);   // carve the score out whole, fit the body into the rest
        if (cut < 0) return new Fit(floorDp, 0f, cut(text, wPx, floorPx, m));

        String score = text.substring(cut);                            // score tail
        // If the score alone is wider than wPx, maxW goes negative, cut returns "", and only the
        // trimmed score is shown.
        String body = cut(text.substring(0, cut), wPx - m.width(score, floorPx, 0f), floorPx, m);
        return new Fit(floorDp, 0f, body.isEmpty() ? score.trim() : body + score);
    }

    static Fit undo(String text, float sizeDp, float floorDp, float scale, float wPx, Measure m) {
        for (float s = sizeDp; s >= floorDp; s -= 1f)
            if (m.width(text, s * scale, 0f) <= wPx) return new Fit(s, 0f, text);   // as under hold: full size if it fits

        float floorPx = floorDp * scale;

        int cut = text.indexOf(NAME_SEP);   // keep everything from the separator on, shorten the head from its start
        if (cut < 0) return new Fit(floorDp, 0f, cut(text, wPx, floorPx, m));

        String tail = text.substring(cut);
        String head = cutStart(text.substring(0, cut), wPx - m.width(tail, floorPx, 0f), floorPx, m);
        // When not even an ellipsis fits before the tail, the head and separator are dropped and
        // the remainder is end-cut to the full width.
        return new Fit(floorDp, 0f, head.isEmpty()
                ? cut(text.substring(cut + NAME_SEP.length()), wPx, floorPx, m)
                : head + tail);
    }

    static String cutStart(String s, float maxW, float px, Measure m) {
        if (m.width(s, px, 0f) <= maxW) return s;
        // i is the index after each space and falls to 0 once indexOf finds none; for "Real Madrid
        // CF" it tries "…Madrid CF", then "…CF".
        for (int i = s.indexOf(' ') + 1; i > 0 && i < s.length(); i = s.indexOf(' ', i) + 1) {
            String tail = ELLIPSIS + s.substring(i).trim();   // drop leading words until the rest fits
            // An empty rest, as after a trailing space, leaves a bare ellipsis, which is skipped
            // here.
            if (!tail.equals(ELLIPSIS) && m.width(tail, px, 0f) <= maxW) return tail;
        }
        return m.width(ELLIPSIS, px, 0f) <= maxW ? ELLIPSIS : "";
    }

    static String cut(String s, float maxW, float px, Measure m) {
        if (m.width(s, px, 0f) <= maxW) return s;
        BreakIterator bi = BreakIterator.getCharacterInstance();   // character breaks never split a grapheme
        bi.setText(s);
        // The first boundary is s.length(); the i < s.length() check skips that whole-string
        // candidate.
        for (int i = bi.last(); i != BreakIterator.DONE && i > 0; i = bi.previous()) {
            // The trim keeps a space from sitting before the ellipsis.
            String head = s.substring(0, i).trim() + ELLIPSIS;
            if (i < s.length() && m.width(head, px, 0f) <= maxW) return head;
        }
        return m.width(ELLIPSIS, px, 0f) <= maxW ? ELLIPSIS : "";
    }

    private static float widest(String[] lines, float px, float track, Measure m) {
        float w = 0;
        for (String line : lines) w = Math.max(w, m.width(line, px, track));
        return w;
    }
    /**
     * Rounds down to the nearest half, so 8.74 becomes 8.5.
     */
    private static float down(float x) { return (float) Math.floor(x * 2) / 2f; }
}
