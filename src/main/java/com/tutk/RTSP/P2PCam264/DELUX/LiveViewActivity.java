/*
 * The first screen. Creating it sends a start command to WiFiApService, and its button opens
 * EventListActivity with request code 0. It registers as the service's callback on every resume.
 * The static isConnected flag is shared with the service and the tests; it is set on connect and
 * cleared when the list returns result code 1.
 */
package com.tutk.RTSP.P2PCam264.DELUX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tools.wifiListener.WiFiApService;
import com.tools.wifiListener.WifiApCallback;
import com.tutk.Kalay.R;

/**
 * The launcher: starts listening for the camera and opens the recordings list.
 */
public class LiveViewActivity extends Activity implements WifiApCallback {
  /** True once a camera has completed the handshake. */
  public static boolean isConnected = false;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.live_view);
    startService(new Intent(this, WiFiApService.class));
    findViewById(R.id.btnEventList).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivityForResult(new Intent(LiveViewActivity.this, EventListActivity.class), 0);
      }
    });
  }

  protected void onResume() {
    super.onResume();
    // This is done on resume rather than create, so that a recreated instance takes back the
    // service's single static callback slot.
    WiFiApService.setWifiApCallback(this);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result 1: the list lost the camera's heartbeat.
    if (resultCode == 1) {
      isConnected = false;
    }
  }

  public void onDeviceConnect() {
    isConnected = true;
  }
}
