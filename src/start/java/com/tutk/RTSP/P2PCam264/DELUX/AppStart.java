/*
 * Runs the app's start-up path under Robolectric. launch and openList carry out what Android would
 * do with the launcher's startService and startActivityForResult calls, which Robolectric only
 * records. waitFor drives the main looper so that tasks posted by background threads reach the
 * screens. The test classes reuse these three helpers.
 */
package com.tutk.RTSP.P2PCam264.DELUX;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tools.wifiListener.WiFiApService;
import com.tutk.Kalay.R;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CameraServer;

/**
 * Starts the program under Robolectric, the Android host that these machines can run, doing the
 * host's part only: starts the camera stand-in on 127.0.0.1 on a sample card, opens the launcher,
 * starts the service it asks for, lets the camera complete its handshake, presses the button that
 * opens the recordings list, and prints the rows that the list shows. The tests start the program
 * through the same steps. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    CameraServer camera = new CameraServer(Files.createTempDirectory("card").toFile(), true);
    // The address is published as the camera.address property before any screen opens.
    System.setProperty("camera.address", "127.0.0.1:" + camera.start());
    LiveViewActivity launcher = launch(true);
    EventListActivity screen = openList(launcher).get();
    // The list's progress dialog closing marks the end of its load.
    waitFor(() -> !screen.progressDialog.isShowing());
    ListView list = (ListView) screen.findViewById(R.id.lstEventList);
    System.out.println("Recordings list of the camera at " + com.ntk.util.Util.getDeciceIP() + ":");
    for (int i = 0; i < list.getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      // Rows without a file name view are the footers, so they are skipped.
      if (row.findViewById(R.id.tv_fname) == null) {
        continue;
      }
      // A visible show_time is printed on its own line above the row.
      if (row.findViewById(R.id.show_time).getVisibility() == View.VISIBLE) {
        System.out.println(text(row, R.id.show_time));
      }
      boolean locked = row.findViewById(R.id.image_lock).getVisibility() == View.VISIBLE;
      System.out.println("  " + text(row, R.id.time) + "  " + text(row, R.id.tv_fname) + "  "
        + text(row, R.id.tv_fsize) + (locked ? "  locked" : ""));
    }
    camera.stop();
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Opens the launcher and starts the service that it asks for; with handshake, the camera stand-in
   * then announces itself to the service's port.
   */
  public static LiveViewActivity launch(boolean handshake) throws Exception {
    // setup runs create, start and resume, so by now the launcher has asked for the service and
    // registered as its callback.
    LiveViewActivity launcher = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
    // Robolectric records startService without running it; the recorded intent is taken here.
    Intent service = shadowOf(launcher).getNextStartedService();
    if (handshake) {
      // port is static, so it is cleared first; otherwise a port left from an earlier run would
      // end the wait at once.
      WiFiApService.port = 0;
      // startCommand runs onStartCommand, which starts the listening thread.
      Robolectric.buildService(WiFiApService.class, service).create().startCommand(0, 1);
      waitFor(() -> WiFiApService.port != 0);
      if (!CameraServer.handshake(WiFiApService.port)) {
        throw new AssertionError("handshake refused");
      }
      // onFinishScan is posted to the main thread and sets isConnected; waitFor is what runs that
      // post.
      waitFor(() -> LiveViewActivity.isConnected);
    }
    return launcher;
  }

  /** Presses the launcher's button and opens the screen that it starts. */
  public static ActivityController<EventListActivity> openList(LiveViewActivity launcher) {
    launcher.findViewById(R.id.btnEventList).performClick();
    // The click's startActivityForResult is only recorded; its intent is used to build the real
    // screen.
    Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(EventListActivity.class, intent).setup();
  }

  /** Runs the main thread's tasks until condition holds; fails after ten seconds. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Runs everything posted to the main looper, such as a SocketCallback from the listener
      // thread, before each check.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        // A short pause so background threads can make progress between checks.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
