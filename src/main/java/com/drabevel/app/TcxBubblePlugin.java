package com.drabevel.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TcxBubble — bridges the web judge UI to BubbleService.
 *
 * JS → native methods:
 *   • start()          — bring up the foreground bubble service.
 *   • stop()           — drop the beat and stop the service.
 *   • setState(s)      — push the webapp's state to the service.
 *   • answer(a)        — verdict answer, with optional targets/messages to send and a live message.
 *   • setBeat(b)       — set or clear the heartbeat targets and message.
 *   • overlayStatus()  / openSettings() — permission helpers (SDK 26+; unsupported below).
 * native → JS:
 *   • wake             — request for the webapp to come forward.
 *   • press {sid, seq, at, act, side?, ft?} — a bubble tap relayed to the webapp.
 */
@CapacitorPlugin(name = "TcxBubble")
public class TcxBubblePlugin extends Plugin {

  // The most-recently-loaded instance; last one wins.
  private static volatile TcxBubblePlugin current;

  @Override
  public void load() {
    current = this;
    BubbleService.setAppInFront(true);
  }

  @Override
  protected void handleOnStart() { BubbleService.setAppInFront(true); }

  @Override
  protected void handleOnStop() { BubbleService.setAppInFront(false); }

  @Override
  protected void handleOnDestroy() {
    // Bridge gone: tell the service it no longer has a webapp to relay to
    if (current == this) {
      // Guarded by identity, so an older instance destroyed after a newer load leaves the newer
      // bridge and the service untouched.
      current = null;
      BubbleService.onBridgeGone();
    }
  }

  // ── native → JS (called from service threads) ──

  /** Relay a tap to the webapp. Returns whether a "press" listener received it.
   *  side/ft are only included when given. */
  static boolean emitPress(String sid, int seq, long at, String act, String side, String ft) {
    // Read the volatile field once, so a concurrent destroy cannot null it between the check and
    // the notify.
    TcxBubblePlugin p = current;
    // False means nothing was delivered: there is no bridge or no JS listener.
    if (p == null || !p.hasListeners("press")) return false;
    JSObject data = new JSObject();
    data.put("sid", sid);
    data.put("seq", seq);
    data.put("at", at);
    data.put("act", act);
    if (side != null) data.put("side", side);
    if (ft != null) data.put("ft", ft);
    p.notifyListeners("press", data);
    return true;
  }

  static void emitWake() {
    TcxBubblePlugin p = current;
    if (p == null || !p.hasListeners("wake")) return;
    p.notifyListeners("wake", new JSObject());
  }

  /** Structural inability to run, or null. API 26 is the floor; isLowRamDevice (API 29)
   *  catches Android Go. A missing overlay permission is not reported here. */
  static String unsupportedReason(Context ctx) {
    if (Build.VERSION.SDK_INT < 26) return "old-android";
    // From 26 to 28 a low-RAM device still counts as supported.
    if (Build.VERSION.SDK_INT >= 29) {
      ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
      if (am != null && am.isLowRamDevice()) return "go-device";
    }
    return null;
  }

  // ── JS → native ──

  @PluginMethod
  public void overlayStatus(PluginCall call) {
    JSObject r = new JSObject();
    // Structural inability to run (old Android / Go RAM-class device) — NOT merely a
    // missing permission.
    String unsupported = unsupportedReason(getContext());
    r.put("supported", unsupported == null);
    // Forced false when unsupported, so granted implies supported.
    r.put("granted", unsupported == null && Settings.canDrawOverlays(getContext()));
    r.put("running", BubbleService.running());
    // Lower-cased for comparison in JS. A null manufacturer becomes "".
    r.put("maker", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());
    r.put("sdk", Build.VERSION.SDK_INT);
    if (unsupported != null) {
      r.put("reason", unsupported);
    }
    call.resolve(r);
  }

