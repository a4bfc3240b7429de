/*
 * Drives the edit actions of EventListActivity against the local CameraServer: downloading and
 * deleting videos and photos, unlocking a locked video, taking results from the playback and photo
 * viewer screens, a lost heartbeat and the back key. Most tests enter edit mode with
 * bar_right_btn, pick a row or cell, press an action button and answer the confirm dialog with
 * answer(). Transfers run off the main thread, so progress is observed by polling local files
 * under Util paths, the progressBarLay overlay or toasts with AppStart.waitFor. Tests that depend
 * on a transfer's timing set camera.rate first.
 */
package com.tutk.RTSP.P2PCam264.DELUX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ntk.module.function.NovatekAPI;
import com.ntk.util.Util;
import com.tutk.Kalay.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class EventListEditTest extends CameraTestBase {

  /** Edit, select the video row, download, confirm; its local file. */
  private File download(int row) {
    click(R.id.bar_right_btn);
    click(rows().get(row), R.id.relative);
    click(R.id.btnDownload);
    answer(R.id.btnOK);
    // The local name is the card name of files("MOVIE")[row], so the row must match the card's
    // newest-first order; it is only called with row 0 here.
    return new File(Util.local_movie_path, files("MOVIE")[row].getName());
  }

  private void waitForOverlay() {
    // The overlay hides on success and failure alike, as the photo test checks.
    AppStart.waitFor(() -> screen.findViewById(R.id.progressBarLay).getVisibility() == View.GONE);
  }

  @Test
  public void downloadsTheOneSelectedVideo() throws Exception {
    openList(true);
    click(R.id.bar_right_btn);
    click(rows().get(1), R.id.relative);
    // Selection holds one video, so only the newest file is downloaded.
    click(rows().get(0), R.id.relative); // clears row 1
    click(R.id.btnDownload);
    answer(R.id.btnOK);
    File local = new File(Util.local_movie_path, files("MOVIE")[0].getName());
    Dialog progress = dialog();
    // Waits for the progress dialog to close before comparing the local copy byte for byte with
    // the card file.
    AppStart.waitFor(() -> !progress.isShowing());
    assertArrayEquals(Files.readAllBytes(files("MOVIE")[0].toPath()), Files.readAllBytes(local.toPath()));
    // Pausing after a finished download must leave the file, unlike a pause mid-transfer below.
    controller.pause();
    idle();
    assertTrue(local.exists());
  }

  @Test
  public void cancelTappedAsTheDownloadEndsKeepsTheFile() throws Exception {
    camera.rate = 1000000;
    openList(true);
    File local = download(0);
    screen.downloadTask.get(); // copied: its done message and its result wait on the main thread
    // Runs main-thread tasks one at a time until the activity clears downloadTask, so the done
    // message has run before Cancel is tapped.
    while (screen.downloadTask != null) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
    answer(R.id.btnCancel);
    assertTrue(local.exists());
  }

  @Test
  public void cancellingOrLeavingADownloadLeavesNoFile() throws Exception {
    camera.rate = 100000;
    openList(true);
    File local = download(0);
    // Waits for the first bytes so the cancel meets a running transfer, which must then lose its
    // partial file.
    AppStart.waitFor(() -> local.length() > 0);
    answer(R.id.btnCancel);
    AppStart.waitFor(() -> !local.exists());

    download(0);
    AppStart.waitFor(() -> local.length() > 0);
    // Leaving the screen mid-transfer must also remove the partial file.
    controller.pause();
    AppStart.waitFor(() -> !local.exists());
  }

  @Test
  public void downloadsAPhotoUnderTheProgressOverlay() throws Exception {
    camera.rate = 2000;
    openPhotos();
    click(R.id.bar_right_btn);
    // Row 1 cell 0 is the older day's only photo, the third card photo.
    click(cells(rows().get(1)).get(0), R.id.video_image);
    click(R.id.btnDownload);
    answer(R.id.btnOK);
    // The overlay is up right after the confirm, before the transfer ends.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBarLay).getVisibility());
    waitForOverlay();
    File photo = files("PHOTO")[2];
    assertEquals(photo.length(), new File(Util.local_photo_path, photo.getName()).length());

    File gone = files("PHOTO")[0]; // a failed download ends the overlay too
    // Removing the newest photo from the card makes the fetch of row 0 cell 0 fail.
    assertTrue(gone.delete());
    click(R.id.bar_right_btn);
    click(cells(rows().get(0)).get(0), R.id.video_image);
    click(R.id.btnDownload);
    answer(R.id.btnOK);
    waitForOverlay();
    assertFalse(new File(Util.local_photo_path, gone.getName()).exists());
  }

  @Test
  public void downloadAsksForASelectionAndRefusesAFileItHas() throws Exception {
    openList(true);
    click(R.id.bar_right_btn);
    // With nothing selected, download only asks for a selection.
    click(R.id.btnDownload);
    assertEquals(screen.getString(R.string.txt_select_download_file), message());
    answer(R.id.btnOK);
    // A one-byte local file with the newest video's name must already trigger the refusal,
    // although its size differs.
    Files.write(new File(Util.local_movie_path, files("MOVIE")[0].getName()).toPath(), new byte[1]);
    click(rows().get(0), R.id.relative);
    click(R.id.btnDownload);
    assertEquals(screen.getString(R.string.txt_file_exist), message());
  }

  @Test
  public void deletesTheSelectedVideoButNotALockedOne() throws Exception {
    openList(true);
    click(R.id.bar_right_btn);
    click(R.id.btnDel);
    assertEquals(screen.getString(R.string.txt_detele_download_file), message());
    answer(R.id.btnOK);

    // Row 2 is the locked video; deleting it is refused and its one file stays in MOVIE/RO.
    click(rows().get(2), R.id.relative);
    click(R.id.btnDel);
    assertEquals(screen.getString(R.string.txt_lock_file_no_delete), message());
    answer(R.id.btnOK);
    assertEquals(1, files("MOVIE/RO").length);

    File newest = files("MOVIE")[0];
    click(rows().get(0), R.id.relative);
    click(R.id.btnDel);
    answer(R.id.btnOK);
    waitForOverlay();
    assertFalse(newest.exists());
    // The page shrinks from ten rows to nine; no row is taken from the second page.
    assertEquals(9, rows().size());
  }

  @Test
  public void deletingADaysLastPhotoRemovesTheDay() throws Exception {
    openPhotos();
    click(R.id.bar_right_btn);
    // Deleting the older day's only photo must remove that day's row.
    click(cells(rows().get(1)).get(0), R.id.video_image);
    File photo = files("PHOTO")[2];
    click(R.id.btnDel);
    answer(R.id.btnOK);
    waitForOverlay();
    assertFalse(photo.exists());
    assertEquals(1, rows().size());
  }

  @Test
  public void unlocksALockedVideoOrTellsThatItCannot() throws Exception {
    openList(true);
    File locked = files("MOVIE/RO")[0];
    File aside = new File(card, locked.getName());
    // Moved to the card root, the locked file is not where the camera looks for it.
    assertTrue(locked.renameTo(aside)); // the camera cannot find it: it refuses
    click(rows().get(2), R.id.image_lock);
    answer(R.id.btnOK);
    // Waits for any toast, then checks that it is the failure text and that the lock icon stays.
    AppStart.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(screen.getString(R.string.txt_fail_unlock), ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, rows().get(2).findViewById(R.id.image_lock).getVisibility());

    assertTrue(aside.renameTo(locked));
    click(rows().get(2), R.id.image_lock);
    answer(R.id.btnOK);
    // Waits for the success text itself, since the failure toast stays the latest until then.
    AppStart.waitFor(() -> screen.getString(R.string.txt_success_unlock).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.GONE, rows().get(2).findViewById(R.id.image_lock).getVisibility());
    // The camera moved the unlocked file out of RO, and the row's playback URL must follow it.
    assertTrue(new File(card, "CARDV/MOVIE/" + locked.getName()).exists());
    click(rows().get(2), R.id.relative);
    assertTrue(shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("url")
      .endsWith("/CARDV/MOVIE/" + locked.getName()));
  }

  @Test
  public void playbackResultLocksTheRowOrClosesTheList() throws Exception {
    openList(true);
    File newest = files("MOVIE")[0];
    click(rows().get(0), R.id.relative);
    ShadowActivity.IntentForResult play = shadowOf(screen).getNextStartedActivityForResult();
    // Playback starts for result with request code 0, passing the card name and a URL ending in
    // the card path.
    assertEquals(0, play.requestCode);
    assertEquals(EventPlayback2Activity.class.getName(), play.intent.getComponent().getClassName());
    assertEquals(newest.getName(), play.intent.getStringExtra("name"));
    assertTrue(play.intent.getStringExtra("url").endsWith("/CARDV/MOVIE/" + newest.getName()));

    // A real EventPlayback2Activity is built from that intent so its result intent can be reused.
    EventPlayback2Activity player = Robolectric.buildActivity(EventPlayback2Activity.class, play.intent).setup().get();
    player.finish();
    assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    // as the player returns it when the camera has locked the file meanwhile
    Intent result = shadowOf(player).getResultIntent().putExtra("lock", true)
      .putExtra("Fpath", "A:\\CARDV\\MOVIE\\RO\\" + newest.getName());
    // Lock true with a camera-style Fpath under RO must show the lock icon on row 0 and move the
    // next playback URL into RO.
    shadowOf(screen).receiveResult(play.intent, Activity.RESULT_OK, result);
    idle();
    assertEquals(View.VISIBLE, rows().get(0).findViewById(R.id.image_lock).getVisibility());
    click(rows().get(0), R.id.relative);
    Intent again = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertTrue(again.getStringExtra("url").endsWith("/CARDV/MOVIE/RO/" + newest.getName()));

    // Result code 1 with SocketHBModel true must close the list and pass both on to its own
    // caller.
    shadowOf(screen).receiveResult(again, 1, new Intent().putExtra("SocketHBModel", true));
    assertTrue(screen.isFinishing());
    assertEquals(1, shadowOf(screen).getResultCode());
    assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("SocketHBModel", false));
  }

  @Test
  public void photoViewerOpensALocalCopyAndItsDeleteRemovesTheDay() throws Exception {
    openPhotos();
    File photo = files("PHOTO")[2];
    click(cells(rows().get(1)).get(0), R.id.video_image);
    // A photo without a local copy first asks to download it.
    assertEquals(screen.getString(R.string.txt_confirm_download_photo), message());
    answer(R.id.btnOK);
    waitForOverlay();
    assertEquals(photo.length(), new File(Util.local_photo_path, photo.getName()).length());

    click(cells(rows().get(1)).get(0), R.id.video_image);
    // With the local copy present, the tap opens the viewer for result with request code 3.
    ShadowActivity.IntentForResult view = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(3, view.requestCode);
    EventPhotoViewerActivity viewer = Robolectric.buildActivity(EventPhotoViewerActivity.class, view.intent).setup().get();
    // The viewer's delete removes the card file and finishes it; its result, forwarded to the
    // list, must drop the now empty day.
    viewer.findViewById(R.id.btnDelete).performClick();
    AppStart.waitFor(viewer::isFinishing);
    assertFalse(photo.exists());
    shadowOf(screen).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
    idle();
    assertEquals(1, rows().size());
  }

  @Test
  public void lostHeartbeatClosesTheListWithResult1() throws Exception {
    openList(true);
    // SocketHBModel reports a loss only after the camera has answered, so heartbeats must reach
    // the camera before it stops.
    AppStart.waitFor(() -> count(NovatekAPI.CMD_HEARTBEAT) >= 2);
    camera.stop();
    AppStart.waitFor(screen::isFinishing);
    // The list closes with result code 1 and SocketHBModel true, as it does for that playback
    // result.
    assertEquals(1, shadowOf(screen).getResultCode());
    assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("SocketHBModel", false));
  }

  @Test
  public void backClosesThePanelFirstThenTheListStoppingItsDownload() throws Exception {
    camera.rate = 100000;
    openList(true);
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    click(R.id.btnSearch);
    // With the search panel open, back closes only the panel.
    screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(View.GONE, screen.findViewById(R.id.layoutSearch).getVisibility());
    assertFalse(screen.isFinishing());

    File local = download(0);
    AppStart.waitFor(() -> local.length() > 0);
    // With no panel open and a download running, back finishes the list and must remove the
    // partial file.
    screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertTrue(screen.isFinishing());
    AppStart.waitFor(() -> !local.exists());
  }
}
