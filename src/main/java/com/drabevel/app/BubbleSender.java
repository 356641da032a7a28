package com.drabevel.app;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delivers queued messages to one or more target URLs over HTTP POST.
 *
 * Foreground messages carry ids. Each id is queued once, and a spell (the
 * seq passed to submit) is reported sent once each of its items has been
 * accepted by some destination and every other destination is excused.
 * Background messages (beats and live frames) are keyed by slot: a newer one
 * replaces the queued one for the same slot, and a copy owed to a destination
 * that is not up is dropped.
 *
 * Per destination, failures back off by the backoff table; after that many
 * failures the destination is stuck until a new submit or another
 * destination's success wakes it. A destination that fails while another
 * destination of the same item is up is skipped for skipMs instead.
 *
 * Two daemon workers run the queue: one for foreground items, one for
 * background items.
 */
final class BubbleSender {

    /** One delivery destination. A null key marks a LAN target, which is sent
     *  without API key headers. */
    static final class Target {
        final String url;
        final String key;
        Target(String url, String key) { this.url = url; this.key = key; }
        boolean lan() { return key == null; }
    }

    /** One POST body plus the ids used for deduplication and diagnostics. */
    static final class Msg {
        static final String BEAT = "beat";
        static final String LIVE = "live";
        final String id;
        final String ev;
        final byte[] body;
        final String slot;
        final boolean bg;
        /** A success does not count towards idleMs(). */
        final boolean quiet;
        Msg(String id, String ev, byte[] body) { this(id, ev, body, null, false); }
        Msg(String id, String ev, byte[] body, boolean bg) {
            // Every message built this way shares the "beat" slot, so a newer one replaces the
            // queued one.
            this(id, ev, body, bg ? "beat" : null, false);
        }
        Msg(String id, String ev, byte[] body, String slot, boolean quiet) {
            this.id = id;
            this.ev = ev;
            this.body = body;
            this.slot = slot;
            // bg follows from slot alone.
            bg = slot != null;
            this.quiet = quiet;
        }
        /** A quiet background frame in the "live" slot. */
        static Msg live(String id, String ev, byte[] body) {
            return new Msg(id, ev, body, LIVE, true);
        }
    }

    private static final class Item {
        final int seq;
        final List<Target> to;
        final Msg msg;
        /** Targets that have not accepted this item, keyed by URL. */
        final LinkedHashMap<String, Target> owe = new LinkedHashMap<>();
        /** True once at least one destination has accepted this item. */
        boolean took;
        /** True once every destination has accepted it or is excused; an item
         *  is counted against its spell only once. */
        boolean settled;
        Item(int seq, List<Target> to, Msg msg) {
            this.seq = seq;
            this.to = to;
            this.msg = msg;
            // owe is keyed by URL, so callers pass URL-distinct lists (see distinct()).
            for (Target t : to) owe.put(t.url, t);
        }
    }

    /** Per-destination state, kept across items. */
    private static final class Dest {
        int fails;
        long retryAt;
        long downUntil;
        boolean stuck;
    }

    /** A deliverable (item, destination) chosen to be attempted next. */
    private static final class Pick {
        final Item item;
        final Target target;
        Pick(Item item, Target target) { this.item = item; this.target = target; }
    }

    static final long[] BACKOFF_MS = { 400, 1000, 2000 };
    static final int KEEP_IDS = 512;
    /** Default time a failing destination is skipped while another one is up. */
    static final long TARGET_SKIP_MS = 30000;

    interface Listener {
        /** Every item of a spell has settled with an acceptance, or a submit
         *  queued nothing new for it. */
        void onSent(int seq);
        /** Items that no destination has accepted and that cannot be delivered
         *  right now. */
        void onStuck(int count);
        /** Everything pending has settled after a failure was reported. */
        void onDrained();
    }
    interface Log {
        void i(String m);
        void w(String m);
    }

    private final Listener listener;
    private final Log log;
    private final long[] backoff;
    private final int connectMs;
    private final int lanConnectMs;
    private final int readMs;
    private final long skipMs;

