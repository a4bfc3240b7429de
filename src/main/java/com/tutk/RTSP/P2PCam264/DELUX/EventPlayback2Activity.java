/*
 * An activity that plays the url extra in a VideoView as soon as it is created.
 */
package com.tutk.RTSP.P2PCam264.DELUX;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.tutk.Kalay.R;

/**
 * Plays the "url" extra. Leaving returns RESULT_OK with the extras it was given, which the list
 * reads for request 0.
 */
public class EventPlayback2Activity extends Activity {

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.event_playback);
    // The result is set before playback starts, so however the screen closes, the caller gets
    // these extras back.
    setResult(RESULT_OK, new Intent().putExtras(getIntent().getExtras()));
    VideoView videoView = findViewById(R.id.videoView);
    videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
    videoView.start();
  }
}
