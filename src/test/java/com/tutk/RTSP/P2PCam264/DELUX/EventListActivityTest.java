/*
 * Drives EventListActivity under Robolectric against a local CameraServer that serves the card
 * folder, and checks what the list shows and which commands it sends. Each test opens the screen
 * through CameraTestBase helpers (openList, openPhotos), reads it back through rows(), cells() and
 * text(), and counts requests per command number with count(). Expected rows are derived from the
 * card files, so files("MOVIE") must list them newest first for the row indexes to line up.
 * AppStart.waitFor polls for work done on background threads, while idle() and loaded() let the
 * main looper catch up.
 */
package com.tutk.RTSP.P2PCam264.DELUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ntk.module.function.NovatekAPI;
import com.tutk.Kalay.R;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import standin.CameraServer;

public class EventListActivityTest extends CameraTestBase {

  @Test
  public void opensWithTheFirstPageOfVideosNewestFirst() throws Exception {
    // openList(true) has a camera answer, openList(false) below has none; ten rows are expected as
    // the first page of the card's twelve movies, after exactly one mode request that leaves the
    // camera in mode 2.
    openList(true);
    List<View> rows = rows();
    assertEquals(10, rows.size());
    assertEquals(1, count(NovatekAPI.CMD_MODE));
    assertEquals(2, camera.mode);
    File[] movies = files("MOVIE");
    File newest = movies[0];
    View first = rows.get(0);
    assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(newest.lastModified())),
      text(first, R.id.show_time));
    // The date header shows only on the first row of a day: the newest row has it and the second
    // row, of the same day, hides it.
    assertEquals(View.VISIBLE, first.findViewById(R.id.show_time).getVisibility());
    assertEquals(View.GONE, rows.get(1).findViewById(R.id.show_time).getVisibility());
    assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(newest.lastModified())),
      text(first, R.id.time));
    String name = newest.getName();
    // The shown name drops the last eight characters of the card name and adds .MOV; for
    // 2017_0101_120000_001.MP4, used below, that gives 2017_0101_120000.MOV.
    assertEquals(name.substring(0, name.length() - 8) + ".MOV", text(first, R.id.tv_fname));
    // The size is whole megabytes by integer division, so a file under 1048576 bytes shows 0MB.
    assertEquals(newest.length() / 1048576 + "MB", text(first, R.id.tv_fsize));
    assertEquals(Typeface.BOLD, ((android.widget.TextView) first.findViewById(R.id.tv_fname)).getTypeface().getStyle());
    // the third newest movie is the locked one, in RO
    for (int i = 0; i < 4; i++) {
      // Only the first four rows are checked for the lock icon.
      assertEquals(i == 2 ? View.VISIBLE : View.GONE, rows.get(i).findViewById(R.id.image_lock).getVisibility());
    }
    // two recordings of one minute (seconds are dropped) are equal to the sort
    EventListActivity.EventItem one = screen.new EventItem(60000L, 0);
    assertEquals(0, new EventListActivity.DateDescComparator().compare(one, screen.new EventItem(60000L, 0)));
  }

  @Test
  public void withoutACameraShowsOfflineAndSendsNothing() throws Exception {
    openList(false);
    // Offline the list holds only its footer, keeps search disabled and sends none of the three
    // commands counted here.
    assertEquals(1, list().getFooterViewsCount());
    assertTrue(rows().isEmpty());
    assertFalse(screen.findViewById(R.id.btnSearch).isEnabled());
    assertEquals(0, count(NovatekAPI.CMD_MODE) + count(8013) + count(8021));
  }

  @Test
  public void photoTabShowsPhotosByDayWithThumbnails() throws Exception {
    openPhotos();
    List<View> days = rows();
    assertEquals(2, days.size());
    File[] photos = files("PHOTO");
    assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(photos[0].lastModified())),
      text(days.get(0), R.id.txtChannel));
    // The newer day holds two photos and the older day one, three photos in all.
    assertEquals(2, cells(days.get(0)).size());
    assertEquals(1, cells(days.get(1)).size());
    ImageView thumbnail = (ImageView) cells(days.get(1)).get(0).findViewById(R.id.video_image);
    File local = new File(com.ntk.util.Util.local_thumbnail_path, photos[2].getName());
    // Polls until the cell's drawable carries a bitmap, which the background fetch posts to the
    // main thread; only then is the cached copy's length compared with the card file.
    AppStart.waitFor(() -> thumbnail.getDrawable() != null
      && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);
    assertEquals(photos[2].length(), local.length());

    // Switching back to the video tab must load the first page of ten again.
    click(R.id.bar_btn_photo);
    loaded();
    assertEquals(10, rows().size());
  }

  @Test
  public void pullUpAddsTheNextPageUntilTheEndMarker() throws Exception {
    openList(true);
    // Scrolls to the tenth row, the last of the first page, so the upward drag starts at the
    // list's end.
    list().setSelection(9);
    idle();
    drag(-400);
    // Twelve rows mean the second page added the last two movies; row 11 is the oldest card file,
    // shown as its first sixteen characters plus .MOV.
    AppStart.waitFor(() -> rows().size() == 12);
    List<View> rows = rows();
    File[] movies = files("MOVIE");
    assertEquals(movies[movies.length - 1].getName().substring(0, 16) + ".MOV", text(rows.get(11), R.id.tv_fname));
    assertEquals(0f, list().getTranslationY(), 0);

    // Past the end marker, neither another pull up nor a pull down may shift the list or send
    // another 8021 request.
    long requests = count(8021);
    drag(-400);
    assertEquals(0f, list().getTranslationY(), 0);
    drag(400);
    assertEquals(0f, list().getTranslationY(), 0);
    assertEquals(requests, count(8021));
  }

  @Test
  public void unansweredRequestEndsWithTheNoResultFooter() throws Exception {
    Throwable[] crash = new Throwable[1];
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Records a throwable from any app thread instead of letting it end the run.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
    camera.stop();
    controller = AppStart.openList(AppStart.launch(true));
    screen = controller.get();
    Thread.sleep(500); // the fetch fails at once: nothing listens
    // The default handler is restored before the looper runs, so only failures from the first half
    // second are recorded.
    Thread.setDefaultUncaughtExceptionHandler(handler);
    // Runs thirty seconds of main-looper time so delayed callbacks of the failed fetch run before
    // the checks.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
    assertEquals(null, crash[0]);
    assertEquals(1, list().getFooterViewsCount());
    // With no rows, the footer is the first view of the wrapping HeaderViewListAdapter.
    assertEquals(screen.getString(R.string.txt_no_result),
      ((android.widget.TextView) ((android.widget.HeaderViewListAdapter) list().getAdapter())
        .getView(0, null, list())).getText().toString());
  }

  @Test
  public void cameraWithoutPagingGetsTheWholeRange() throws Exception {
    camera.stop();
    // start() returns the port that camera.address then points at; with false the camera gives the
    // whole range in one reply.
    camera = new CameraServer(card, false);
    System.setProperty("camera.address", "127.0.0.1:" + camera.start());
    openList(true);
    // All twelve movies arrive with a single 8021 request and a single 8013 request.
    assertEquals(12, rows().size());
    assertEquals(1, count(8021));
    assertEquals(1, count(8013));
  }

  @Test
  public void wheelRowsSearchTheirRangesAndThePanelCloses() throws Exception {
    openList(true);
    File old = new File(card, "CARDV/MOVIE/2017_0101_120000_001.MP4");
    Files.write(old.toPath(), new byte[1048576]);
    // Month 0 is January in GregorianCalendar, so this movie is dated 1 January 2017 at noon; only
    // the row-0 search below reaches it.
    old.setLastModified(new GregorianCalendar(2017, 0, 1, 12, 0).getTimeInMillis());
    View panel = screen.findViewById(R.id.layoutSearch);

    click(R.id.btnSearch);
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutMasking).getVisibility());
    dragWheel(5);
    click(R.id.btnSearchOK);
    loaded();
    assertEquals(View.GONE, panel.getVisibility());
    assertEquals(1, rows().size()); // row 5, ten minutes: the movie of seven minutes ago

    click(R.id.btnSearch);
    dragWheel(-5);
    click(R.id.btnSearchOK);
    loaded();
    List<View> rows = rows(); // row 0 starts at 2016-09-01, not a month ago
    // Thirteen rows: the twelve card movies plus the 2017 one, which sorts last as the oldest.
    assertEquals(13, rows.size());
    assertEquals("2017_0101_120000.MOV", text(rows.get(12), R.id.tv_fname));

    // Zero stands for the back key; each pass reopens the panel and closes it a different way.
    for (int close : new int[] { R.id.btnSearchCancel, R.id.btnScreen, 0 }) {
      click(R.id.btnSearch);
      assertEquals(View.VISIBLE, panel.getVisibility());
      if (close == 0) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      } else {
        click(close);
      }
      assertEquals(View.GONE, panel.getVisibility());
    }
    // Back with the panel open closes only the panel, never the screen.
    assertFalse(screen.isFinishing());
  }

  /** A drag up by rows rows of the wheel, down when negative. */
  private void dragWheel(int rows) {
    View wheel = screen.findViewById(R.id.wheelSearch);
    long t = SystemClock.uptimeMillis();
    // Treats each wheel row as 40 dp and ends the drag that far above y 300; with density 1 and
    // rows 5, y is 100.
    float y = 300 - rows * 40 * screen.getResources().getDisplayMetrics().density;
    wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
    // The move goes one pixel beyond y in the drag's direction, 99 in that example, and the up
    // comes back to y.
    wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y - Math.signum(rows), 0));
    wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
  }

  @Test
  public void customRangeDialogSearchesTheRangeItsPickersSet() throws Exception {
    openList(true);
    // showSearchDialog is private, so it is reached through reflection.
    Method show = EventListActivity.class.getDeclaredMethod("showSearchDialog");
    show.setAccessible(true);
    show.invoke(screen);
    idle();
    AlertDialog search = (AlertDialog) dialog();
    assertEquals(3, ((Spinner) search.findViewById(R.id.spinEventType)).getAdapter().getCount());
    Button startDate = (Button) search.findViewById(R.id.btnStartDate);
    Button stopDate = (Button) search.findViewById(R.id.btnStopDate);
    // The stop button starts on today's date, kept to show that a rejected pick leaves it
    // unchanged.
    String today = stopDate.getText().toString();

    Calendar twoDaysAgo = Calendar.getInstance();
    twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
    pickDate(startDate, twoDaysAgo);
    assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(twoDaysAgo.getTime()), startDate.getText());
    // Three days ago lies before the chosen start.
    twoDaysAgo.add(Calendar.DAY_OF_MONTH, -1);
    pickDate(stopDate, twoDaysAgo); // a stop before the start is ignored
    assertEquals(today, stopDate.getText());

    search.findViewById(R.id.btnOK).performClick();
    idle();
    loaded();
    assertFalse(search.isShowing());
    // The range from two days ago to today still holds all twelve card movies.
    assertEquals(12, rows().size());
  }

  private void pickDate(Button button, Calendar day) {
    button.performClick();
    idle();
    // The cast relies on dialog() returning the picker that the click just opened.
    DatePickerDialog picker = (DatePickerDialog) dialog();
    picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    // The date takes effect only through the positive button, clicked after the picker is set.
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }
}
