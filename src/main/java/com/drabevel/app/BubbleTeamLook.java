package com.drabevel.app;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Team colours, contrast and label helpers for the bubble, kept free of Android classes.
 */
final class BubbleTeamLook {

    private BubbleTeamLook() {}

    /** Share of the side colour when it is blended into a band. */
    static final float BAND_TINT = 0.16F;

    /** Second line when the kind is {@code "boards"}. */
    static final String BOARDS_WON = "Boards won";

    /** Fallback colours for side A and side B. */
    static final int COL_A = 0xFF5B9BFF;
    static final int COL_B = 0xFFFB923C;

    /** Longest logo URL accepted. */
    static final int LOGO_MAX = 300;

    static final class Lines {
        final String team;
        final String who;
        Lines(String team, String who) { this.team = team; this.who = who; }
    }

    /** Six hex digits after a {@code #} and nothing else. */
    private static final Pattern HEX = Pattern.compile("^#[0-9A-Fa-f]{6}$");

    private static final Pattern HTTP_URL = Pattern.compile("^https?://[^\\s\"'<>]+$", Pattern.CASE_INSENSITIVE);

    /**
     * Parse {@code "#RRGGBB"} into an opaque ARGB int, or 0 for anything else.
     */
    static int parseColour(String s) {
        // A match forces full alpha, so a valid colour is never zero and zero can only mean none:
        // "#1E90FF" gives 0xFF1E90FF.
        if (s == null || !HEX.matcher(s).matches()) return 0;
        return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
    }

    /** A team's colour, or the side's fallback when none was sent. */
    static int colour(int parsed, String side) {
        // Any side other than "b", null included, gets side A's colour.
        if (parsed != 0) return parsed;
        return "b".equals(side) ? COL_B : COL_A;
    }

