/*
 * Loads team logos by URL on one background thread and caches the decoded images in a small
 * in-memory LRU map and, when a directory is given, as files named by the URL's SHA-1 hash.
 * Callers ask with want(), poll with get(), and hear of each success through the Listener. A load
 * tries the disk file first, then HTTP; the bytes are checked against MAX_BYTES, decoded, and
 * shrunk before being written to disk. Failed URLs are kept in a backoff map, and want() skips
 * them until their retry time has passed. The caches, the in-flight set and the backoff map are
 * all guarded by this object's monitor.
 */
package com.drabevel.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Tiny off-main team-logo cache used by the floating bubble (pure logic +
 * one daemon worker — no android.* / ImageView).
 *
 * Generic over the decoded bitmap type. Small memory LRU + best-effort
 * byte-capped disk LRU, dedup, negative cache with backoff, cap/timeouts,
 * single low-priority worker. On disk only URL hashes (filename) + image bytes.
 */
final class BubbleLogos<T> {

    /** Byte cap for downloads and stored files. */
    static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Largest number of decoded logos kept in memory; DISK_MAX is the largest number of .logo
     * files kept on disk.
     */
    static final int MEM_MAX = 12;
    static final int DISK_MAX = 48;
    static final int CONNECT_MS = 5000, READ_MS = 8000;
    /**
     * Transient failures wait 30 s, then double each time (60 s, 120 s … capped at 10 min);
     * permanent failures wait BAD_MS (1 h).
     */
    static final long RETRY_MS = 30_000L, RETRY_MAX_MS = 600_000L, BAD_MS = 3_600_000L;

    /** Platform decode + downscale seam. */
    interface Decoder<T> {
        /** Bytes → bitmap, else null. */
        T decode(byte[] bytes);
        /** Bitmap → bytes to store on disk, else null. */
        byte[] shrink(T bitmap);
    }
    interface Clock { long now(); }
    interface Log { void i(String line); }
    interface Listener { void onLogo(String url); }   // called on the worker thread

    private final Decoder<T> dec;
    private final File dir;               // null = memory-only
    private final Clock clock;
    private final Log log;
    private final ThreadPoolExecutor exec;
    /**
     * Access-order map, so iteration starts at the least recently used entry; that is why get()
     * must also be synchronized.
     */
    private final LinkedHashMap<String, T> mem = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * URLs queued or being loaded; it stops the same URL being queued twice.
     */
    private final Set<String> loading = new HashSet<>();
    private final Map<String, long[]> failed = new HashMap<>(); // url → [retryAt, delay]
    private volatile Listener listener;

