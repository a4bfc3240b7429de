/*
 * Stand-in for a class of the camera maker's SDK, which no registry serves: written from its
 * callers in this project. A queue of photo thumbnails: run() fetches each (URL?thumb=1) into
 * Util.local_thumbnail_path and shows it on its view, until setIsEnd(true). Several threads may run
 * it at once; they share the queue.
 */
package com.ntk.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.ntk.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImageDownloaderThread implements Runnable {
  private final Handler mainHandler;
  private final LinkedBlockingQueue<Thumbnail> queue = new LinkedBlockingQueue<Thumbnail>();
  private volatile boolean isEnd = false;

  private static class Thumbnail {
    ImageView view;
    String url;
    String fileName;
  }

  public ImageDownloaderThread(Context context) {
    mainHandler = new Handler(context.getMainLooper());
  }

  public void addImageDown(ImageView view, String url, String fileName) {
    Thumbnail thumbnail = new Thumbnail();
    thumbnail.view = view;
    thumbnail.url = url;
    thumbnail.fileName = fileName;
    queue.add(thumbnail);
  }

  public int getDownloadNumber() {
    return queue.size();
  }

  public void setIsEnd(boolean isEnd) {
    this.isEnd = isEnd;
  }

  public void run() {
    isEnd = false;
    while (!isEnd) {
      final Thumbnail thumbnail;
      try {
        thumbnail = queue.poll(100, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        return;
      }
      if (thumbnail == null) {
        continue;
      }
      File file = new File(Util.local_thumbnail_path, thumbnail.fileName);
      if (!file.exists() && !download(thumbnail.url + "?thumb=1", file)) {
        continue;
      }
      final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
      mainHandler.post(new Runnable() {
        public void run() {
          thumbnail.view.setImageBitmap(bitmap);
        }
      });
    }
  }

  /** Fetches into a part file first, so the list never takes a half-written thumbnail. */
  private static boolean download(String url, File file) {
    file.getParentFile().mkdirs();
    File part = new File(file.getPath() + ".part");
    try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
      in.transferTo(out);
    } catch (IOException e) {
      part.delete();
      return false;
    }
    return part.renameTo(file);
  }
}
