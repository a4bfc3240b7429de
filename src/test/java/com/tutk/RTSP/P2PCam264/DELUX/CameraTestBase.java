/*
 * A JUnit base that gives each test a fresh CameraServer on a temporary card, points the app's
 * local folders into the same temporary tree, and reaches the list screen through AppStart's
 * launch and openList. The helpers read the list's rows and photo cells, press buttons and answer
 * the latest dialog, each followed by a run of the main looper so that the click's posted work is
 * done before the test looks. Another helper counts the commands the camera has received.
 */
package com.tutk.RTSP.P2PCam264.DELUX;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ntk.util.Util;
import com.tutk.Kalay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraServer;

/** Starts the camera stand-in on a sample card for each test; opens the list as AppStart does. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestBase {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  protected CameraServer camera;
  protected File card;
  protected ActivityController<EventListActivity> controller;
  protected EventListActivity screen;

  @Before
  public void startCamera() throws Exception {
    card = temp.newFolder("card");
    camera = new CameraServer(card, true);
    // Set here, before any test opens a screen, as the launch requires.
    System.setProperty("camera.address", "127.0.0.1:" + camera.start());
    System.setProperty("camera.heartbeat.ms", "100");
    Util.local_photo_path = temp.newFolder("photo").getPath();
    Util.local_movie_path = temp.newFolder("movie").getPath();
    Util.local_thumbnail_path = temp.newFolder("thumbnail").getPath();
    // isConnected is static and outlives a single test, so it is cleared for each one.
    LiveViewActivity.isConnected = false;
  }

  @After
  public void stopCamera() {
    camera.stop();
  }

  protected void openList(boolean connected) throws Exception {
    controller = AppStart.openList(AppStart.launch(connected));
    screen = controller.get();
    // Returns only after the list's first load has finished.
    loaded();
  }

  /** Opens the list and its photo tab. */
  protected void openPhotos() throws Exception {
    openList(true);
    // The tab switch starts another load, which is waited for as well.
    click(R.id.bar_btn_video);
    loaded();
  }

  /** Waits while the list loads. */
  protected void loaded() {
    AppStart.waitFor(() -> !screen.progressDialog.isShowing());
  }

  protected ListView list() {
    return (ListView) screen.findViewById(R.id.lstEventList);
  }

  /** The rows that the list shows now, footers left out. */
  protected List<View> rows() {
    List<View> rows = new ArrayList<View>();
    ListView list = list();
    for (int i = 0; i < list.getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      // A row counts if it has a file name view or a channel view; footers have neither.
      if (row.findViewById(R.id.tv_fname) != null || row.findViewById(R.id.txtChannel) != null) {
        rows.add(row);
      }
    }
    return rows;
  }

  /** The photo cells of a day row. */
  protected List<View> cells(View dayRow) {
    // The grid is taken to be the row's second child.
    GridView grid = (GridView) ((ViewGroup) dayRow).getChildAt(1);
    List<View> cells = new ArrayList<View>();
    for (int i = 0; i < grid.getAdapter().getCount(); i++) {
      cells.add(grid.getAdapter().getView(i, null, grid));
    }
    return cells;
  }

  protected static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected void click(int id) {
    screen.findViewById(id).performClick();
    idle();
  }

  protected static void click(View view, int id) {
    view.findViewById(id).performClick();
    idle();
  }

  protected static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  protected static String message() {
    return text(dialog().getWindow().getDecorView(), R.id.txtMessage);
  }

  /** Presses a button of the latest dialog. */
  protected static void answer(int id) {
    dialog().findViewById(id).performClick();
    idle();
  }

  /** The card's files in a folder, newest first. */
  protected File[] files(String folder) {
    // listFiles gives null for a missing folder, so the folder must exist. Newest first: with a
    // modified at 5 and b at 9, compare(9, 5) is positive, so b comes first.
    File[] files = new File(card, "CARDV/" + folder).listFiles(File::isFile);
    Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    return files;
  }

  /** A finger drag by dy on the pull-to-refresh layout. */
  protected void drag(float dy) {
    View layout = screen.findViewById(R.id.refresh_view);
    long t = SystemClock.uptimeMillis();
    // All three events share one time and x = 10; the move and the up are dy away from y = 300.
    // The pull is half the drag and the threshold is 60 dp, so at density 1 a refresh needs dy of
    // at least 120 and a load needs dy of at most -120.
    layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
    layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300 + dy, 0));
    layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300 + dy, 0));
    idle();
  }

  protected long count(int command) {
    // Counts over a copy of camera.commands taken at the moment of the call.
    return new ArrayList<Integer>(camera.commands).stream().filter(c -> c == command).count();
  }
}
