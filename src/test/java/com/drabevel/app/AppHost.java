package com.drabevel.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowWebView;

/**
 * MainActivity under Robolectric with its bridge up. Plugins are called the way the web judge screen
 * calls them, through Capacitor's message handler, and their answers are read where the bridge sends
 * them: the scripts it evaluates in the WebView. Intents started for services reach the services, as
 * the system would deliver them. Test classes name the two shadows in their @Config.
 */
final class AppHost {

    /** Robolectric has no WebView provider, so no ServiceWorkerController: a do-nothing one. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** Keeps every script the bridge evaluates, and the renderer priority a provider would keep. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        int priority = WebView.RENDERER_PRIORITY_BOUND;
        boolean waived = true;

        @Implementation
        protected int getRendererRequestedPriority() { return priority; }

        @Implementation
        protected boolean getRendererPriorityWaivedWhenNotVisible() { return waived; }

        @Implementation
        protected void setRendererPriorityPolicy(int priority, boolean waived) {
            this.priority = priority;
            this.waived = waived;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private final MessageHandler handler;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int nextId = 100;
    private int startId = 0;

    private AppHost() {
        RecordingWebView.scripts.clear();
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(web);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    static AppHost start() {
        return new AppHost();
    }

    /** Calls a plugin method and returns the bridge's answer: {success, data | error}. */
    JSONObject call(String plugin, String method, String options) {
        String id = send(plugin, method, options);
        return await(id, 0);
    }

    /** Sends a call and returns its callback id; its answers come later. */
    String send(String plugin, String method, String options) {
        String id = Integer.toString(nextId++);
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Registers a listener for a plugin event, as the web screen's addListener does. */
    String listen(String plugin, String event) {
        return send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The answers sent so far for a callback id, oldest first. */
    List<JSONObject> answers(String id) {
        idle();
        List<JSONObject> out = new ArrayList<>();
        String head = "window.Capacitor.fromNative(";
        for (String s : new ArrayList<>(RecordingWebView.scripts)) {
            if (!s.startsWith(head)) continue;
            try {
                JSONObject o = new JSONObject(s.substring(head.length(), s.length() - 1));
                if (id.equals(o.optString("callbackId"))) out.add(o);
            } catch (Exception e) {
                throw new AssertionError(s, e);
            }
        }
        return out;
    }

    /** Waits, up to 5 s, for the answer number {@code n} (from 0) to a callback id. */
    JSONObject await(String id, int n) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> got = answers(id);
            if (got.size() > n) return got.get(n);
            pause(5);
        }
        throw new AssertionError("no answer " + n + " for call " + id);
    }

    /** Runs what is due on the main looper, then delivers the intents started for services. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The system's part: creates the service if needed and hands it the intent. */
    @SuppressWarnings("unchecked")
    void deliver(Intent i) {
        try {
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(cls, i).create();
                services.put(cls, c);
            }
            c.withIntent(i).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass on the main looper, then delivers what was started for services. */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** Ends the test's services, as the system does when the process goes. */
    void close() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** Grants the overlay permission, starts the bubble through TcxBubble and puts the app behind. */
    void bubbleBehind() {
        ShadowSettings.setCanDrawOverlays(true);
        assertOk(call("TcxBubble", "start", "{}"));
        idle();
        controller.pause().stop();
        idle();
    }

    /** Sends the web screen's state to the bubble. */
    void state(String json) {
        assertOk(call("TcxBubble", "setState", "{\"s\":" + json + "}"));
        idle();
    }

    /** The overlay's windows: the collapsed bubble and the panel. */
    List<View> windows() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof BubblePanel || v.getClass().getSimpleName().equals("BubbleView")) out.add(v);
        }
        return out;
    }

    View bubble() {
        for (View v : windows()) if (!(v instanceof BubblePanel)) return v;
        return null;
    }

    BubblePanel panel() {
        for (View v : windows()) if (v instanceof BubblePanel) return (BubblePanel) v;
        return null;
    }

    /** Taps the collapsed bubble, waits out the panel's opening guard and returns the panel. */
    BubblePanel expand() {
        tap(bubble());
        later(BubbleOverlay.OPEN_GUARD_MS);
        return panel();
    }

    /** Every view under root whose text or description is the given one, in layout order. */
    static List<View> all(View root, String text) {
        List<View> out = new ArrayList<>();
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(root.getContentDescription()))) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return out;
    }

    static View find(View root, String text) {
        List<View> got = all(root, text);
        if (got.isEmpty()) throw new AssertionError("nothing shows " + text);
        return got.get(0);
    }

    /** One touch event at a point of the view, screen coordinates the same. */
    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
        idle();
    }

    /** A private field of an app view, for what it only draws. */
    static Object drawn(Object view, String field) {
        try {
            Field f = view.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, or null when none was created. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        return c == null ? null : (T) c.get();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void assertOk(JSONObject answer) {
        assertNotNull(answer);
        if (!answer.optBoolean("success")) throw new AssertionError("call failed: " + answer);
    }
}
