/*
 * An activity that decodes the photo named by the filename extra from the local photo folder and
 * shows it. The delete button runs the camera-side delete for the fpath extra on a new thread,
 * then goes back to the main thread to set the result and close.
 */
package com.tutk.RTSP.P2PCam264.DELUX;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.tutk.Kalay.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the local copy of a photo. Delete removes it on the camera and returns RESULT_OK with
 * "filename" (the list's request 3).
 */
public class EventPhotoViewerActivity extends Activity {

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.event_photo_viewer);
    final String filename = getIntent().getStringExtra("filename");
    final String fpath = getIntent().getStringExtra("fpath");
    ((ImageView) findViewById(R.id.imgPhoto)).setImageBitmap(
      BitmapFactory.decodeFile(Util.local_photo_path + "/" + filename));
    findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        new Thread(new Runnable() {
          public void run() {
            try {
              // Every Java platform supports ISO-8859-1, so the catch exists only to handle the
              // checked exception. The encoding turns a space into + and / into %2F.
              NVTKitModel.delFileFromUrl(URLEncoder.encode(fpath, "ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
            // setResult and finish belong on the main thread, hence the post back to it.
            runOnUiThread(new Runnable() {
              public void run() {
                setResult(RESULT_OK, new Intent().putExtra("filename", filename));
                finish();
              }
            });
          }
        }).start();
      }
    });
  }
}
