/*
 * Stand-in for a class of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. The local folders, a whole-word test and the camera's address.
 */
package com.ntk.util;

import android.os.Environment;

import java.io.File;
import java.util.regex.Pattern;

public class Util {
  public static String local_photo_path = folder("Photo");
  public static String local_movie_path = folder("Movie");
  public static String local_thumbnail_path = folder("Thumbnail");

  /** A folder on external storage, made when missing. */
  private static String folder(String name) {
    File dir = new File(Environment.getExternalStorageDirectory(), "DashCam/" + name);
    dir.mkdirs();
    return dir.getAbsolutePath();
  }

  /** True when word stands in text as a whole word: "RO" is in "A:\MOVIE\RO\x", not in "PROG". */
  public static boolean isContainExactWord(String text, String word) {
    return Pattern.compile("\\b" + Pattern.quote(word) + "\\b").matcher(text).find();
  }

  /** The camera's address, host or host:port: the setting camera.address, empty until set. */
  public static String getDeciceIP() {
    return System.getProperty("camera.address", "");
  }

  /** Puts the host that the handshake found into the setting, keeping the port it names. */
  public static void setDeciceIP(String host) {
    String address = getDeciceIP();
    int colon = address.indexOf(':');
    System.setProperty("camera.address", colon < 0 ? host : host + address.substring(colon));
  }
}