    // --- state, everything below guarded by lock ---
    private final Object lock = new Object();
    private final ArrayList<Item> queue = new ArrayList<>();
    private final LinkedHashSet<String> known = new LinkedHashSet<>();
    private final Set<String> queuedIds = new HashSet<>();
    /** spell seq -> foreground items of it not yet settled. */
    private final Map<Integer, Integer> remaining = new HashMap<>();
    private final Map<String, Dest> dests = new HashMap<>();
    private int generation;
    private boolean alive = true;

    /** onStuck has been reported; cleared by submit and clear(). */
    private boolean stuckReported;
    /** A failure was reported; the next full drain reports onDrained. */
    private boolean failedSpell;
    /** Time of the last non-quiet success, 0 if none. */
    private long lastOkAt;
    private final Thread worker;
    private final Thread bgWorker;

    BubbleSender(Listener listener, Log log) {
        this(listener, log, BACKOFF_MS, 4000, 1500, 6000);
    }

    BubbleSender(Listener listener, Log log, long[] backoff,
                 int connectMs, int lanConnectMs, int readMs) {
        this(listener, log, backoff, connectMs, lanConnectMs, readMs,
                TARGET_SKIP_MS);
    }

    BubbleSender(Listener listener, Log log, long[] backoff,
                 int connectMs, int lanConnectMs, int readMs, long skipMs) {
        this.listener = listener;
        this.log = log;
        this.backoff = backoff;
        this.connectMs = connectMs;
        this.lanConnectMs = lanConnectMs;
        this.readMs = readMs;
        this.skipMs = skipMs;
        worker = new Thread(() -> loop(false), "TcxBubbleSender");
        worker.setDaemon(true);
        bgWorker = new Thread(() -> loop(true), "TcxBubbleSenderBg");
        bgWorker.setDaemon(true);
        worker.start();
        bgWorker.start();
    }

    /** Queues msgs for a spell. Foreground ids already known are not queued
     *  again; a background message replaces the queued one of its slot.
     *  Returns the number of foreground items queued. */
    int submit(int gen, List<Target> targets, List<Msg> msgs) {
        List<Target> to = distinct(targets);
        int queued = 0;
        int skipped = 0;
        boolean foreground = false;
        synchronized (lock) {
            if (!alive) return 0;
            for (Msg m : msgs) {
                if (m == null || m.id == null || m.id.isEmpty()) continue;
                if (m.bg) {
                    // A background message with no route is dropped without being counted.
                    if (to.isEmpty()) continue; // no route
                    // This removes every queued message of the slot, including one that is partly
                    // delivered.
                    dropSlotLocked(m.slot);
                    queue.add(new Item(gen, to, m));
                    continue;
                }
                foreground = true;
                if (known.contains(m.id)) continue;
                // A routeless foreground message is not remembered, so a later submit with targets
                // can still queue it.
                if (to.isEmpty()) skipped++;
                else {
                    // Marked queued first, so remember() cannot evict the new id itself.
                    queuedIds.add(m.id);
                    remember(m.id);
                    queue.add(new Item(gen, to, m));
                    queued++;
                }
            }
            // Submits with the same gen add to one count.
            if (queued > 0) remaining.put(gen, remaining.containsKey(gen)
                    ? remaining.get(gen) + queued : queued);
            // Any foreground submit gives every destination a fresh chance.
            if (foreground) {
                for (Dest d : dests.values()) {
                    d.stuck = false;
                    d.fails = 0;
                    d.retryAt = 0;
                }
                stuckReported = false;
            }
            // A message without any route counts as a failure.
            if (skipped > 0) failedSpell = true;
            lock.notifyAll();
        }
        // onStuck takes precedence over onSent when some messages had no route.
        if (skipped > 0) listener.onStuck(skipped);
        else if (foreground && queued == 0) listener.onSent(gen);
        return queued;
    }

