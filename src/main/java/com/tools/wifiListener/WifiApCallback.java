/*
 * A one-method callback with no arguments that signals a connected device.
 */
package com.tools.wifiListener;

/**
 * Told, on the main thread, that a camera has completed the handshake.
 */
public interface WifiApCallback {
  void onDeviceConnect();
}
