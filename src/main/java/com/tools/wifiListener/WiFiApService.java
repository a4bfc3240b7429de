/*
 * An Android service that, on its first start command, runs a SocketRunnable on a new thread and
 * passes itself as both the port listener and the finish listener. The bound port is kept in the
 * static port field. A non-null address is stored through Util, marks LiveViewActivity as
 * connected and wakes the registered WifiApCallback.
 */
package com.tools.wifiListener;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ntk.util.FinishScanListener;
import com.ntk.util.Util;
import com.tools.SocketCallback.PostListener;
import com.tools.SocketCallback.SocketRunnable;
import com.tutk.RTSP.P2PCam264.DELUX.LiveViewActivity;

/**
 * Waits for a camera to announce itself (SocketRunnable), then takes its address and tells the
 * registered callback.
 */
public class WiFiApService extends Service implements FinishScanListener, PostListener {
  private static WifiApCallback wifiApCallback;
  /** The port that the handshake listens on; 0 until bound. */
  public static int port = 0;
  private boolean started = false;

  /** The screen in front registers itself here. */
  public static void setWifiApCallback(WifiApCallback callback) {
    wifiApCallback = callback;
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every startService call reaches onStartCommand, so this flag keeps a second listening thread
    // from being started.
    if (!started) {
      started = true;
      new Thread(new SocketRunnable(this, 0, this, this)).start();
    }
    return START_STICKY;
  }

  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onPost(int port) {
    WiFiApService.port = port;
  }

  public void onFinishScan(String ip) {
    if (ip == null) {
      return;
    }
    Util.setDeciceIP(ip);
    LiveViewActivity.isConnected = true;
    if (wifiApCallback != null) {
      wifiApCallback.onDeviceConnect();
    }
  }
}