    void clear() {
        synchronized (lock) {
            // Queued foreground ids are forgotten so they can be submitted again.
            for (Item i : queue) if (!i.msg.bg) known.remove(i.msg.id);
            queue.clear();
            queuedIds.clear();
            remaining.clear();
            for (Dest d : dests.values()) { d.stuck = false; d.fails = 0; d.retryAt = 0; }
            failedSpell = false;
            stuckReported = false;
            generation++;
            lock.notifyAll();
        }
    }

    void shutdown() {
        synchronized (lock) {
            alive = false;
            queue.clear();
            queuedIds.clear();
            remaining.clear();
            generation++;
            lock.notifyAll();
        }
    }

    /** Number of queued items, foreground and background. */
    int pending() {
        synchronized (lock) { return queue.size(); }
    }

    /** Milliseconds since the last non-quiet success, or
     *  {@code Long.MAX_VALUE} if there has been none. */
    long idleMs() {
        synchronized (lock) {
            return lastOkAt == 0 ? Long.MAX_VALUE
                    : Math.max(0, System.currentTimeMillis() - lastOkAt);
        }
    }

    private static List<Target> distinct(List<Target> targets) {
        List<Target> out = new ArrayList<>();
        if (targets == null) return out;
        Set<String> seen = new HashSet<>();
        // The first target with a given URL wins; null targets and null URLs are dropped.
        for (Target t : targets) if (t != null && t.url != null && seen.add(t.url)) out.add(t);
        return out;
    }

    private void dropSlotLocked(String slot) {
        Iterator<Item> it = queue.iterator();
        while (it.hasNext()) {
            Item i = it.next();
            if (i.msg.bg && slot.equals(i.msg.slot)) it.remove();
        }
    }

    /** Remembers an id, keeping at most KEEP_IDS. Oldest out first, but never
     *  one the queue still holds. */
    private void remember(String id) {
        known.add(id);
        // Ids still in the queue are never evicted, so known can stay above KEEP_IDS while more
        // than that many are queued.
        if (known.size() > KEEP_IDS) {
            Iterator<String> it = known.iterator();
            while (it.hasNext() && known.size() > KEEP_IDS) {
                String old = it.next();
                if (!queuedIds.contains(old)) it.remove();
            }
        }
    }

    private Dest dest(String url) {
        Dest d = dests.get(url);
        if (d == null) dests.put(url, d = new Dest());
        return d;
    }

    /** A destination is "up" when it has no failures, is not stuck and is not
     *  being skipped. */
    private boolean upLocked(String url, long now) {
        Dest d = dests.get(url);
        // A destination never tried has no Dest and counts as up.
        return d == null || (!d.stuck && d.fails == 0 && now >= d.downUntil);
    }

    private boolean otherUpLocked(Item x, String except, long now) {
        for (Target t : x.to)
            if (!t.url.equals(except) && upLocked(t.url, now)) return true;
        return false;
    }

    /** The next deliverable unit: each destination is considered only for the
     *  first queued item that owes it, and is taken when it is neither stuck,
     *  backing off nor skipped. The foreground worker does not see background
     *  items. Background copies owed to a destination that is not up are
     *  dropped. When nothing is deliverable, waitMs[0] gets the time until the
     *  earliest deadline, or 0 to wait for a notify. */
    private Pick pickLocked(long now, long[] waitMs, boolean bg) {
        Set<String> seen = new HashSet<>();
        long earliest = Long.MAX_VALUE;
        Pick pick = null;
        scan:
        for (Iterator<Item> it = queue.iterator(); it.hasNext(); ) {
            Item x = it.next();
            if (x.msg.bg && !bg) continue;
            for (Iterator<Map.Entry<String, Target>> e = x.owe.entrySet().iterator(); e.hasNext(); ) {
                Map.Entry<String, Target> t = e.next();
                // This runs before the seen check, so a background copy for a destination that is
                // down never holds back later items for that destination.
                if (x.msg.bg && !upLocked(t.getKey(), now)) { e.remove(); continue; }
                // Each destination is claimed by the first queued item that owes it, even when
                // that item is stuck, not due or of the other worker's kind, so delivery to one
                // destination stays in queue order. The background worker therefore does not send
                // a background item to a destination that an earlier foreground item still owes.
                if (!seen.add(t.getKey()) || x.msg.bg != bg) continue;
                Dest d = dest(t.getKey());
                boolean notDue = now < d.retryAt;
                // A skip only holds while some other destination of this item is up; with none up,
                // the skipped destination is tried anyway.
                boolean sibling = now < d.downUntil && otherUpLocked(x, t.getKey(), now);
                if (d.stuck) continue;
                if (!notDue && !sibling) {
                    pick = new Pick(x, t.getValue());
                    break scan;
                }
                // When both apply, the later deadline wins. For example, with retryAt 1s away and
                // downUntil 30s away, the wait is 30s. Stuck destinations add no deadline, so if
                // every owed destination is stuck the worker waits for a notify.
                earliest = Math.min(earliest,
                        Math.max(notDue ? d.retryAt : 0, sibling ? d.downUntil : 0));
            }
        }
        for (Iterator<Item> it = queue.iterator(); it.hasNext(); ) {
            Item x = it.next();
            if (x.msg.bg && x.owe.isEmpty()) it.remove();
        }
        if (pick != null) return pick;
        // The value is at least 1, because 0 means wait without a timeout.
        waitMs[0] = earliest == Long.MAX_VALUE ? 0 : Math.max(1, earliest - now);
        return null;
    }