    /** {@code rgb} blended into {@code base}, {@code alpha} being the share of {@code rgb}. */
    static int tint(int rgb, int base, float alpha) {
        // Input alpha is ignored and the result is always opaque. Worked example with BAND_TINT, a
        // channel of 255 over 0: round(255 × 0.16) = 41.
        int r = mix(rgb >> 16 & 0xFF, base >> 16 & 0xFF, alpha);
        int g = mix(rgb >> 8 & 0xFF, base >> 8 & 0xFF, alpha);
        int b = mix(rgb & 0xFF, base & 0xFF, alpha);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int mix(int a, int c, float alpha) {
        return Math.round(a * alpha + c * (1 - alpha));
    }

    /** WCAG relative luminance of an opaque colour. */
    static double luminance(int rgb) {
        return 0.2126 * lin(rgb >> 16 & 0xFF) + 0.7152 * lin(rgb >> 8 & 0xFF) + 0.0722 * lin(rgb & 0xFF);
    }

    private static double lin(int c) {
        double v = c / 255.0;
        // The standard sRGB linearisation, with the 0.03928 threshold WCAG uses.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /** WCAG contrast ratio, 1:1 up to 21:1. */
    static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        // Argument order does not matter; black against white gives (1 + 0.05) / (0 + 0.05) = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /**
     * The better of two inks on {@code band}, or black or white when neither reaches 4.5:1.
     */
    static int textOn(int band, int ink, int light) {
        double a = contrast(ink, band), b = contrast(light, band);
        // 4.5:1 is the WCAG AA level for normal text; on a tie the first ink wins.
        if (Math.max(a, b) >= 4.5) return a >= b ? ink : light;
        // Black is also chosen when it ties with white.
        return contrast(0xFF000000, band) >= contrast(0xFFFFFFFF, band) ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * {@code ink} when it reaches 4.5:1 on {@code band}, otherwise {@code fallback}.
     */
    static int readableOn(int ink, int band, int fallback) {
        return contrast(ink, band) >= 4.5 ? ink : fallback;
    }

    /**
     * The top line and the line beneath it for one side. With a team, the top line is the team
     * (prefixed by its number when there is one) and the second is the player, or the name when no
     * player was sent. Without a team, the name goes on top unless a kind other than
     * {@code "boards"} was given.
     */
    static Lines lines(String team, String tno, String who, String name, String kind) {
        String t = orEmpty(team), n = orEmpty(tno), p = orEmpty(name), k = orEmpty(kind);
        if (!t.isEmpty()) {
            String w = orEmpty(who);
            // Team "Sharks" with number "T3" and no player, name "Ana", gives "T3 Sharks" over
            // "Ana".
            String crew = n.isEmpty() ? t : n + " " + t;
            return new Lines(crew, w.isEmpty() ? p : w);
        }
        if ("boards".equals(k)) return new Lines(p, BOARDS_WON);
        if (k.isEmpty()) return new Lines(p, "");
        return new Lines(k, p);
    }

    /** A leading team number such as {@code "T3 "}. */
    private static final Pattern TEAM_NO = Pattern.compile("^T\\d+\\s+");

    /**
     * Up to three code points of the given initials, or else the initials of the team name without
     * its leading team number.
     */
    static String initialsFor(String who, String team) {
        String ini = orEmpty(who).trim();
        // Given initials keep their case and are not upper-cased.
        if (!ini.isEmpty()) return firstCodePoints(ini, 3);
        // Only a leading capital T with digits and trailing space is removed: "T3 Red Dragons"
        // becomes "Red Dragons", so "RD".
        String crew = TEAM_NO.matcher(orEmpty(team)).replaceFirst("");
        return initials(crew);
    }

    /** Up to two upper-cased initials, one per word; {@code "?"} when there are none. */
    static String initials(String s) {
        String t = orEmpty(s);
        StringBuilder out = new StringBuilder();
        int n = 0;
        // true once the current word has given its initial
        boolean initialTaken = false;
        for (int i = 0; i < t.length() && n < 2; ) {
            int cp = t.codePointAt(i);
            i += Character.charCount(cp);
            // Only whitespace ends a word, so "red-hot dogs" gives "RD" and leading punctuation
            // such as "(red" still yields "R".
            if (isSpace(cp)) { initialTaken = false; continue; }
            if (initialTaken) continue;
            if (!isLetterOrNumber(cp)) continue;
            // The root locale keeps upper-casing the same on every device; one code point can
            // grow, so "ß" becomes "SS" and the result can exceed two characters.
            out.append(new String(Character.toChars(cp)).toUpperCase(Locale.ROOT));
            initialTaken = true;
            n++;
        }
        return n == 0 ? "?" : out.toString();
    }

    /** Anything that ends a word. */
    private static boolean isSpace(int cp) {
        // Character.isWhitespace misses no-break spaces and isSpaceChar covers them; 0xFEFF is
        // neither, so it is listed on its own.
        return Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == 0xFEFF;
    }

    private static boolean isLetterOrNumber(int cp) {
        if (Character.isLetter(cp)) return true;
        int type = Character.getType(cp);
        return type == Character.DECIMAL_DIGIT_NUMBER
                || type == Character.LETTER_NUMBER
                || type == Character.OTHER_NUMBER;
    }

    /** The first {@code max} code points of {@code s}. */
    private static String firstCodePoints(String s, int max) {
        int count = 0;
        int end = 0;
        while (count < max && end < s.length()) {
            // Steps whole code points, so a surrogate pair such as an emoji is never split.
            end += Character.charCount(s.codePointAt(end));
            count++;
        }
        return s.substring(0, end);
    }

    /** An http(s) URL of at most {@link #LOGO_MAX} characters. */
    static boolean okLogo(String s) {
        // The length check runs before the pattern; the pattern accepts any letter case in the
        // scheme and rejects whitespace, quotes and angle brackets anywhere.
        return s != null && !s.isEmpty() && s.length() <= LOGO_MAX && HTTP_URL.matcher(s).matches();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
