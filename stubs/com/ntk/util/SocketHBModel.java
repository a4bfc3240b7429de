/*
 * Stand-in for a class of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. A heartbeat to the camera: the handler gets "SocketHBModel on" when the
 * camera stops answering after having answered, and "SocketHBModel off" when it answers again.
 * Its period is the setting camera.heartbeat.ms (5000 when unset).
 */
package com.ntk.util;

import android.os.Handler;

import com.ntk.module.function.NovatekAPI;

public class SocketHBModel implements Runnable {
  private static SocketHBModel singleton;
  private volatile Handler handler;
  private Thread thread;

  public static synchronized SocketHBModel getSingleton() {
    if (singleton == null) {
      singleton = new SocketHBModel();
    }
    return singleton;
  }

  /** Sends the heartbeat's messages to handler; the first call starts the heartbeat. */
  public synchronized void setEventHandler(Handler handler) {
    this.handler = handler;
    if (thread == null) {
      thread = new Thread(this);
      thread.setDaemon(true);
      thread.start();
    }
  }

  public void run() {
    String address = null;
    boolean answered = false;
    boolean lost = false;
    while (true) {
      try {
        Thread.sleep(Long.getLong("camera.heartbeat.ms", 5000L));
      } catch (InterruptedException e) {
        return;
      }
      // Another address is another camera: it has not answered yet.
      if (!Util.getDeciceIP().equals(address)) {
        address = Util.getDeciceIP();
        answered = false;
        lost = false;
      }
      if (NovatekAPI.PaymentAPI_Contract(NovatekAPI.CMD_HEARTBEAT, new String[0], false) != null) {
        if (lost) {
          handler.obtainMessage(0, "SocketHBModel off").sendToTarget();
        }
        answered = true;
        lost = false;
      } else if (answered && !lost) {
        lost = true;
        handler.obtainMessage(0, "SocketHBModel on").sendToTarget();
      }
    }
  }
}