    /** One HTTP result, folded into the item and destination state. */
    private void applyLocked(Item x, Target t, int http, long now) {
        Dest d = dest(t.url);
        if (http >= 200 && http < 300) {
            x.owe.remove(t.url);
            x.took = true;
            d.downUntil = 0;
            d.retryAt = 0;
            d.fails = 0;
            if (!x.msg.quiet) lastOkAt = now;
            // A success wakes every other stuck destination, skipped for skipMs.
            for (Dest o : dests.values()) if (o != d && o.stuck) {
                o.stuck = false;
                o.fails = 0;
                o.retryAt = 0;
                // A woken destination counts as excused, and not up, until the skip ends. This
                // lets items that still owe it settle.
                o.downUntil = now + skipMs;
            }
            return;
        }
        // This checks x.to, not owe, so a destination that already accepted this item and is still
        // up counts as up.
        boolean sibling = otherUpLocked(x, t.url, now);
        // A background copy is dropped after any failure.
        if (x.msg.bg) x.owe.remove(t.url);
        // Another destination is up: skip this one instead of backing off.
        if (sibling) {
            d.downUntil = now + skipMs;
            // Resetting fails means backoff starts again from the first step once the skip ends.
            d.fails = 0;
            d.retryAt = 0;
            return;
        }
        // Background failures never count towards backoff or stuck.
        if (x.msg.bg) return;
        d.fails++;
        // With the default table {400, 1000, 2000}, failures 1 to 3 wait 400, 1000 and 2000 ms.
        // The 4th failure marks the destination stuck. With an empty table, the first failure
        // does.
        if (d.fails > backoff.length) { // exhausted: stuck until woken
            d.stuck = true;
            d.retryAt = 0;
            d.downUntil = 0;
        } else {
            d.retryAt = now + backoff[d.fails - 1];
        }
    }

    /** A destination is excused when it is stuck or being skipped. */
    private boolean excusedLocked(String url, long now) {
        Dest d = dests.get(url);
        return d != null && (d.stuck || now < d.downUntil);
    }

