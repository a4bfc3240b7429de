/*
 * Wraps the system WifiManager to tell whether the phone's current DHCP gateway matches the device
 * address that Util holds.
 */
package com.tools.wifiListener;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.ntk.util.Util;

public class WifiAdmin {
  private WifiManager wifiManager;

  public WifiAdmin(Context context) {
    wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  /**
   * The current Wi-Fi network id when the phone is on the camera's network, that is when its DHCP
   * gateway is the camera's address; else -1.
   */
  public int isDavWiFi() {
    DhcpInfo dhcp = wifiManager.getDhcpInfo();
    if (dhcp == null) {
      return -1;
    }
    int g = dhcp.gateway;
    String gateway = (g & 0xff) + "." + (g >> 8 & 0xff) + "." + (g >> 16 & 0xff) + "." + (g >>> 24);
    if (!gateway.equals(Util.getDeciceIP().split(":")[0])) {
      return -1;
    }
    return wifiManager.getConnectionInfo().getNetworkId();
  }
}
