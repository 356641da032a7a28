package com.drabevel.app;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * TcxScore — bridges the web judge UI to ScoreService.
 *
 * JS → native methods:
 *   • start({url, apikey, broadcastUrl, topic, judgeId, judgeName, tok,
 *            matchId, aName, bName, eventName,
 *            firstTo, aScore, bScore,
 *            pSpin, pOver, pBurst, pXtreme})
 *   • stop()
 *   • keepAwake({on})
 */
@CapacitorPlugin(
  name = "TcxScore",
  permissions = {
    @Permission(
      alias = "notifications",
      strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
  }
)
public class TcxScorePlugin extends Plugin {

  // ── JS → native ──

  @PluginMethod
  public void start(PluginCall call) {
    // Android 13+ requires user consent to post notifications; ask first and
    // continue in the permission callback.
    if (Build.VERSION.SDK_INT >= 33
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      // The call is kept and resumed in notifPermCallback by name, so renaming that method breaks
      // the resume.
      requestPermissionForAlias("notifications", call, "notifPermCallback");
      return;
    }
    // Below API 33 there is no runtime notification permission, so start goes straight to launch.
    launch(call);
  }

  @PermissionCallback
  private void notifPermCallback(PluginCall call) {
    // Launch only when granted; a denial is reported back without starting the service.
    if (getPermissionState("notifications") == PermissionState.GRANTED) {
      launch(call);
      return;
    }
    JSObject err = new JSObject();
    err.put("started", false);
    err.put("reason", "notifications-denied");
    call.resolve(err);
  }

  private void launch(PluginCall call) {
    Intent i = new Intent(getContext(), ScoreService.class)
      .setAction(ScoreService.ACTION_START);
    // Missing strings are passed on as null extras.
    i.putExtra("url", call.getString("url"));
    i.putExtra("apikey", call.getString("apikey"));
    i.putExtra("broadcastUrl", call.getString("broadcastUrl"));
    i.putExtra("topic", call.getString("topic"));
    i.putExtra("judgeId", call.getString("judgeId"));
    i.putExtra("judgeName", call.getString("judgeName"));
    i.putExtra("tok", call.getString("tok"));
    i.putExtra("matchId", call.getString("matchId"));
    i.putExtra("aName", call.getString("aName"));
    i.putExtra("bName", call.getString("bName"));
    i.putExtra("eventName", call.getString("eventName"));
    // Defaults when absent: firstTo 4, scores 0, pSpin 1, pOver 2, pBurst 2, pXtreme 3.
    i.putExtra("firstTo", call.getInt("firstTo", 4));
    i.putExtra("aScore", call.getInt("aScore", 0));
    i.putExtra("bScore", call.getInt("bScore", 0));
    i.putExtra("pSpin", call.getInt("pSpin", 1));
    i.putExtra("pOver", call.getInt("pOver", 2));
    i.putExtra("pBurst", call.getInt("pBurst", 2));
    i.putExtra("pXtreme", call.getInt("pXtreme", 3));

    JSObject out = new JSObject();
    try {
      // From API 26 the service must promote itself to the foreground soon after this start.
      ContextCompat.startForegroundService(getContext(), i);
      out.put("started", true);
    } catch (Exception e) {
      // The start can be refused by the system; report it instead of crashing.
      out.put("started", false);
      out.put("reason", "service-failed");
    }
    call.resolve(out);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    try {
      // Sent without a running check. If the service is not running, startService creates it only
      // to deliver STOP.
      getContext().startService(
        new Intent(getContext(), ScoreService.class)
          .setAction(ScoreService.ACTION_STOP));
    } catch (Exception ignored) {
    }
    call.resolve();
  }

  @PluginMethod
  public void keepAwake(PluginCall call) {
    // Defaults to on. Only an explicit false clears the flag.
    boolean on = !Boolean.FALSE.equals(call.getBoolean("on", true));
    // Toggles FLAG_KEEP_SCREEN_ON on the activity window.
    getActivity().runOnUiThread(() -> {
      try {
        if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } catch (Exception ignored) {}
      call.resolve();
    });
  }
}
