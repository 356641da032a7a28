package com.drabevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

final class BubbleLogoBitmaps {

    private static final String OLD_DIR = "bubble-logos";   // old cache dir, deleted on first load

    private static final String DIR = "bubble-logos-fit";   // current cache dir

    static final int SIZE_PX = 112;   // edge of the square logo bitmap

    private static BubbleLogos<Bitmap> logos;

    /**
     * Volatile so a runnable set on one thread is seen by the listener when it fires on another.
     */
    private static volatile Runnable onChange;

    private BubbleLogoBitmaps() {}

    /**
     * Synchronized so only one loader exists, and the old cache is scheduled for deletion once per
     * process.
     */
    static synchronized BubbleLogos<Bitmap> loader(Context ctx) {
        if (logos == null) {
            File cache = ctx.getApplicationContext().getCacheDir();
            dropOldCache(new File(cache, OLD_DIR));
            logos = new BubbleLogos<>(new Decoder(), new File(cache, DIR),
                    () -> SystemClock.elapsedRealtime(), msg -> Log.i("TcxBubble", msg));
            // The loader has this single listener. listen() replaces the target, so only the
            // latest registrant is notified.
            logos.listen(url -> {   // one listener, forwarded to whoever registered onChange
                Runnable l = onChange;
                if (l != null) l.run();
            });
        }
        return logos;
    }

    private static void dropOldCache(File dir) {
        // Deletes the old cache on a daemon thread at minimum priority
        Thread t = new Thread(() -> {
            // null when the directory is missing or unreadable. Only direct children are deleted.
            File[] kids = dir.listFiles();
            if (kids == null) return;
            for (File k : kids) k.delete();
            dir.delete();
        }, "tcx-bubble-logos-old");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    static void listen(Runnable l) { onChange = l; }

    static Bitmap peek(Context ctx, String url) {
        // URLs rejected by okLogo never reach the loader.
        return BubbleTeamLook.okLogo(url) ? loader(ctx).get(url) : null;
    }

    static void want(Context ctx, String url) {
        if (BubbleTeamLook.okLogo(url)) loader(ctx).want(url);
    }

    private static final class Decoder implements BubbleLogos.Decoder<Bitmap> {

        @Override public Bitmap decode(byte[] bytes) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;   // read the size, decode nothing
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // A bounds-only decode returns no bitmap. Undecodable bytes leave the sizes at 0 or
            // below.
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;   // not an image

            // Integer division. Example: 1000x500 stops at s = 8, since 1000/16 = 62 < 112, and
            // decodes to about 125x62.
            int s = 1;   // largest power-of-two sample that keeps the long side at SIZE_PX or more
            while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= SIZE_PX) s *= 2;

            // Fresh options, so inJustDecodeBounds does not carry over.
            o = new BitmapFactory.Options();
            o.inSampleSize = s;
            Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            if (src == null) return null;

            // fit centered into a SIZE_PX square
            int w = src.getWidth(), h = src.getHeight();
            if (w == SIZE_PX && h == SIZE_PX) return src;   // already exact

            // Example: 125x62 gives f ≈ 0.896, drawn as 112x55.6 with about 28 px above and below.
            float f = Math.min(SIZE_PX / (float) w, SIZE_PX / (float) h);   // scale up or down to fit
            float dw = w * f, dh = h * f;
            Bitmap out = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(src, null,
                    new RectF((SIZE_PX - dw) / 2f, (SIZE_PX - dh) / 2f,
                            (SIZE_PX + dw) / 2f, (SIZE_PX + dh) / 2f),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            src.recycle();   // only the fitted copy is kept
            return out;
        }

        @Override public byte[] shrink(Bitmap b) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG ignores the quality value. Returns null if compression fails.
            return b.compress(Bitmap.CompressFormat.PNG, 100, bos) ? bos.toByteArray() : null;
        }
    }
}
