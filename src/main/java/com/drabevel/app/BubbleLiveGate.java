package com.drabevel.app;

/** Rate limit for live updates: at most one send per gap, the newest held value wins. Knows no Android. */
final class BubbleLiveGate<T> {

    /** Minimum gap between two sends. */
    static final long GAP_MS = 1_500;

    private final long gapMs;

    private T held;
    private boolean sentEver;
    private long lastSentAt;

    BubbleLiveGate() { this(GAP_MS); }

    BubbleLiveGate(long gapMs) { this.gapMs = gapMs; }

    /** @return the line to send right now, else null (it is held). */
    T offer(T line, long nowMs) {
        if (line == null) return null;
        // Once a line is held, later lines are held too even after the gap has passed. Only due()
        // releases it.
        if (held != null || (sentEver && nowMs - lastSentAt < gapMs)) {
            held = line;        // the newest wins; an older held line is overwritten, never queued
            return null;
        }
        mark(nowMs);
        return line;
    }

    /** ms to hold, measured from {@code nowMs}, or -1 if nothing is held. */
    long waitMs(long nowMs) {
        if (held == null) return -1;
        if (!sentEver) return 0;
        return Math.max(0, lastSentAt + gapMs - nowMs);
    }

    /** the held line if the gap has passed, else null. */
    T due(long nowMs) {
        if (held == null) return null;
        if (sentEver && nowMs - lastSentAt < gapMs) return null;
        T out = held;
        held = null;
        mark(nowMs);
        return out;
    }

    /** drops the held line. */
    void clear() { held = null; }

    boolean holding() { return held != null; }

    private void mark(long nowMs) {
        sentEver = true;
        lastSentAt = nowMs;
    }
}