    /** Settles items, drops finished ones and queues the listener calls for
     *  the spell state. */
    private void statusLocked(long now, List<Runnable> out) {
        for (Iterator<Item> it = queue.iterator(); it.hasNext(); ) {
            Item x = it.next();
            // An item settles once one destination has accepted it and every destination it still
            // owes is excused. It stays queued until owe is empty, so the excused destinations
            // still get it later.
            if (!x.msg.bg && !x.settled && x.took) {
                boolean settled = true;
                for (String url : x.owe.keySet()) if (!excusedLocked(url, now)) { settled = false; break; }
                if (settled) {
                    x.settled = true;
                    Integer r = remaining.get(x.seq);
                    if (r != null) {
                        // The spell is reported when its last unsettled item settles. A seq
                        // missing from remaining (after clear) reports nothing.
                        if (r <= 1) {
                            remaining.remove(x.seq);
                            final int seq = x.seq;
                            out.add(() -> listener.onSent(seq));
                        } else
                            remaining.put(x.seq, r - 1);
                    }
                }
            }
            if (x.owe.isEmpty()) {
                it.remove();
                // This frees the id so remember() may evict it from known.
                if (!x.msg.bg) queuedIds.remove(x.msg.id);
            }
        }
        // Foreground items no destination has accepted are stuck when every
        // destination they still owe is stuck.
        int unaccepted = 0;
        boolean allStuck = true, allSettled = true;
        for (Item x : queue) {
            if (x.msg.bg) continue;
            if (!x.settled) allSettled = false;
            // Only items that no destination has accepted count towards onStuck.
            if (x.took) continue; // a destination accepted it, so no failure
            unaccepted++;
            for (String url : x.owe.keySet()) {
                Dest d = dests.get(url);
                if (d == null || !d.stuck) { allStuck = false; break; }
            }
        }
        // onStuck fires once until the next foreground submit or clear() resets stuckReported.
        if (unaccepted > 0 && allStuck && !stuckReported) {
            stuckReported = true;
            failedSpell = true;
            final int count = unaccepted;
            out.add(() -> listener.onStuck(count));
        } else if (allSettled && failedSpell) {
            failedSpell = false;
            out.add(listener::onDrained);
        }
    }

    private void loop(boolean bg) {
        long[] waitMs = new long[1];
        while (true) {
            Pick p = null;
            int gen;
            synchronized (lock) {
                // pickLocked runs again after every wake with a fresh time, so spurious or early
                // wakeups are harmless.
                while (alive && (p = pickLocked(System.currentTimeMillis(), waitMs, bg)) == null) {
                    try {
                        if (waitMs[0] > 0) lock.wait(waitMs[0]);
                        else lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends this worker for good.
                        return;
                    }
                }
                if (!alive) return;
                gen = generation;
            }
            Item x = p.item;
            Target t = p.target;

            long t0 = System.nanoTime();
            int http = post(t, x.msg.body);
            long ms = (System.nanoTime() - t0) / 1_000_000;
            if (http >= 200 && http < 300)
                log.i("SENT id=" + x.msg.id + " ev=" + x.msg.ev
                    + " via=" + (t.lan() ? "lan" : "cloud") + " http=" + http + " net=" + ms + "ms");
            else log.w("NOT_SENT id=" + x.msg.id + " ev=" + x.msg.ev
                    + " via=" + (t.lan() ? "lan" : "cloud") + " http=" + http + " net=" + ms + "ms");

            List<Runnable> out = new ArrayList<>();
            synchronized (lock) {
                if (!alive) return;
                // A result from before a clear() is dropped.
                if (gen != generation) continue;
                long now = System.currentTimeMillis();
                applyLocked(x, t, http, now);
                statusLocked(now, out);
                lock.notifyAll();
            }
            // Listener calls run after the lock is released, so other threads are not blocked
            // while listener code runs.
            for (Runnable r : out) r.run();
        }
    }

    private int post(Target t, byte[] body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(t.url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setUseCaches(false);
            // LAN targets get their own connect timeout.
            c.setConnectTimeout(t.lan() ? lanConnectMs : connectMs);
            c.setReadTimeout(readMs);
            // The body length is sent up front, so body must not change while it is queued.
            c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "application/json");
            if (!t.lan()) {
                c.setRequestProperty("apikey", t.key);
                c.setRequestProperty("Authorization", "Bearer " + t.key);
            }
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
            int code = c.getResponseCode();
            // Drain the body so the connection is reusable; the content is not used.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) { byte[] buf = new byte[512]; while (is.read(buf) != -1) { } is.close(); }
            return code;
        } catch (Exception e) {
            if (c != null) c.disconnect();
            // Any exception, including a malformed URL, becomes -1, which counts as a failure.
            return -1;
        }
    }
}
