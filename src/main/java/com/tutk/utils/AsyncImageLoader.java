/*
 * Keeps decoded bitmaps in a synchronized map keyed by file path. On a miss it starts a new thread
 * that decodes the file, stores the bitmap and posts it through a main-thread handler.
 */
package com.tutk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes image files off the main thread and keeps them.
 */
public class AsyncImageLoader {
  /**
   * Synchronized because decode threads write to the map while callers read from it.
   */
  private Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
  private Handler handler = new Handler(Looper.getMainLooper());

  public interface ImageCallback {
    void imageLoaded(Bitmap bitmap);
  }

  /**
   * A bitmap already held for path; else null, and the decoded bitmap reaches callback on the main
   * thread.
   */
  public Bitmap loadBitmap(final String path, final ImageCallback callback) {
    Bitmap bitmap = bitmaps.get(path);
    if (bitmap != null) {
      return bitmap;
    }
    new Thread(new Runnable() {
      public void run() {
        final Bitmap decoded = BitmapFactory.decodeFile(path);
        // A file that cannot be decoded is neither stored nor reported, so the callback never runs
        // and a later call tries again.
        if (decoded == null) {
          return;
        }
        bitmaps.put(path, decoded);
        handler.post(new Runnable() {
          public void run() {
            callback.imageLoaded(decoded);
          }
        });
      }
    }).start();
    return null;
  }
}