  /** Open the right system page. which: popups|overlay (default overlay).
   *  Any failure falls back to the app-details page. */
  @PluginMethod
  public void openSettings(PluginCall call) {
    // Any value other than popups or overlay goes straight to the app-details fallback.
    String which = call.getString("which", "overlay");
    String pkg = getContext().getPackageName();
    boolean opened = false;
    if ("popups".equals(which)) {
      // MIUI permission editor: explicit component first, then the bare action.
      opened = tryStart(new Intent("miui.intent.action.APP_PERM_EDITOR")
                .setClassName("com.miui.securitycenter",
                              "com.miui.permcenter.permissions.PermissionsEditorActivity")
                .putExtra("extra_pkgname", pkg));
      if (!opened) {
        opened = tryStart(new Intent("miui.intent.action.APP_PERM_EDITOR")
                  .putExtra("extra_pkgname", pkg));
      }
    } else if ("overlay".equals(which)) {
      // Per-package page first, then the generic overlay list.
      opened = tryStart(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                               Uri.parse("package:" + pkg)));
      if (!opened) opened = tryStart(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    }
    if (!opened) {
      opened = tryStart(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                               Uri.parse("package:" + pkg)));
    }
    JSObject r = new JSObject();
    // opened only means startActivity did not throw. It says nothing about what the user then
    // granted.
    r.put("opened", opened);
    call.resolve(r);
  }

  /** Launch attempt — activity context when available, else NEW_TASK off the
   *  plugin context. Never throws; false = the caller falls through to the next route. */
  private boolean tryStart(Intent i) {
    try {
      Activity act = getActivity();
      // An activity can launch in its own task. The plugin context is not an activity, so it needs
      // NEW_TASK.
      if (act != null) act.startActivity(i);
      else {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  @PluginMethod
  public void start(PluginCall call) {
    JSObject r = new JSObject();
    // The structural cause is checked before the permission, so reason names it first.
    String unsupported = unsupportedReason(getContext());
    if (unsupported != null) {
      r.put("started", false);
      r.put("reason", unsupported);
      call.resolve(r);
      return;
    }
    if (!Settings.canDrawOverlays(getContext())) {
      r.put("started", false);
      r.put("reason", "no-overlay-permission");
      call.resolve(r);
      return;
    }
    try {
      // Set before the start request and reset in the catch if the request throws.
      BubbleService.wanted = true;
      // From API 26 the service must call startForeground soon after this, or the system stops it.
      ContextCompat.startForegroundService(getContext(),
        new Intent(getContext(), BubbleService.class)
          .setAction(BubbleService.ACTION_START));
      // Raised as soon as the start request succeeds, not when the service reports that it is
      // running.
      raiseRenderer(true);
      r.put("started", true);
      r.put("direct", true);
    } catch (Exception e) {
      BubbleService.wanted = false; // nothing is running; don't leave a stale wanted-state
      r.put("started", false);
      r.put("reason", "service-failed");
    }
    call.resolve(r);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Cleared even when the service is not running, so a stop always leaves wanted false.
    BubbleService.wanted = false;
    BubbleService.setBeat(null, null); // an explicit stop is a full stop — no beat survives it
    try {
      // STOP is sent only to a running service, because startService would otherwise create the
      // service just to stop it.
      if (BubbleService.running()) {
        getContext().startService(new Intent(getContext(), BubbleService.class)
          .setAction(BubbleService.ACTION_STOP));
      }
    } catch (Exception ignored) { }
    // The renderer is restored even if sending the stop intent failed.
    raiseRenderer(false);
    call.resolve();
  }

  // ── Renderer priority while the bubble service runs ──
  //
  // Raises the WebView renderer to RENDERER_PRIORITY_IMPORTANT on start and restores the
  // previously requested policy on stop.

  private Integer savedPriority;
  private boolean savedWaived;

  private void raiseRenderer(boolean raise) {
    // Renderer priority calls need API 26.
    if (Build.VERSION.SDK_INT < 26 || getBridge() == null) return;
    // WebView calls must run on the main thread, so savedPriority is read and written only there.
    getBridge().executeOnMainThread(() -> {
      WebView wv;
      try { wv = getBridge().getWebView(); } catch (Exception e) { return; }
      if (wv == null) return;
      // savedPriority also serves as the raised flag. A repeated start cannot overwrite the saved
      // policy with IMPORTANT, and a stop without a start does nothing.
      if (raise && savedPriority == null) {
        try {
          savedPriority = wv.getRendererRequestedPriority();
          savedWaived = wv.getRendererPriorityWaivedWhenNotVisible();
          // Passing false keeps the raised priority while the WebView is not visible.
          wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        } catch (Exception ignored) { }
      } else if (!raise && savedPriority != null) {
        try {
          wv.setRendererPriorityPolicy(savedPriority, savedWaived);
          // Cleared only after the restore succeeds, so a failed restore is tried again on the
          // next stop.
          savedPriority = null;
        } catch (Exception ignored) { }
      }
    });
  }

  @PluginMethod
  public void setState(PluginCall call) {
    BubbleService.applyState(BubbleState.parse(call.getObject("s")));
    call.resolve();
  }

  /**
   * Verdict answer from the webapp: seq, ok, msg, an optional "send" block ({to, msgs})
   * and an optional "live" block ({to, msg}) offered to the service separately.
   */
  @PluginMethod
  public void answer(PluginCall call) {
    // Falls back to -1 when missing or not a number. Fractions are truncated, so 3.7 becomes 3.
    int seq = call.getData().opt("seq") instanceof Number
      ? ((Number) call.getData().opt("seq")).intValue() : -1;
    // Only a JSON true counts. The string "true" or the number 1 give false.
    boolean ok = Boolean.TRUE.equals(call.getData().opt("ok"));
    List<BubbleSender.Target> targets = new ArrayList<>();
    List<BubbleSender.Msg> msgs = new ArrayList<>();
    parseSend(call.getData().optJSONObject("send"), targets, msgs); // null ⇒ empty lists
    // The answer is handed over before any live message is offered.
    BubbleService.answer(seq, ok, call.getString("msg", ""), targets, msgs);
    JSONObject live = call.getData().optJSONObject("live");
    if (live != null) {
      List<BubbleSender.Target> lt = new ArrayList<>();
      parseTargets(live.optJSONArray("to"), lt);
      BubbleSender.Msg lm = parseLive(live.optJSONObject("msg"));
      // A live block is dropped unless it yields a valid message and at least one target.
      if (lm != null && !lt.isEmpty()) BubbleService.offerLive(lt, lm);
    }
    call.resolve();
  }

  /** Sets the heartbeat; clears it when the message or targets are missing. */
  @PluginMethod
  public void setBeat(PluginCall call) {
    JSONObject b = call.getData().optJSONObject("beat");
    List<BubbleSender.Target> targets = new ArrayList<>();
    BubbleSender.Msg msg = null;
    if (b != null) {
      parseTargets(b.optJSONArray("to"), targets);
      // Heartbeat messages are the only ones built with the beat flag set.
      msg = parseMsg(b.optJSONObject("msg"), true);
    }
    // Any missing piece clears the beat rather than keeping the previous one.
    if (msg == null || targets.isEmpty()) {
      BubbleService.setBeat(null, null);
    } else {
      BubbleService.setBeat(targets, msg);
    }
    call.resolve();
  }

  // ── bridge-format parsers ──

  /** The {to, msgs} block of an answer. */
  static void parseSend(JSONObject send, List<BubbleSender.Target> to, List<BubbleSender.Msg> msgs) {
    if (send == null) return;
    parseTargets(send.optJSONArray("to"), to);
    JSONArray arr = send.optJSONArray("msgs");
    if (arr != null) {
      for (int i = 0; i < arr.length(); i++) {
        // Invalid entries are skipped one by one, and the rest keep their order.
        BubbleSender.Msg m = parseMsg(arr.optJSONObject(i), false);
        if (m != null) msgs.add(m);
      }
    }
  }

  /**
   * Keeps targets whose url is an http(s) string; an empty or non-string key becomes null.
   */
  static void parseTargets(JSONArray arr, List<BubbleSender.Target> out) {
    if (arr == null) return;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject t = arr.optJSONObject(i);
      if (t == null) continue;
      Object urlO = t.opt("url"), keyO = t.opt("key");
      if (!(urlO instanceof String)) continue;
      String url = (String) urlO;
      if (!url.startsWith("https://") && !url.startsWith("http://")) continue;
      // An empty key is stored as null, the same as an absent one.
      String key = (keyO instanceof String && !((String) keyO).isEmpty()) ? (String) keyO : null;
      out.add(new BubbleSender.Target(url, key));
    }
  }

  /** A live message: parsed like any other, then rebuilt via Msg.live. */
  static BubbleSender.Msg parseLive(JSONObject m) {
    BubbleSender.Msg msg = parseMsg(m, false);
    // Only id, ev and body carry over into Msg.live.
    return msg == null ? null : BubbleSender.Msg.live(msg.id, msg.ev, msg.body);
  }

  static BubbleSender.Msg parseMsg(JSONObject m, boolean beat) {
    if (m == null) return null;
    Object id = m.opt("id"), ev = m.opt("ev"), body = m.opt("body");
    // id and body must be strings and id must be non-empty. ev falls back to "" when absent or not
    // a string.
    if (!(id instanceof String) || !(body instanceof String)) return null;
    if (((String) id).isEmpty()) return null;
    // The body is encoded as UTF-8, so "é" becomes 2 bytes.
    return new BubbleSender.Msg((String) id, ev instanceof String ? (String) ev : "",
      ((String) body).getBytes(StandardCharsets.UTF_8), beat);
  }
}
