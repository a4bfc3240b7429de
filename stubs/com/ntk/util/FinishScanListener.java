/*
 * Stand-in for a type of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. Told the camera's address when the handshake ends (null when no camera
 * connected before the wait ended).
 */
package com.ntk.util;

public interface FinishScanListener {
  void onFinishScan(String ip);
}
