/*
 * Stand-in for a class of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. The camera's mode and delete commands.
 */
package com.ntk.nvtkit;

import com.ntk.module.function.NovatekAPI;

public class NVTKitModel {

  /** Switches the camera to mode (2 is playback). */
  public static void changeMode(int mode) {
    NovatekAPI.PaymentAPI_Contract(NovatekAPI.CMD_MODE, new String[] { mode + "" }, false);
  }

  /** Deletes the file at the camera path, given URL-encoded. */
  public static void delFileFromUrl(String path) {
    NovatekAPI.PaymentAPI_Contract(NovatekAPI.CMD_DELETE, new String[] { path }, false);
  }
}
