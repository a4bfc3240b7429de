/*
 * Stand-in for a class of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. One command to the camera over HTTP:
 * http://ADDRESS/api?cmd=CMD&arg=P1&arg=P2..., the parameters as the callers give them (already
 * URL-safe). The reply is XML, read by XmlParser.
 */
package com.ntk.module.function;

import android.util.Log;

import com.ntk.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NovatekAPI {
  public static final int CMD_MODE = 8001;
  public static final int CMD_DELETE = 8002;
  public static final int CMD_HEARTBEAT = 8003;

  /** The reply body of command cmd, or null when the camera cannot be reached. */
  public static String PaymentAPI_Contract(int cmd, String[] params, boolean logReply) {
    StringBuilder url = new StringBuilder("http://").append(Util.getDeciceIP())
      .append("/api?cmd=").append(cmd);
    for (String param : params) {
      url.append("&arg=").append(param);
    }
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(10000);
      try (InputStream in = connection.getInputStream()) {
        String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (logReply) {
          Log.d("NovatekAPI", reply);
        }
        return reply;
      }
    } catch (IOException e) {
      return null;
    }
  }
}
