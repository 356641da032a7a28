package com.drabevel.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * TcxPush — read-only push status bridge.
 *
 * Lets the JS side ask whether Firebase is configured in this build and which
 * notification channel is used.
 */
@CapacitorPlugin(name = "TcxPush")
public class TcxPushPlugin extends Plugin {

  @PluginMethod
  public void status(PluginCall call) {
    JSObject out = new JSObject();
    out.put("configured", isConfigured());
    // A fixed id is reported. Nothing here checks that the channel exists.
    out.put("channel", MainActivity.PUSH_CHANNEL_ID);
    call.resolve(out);
  }

  /**
   * Configured when the google_app_id string resource exists and is non-empty.
   */
  private boolean isConfigured() {
    try {
      // getIdentifier returns 0 when the resource is absent, so such a build reports not
      // configured.
      int id = getContext().getResources().getIdentifier(
        "google_app_id", "string", getContext().getPackageName());
      return id != 0 && !getContext().getString(id).isEmpty();
    } catch (Exception e) {
      // Any lookup failure also reads as not configured.
      return false;
    }
  }
}