    BubbleLogos(Decoder<T> dec, File dir, Clock clock, Log log) {
        this.dec = dec; this.dir = dir; this.clock = clock; this.log = log;
        // One thread with an unbounded queue runs loads in submission order; the thread ends after
        // 30 s idle and is recreated on demand.
        exec = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "tcx-bubble-logos");
                    t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
                });
        exec.allowCoreThreadTimeOut(true);
    }

    void listen(Listener l) { listener = l; }

    /**
     * A null result means the logo is not loaded yet; call want() to start a load.
     */
    synchronized T get(String url) { return url == null ? null : mem.get(url); }

    void want(String url) {
        // URLs that BubbleTeamLook.okLogo rejects are ignored.
        if (!BubbleTeamLook.okLogo(url)) return;
        synchronized (this) {
            if (mem.containsKey(url) || loading.contains(url)) return;
            long[] f = failed.get(url);
            if (f != null && clock.now() < f[0]) return; // in backoff
            loading.add(url);
        }
        // Execution is rejected after shutdown(); removing the URL from loading lets a later
        // want() try again.
        try { exec.execute(() -> load(url)); }
        catch (RejectedExecutionException e) { synchronized (this) { loading.remove(url); } }
    }

    void shutdown() { exec.shutdownNow(); }

    private void load(String url) {
        T bmp = null; String via = ""; boolean perm = false;
        try {
            File f = file(url);
            // A disk hit refreshes the file's mtime so prune() evicts by last use; a file that
            // will not decode is deleted and the network is tried.
            if (f != null && f.isFile()) {
                byte[] b = read(f);
                if (b != null) bmp = dec.decode(b);
                if (bmp != null) { via = "disk"; f.setLastModified(System.currentTimeMillis()); }
                else f.delete();
            }
            if (bmp == null) {
                byte[] d = fetch(url);
                bmp = dec.decode(d);
                if (bmp == null) throw new Bad("not an image");
                via = "net";
                // The shrunk bytes are stored, not the downloaded ones.
                if (f != null) store(f, dec.shrink(bmp));
            }
        } catch (Bad e) { via = e.getMessage(); perm = true; }
        catch (Exception | OutOfMemoryError e) { via = e.getClass().getSimpleName(); }

        Listener l;
        synchronized (this) {
            loading.remove(url);
            if (bmp != null) {
                mem.put(url, bmp); failed.remove(url);
                Iterator<String> it = mem.keySet().iterator();
                // Removes the least recently used entries until at most MEM_MAX remain.
                while (mem.size() > MEM_MAX && it.hasNext()) { it.next(); it.remove(); }
            } else {
                long[] cur = failed.get(url);
                // Example: after a permanent failure the stored delay is RETRY_MS, so a later
                // transient failure waits 60 s.
                long d = perm ? BAD_MS : (cur == null ? RETRY_MS : Math.min(RETRY_MAX_MS, cur[1] * 2));
                // Once more than 64 URLs have failed, all backoff records are dropped rather than
                // evicted one by one.
                if (failed.size() > 64) failed.clear();
                failed.put(url, new long[]{clock.now() + d, perm ? RETRY_MS : d});
            }
            l = listener;
        }
        if (log != null) log.i((bmp != null ? "LOGO ok via=" : "LOGO none (") + via + (bmp != null ? "" : ")"));
        // The listener runs outside the monitor, so its code cannot block want() or get() on this
        // lock.
        if (bmp != null && l != null) l.onLogo(url); // after unlock
    }

    private static final class Bad extends Exception {
        private static final long serialVersionUID = 1L;
        Bad(String m) { super(m); }
    }

    /** Byte-capped via Content-Length + running total. */
    private static byte[] fetch(String url) throws IOException, Bad {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Accept", "image/*");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Other 4xx codes are treated as permanent; 408, 429, 5xx and any other non-200
                // code are retried with backoff.
                if (code >= 400 && code < 500 && code != 408 && code != 429) throw new Bad("http " + code);
                throw new IOException("http " + code);
            }
            // An unknown length (-1) passes this check; readCapped still enforces the cap while
            // reading.
            if (c.getContentLengthLong() > MAX_BYTES) throw new Bad("too big");
            try (InputStream in = c.getInputStream()) {
                byte[] d = readCapped(in);
                if (d == null) throw new Bad("too big");
                return d;
            }
        } finally { c.disconnect(); }
    }

    /** Internal: bytes or null if > MAX_BYTES. */
    private static byte[] readCapped(InputStream in) throws IOException {
        ByteArrayOutputStream bb = new ByteArrayOutputStream(16 * 1024);
        byte[] buf = new byte[8192]; int total = 0, n;
        while ((n = in.read(buf)) > 0) {
            // Exactly MAX_BYTES is accepted; one byte more returns null.
            total += n; if (total > MAX_BYTES) return null; bb.write(buf, 0, n);
        }
        return bb.toByteArray();
    }

    private File file(String url) {
        if (dir == null) return null;
        try {
            // The file name is the 40-digit lowercase hex digest plus ".logo"; any failure returns
            // null, and the logo is then kept in memory only.
            byte[] h = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(h.length * 2);
            for (byte b : h) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            return new File(dir, sb + ".logo");
        } catch (Exception e) { return null; }
    }

    /** Internal: bytes or null if > MAX_BYTES, treat as missing/corrupt. */
    private static byte[] read(File f) {
        // The size check skips reading oversized files; load() then deletes them because they fail
        // to decode.
        if (f.length() > MAX_BYTES) return null;
        try (InputStream in = new FileInputStream(f)) { return readCapped(in); }
        catch (IOException e) { return null; }
    }

    private void store(File target, byte[] data) {
        if (data == null || data.length == 0 || data.length > MAX_BYTES) return;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            File tmp = new File(dir, target.getName() + ".tmp");
            // Writing to a .tmp file and then renaming means a partial write never appears under
            // the .logo name.
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); }
            if (!tmp.renameTo(target)) { tmp.delete(); return; }
            prune();
        } catch (IOException ignored) { /* best-effort */ }
    }

    private void prune() {
        // Only .logo files are counted, so leftover .tmp files never count toward DISK_MAX.
        File[] fs = dir.listFiles((dd, n) -> n.endsWith(".logo"));
        if (fs == null || fs.length <= DISK_MAX) return;
        Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // Files are sorted oldest first, so this deletes the least recently used ones and keeps
        // the newest DISK_MAX.
        for (int i = 0; i < fs.length - DISK_MAX; i++) fs[i].delete();
    }
}
