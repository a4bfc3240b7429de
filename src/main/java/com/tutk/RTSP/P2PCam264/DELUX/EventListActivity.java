/*
 * Lists the video and photo files held on the connected device and lets the user search them by
 * time range, download, delete and unlock them. An EventListFetchTask sends a time range in
 * seconds to the device. It parses the XML reply into EventItems in allEvents and posts
 * MSG_EVENTS_LOADED. uiHandler then sorts the items newest first, groupByDate splits them into
 * videoEvents and per-day photo lists (photosByDate keyed by dateList), and updateTabButtons
 * redraws the tab in currentMode. The flags loading, resultsReady, reloadPending and searchEnabled
 * decide whether a tap or pull starts a new fetch, and a 30-second timeoutRunnable ends a load
 * that gets no reply. DownloadTask streams the selected file into the local photo or movie folder
 * while a dialog or overlay shows its progress.
 */
package com.tutk.RTSP.P2PCam264.DELUX;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ntk.album.ImageDownloaderThread;
import com.ntk.module.function.NovatekAPI;
import com.ntk.module.function.XmlParser;
import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.ParseResult;
import com.ntk.util.SocketHBModel;
import com.ntk.util.Util;
import com.tools.wifiListener.WiFiApService;
import com.tools.wifiListener.WifiAdmin;
import com.tools.wifiListener.WifiApCallback;
import com.tutk.Kalay.R;
import com.tutk.RTSP.P2PCam264.ui.pulltorefresh.PullToRefreshLayout;
import com.tutk.RTSP.dialog.Custom_DownloadEvent_Dialog;
import com.tutk.RTSP.dialog.Custom_OkCancle_Dialog;
import com.tutk.RTSP.dialog.Custom_Ok_Dialog;
import com.tutk.RTSP.dialog.Custom_Prompt_Dialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class EventListActivity extends Activity implements WifiApCallback {
  /**
   * uiHandler code that only ends the pull-to-refresh spinner; refreshEventList sends it instead
   * of fetching while reloadPending is set.
   */
  private static final int MSG_REFRESH_FINISH = 33;

  public final String tag = "shenEventList";

  private Button videoTabButton;
  private Button photoTabButton;
  /**
   * Chooses the tab being shown; EventListAdapter reads it in getCount, getItem and getView, so
   * set it before notifying the adapter.
   */
  private EventMode currentMode;
  private Button screenButton;
  private Button editButton;
  /**
   * Video items only, rebuilt from allEvents by groupByDate after each load; the synchronized
   * wrapper makes single calls such as add, remove and clear atomic.
   */
  private List<EventItem> videoEvents = Collections.synchronizedList(new ArrayList<EventItem>(1));
  /**
   * Every fetched item of both modes. It is the master list from which groupByDate derives the
   * other three collections, and the download and delete buttons scan it for the selected item.
   */
  private List<EventItem> allEvents = Collections.synchronizedList(new ArrayList<EventItem>(1));
  /**
   * Day strings (the yyyy/MM/dd part of getTimeText) in the order groupByDate first meets them; in
   * PHOTO mode each entry is one list row and a key into photosByDate.
   */
  private List<String> dateList = Collections.synchronizedList(new ArrayList<String>(1));
  private EventListAdapter eventAdapter;
  /**
   * Maps each day in dateList to that day's photos; rows come from dateList and grids from this
   * map, so both must gain and lose keys together.
   */
  private Map<String, List<EventItem>> photosByDate = 
    Collections.synchronizedMap(new HashMap<String, List<EventItem>>());

  private RelativeLayout progressLayout;

  private LinearLayout maskLayout;
  private LinearLayout searchPanel;
  private WheelView searchWheel;
  private SearchTypeWheelAdapter searchWheelAdapter;
  /**
   * Wheel row (0 to 5) of the last quick search applied; showSearchListener puts the wheel back on
   * it each time the panel opens.
   */
  private int searchRangeIndex = 0;
  private int wheelIndex = 0;
  /**
   * Custom range edited in showSearchDialog; the picker listeners keep searchStop from falling
   * before searchStart.
   */
  private Calendar searchStart;
  private Calendar searchStop;
  /**
   * Current search range in epoch milliseconds; every fetch sends them divided by 1000, i.e. in
   * whole seconds.
   */
  private long searchStartMillis;
  private long searchStopMillis;
  
  private ImageButton searchButton;
  private ImageButton downloadButton;
  private ImageButton deleteButton;
  private ListView eventListView;
  /**
   * The item that download, delete and the download messages act on; set from the selected flag in
   * allEvents by the bar buttons, or directly by a photo tap.
   */
  private EventItem selectedEvent;
  private WifiAdmin wifiAdmin;
  private PullToRefreshLayout refreshLayout;
  /**
   * Last argument of a typed fetch: 1 from the video tab, 2 from the photo tab. refreshEventList
   * also sends "20" as the third argument for type "2" and "10" for any other.
   */
  private int searchType = 1;
  private boolean searchPanelShown = false;
  /**
   * True from the start of a load until MSG_EVENTS_LOADED or timeoutRunnable clears it;
   * showSearchListener does not open the panel while it is set.
   */
  private boolean loading = false;
  private boolean editMode = false;
  /**
   * Lets MSG_EVENTS_LOADED end the loading state, cancel the timeout and close the dialog just
   * once per load; each new load sets it back to false.
   */
  private boolean resultsReady = false;
  /**
   * While true, refreshEventList does not fetch and only closes the refresh spinner; set by
   * searchEvents, by a FLAG of "1" in a reply and by the fallback in fetchEvents, and cleared by
   * tab taps.
   */
  private boolean reloadPending = false;
  /**
   * Tab taps start a new fetch only while this is true; searchEvents and the fallback in
   * fetchEvents set it to false.
   */
  private boolean searchEnabled = true;
  /**
   * Makes the first fetch of this activity call NVTKitModel.changeMode(2) before querying, then
   * stays false.
   */
  private boolean needModeChange = true;
  /**
   * Thumbnail fetcher for the photo grids; the photo tab starts it on a new Thread, and
   * setIsEnd(true) stops it before searches, downloads, deletes and exit.
   */
  public ImageDownloaderThread imageDownloader = null;
  public Custom_Prompt_Dialog progressDialog = null;
  /**
   * Progress dialog of a video download; it is null for photo downloads, which show progressLayout
   * instead, so DownloadTask checks it before each use.
   */
  public Custom_DownloadEvent_Dialog ced = null;
  /**
   * The running download; MSG_DOWNLOAD_DONE sets it back to null, and exitWithResult and onPause
   * cancel it while isDownloading is true.
   */
  public DownloadTask downloadTask = null;
  private com.tutk.utils.AsyncImageLoader imageLoader = new com.tutk.utils.AsyncImageLoader();

  /**
   * uiHandler codes for a finished download (sent on success and on failure) and a cancelled one,
   * whose partial file the handler deletes.
   */
  private static final int MSG_DOWNLOAD_DONE = 265;
  private static final int MSG_DOWNLOAD_STOPPED = 272;
  private static final int MSG_EVENTS_LOADED = 4097;
  private static final int MSG_SEARCH_RESULT = 4098;

  /**
   * Receives the messages of the SocketHBModel singleton, registered in onCreate; msg.obj must not
   * be null. When the text holds both the words SocketHBModel and on, the screen returns result
   * code 1 with the extra SocketHBModel set to true and closes; the off case has no effect.
   */
  private Handler socketHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      String result = msg.obj.toString();
      Log.d(tag, "" + result);
      if (Util.isContainExactWord(result, "SocketHBModel")) {
        if (Util.isContainExactWord(result, "on")) {
          Intent intent = new Intent();
          intent.putExtra("SocketHBModel", true);
          EventListActivity.this.setResult(1, intent);
          EventListActivity.this.exitWithResult();
        } else if (Util.isContainExactWord(result, "off")) {}
      }
      // Returning false lets the Handler's own handleMessage run after this callback.
      return false;
    }
  });

  /**
   * Swaps the tab backgrounds and text colours to mark currentMode, then redraws the list for that
   * mode. When the device is neither connected through LiveViewActivity nor reported by isDavWiFi
   * (which returns -1 in that case), it disables download, shows an offline toast and sets the
   * range to the last 720 minutes, 12 hours, ending now.
   */
  private void updateTabButtons() {
    if (currentMode == EventMode.VIDEO) {
      videoTabButton.setBackgroundResource(R.drawable.btn_photo);
      videoTabButton.setTextColor(getResources()
        .getColorStateList(R.color.txt_color_gallery));

      photoTabButton.setBackgroundResource(R.drawable.btn_photo_s);
      photoTabButton.setTextColor(getResources()
        .getColor(R.color.smartdvr_front_color));
    } else {
      photoTabButton.setBackgroundResource(R.drawable.btn_video);
      photoTabButton.setTextColor(getResources()
        .getColorStateList(R.color.txt_color_gallery));

      videoTabButton.setBackgroundResource(R.drawable.btn_video_s);
      videoTabButton.setTextColor(getResources()
        .getColor(R.color.smartdvr_front_color));
    }

    if ((LiveViewActivity.isConnected) || 
      (wifiAdmin.isDavWiFi() != -1)) {
      if (currentMode == EventMode.PHOTO) {
        showPhotoList();
      } else {
        showVideoList();
      }
    } else {
      downloadButton.setEnabled(false);

      Toast.makeText(this, getText(R.string.txt_device_offline), Toast.LENGTH_LONG).show();
      Calendar sTo = Calendar.getInstance();
      sTo.setTime(new Date());
      sTo.add(Calendar.MINUTE, -720);
      searchStartMillis = sTo.getTimeInMillis();
      searchStopMillis = System.currentTimeMillis();
    }
  }

  /**
   * Starts a new search over [start, end] given in milliseconds: empties every list, shows the
   * dialog, and runs EventListFetchTask with a null third argument, which makes fetchEvents use
   * the plain range query and ignore searchType. Setting reloadPending first keeps pull-to-refresh
   * from fetching again until a tab tap clears it.
   */
  private void searchEvents(long start, long end) {
    reloadPending = true;
    resultsReady = false;
    searchEnabled = false;
    videoEvents.clear();
    allEvents.clear();
    dateList.clear();
    // Notifying right after the clear makes the list show no rows while the query runs.
    eventAdapter.notifyDataSetChanged();
    if (progressDialog != null) {
      progressDialog.show();
    }
    loading = true;
    removeFooterViews();
    eventListView.setAdapter(eventAdapter);

    Log.i("event", "dataResultTask ");
    // Milliseconds become whole seconds by integer division; for example start 1,000,000 ms and
    // end 4,600,000 ms go out as "1000" and "4600".
    new EventListFetchTask().execute(new String[] {
      start / 1000L + "", 
      end / 1000L + "",
      null });

    // A loaded reply removes this callback; without one it ends the load after 30 seconds.
    uiHandler.postDelayed(timeoutRunnable, 30000L);
  }

  /**
   * Acts only if loading is still true 30 seconds after a load began: hides the dialog, shows the
   * no-result footer when allEvents is empty, clears loading and hides the mask. It leaves
   * resultsReady false, so a reply arriving later still runs the first-result branch in uiHandler.
   */
  private Runnable timeoutRunnable = new Runnable() {
    public void run() {
      if (loading) {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        removeFooterViews();
        if (allEvents.size() == 0)
          eventListView.addFooterView(footerNoResult);
        loading = false;

        eventAdapter.notifyDataSetChanged();
        setMaskVisible(false);
      }
    }
  };

  /**
   * Shows or removes the dim layer behind the search panel; does nothing until onCreate has found
   * maskLayout.
   */
  private void setMaskVisible(boolean show) {
    if (maskLayout != null)
      if (show)
        maskLayout.setVisibility(View.VISIBLE);
      else
        maskLayout.setVisibility(View.GONE);
  }

  /**
   * Fetches items for the current range and type. With loadFromBeginning it first clears the lists
   * and shows the dialog and timeout as a new load. While reloadPending is set it only posts
   * MSG_REFRESH_FINISH; otherwise it sends the range in seconds, a count argument and the type,
   * and the results are added to allEvents.
   */
  private void refreshEventList(boolean loadFromBeginning, String type) {
    eventAdapter.notifyDataSetChanged();

    if (loadFromBeginning) {
      videoEvents.clear();
      allEvents.clear();
      dateList.clear();
      if (progressDialog != null) {
        progressDialog.show();
      }
      loading = true;
      resultsReady = false;
      uiHandler.postDelayed(timeoutRunnable, 30000L);
    }
    // Tab taps clear reloadPending before calling, so they reach the fetch branch; a pull-up load
    // may not.
    if (reloadPending) {
      resultsReady = false;
      Message msg = uiHandler.obtainMessage();
      msg.what = MSG_REFRESH_FINISH;
      Bundle bundle = new Bundle();
      msg.setData(bundle);
      uiHandler.sendMessage(msg);
    } else {
      removeFooterViews();
      eventListView.setAdapter(eventAdapter);
      Log.i("event", "dataResultTask ");
      // type must not be null; only "2" selects the "20" argument.
      if (type.equals("2")) {
        new EventListFetchTask().execute(new String[] {
          searchStartMillis / 1000L + "", 
          searchStopMillis / 1000L + "", "20", type });
      }
      else {
        new EventListFetchTask().execute(new String[] {
          searchStartMillis / 1000L + "", 
          searchStopMillis / 1000L + "", "10", type });
      }
    }
  }

  /**
   * Maps a name from the device to its local file: a name containing the word JPG goes in the
   * photo folder, any other in the movie folder. It returns null when the resolved canonical path
   * does not start with that folder, or when resolving throws. For example with base /d/photo, the
   * name ../x resolves to /d/x, which fails the prefix test.
   */
  private File localEventFile(String name) {
    String base = Util.isContainExactWord(name, "JPG") ? Util.local_photo_path : Util.local_movie_path;
    File file = new File(base + "/" + name);
    try {
      String dir = new File(base + "/").getCanonicalPath();
      // The trailing separator keeps a sibling folder such as /d/photo2 from passing the prefix
      // test for /d/photo.
      if (!dir.endsWith(File.separator)) {
        dir += File.separator;
      }
      return file.getCanonicalPath().startsWith(dir) ? file : null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Cancels a running download and posts MSG_DOWNLOAD_STOPPED so the handler deletes its partial
   * file, stops the thumbnail thread and finishes. Any result must be set before this call, since
   * finish hands the current result to the caller.
   */
  private void exitWithResult() {
    if (downloadTask != null) {
      if (downloadTask.isDownloading()) {
        downloadTask.cancelDownload();
        uiHandler.sendEmptyMessage(MSG_DOWNLOAD_STOPPED);
      }
    }
    if (imageDownloader != null) {
      imageDownloader.setIsEnd(true);
    }
    finish();
  }

  /**
   * Formats an epoch time in the device's default zone as yyyy/MM/dd hh:mma, a 12-hour clock with
   * the AM/PM marker joined to the minutes, moved one calendar month earlier when monthBefore is
   * true. The GMT calendar only carries the instant; the formatter's zone decides the printed
   * fields.
   */
  private static String formatEventTime(long timeMillis, boolean monthBefore) {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
    calendar.setTimeInMillis(timeMillis);
    SimpleDateFormat formatter = 
      new SimpleDateFormat("yyyy/MM/dd hh:mma", Locale.getDefault());
    formatter.setTimeZone(TimeZone.getDefault());
    if (monthBefore) {
      calendar.add(Calendar.MONTH, -1);
    }
    return formatter.format(calendar.getTime());
  }

  /**
   * Runs the first load when the device is reachable: the range runs from a start instant parsed
   * from a constant up to now, the wheel position resets to row 0, and refreshEventList loads from
   * the beginning with the current searchType. If parsing fails, searchStartMillis keeps its
   * earlier value.
   */
  private void initDefaultSearch() {
    Calendar sTo=Calendar.getInstance();
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",
          Locale.US);
    try {
          sTo.setTime(formatter.parse("20160901000000"));
          searchStartMillis = sTo.getTimeInMillis();
      } catch (ParseException e) {
          e.printStackTrace();
      }
    searchStopMillis = System.currentTimeMillis();
    searchRangeIndex = 0;
    Log.i("event", "searchEventList ");
    refreshEventList(true, searchType + "");

    if (maskLayout != null) {
      setMaskVisible(false);
    }
  }

  /**
   * Leaves edit mode, shows the touch-blocking progressLayout and asks the device to delete
   * selectedEvent from a worker thread. The lists are then updated on the UI thread whatever
   * delFileFromUrl did. The path is URL-encoded with ISO-8859-1 first, so A:\x y is sent as
   * A%3A%5Cx+y.
   */
  private void deleteSelectedEvent() {
    editButton.setText(getText(R.string.txt_edit));
    editMode = false;
    videoTabButton.setEnabled(!editMode);
    photoTabButton.setEnabled(!editMode);

    downloadButton.setVisibility(View.GONE);
    deleteButton.setVisibility(View.GONE);
    searchButton.setVisibility(View.VISIBLE);
    
    progressLayout.setVisibility(View.VISIBLE);

    new Thread(new Runnable() {
      public void run() {
        String fileName = null;
        try {
          fileName = URLEncoder.encode(selectedEvent.filePath, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        NVTKitModel.delFileFromUrl(fileName);

        runOnUiThread(new Runnable() {
          public void run() {
            boolean isLastPhoto = false;
            String key="";
            
            // The flat lists lose the item first; the day lists are handled by the scan below.
            videoEvents.remove(selectedEvent);
            allEvents.remove(selectedEvent);

            // Removes the item from each day list in map order and stops at the first list left
            // empty; that day's key is then dropped from both photosByDate and dateList.
            for (Map.Entry<String, List<EventItem>> item : photosByDate.entrySet()) {
              List<EventItem> imgList = item.getValue();
              key=item.getKey();
              Log.d("shen", "！   "+key);
              imgList.remove(selectedEvent);
              if (imgList.size() == 0) {
                isLastPhoto = true;
                  Log.d("shen", "item.size()  "+key);
                break;
              }
            }
            Log.d("shen", "   "+key);
            if (isLastPhoto) {
              photosByDate.remove(key);
              dateList.remove(key);
            }

            // With no photo days left on the photo tab, showPhotoList adds the no-result footer;
            // otherwise a notify redraws the rows.
            if ((currentMode == EventMode.PHOTO) && 
              (photosByDate.size() == 0)) {
              photosByDate.clear();
              dateList.clear();
              showPhotoList();
            } else {
              eventAdapter.notifyDataSetChanged();
            }

            // Hides the overlay shown before the worker thread started.
            progressLayout.setVisibility(View.GONE);
          }
        });
      }
    }).start();
  }

  /**
   * Leaves edit mode, clears the item's selected flag and starts DownloadTask with selectedEvent's
   * url and fileName. A name containing JPG shows only progressLayout and clears the dialog
   * listener; any other opens a Custom_DownloadEvent_Dialog set to the size in MB, whose cancel or
   * dismiss stops the task. The task's progress and finish callbacks run on this UI thread, so
   * they only see ced after this method returns.
   */
  private void downloadSelectedEvent() {
    editButton.setText(getText(R.string.txt_edit));
    editMode = false;
    videoTabButton.setEnabled(!editMode);
    photoTabButton.setEnabled(!editMode);

    downloadButton.setVisibility(View.GONE);
    deleteButton.setVisibility(View.GONE);
    searchButton.setVisibility(View.VISIBLE);

    eventAdapter.notifyDataSetChanged();

    Log.i("shen", "CurrentDownloadRecord " + selectedEvent.fileName);
    selectedEvent.selected = false;

    downloadTask = new DownloadTask();
    downloadTask.execute(new String[] { selectedEvent.url, 
      selectedEvent.fileName });

    if (Util.isContainExactWord(selectedEvent.fileName, "JPG")) {
      ced = null;
      progressLayout.setVisibility(View.VISIBLE);
      Custom_DownloadEvent_Dialog.SetDialogListener(null);
    } else {
      ced = new Custom_DownloadEvent_Dialog(this, "");
      ced.init(selectedEvent.sizeMb, 0);
      ced.getWindow().setWindowAnimations(
        R.style.setting_dailog_animstyle);
      ced.show();

      Custom_DownloadEvent_Dialog.SetDialogListener(new Custom_DownloadEvent_Dialog.DownloadDialogListener() {
        // MSG_DOWNLOAD_DONE clears downloadTask before the finished download closes this dialog
        public void onCancel() {
          if (downloadTask != null) downloadTask.cancelDownload();
        }

        public void onDismiss() {
          if (downloadTask != null) downloadTask.cancelDownload();
        }
      });
    }
  }

  /**
   * Used by both the screen button and the panel's Cancel button: disables the screen button,
   * marks the panel hidden and slides it out. The mask goes only when the animation ends;
   * searchOkListener, the custom dialog's OK and onKeyDown repeat the same steps.
   */
  private View.OnClickListener closeSearchListener = new View.OnClickListener() {
    public void onClick(View v) {
    	screenButton.setEnabled(false);
    	searchPanelShown = false;
      Animation animation = AnimationUtils.loadAnimation(
      		EventListActivity.this,
        R.anim.bottombar_slide_hide);
      animation.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation arg0) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
          EventListActivity.this.setMaskVisible(false);
        }
      });
      searchPanel.startAnimation(animation);
      searchPanel.setVisibility(View.GONE);
    }
  };

  /**
   * Takes the selected item from allEvents; if several are selected the last one found wins. It
   * shows an OK dialog and stops when nothing is selected or the item is locked. Otherwise it asks
   * to confirm, and OK stops the thumbnail thread and calls deleteSelectedEvent.
   */
  private View.OnClickListener deleteClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      boolean itemSelected = false;

      for (EventItem item : allEvents) {
        if (item.selected) {
          selectedEvent = item;
          itemSelected = true;
        }
      }
      final Custom_Ok_Dialog okDialog;
      if (!itemSelected) {
        okDialog = new Custom_Ok_Dialog(
          EventListActivity.this, 
          EventListActivity.this.getString(R.string.txt_detele_download_file), 
          EventListActivity.this.getString(R.string.ok));

        okDialog.setCanceledOnTouchOutside(false);
        Window window = okDialog.getWindow();
        if (window != null) {
          window.setWindowAnimations(
            R.style.setting_dailog_animstyle);
        }
        okDialog.show();
        // Passes null to the class-wide static setter, so this dialog has no listener of its own.
        Custom_Ok_Dialog.registDialogListener(null);
        return;
      }
      if (selectedEvent.locked) {
        okDialog = new Custom_Ok_Dialog(
          EventListActivity.this, 
          EventListActivity.this.getString(R.string.txt_lock_file_no_delete), 
          EventListActivity.this.getString(R.string.ok));
        okDialog.setCanceledOnTouchOutside(false);
        Window window = okDialog.getWindow();
        if (window != null) {
          window.setWindowAnimations(
            R.style.setting_dailog_animstyle);
        }
        okDialog.show();
        Custom_Ok_Dialog.registDialogListener(null);
        return;
      }
      String dlg;
      if (selectedEvent.mode == EventMode.PHOTO)
        dlg = EventListActivity.this.getString(R.string.dlgAreYouSureToDeleteThisSnapshot);
      else {
        dlg = EventListActivity.this.getString(R.string.dlgAreYouSureToDeleteThisRecord);
      }

      Custom_OkCancle_Dialog okCanclePopDialog = new Custom_OkCancle_Dialog(
        EventListActivity.this, dlg);
      okCanclePopDialog.setCanceledOnTouchOutside(false);
      Window window = okCanclePopDialog.getWindow();
      if (window != null) {
        window.setWindowAnimations(
          R.style.setting_dailog_animstyle);
      }
      okCanclePopDialog.show();

      Custom_OkCancle_Dialog.SetDialogListener(new Custom_OkCancle_Dialog.OkCancelListener() {
        public void onOk() {
        	if (imageDownloader !=null)
        	imageDownloader.setIsEnd(true);
          deleteSelectedEvent();
        }

        public void onCancel() {
        }
      });
    }
  };

  /**
   * Opens the slide-up search panel unless a load is running: shows the mask, stops the thumbnail
   * thread (imageDownloader is created in onCreate) and moves the wheel back to the last applied
   * row.
   */
  private View.OnClickListener showSearchListener = 
    new View.OnClickListener()
  {
    public void onClick(View v) {
      if (!loading) {
      	setMaskVisible(true);
      	imageDownloader.setIsEnd(true);
      	searchPanel.startAnimation(AnimationUtils.loadAnimation(
          EventListActivity.this, 
          R.anim.bottombar_slide_show));

        searchPanel.setVisibility(View.VISIBLE);

        wheelIndex = searchRangeIndex;
        searchWheel.setCurrentItem(wheelIndex);
        searchWheelAdapter.notifyDataChangedEvent();

        screenButton.setEnabled(true);
        searchPanelShown = true;
      }
    }
  };
  /**
   * Takes the selected item from allEvents the same way the delete button does. It stops with an
   * OK dialog when nothing is selected or the file is already in the local folder, else asks to
   * confirm and then calls downloadSelectedEvent. The folder here follows mode, which
   * onEventsFetched set from the same JPG word test that localEventFile uses, so both name the
   * same file.
   */
  private View.OnClickListener downloadClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      boolean itemSelected = false;

      for (EventItem item : allEvents) {
        if (item.selected) {
          selectedEvent = item;
          itemSelected = true;
        }
      }
      File file=null;
      if (!itemSelected) {
        final Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(
          EventListActivity.this, 
          EventListActivity.this.getString(R.string.txt_select_download_file), 
          EventListActivity.this.getString(R.string.ok));

        okDialog.setCanceledOnTouchOutside(false);
        Window window = okDialog.getWindow();
        if (window != null) {
          window.setWindowAnimations(
            R.style.setting_dailog_animstyle);
        }
        okDialog.show();
        Custom_Ok_Dialog.registDialogListener(null);
        return;
      }
      if (selectedEvent.mode == EventMode.PHOTO) {
      	file=  new File(Util.local_photo_path + "/" + selectedEvent.fileName);
      }else{
      	file= new File(Util.local_movie_path + "/" + selectedEvent.fileName);
      }
      if (file.exists()) {
        final Custom_Ok_Dialog okDialog = new Custom_Ok_Dialog(
          EventListActivity.this, 
          EventListActivity.this.getString(R.string.txt_file_exist), 
          EventListActivity.this.getString(R.string.ok));
        okDialog.setCanceledOnTouchOutside(false);
        Window window = okDialog.getWindow();
        if (window != null) {
          window.setWindowAnimations(
            R.style.setting_dailog_animstyle);
        }
        okDialog.show();
        Custom_Ok_Dialog.registDialogListener(null);
        return;
      }
      String dlg;
      if (selectedEvent.mode == EventMode.PHOTO)
        dlg = EventListActivity.this.getString(R.string.txt_confirm_download_photo);
      else {
        dlg = EventListActivity.this.getString(R.string.txt_confirm_download);
      }

      Custom_OkCancle_Dialog okCanclePopDialog = new Custom_OkCancle_Dialog(
        EventListActivity.this, dlg);
      okCanclePopDialog.setCanceledOnTouchOutside(false);
      Window window = okCanclePopDialog.getWindow();
      if (window != null) {
        window.setWindowAnimations(
          R.style.setting_dailog_animstyle);
      }
      okCanclePopDialog.show();

      Custom_OkCancle_Dialog.SetDialogListener(new Custom_OkCancle_Dialog.OkCancelListener() {
        public void onOk() {
        	if (imageDownloader !=null)
        	imageDownloader.setIsEnd(true);
          downloadSelectedEvent();
        }

        public void onCancel() {
        }
      });
    }
  };
  /**
   * Applies the quick range of the wheel row: the stop is now and the start is moved back by that
   * row's span. Row 0 then takes the fixed start instant also used by initDefaultSearch, and any
   * other row opens the custom range dialog with searchRangeIndex set to 5. For example, row 2
   * tapped at 12:00 searches from 10:30 to 12:00.
   */
  private View.OnClickListener searchOkListener = 
    new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // Only the instants of these GMT calendars are used, and adding hours or minutes moves the
      // instant the same way in any zone.
      Calendar sTo = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
      Calendar eTo = Calendar.getInstance(TimeZone.getTimeZone("gmt"));

      // Wheel rows 0 to 5 look back 1 month, 2 h, 90 min, 1 h, 30 min and 10 min, ending now.
      switch (searchWheel.getCurrentItem()) {
      case 0:
        sTo.add(Calendar.MONTH, -1);
        searchRangeIndex = 0;
        break;
      case 1:
        sTo.add(Calendar.HOUR, -2);
        searchRangeIndex = 1;
        break;
      case 2:
        sTo.add(Calendar.MINUTE, -90);
        searchRangeIndex = 2;
        break;
      case 3:
        sTo.add(Calendar.HOUR, -1);
        searchRangeIndex = 3;
        break;
      case 4:
        sTo.add(Calendar.MINUTE, -30);
        searchRangeIndex = 4;
        break;
      case 5:
        sTo.add(Calendar.MINUTE, -10);
        searchRangeIndex = 5;
        break;
      case 6:
      default:
        searchRangeIndex = 5;
        EventListActivity.this.showSearchDialog();
        return;
      }

      

      searchStartMillis = sTo.getTimeInMillis();
      searchStopMillis = eTo.getTimeInMillis();
      
      // Row 0 swaps the one-month start for the fixed start instant, so it searches everything
      // from then up to now.
      if (searchRangeIndex == 0) {
          Calendar sTo1 = Calendar.getInstance();
          SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.US);
          try {
            sTo1.setTime(formatter.parse("20160901000000"));
            searchStartMillis = sTo1.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
      }
      if (imageDownloader !=null)
    	imageDownloader.setIsEnd(true);
      // searchEvents clears the lists and sends the plain range query; the panel then closes as in
      // closeSearchListener.
      searchEvents(searchStartMillis, searchStopMillis);
      screenButton.setEnabled(false);
  	  searchPanelShown = false;
      Animation animation = AnimationUtils.loadAnimation(
      		EventListActivity.this,
        R.anim.bottombar_slide_hide);
      animation.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation arg0) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
          EventListActivity.this.setMaskVisible(false);
        }
      });
      searchPanel.startAnimation(animation);
      searchPanel.setVisibility(View.GONE);
    }
  };
  /**
   * Handles every message on the main thread. MSG_EVENTS_LOADED redraws after each reply, but ends
   * the loading state only on the first one after a load started. The download messages clear the
   * photo overlay or delete a cancelled file.
   */
  private Handler uiHandler = new Handler(new Handler.Callback() {
    public boolean handleMessage(Message message) {

      Bundle bundle = message.getData();
      bundle.getByteArray("data");
      bundle.getInt("sessionChannel");

      switch (message.what)
      {
      case MSG_EVENTS_LOADED:
        // The sort must come before groupByDate, which opens a new day only when a photo's day
        // differs from the photo before it.
        Collections.sort(allEvents, new DateDescComparator());
        groupByDate();
        Log.i("Zed", " list.size() == " + videoEvents.size() + resultsReady);
        updateTabButtons();

        if (!resultsReady) {
          loading = false;
          uiHandler.removeCallbacks(timeoutRunnable);
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
          setMaskVisible(false);
          resultsReady = true;
        }

        refreshLayout.refreshFinish(0);
        break;
      // Sent once per DownloadTask, on success or failure; clearing downloadTask makes
      // exitWithResult and onPause skip cancelling.
      case MSG_DOWNLOAD_DONE:
        downloadTask = null;
        progressLayout.setVisibility(View.GONE);
        if ((imageDownloader != null) && (imageDownloader.getDownloadNumber() > 0)) {
        	imageDownloader.setIsEnd(true);
         }
        Log.i("Zed", selectedEvent.fileName+"dow ok ");
        break;
      // Posted after exitWithResult or onPause cancels a download; it deletes whatever part of
      // selectedEvent's file was written, using the same folder check as the task.
      case MSG_DOWNLOAD_STOPPED:
        Log.i("Zed", "dow stop" );
        File file = localEventFile(selectedEvent.fileName);
        if (file != null && file.exists()) {
          file.delete();
        }
        if ((imageDownloader != null) && (imageDownloader.getDownloadNumber() > 0)) {
        	imageDownloader.setIsEnd(true);
         }
        break;
      case MSG_REFRESH_FINISH:
        refreshLayout.refreshFinish(0);
        break;
      }
      return false;
    }
  });
  
  /**
   * Gives the search wheel six labels, rows 0 to 5, in the order searchOkListener reads them.
   */
  private class SearchTypeWheelAdapter extends wheel.WheelTextAdapter
  {
    private String[] itemLabels = { 
      EventListActivity.this.getString(R.string.txt_event_item_01), 
      EventListActivity.this.getString(R.string.txt_event_item_02), 
      EventListActivity.this.getString(R.string.txt_event_item_03), 
      EventListActivity.this.getString(R.string.txt_event_item_04), 
      EventListActivity.this.getString(R.string.txt_event_item_05), 
      EventListActivity.this.getString(R.string.txt_event_item_06) };

    SearchTypeWheelAdapter(Context context)
    {
      super(context, R.layout.wheel_view_adapter, R.id.txt_wheel_item);
    }

    public View getItem(int index, View convertView, ViewGroup parent) {
      return super.getItem(index, convertView, parent);
    }

    protected CharSequence getItemText(int index) {
      return itemLabels[index];
    }

    public int getItemsCount() {
      return itemLabels.length;
    }
  }

  /**
   * Builds the custom range dialog. Both ends start at now with seconds set to zero; the date and
   * time buttons open pickers whose listeners edit searchStart and searchStop and their button
   * texts. OK runs searchEvents over that range and closes the slide-up panel behind the dialog
   * too.
   */
  private void showSearchDialog()
  {
    AlertDialog searchDialog = new AlertDialog.Builder(
      new ContextThemeWrapper(this, R.style.HoloAlertDialog)).create();
    searchDialog.setTitle(getText(R.string.dialog_EventSearch));
    searchDialog.setIcon(android.R.drawable.ic_dialog_info);
    LayoutInflater inflater = searchDialog.getLayoutInflater();
    View searchView = inflater.inflate(R.layout.search_event_custom, null);
    searchDialog.setView(searchView);

    final Spinner spinEventType = searchView.findViewById(R.id.spinEventType);

    final Button btnStartDate = searchView.findViewById(R.id.btnStartDate);
    final Button btnStartTime = searchView.findViewById(R.id.btnStartTime);
    final Button btnStopDate = searchView.findViewById(R.id.btnStopDate);
    final Button btnStopTime = searchView.findViewById(R.id.btnStopTime);
    Button btnOK = searchView.findViewById(R.id.btnOK);
    Button btnCancel = searchView.findViewById(R.id.btnCancel);

    // The formatters and both calendars use the default zone, so the button texts show the stored
    // fields.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    searchStart = Calendar.getInstance();
    searchStart.set(Calendar.SECOND, 0);
    searchStop = Calendar.getInstance();
    searchStop.set(Calendar.SECOND, 0);
    btnStartDate.setText(dateFormat.format(searchStart.getTime()));
    btnStartTime.setText(timeFormat.format(searchStart.getTime()));
    btnStopDate.setText(dateFormat.format(searchStop.getTime()));
    btnStopTime.setText(timeFormat.format(searchStop.getTime()));

    ArrayAdapter<CharSequence> adapter = 
      ArrayAdapter.createFromResource(this, R.array.event_type, 
      R.layout.search_event_myspinner);
    adapter.setDropDownViewResource(R.layout.search_event_myspinner);
    spinEventType.setAdapter(adapter);
    spinEventType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
      }

      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });
    // If the new start is after the stop, the stop is moved to the same instant, so the range
    // never ends before it begins.
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int month, int day) {
        // The chosen day keeps its time of day.
        searchStart.set(year, month, day, searchStart
          .get(Calendar.HOUR_OF_DAY), searchStart.get(Calendar.MINUTE), 0);
        btnStartDate.setText(dateFormat.format(searchStart
          .getTime()));
        if (searchStart.after(searchStop)) {
          searchStop.setTimeInMillis(searchStart.getTimeInMillis());
          btnStopDate.setText(dateFormat.format(searchStop
            .getTime()));
          btnStopTime.setText(timeFormat.format(searchStop
            .getTime()));
        }
      }
    };
    // A stop date earlier than the start is ignored and the button keeps its old text; an equal or
    // later one is applied. For example, with start at 14:00 on day 10, picking day 9 for the stop
    // changes nothing.
    DatePickerDialog.OnDateSetListener stopDateListener = new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar newStop = Calendar.getInstance();
        newStop.set(year, month, day, searchStop
          .get(Calendar.HOUR_OF_DAY), searchStop.get(Calendar.MINUTE), 0);
        if ((newStop.after(searchStart)) || (newStop.equals(searchStart))) {
          searchStop.set(year, month, day, searchStop
            .get(Calendar.HOUR_OF_DAY), searchStop.get(Calendar.MINUTE), 0);

          btnStopDate.setText(dateFormat.format(searchStop
            .getTime()));
        }
      }
    };
    // This five-argument set leaves the seconds as they were, which is zero since the dialog
    // opened.
    TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener()
    {
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the time of day changes.
        searchStart.set(searchStart.get(Calendar.YEAR), searchStart
          .get(Calendar.MONTH), searchStart.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
        btnStartTime.setText(timeFormat.format(searchStart
          .getTime()));
        if (searchStart.after(searchStop)) {
          searchStop.setTimeInMillis(searchStart.getTimeInMillis());
          btnStopTime.setText(timeFormat.format(searchStop
            .getTime()));
        }
      }
    };
    // The candidate is compared with seconds at zero, then applied only if it is not before the
    // start.
    TimePickerDialog.OnTimeSetListener stopTimeListener = new TimePickerDialog.OnTimeSetListener()
    {
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar newStop = Calendar.getInstance();
        newStop.set(searchStop.get(Calendar.YEAR), searchStop
          .get(Calendar.MONTH), searchStop.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
        if ((newStop.after(searchStart)) || (newStop.equals(searchStart))) {
          searchStop.set(searchStop.get(Calendar.YEAR), searchStop
            .get(Calendar.MONTH), searchStop.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);

          btnStopTime.setText(timeFormat.format(searchStop
            .getTime()));
        }
      }
    };
    // The pickers open at the current date and time, not at the stored start or stop.
    btnStartDate.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(EventListActivity.this, startDateListener, calendar
          .get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
          calendar.get(Calendar.DAY_OF_MONTH))
          .show();
      }
    });
    btnStartTime.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        new TimePickerDialog(EventListActivity.this, startTimeListener, calendar
          .get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
          .show();
      }
    });
    btnStopDate.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(EventListActivity.this, stopDateListener, calendar
          .get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
          calendar.get(Calendar.DAY_OF_MONTH))
          .show();
      }
    });
    btnStopTime.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        new TimePickerDialog(EventListActivity.this, stopTimeListener, calendar
          .get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
          .show();
      }
    });
    // Copies the chosen range into searchStartMillis and searchStopMillis, starts the search, then
    // closes both the dialog and the slide-up panel.
    btnOK.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        searchStartMillis = searchStart.getTimeInMillis();
        searchStopMillis = searchStop.getTimeInMillis();
        searchEvents(searchStartMillis, searchStopMillis);

        searchDialog.dismiss();
        screenButton.setEnabled(false);
    	searchPanelShown = false;
      Animation animation = AnimationUtils.loadAnimation(
      		EventListActivity.this,
        R.anim.bottombar_slide_hide);
      animation.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation arg0) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
          EventListActivity.this.setMaskVisible(false);
        }
      });
      searchPanel.startAnimation(animation);
      searchPanel.setVisibility(View.GONE);
      }
    });
    btnCancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        searchDialog.dismiss();
      }
    });
    searchDialog.show();
  }

  /**
   * Rebuilds videoEvents, dateList and photosByDate from allEvents in its current order, which
   * must already be sorted by time. Videos are copied as met. A photo whose day equals the
   * previous photo's day joins the open list; any other opens a new list, adds its day to dateList
   * and maps it. For example, photos on days A, A, B give dateList [A, B] with lists of 2 and 1.
   */
  private void groupByDate() {
    videoEvents.clear();
    dateList.clear();
    photosByDate.clear();
    String date = null;
    List<EventItem> dayPhotos = new ArrayList<EventItem>();
    for (EventItem event : allEvents)
    {
      if (event.mode == EventMode.VIDEO) {
      	videoEvents.add(event);
      } else{
        // The day is the text before the first space of getTimeText, its yyyy/MM/dd part.
        String tempDate = event.getTimeText().split(" ")[0];
        
        if (date!=null) {
          if ((tempDate!=null)&&(tempDate.equals(date))){
        	  dayPhotos.add(event);
            } else{
            dayPhotos = new ArrayList<EventItem>();
            dayPhotos.add(event);
            dateList.add(tempDate);
            photosByDate.put(tempDate, dayPhotos);
            date = tempDate;

          }
        } else {
          dayPhotos.add(event);
          dateList.add(tempDate);
          photosByDate.put(tempDate, dayPhotos);
          date = tempDate;
        }
      }
    }
  }

  /**
   * An empty video list gets the no-result footer, and the adapter is set again after adding it
   * because older ListView versions only accept footers added before setAdapter; otherwise a
   * notify is enough.
   */
  private void showVideoList() {
    removeFooterViews();
    if (videoEvents.size() == 0) {
      eventListView.addFooterView(footerNoResult);
      eventListView.setAdapter(eventAdapter);
    } else {
      eventAdapter.notifyDataSetChanged();
    }
    Log.i("shen", " Video size == " + videoEvents.size());
  }

  /**
   * The photo tab counts days, not photos, and handles the footer and adapter the same way as
   * showVideoList.
   */
  private void showPhotoList() {
    removeFooterViews();
    if (dateList.size() == 0) {
      eventListView.addFooterView(footerNoResult);
      eventListView.setAdapter(eventAdapter);
    } else {
      eventAdapter.notifyDataSetChanged();
    }
    Log.i("shen", " Photo size == " + dateList.size());
  }

  /**
   * Inflated once in onCreate; removeFooterViews drops both before one is added, so the same
   * footer is not added twice.
   */
  private View footerOffline;
  private View footerNoResult;
  private void removeFooterViews()
  {
    if (eventListView != null) {
      eventListView.removeFooterView(footerOffline);
      eventListView.removeFooterView(footerNoResult);
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 0 comes from the playback screen. RESULT_OK with "lock" true marks the matching
    // video as locked and rebuilds its URL from the returned path. Result 1 is passed on to the
    // caller and closes this screen.
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        Bundle extras = data.getExtras();
        String f_name = extras.getString("name");
        String f_path = extras.getString("Fpath");
        long time = extras.getLong("event_time");
        boolean lock = extras.getBoolean("lock", false);
        Log.i("SmartDVR", "selectTime " + time);
        for (EventItem item : videoEvents) {
          if ((item.fileName.equals(f_name)) && (lock)) {
            item.locked = true;
            item.filePath = f_path;
            item.url = f_path.replace("A:", "http://" + Util.getDeciceIP()).replace(
              "\\", "/");
          }
        }
        if (eventAdapter != null) {
          eventAdapter.notifyDataSetChanged();
        }

      }else if(resultCode == 1){
        // Result 1 is forwarded with the returned extras, and exitWithResult then closes this
        // screen.
        Intent intent = new Intent().setClass(this,
      		  LiveViewActivity.class);
        if (data != null) {
          intent.putExtras(data.getExtras());
        }
        setResult(resultCode, intent);
        exitWithResult();
      }
    }

    // Request 3 comes from the photo viewer; RESULT_OK returns the name of a photo to drop from
    // the day lists. A day left empty leaves photosByDate at once, but its key leaves dateList
    // only after the loop, because removing from dateList inside this for-each would break the
    // iteration.
    if ((requestCode == 3) && (resultCode == RESULT_OK)) {
      String filename = data.getExtras().getString("filename");
      boolean isLastPhoto = false;
      String key="";
      for (String dayKey : dateList) {
        List<EventItem> dayPhotos = photosByDate.get(dayKey);
        for (int i =0;i<dayPhotos.size();i++){
        	if (dayPhotos.get(i).fileName.equals(filename)){
        	    dayPhotos.remove(i);
        	    Log.i("shen", "remove filename " +filename);
             }
        }
        if (dayPhotos.size() == 0) {
          photosByDate.remove(dayKey);
          key = dayKey;
          isLastPhoto = true;
          Log.d("shen", "item.size()  " + key);
        }
      }
      if (isLastPhoto) {
        dateList.remove(key);
      }

      // With no days left the no-result footer is shown; otherwise the adapter is set again and
      // notified so the grids are rebuilt.
      if (photosByDate.size() == 0) {
        photosByDate.clear();
        dateList.clear();
        showPhotoList();
      } else {
          Log.i("shen", "adapter filename " +filename);
          eventListView.setAdapter(eventAdapter);
          eventAdapter.notifyDataSetChanged();
        }
      }
    }
  /**
   * Wires the title bar, tabs, edit, search, download and delete controls, then creates the
   * adapter, thumbnail thread and footers. If the device is reachable it runs the first load. If
   * not, it shows the offline footer, disables search and sets the default range without fetching.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Keeps the screen on while this list is open.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    ActionBar bar = getActionBar();
    // Shows the custom title bar layout.
    bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    bar.setCustomView(R.layout.tutk_titlebar);

    TextView barTitle = findViewById(R.id.bar_text);
    barTitle.setVisibility(View.GONE);

    findViewById(R.id.bar_gallery).setVisibility(View.VISIBLE);

    // Registers this activity for onDeviceConnect and socketHandler for SocketHBModel messages.
    WiFiApService.setWifiApCallback(this);
    SocketHBModel.getSingleton().setEventHandler(socketHandler);

    // These title bar views sit in the action bar's custom view, so they can be found before
    // setContentView.
    editButton = findViewById(R.id.bar_right_btn);
    editButton.setText(getText(R.string.txt_edit));
    editButton.setTextColor(getResources().getColor(
      R.color.app_title));
    editButton.setVisibility(View.VISIBLE);
    // Leaving edit mode clears every selected flag and brings back the search button; entering it
    // shows download and delete instead. The tabs are disabled while editing so the mode cannot
    // change under a selection.
    editButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        if (editMode) {
          editButton.setText(getText(R.string.txt_edit));
          editMode = false;
          downloadButton.setVisibility(View.GONE);
          deleteButton.setVisibility(View.GONE);
          searchButton.setVisibility(View.VISIBLE);
          
          for (EventItem item : allEvents) {
            item.selected = false;
          }
        } else {
          editButton.setText(getText(R.string.btnCancle));
          editMode = true;
          searchButton.setVisibility(View.GONE);
          downloadButton.setVisibility(View.VISIBLE);
          deleteButton.setVisibility(View.VISIBLE);
        }

        eventAdapter.notifyDataSetChanged();

        videoTabButton.setEnabled(!editMode);
        photoTabButton.setEnabled(!editMode);
      }
    });
    videoTabButton = findViewById(R.id.bar_btn_photo);
    videoTabButton.setText(getText(R.string.txt_video));
    videoTabButton.setBackgroundResource(R.drawable.btn_photo);
    videoTabButton.setTextColor(getResources()
      .getColorStateList(R.color.txt_color_gallery));
    videoTabButton.setOnClickListener(new View.OnClickListener()
    {
      // Switches the mode before updateTabButtons so the video list is drawn, stops the thumbnail
      // thread, and fetches from the beginning with type 1 only while searchEnabled is true.
      public void onClick(View v) {
        currentMode = EventMode.VIDEO;
        updateTabButtons();
        if (imageDownloader != null) {
          imageDownloader.setIsEnd(true);
        }
        if (searchEnabled) {
          searchType = 1;
          reloadPending = false;
          refreshEventList(true, searchType + "");
        }
        
      }
    });
    photoTabButton = findViewById(R.id.bar_btn_video);
    photoTabButton.setText(getText(R.string.txt_photo));
    photoTabButton.setBackgroundResource(R.drawable.btn_photo_s);
    photoTabButton.setTextColor(getResources()
      .getColor(R.color.smartdvr_front_color));
    photoTabButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        currentMode = EventMode.PHOTO;
        updateTabButtons();
        // Each photo tab tap starts imageDownloader on a new Thread; the other handlers end it
        // with setIsEnd(true).
        new Thread(imageDownloader).start();
        if (searchEnabled) {
          searchType = 2;
          reloadPending = false;
          refreshEventList(true, searchType + "");
      }
      }
    });
    ImageButton leftButton = findViewById(R.id.bar_left_ibtn);
    leftButton.setVisibility(View.VISIBLE);
    leftButton.setBackgroundResource(R.drawable.tutk_btn_back);
    leftButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        exitWithResult();
      }
    });
    
    // Created hidden; each new load shows it and the first reply or the timeout hides it.
    progressDialog = new Custom_Prompt_Dialog(this, 
      getText(R.string.txt_date_reading));
    progressDialog.dismiss();

    currentMode = EventMode.VIDEO;
    setContentView(R.layout.rtsp_event_view);
    refreshLayout = findViewById(R.id.refresh_view);
    refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
    {
      // Pulling down only ends the spinner; pulling up calls refreshEventList without clearing,
      // which adds another reply's items to allEvents unless reloadPending is set.
      public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        pullToRefreshLayout.refreshFinish(0);
      }

      public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
      {
        EventListActivity.this.refreshEventList(false, searchType + "");
      }
    });
    wifiAdmin = new WifiAdmin(this);

    imageDownloader = new ImageDownloaderThread( EventListActivity.this);
    eventAdapter = new EventListAdapter(this);
    eventListView = findViewById(R.id.lstEventList);
    eventListView.setVerticalScrollBarEnabled(false);

    footerOffline = getLayoutInflater().inflate(
      R.layout.camera_is_offline, null);
    footerNoResult = getLayoutInflater().inflate(
      R.layout.no_result, null);

    maskLayout = findViewById(R.id.layoutMasking);

    searchPanel = findViewById(R.id.layoutSearch);
    // Consumes every touch so taps on the panel do not reach the views under it.
    searchPanel.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    screenButton = findViewById(R.id.btnScreen);
    screenButton.setOnClickListener(closeSearchListener);
    Button searchCancelBtn = findViewById(R.id.btnSearchCancel);
    searchCancelBtn.setOnClickListener(closeSearchListener);
    // The empty listener makes this button take taps without doing anything.
    Button nonSlipButton = findViewById(R.id.btnNonSlip);
    nonSlipButton.setOnClickListener(new  View.OnClickListener()
    {
      public void onClick(View v) {
      }
    });
    Button searchOkBtn = findViewById(R.id.btnSearchOK);
    searchOkBtn.setOnClickListener(searchOkListener);
    searchButton = findViewById(R.id.btnSearch);
    searchButton.setOnClickListener(showSearchListener);
    
    progressLayout = findViewById(R.id.progressBarLay);
    progressLayout.setVisibility(View.GONE);
    // Consumes touches so the list cannot be used while a delete or photo download shows this
    // overlay.
    progressLayout.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
       Log.d("shen", "onTouch");
        return true;
      }
    });
    downloadButton = findViewById(R.id.btnDownload);
    downloadButton.setVisibility(View.GONE);
    downloadButton.setOnClickListener(downloadClickListener);
    deleteButton = findViewById(R.id.btnDel);
    deleteButton.setVisibility(View.GONE);
    deleteButton.setOnClickListener(deleteClickListener);

    // The same reachability test that updateTabButtons uses.
    if ((LiveViewActivity.isConnected) || 
      (wifiAdmin.isDavWiFi() != -1)) {
      initDefaultSearch();
    } else {
      eventListView.addFooterView(footerOffline);
      eventListView.setAdapter(eventAdapter);
      searchButton.setEnabled(false);

      Calendar sTo = Calendar.getInstance();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",
      	Locale.US);
      try {
            sTo.setTime(formatter.parse("20160901000000"));
            searchStartMillis = sTo.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
      searchStopMillis = System.currentTimeMillis();
      Log.i("event", "not ");
    }

    searchWheelAdapter = new SearchTypeWheelAdapter(this);
    searchWheel = findViewById(R.id.wheelSearch);
    searchWheel.setViewAdapter(this.searchWheelAdapter);

    // Tracks the row under the wheel pointer; searchOkListener reads the wheel itself when OK is
    // tapped.
    searchWheel.addChangingListener(new OnWheelChangedListener()
    {
      public void onChanged(WheelView wheel, int oldValue, int newValue) {
        wheelIndex = newValue;
        searchWheelAdapter.notifyDataChangedEvent();
      }
    });
  }

  public enum EventMode
  {
    VIDEO, PHOTO
  }

  /**
   * One file on the device: time, mode, size in whole MB, name, device path, URL and lock state,
   * plus the UI flags selected and readState. timeText is only set by the string constructor;
   * getTimeText formats timeMillis instead.
   */
  public class EventItem
  {
    public static final int STATE_UNREAD = 0;
    public static final int STATE_READ = 1;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ALARM = 1;
    public static final int TYPE_MANUAL = 2;
    public static final byte NAME_SUFFIX_LENGTH = 18;
    public static final byte NAME_SUFFIX_LENGTH_ALT = 18;
    public long timeMillis;
    public EventMode mode;
    public int sizeMb;
    public int readState;
    private UUID uuid;
    public Drawable thumbnail;
    private String timeText;
    public boolean hidden;
    public boolean selected;
    public String fileName;
    private String filePath;
    private String url;
    public boolean locked;
    public File recordFolder;
    public String extraInfo;

    public EventItem(long aTimeMillis, EventMode aMode, int aReadState, int aSizeMb, String aFileName, String aFilePath, String aUrl, boolean aLocked) {
      uuid = UUID.randomUUID();
      hidden = false;
      selected = false;

      recordFolder = null;
      extraInfo = null;

      sizeMb = 0;

      timeMillis = aTimeMillis;
      mode = aMode;
      readState = aReadState;
      sizeMb = aSizeMb;
      fileName = aFileName;
      filePath = aFilePath;
      url = aUrl;
      locked = aLocked;
    }

    /**
     * Used by onEventsFetched; parseDate must return a date, because a null result makes getTime()
     * throw a NullPointerException.
     */
    public EventItem(String aTimeText, EventMode aMode, int aReadState, int aSizeMb, String aFileName, String aFilePath, String aUrl, boolean aLocked) {
      uuid = UUID.randomUUID();
      hidden = false;
      selected = false;

      recordFolder = null;
      extraInfo = null;

      sizeMb = 0;

      timeText = aTimeText;
      timeMillis = parseDate(aTimeText).getTime();
      mode = aMode;
      readState = aReadState;
      sizeMb = aSizeMb;
      fileName = aFileName;
      filePath = aFilePath;
      url = aUrl;
      locked = aLocked;
    }

    /**
     * These two constructors leave mode, fileName, filePath and url null and set only the time,
     * read state and, here, a thumbnail.
     */
    public EventItem(long aTimeMillis, int aReadState, Drawable aThumbnail) {
      uuid = UUID.randomUUID();
      hidden = false;
      selected = false;

      recordFolder = null;
      extraInfo = null;

      timeMillis = aTimeMillis;
      readState = aReadState;
      thumbnail = aThumbnail;
    }

    public EventItem(long aTimeMillis, int aReadState) {
      uuid = UUID.randomUUID();
      hidden = false;
      selected = false;

      recordFolder = null;
      extraInfo = null;

      timeMillis = aTimeMillis;
      readState = aReadState;
    }

    public String getId() {
      return uuid.toString();
    }

    /**
     * Formats timeMillis in the default zone as yyyy/MM/dd HH:mm:ss; callers split it on the space
     * to get the day and the time. The GMT calendar only holds the instant.
     */
    public String getTimeText() {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
      cal.setTimeInMillis(timeMillis);
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
      fmt.setTimeZone(TimeZone.getDefault());
      return fmt.format(cal.getTime());
    }

    public String toString() {
      return "";
    }

    /**
     * Tries yyyy/MM/dd HH:mm first, then yyyy/MM/dd HH:mm:ss, both in the default zone. The first
     * pattern also accepts text with seconds and stops before them, so their seconds are dropped.
     * A failed parse leaves pos's index at 0, so the second try starts from the beginning too; if
     * both fail the result is null.
     */
    public Date parseDate(String strDate)
    {
    	Date date=null;
      	Log.d("shen", "strDate = "+strDate);
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm",
            Locale.US);
          ParsePosition pos = new ParsePosition(0);
          date = formatter.parse(strDate, pos);
          if (date == null) {
              formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                      Locale.US);
              date = formatter.parse(strDate, pos);
          }
          return date;
    }

    /**
     * Creates the event folder under external storage if missing, with mkdir so its parent must
     * exist, and returns that folder joined with fileName.
     */
    public String getEventDirPath() {
      File eventDir = new File(Environment
        .getExternalStorageDirectory().getAbsolutePath() + "/event/");
      if (!eventDir.exists()) {
        eventDir.mkdir();
      }
      return eventDir.getPath() + "/" + fileName;
    }

    /**
     * Replaces the last eight characters of fileName with .MOV; for ABCDEFGH12345678 the tail
     * 12345678 is replaced, giving ABCDEFGH.MOV. String.replace changes every occurrence of that
     * tail text, and fileName needs at least eight characters.
     */
    public String getMovieFileName() {
      String type = fileName.substring(fileName.length() - 8, 
        fileName.length());
      Log.d("filename = ", type);
      return fileName.replace(type, ".MOV");
    }

    /**
     * Creates Record, then UID, then CH1 under external storage one level at a time, keeps the
     * last one in recordFolder and returns its absolute path.
     */
    public String getRecordFolderPath() {
      File BrandMainDir = new File(Environment
        .getExternalStorageDirectory().getAbsolutePath() + "/Record/");
      if (!BrandMainDir.exists()) {
        BrandMainDir.mkdir();
      }
      File file = new File(BrandMainDir.getAbsolutePath() + "/UID");
      if (!file.exists()) {
        file.mkdir();
      }

      this.recordFolder = new File(file.getAbsolutePath() + 
        "/CH1");
      if (!this.recordFolder.exists()) {
        Log.i("SmartDVR", 
          "folder_store " + this.recordFolder
          .mkdir());
      }
      return this.recordFolder.getAbsolutePath().toString();
    }
  }

  /**
   * Puts newer items first: the larger timeMillis sorts earlier. Comparing with == and < avoids
   * the overflow that casting a difference of two longs to int could give.
   */
  public static class DateDescComparator implements Comparator<EventItem> {
    public int compare(EventItem item1, EventItem item2) {

      if (item1.timeMillis == item2.timeMillis)
        return 0;
      if (item1.timeMillis < item2.timeMillis)
        return 1;
      return -1;
    }
  }

  /**
   * Fills one day's grid in PHOTO mode from that day's list in photosByDate. Each cell shows a
   * thumbnail from the local thumbnail folder, or queues a fetch with imageDownloader. A tap opens
   * or downloads the photo, or toggles its selection in edit mode.
   */
  public class PhotoGridAdapter extends BaseAdapter
  {
    private List<EventItem> events = 
    new ArrayList<EventItem>();
    private Context context;
    private LayoutInflater inflater;

    public PhotoGridAdapter(Context context)
    {
      this.inflater = LayoutInflater.from(context);
      this.context = context;
    }

    public PhotoGridAdapter(Context context, List<EventItem> list) {
      this.inflater = LayoutInflater.from(context);
      this.context = context;
      this.events = list;
    }

    public int getCount() {
      return this.events.size();
    }

    public Object getItem(int position) {
      return null;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
      View view;
      PhotoViewHolder holder;
      // A recycled convertView keeps its holder in the tag, so only new cells inflate the layout.
      final EventListActivity.EventItem event = events.get(position);
      if (convertView == null)
      {
        view = new RelativeLayout(this.context);

        holder = new PhotoViewHolder();
        View inflatedView = inflater.inflate(
          R.layout.gridview_photo_item, null);
        
        ((RelativeLayout)view).addView(inflatedView);
        
        holder.typeIcon = view.findViewById(R.id.image_eventtype);
        holder.videoImage = view
          .findViewById(R.id.video_image);

        holder.timeText = view.findViewById(R.id.text_time);
        holder.timeText.setVisibility(View.GONE);
        view.setTag(holder);
      }
      else
      {
          view = convertView;
          holder = ((PhotoViewHolder)view.getTag());
      }

      if (holder.videoImage != null) {
          final PhotoViewHolder captured = holder;
          // Photo thumbnails are looked up by the bare file name, while video rows add .jpg to it.
          File thumbnail = new File(Util.local_thumbnail_path + "/" + event.fileName);
        if (!thumbnail.exists())
        {
          Log.d("shen ", "addImageDown");
          imageDownloader.addImageDown(holder.videoImage, event.url, event.fileName);
        }
        else {
          com.tutk.utils.AsyncImageLoader imageLoader = EventListActivity.this.imageLoader;
          // The returned bitmap is set now, and the callback sets the image again through
          // captured, which holds this cell's holder.
          Bitmap bitmap = imageLoader.loadBitmap(thumbnail.getAbsolutePath(), new com.tutk.utils.AsyncImageLoader.ImageCallback()
          {
            public void imageLoaded(Bitmap bitmap) {
            	captured.videoImage.setImageDrawable(new BitmapDrawable(EventListActivity.this.getResources(), bitmap));
            }
          });
          holder.videoImage.setImageBitmap(bitmap);
        }

        holder.videoImage.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v) {
            // Outside edit mode, a photo missing from the local photo folder asks to be
            // downloaded, and one already there opens EventPhotoViewerActivity with request code
            // 3; onActivityResult uses its result to drop the photo. In edit mode the tap makes
            // this the only selected item, or clears it.
            if (!editMode) {
              File file = new File(Util.local_photo_path + "/" + event.fileName);
              if (!file.exists()) {
                Custom_OkCancle_Dialog dlg = 
                  new Custom_OkCancle_Dialog(
                  EventListActivity.this, 
                  EventListActivity.this.getString(R.string.txt_confirm_download_photo));

                dlg.setCanceledOnTouchOutside(false);
                Window window = dlg.getWindow();
                if (window != null) {
                  window.setWindowAnimations(
                    R.style.setting_dailog_animstyle);
                }

                dlg.show();
                Custom_OkCancle_Dialog.SetDialogListener(new Custom_OkCancle_Dialog.OkCancelListener() {
                  public void onOk() {
                  	imageDownloader.setIsEnd(true);
                    selectedEvent = event;
                    downloadSelectedEvent();
                  }

                  public void onCancel() {
                  }
                });
              } else {
              	imageDownloader.setIsEnd(true);
                Intent intent = new Intent(
                  EventListActivity.this, 
                  EventPhotoViewerActivity.class);
                Bundle bd = new Bundle();
                bd.putString("filename", event.fileName);
                bd.putString("fpath", event.filePath);
                bd.putString("url", event.url);
                // timeText is set only by the string constructor, which onEventsFetched uses for
                // every fetched item.
                bd.putString("time", event.timeText);
                intent.putExtras(bd);
                EventListActivity.this
                  .startActivityForResult(intent, 3);
                EventListActivity.this.overridePendingTransition(
                  R.anim.push_left_in, 
                  R.anim.push_left_out);
              }
            } else {
              for (EventListActivity.EventItem n : allEvents) {
                if (n != event) {
                  n.selected = false;
                }
              }
              event.selected = (!event.selected);
              eventAdapter.notifyDataSetChanged();
            }
          }
        });
        if (holder.typeIcon != null) {
          if (event.selected)
            holder.typeIcon.setVisibility(View.VISIBLE);
          else {
            holder.typeIcon.setVisibility(View.GONE);
          }
        }
        if (holder.timeText != null) {
          String[] timeArray = event.getTimeText().split(" ");
          // Keeps the first five characters of the HH:mm:ss part, so 14:05:09 shows as 14:05.
          holder.timeText.setText(timeArray[1].substring(0, 5));
        }
      }

      return view;
    }

    public final class PhotoViewHolder
    {
      public ImageView videoImage;
      public ImageView typeIcon;
      public TextView timeText;

      public PhotoViewHolder()
      {
      }
    }
  }

  private final class ChannelViewHolder
  {
    public TextView channelText;
    public GridView grid;

    private ChannelViewHolder()
    {
    }
  }

  private final class EventViewHolder
  {
    public TextView timeText;
    public TextView fileNameText;
    public TextView fileSizeText;
    public TextView dateText;
    public View dateDivider;
    public ImageView typeIcon;
    public ImageView thumbnailView;
    public ImageView playIcon;
    public ImageView lockIcon;
    public RelativeLayout eventLayout;
    public RelativeLayout itemLayout;

    private EventViewHolder()
    {
    }
  }

  /**
   * Outer list adapter: in VIDEO mode one row per videoEvents item, in PHOTO mode one row per
   * dateList day holding a grid of that day's photos.
   */
  public class EventListAdapter extends BaseAdapter
  {
    private LayoutInflater inflater;

    public EventListAdapter(Context context)
    {
      this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
      return currentMode == EventMode.VIDEO ? videoEvents.size() : dateList.size();
    }

    public Object getItem(int position) {
      return currentMode == EventMode.VIDEO ? videoEvents.get(position) : dateList.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      if (currentMode == EventMode.VIDEO) {
    	  EventItem item = videoEvents.get(position);
    	  EventItem preItem = null;
        // The previous video decides whether this row shows the date header: it appears on the
        // first row and wherever the day changes, which relies on the newest-first sort.
        if (position -1 >=0){
          preItem = videoEvents.get(position-1);
        }
        view = this.inflater.inflate(
          R.layout.rtsp_event_listview_item, null);
        EventViewHolder holder = new EventViewHolder();
        holder.timeText = view.findViewById(R.id.time);
        holder.eventLayout = view.findViewById(R.id.eventLayout);

        holder.dateText = view.findViewById(R.id.show_time);
        holder.dateDivider = view.findViewById(R.id.view_0);

        holder.typeIcon = view.findViewById(R.id.image_eventtype);
        holder.thumbnailView = view.findViewById(R.id.imageView);

        holder.playIcon = view.findViewById(R.id.imageview_2);

        holder.fileNameText = view.findViewById(R.id.tv_fname);
        holder.fileSizeText = view.findViewById(R.id.tv_fsize);
        holder.lockIcon = view.findViewById(R.id.image_lock);

        holder.itemLayout = view.findViewById(R.id.relative);
        holder.itemLayout.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View view) {
            if (!editMode) {
              // Rows with readState 2 do nothing when tapped and hide eventLayout. Other rows are
              // marked read and open EventPlayback2Activity with request code 0; onActivityResult
              // applies the returned lock state.
              if (item.readState != 2) {
                item.readState = EventItem.STATE_READ;
                Bundle bundle = new Bundle();
                bundle.putLong("event_time", 
                  item.timeMillis);
                bundle.putString("name", 
                  item.fileName);
                bundle.putString("url", item.url);
                bundle.putBoolean("lock", 
                  item.locked);
                bundle.putString("Fpath", item.filePath);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(EventListActivity.this,
                		EventPlayback2Activity.class);
                EventListActivity.this.startActivityForResult(
                  intent, 0);
              }
            } else {
              for (EventListActivity.EventItem n : videoEvents)
                if (n != item) {
                  n.selected = false;
                }
              item.selected = (!item.selected);
              eventAdapter.notifyDataSetChanged();
            }
          }

        });
        if (holder.typeIcon != null) {
          // The selection icon takes clicks only in edit mode; its click makes this the only
          // selected video, or clears it.
          holder.typeIcon.setEnabled(editMode);

          holder.typeIcon.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v) {
              for (EventListActivity.EventItem n : videoEvents)
                if (n != item) {
                  n.selected = false;
                }
              item.selected = (!item.selected);
              eventAdapter.notifyDataSetChanged();
            }

          });
          if (item.selected){
            holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_ablum_select));
          }else{
            holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.bg_dot_select));

          }
        }
        
        // Video thumbnails are named after the file plus .jpg; without one the play icon is
        // hidden.
        File f = new File(Util.local_thumbnail_path + "/" + item.fileName + ".jpg");

        if (!f.exists()) {
          holder.playIcon.setVisibility(View.GONE);
        }
        else {
          BitmapFactory.Options op = new BitmapFactory.Options();
          // A sample size of 4 decodes at a quarter of the width and height, 1/16 of the pixels.
          op.inSampleSize = 4;
          Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), op);
          // After a failed decode the same decode is tried again up to getCount() times.
          if (bmp == null) {
            for (int i = getCount() - 1; i >= 0; i--) {
              bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), op);
              if (bmp != null)
                break;
            }
          }
          if (bmp != null) {
            // Crops a centred square whose side is the height: a 320x180 bitmap gives x offset
            // (320 - 180) / 2 = 70 and a 180x180 square. Width must be at least the height, or the
            // negative x makes createBitmap throw.
            int w = bmp.getHeight();
            Bitmap bm = Bitmap.createBitmap(bmp, (bmp.getWidth() - w) / 2, 
              0, w, w);
            BitmapDrawable bd = new BitmapDrawable(
              getResources(), bm);
            holder.playIcon.setVisibility(View.GONE);
            holder.thumbnailView.setImageDrawable(bd);
          }
        }
        
        if (item.getTimeText().contains(" ")) {
          String[] timeArray = item.getTimeText().split(" ");
          if ( preItem != null){
            String preDate =preItem.getTimeText().split(" ")[0];
            if ((preDate!=null)&&(preDate.equals(timeArray[0]))){
              holder.dateDivider.setVisibility(View.GONE);
              holder.dateText.setVisibility(View.GONE);
              holder.dateText.setText(timeArray[0]);
            } else{
              holder.dateDivider.setVisibility(View.VISIBLE);
              holder.dateText.setVisibility(View.VISIBLE);
              holder.dateText.setText(timeArray[0]);
            }
          }else{
            holder.dateDivider.setVisibility(View.VISIBLE);
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(timeArray[0]);
          }


          // With three space-separated parts the last two are shown together; otherwise the time
          // is cut to its first five characters, HH:mm.
          if (timeArray.length==3){
            String timeText =timeArray[1] + " "+timeArray[2];
            holder.timeText.setText(timeText);
          }else{
            holder.timeText.setText(timeArray[1].substring(0, 5));
          }
        }
        if (holder.lockIcon != null) {
          holder.lockIcon.setVisibility(View.GONE);
          
          if (item.locked) {
            holder.lockIcon.setVisibility(View.VISIBLE);
          }

          
          // Asks to confirm the unlock, then sends the URL-encoded device path from a worker
          // thread. A reply whose parsed status is "0" gives the new path: it clears locked and
          // rebuilds the URL the same way onEventsFetched does. The toast on the UI thread reports
          // success or failure from the locked flag.
          holder.lockIcon.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v) {
              String dlg = EventListActivity.this.getString(R.string.txt_video_unlock);
              Custom_OkCancle_Dialog okCanclePopDialog = 
                new Custom_OkCancle_Dialog(
                EventListActivity.this, dlg);

              okCanclePopDialog.setCanceledOnTouchOutside(false);
              okCanclePopDialog.getWindow().setWindowAnimations(
                R.style.setting_dailog_animstyle);
              okCanclePopDialog.show();
              Custom_OkCancle_Dialog.SetDialogListener(new Custom_OkCancle_Dialog.OkCancelListener() {
                public void onOk() {
                  new Thread(new Runnable() {
                    public void run() {
                      String fname = null;
                      try {
                        fname = URLEncoder.encode(item.filePath, "ISO-8859-1");
                      } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                      }
                      String reply = NovatekAPI.PaymentAPI_Contract(8011, new String[] { fname }, false);

                      if (reply != null) {
                        ParseResult objResult = XmlParser.parse(
                          new ByteArrayInputStream(reply.getBytes()));
                        if ((objResult != null) && 
                          (objResult.getStatus().equals("0"))) {
                          item.filePath = objResult.getString();
                          item.locked = false;
                          String httpPath = item.filePath.replace(
                            "A:", "http://" + Util.getDeciceIP());
                          item.url = httpPath.replace("\\", "/");
                        }
                      }

                      runOnUiThread(new Runnable() {
                        public void run() {
                          if (!item.locked)
                            Toast.makeText(EventListActivity.this, 
                              getString(R.string.txt_success_unlock), Toast.LENGTH_SHORT).show();
                          else {
                            Toast.makeText(EventListActivity.this, 
                              getString(R.string.txt_fail_unlock), Toast.LENGTH_SHORT).show();
                          }
                          eventAdapter.notifyDataSetChanged();
                        }
                      });
                    }
                  })
                    .start();
                }

                public void onCancel() {
                }
              });
            }
          });
        }
        if (holder.fileNameText != null) {
          holder.fileNameText.setText(item.getMovieFileName());
        }
        if (holder.fileSizeText != null) {
          // sizeMb is whole megabytes rounded down in onEventsFetched.
          holder.fileSizeText.setText(item.sizeMb + "MB");
        }
        if (holder.eventLayout != null) {
          holder.eventLayout.setVisibility(item.readState != 2 ? View.VISIBLE : View.GONE);
        }

        // State 0 shows the row bold in the unread colour; any other state uses normal text and
        // the read colour.
        if (item.readState == EventListActivity.EventItem.STATE_UNREAD) {
          holder.timeText.setTypeface(null, Typeface.BOLD);
          holder.timeText.setTextColor(getResources().getColor(
            R.color.event_unreaded));

          holder.fileNameText.setTypeface(null, Typeface.BOLD);
          holder.fileNameText.setTextColor(getResources().getColor(
            R.color.event_unreaded));

          holder.fileSizeText.setTextColor(getResources().getColor(
            R.color.event_unreaded));
        } else {
          holder.timeText.setTypeface(null, Typeface.NORMAL);
          holder.timeText.setTextColor(getResources().getColor(
            R.color.event_readed));

          holder.fileNameText.setTypeface(null, Typeface.NORMAL);
          holder.fileNameText.setTextColor(getResources().getColor(
            R.color.event_readed));

          holder.fileSizeText.setTypeface(null, Typeface.NORMAL);
          holder.fileSizeText.setTextColor(getResources().getColor(R.color.event_readed));
        }
      } else {
    	  // Each day row builds a new PhotoGridAdapter over that day's list from photosByDate and
    	  // sets the grid's id to the row position.
    	  final String date = dateList.get(position);
        view = inflater.inflate(R.layout.listview_gallery_channel, null);
        
        ChannelViewHolder holder = new ChannelViewHolder();
        holder.channelText = view.findViewById(R.id.txtChannel);
        holder.channelText.setVisibility(View.GONE);
        holder.grid = view.findViewById(R.id.gridview);

        holder.channelText.setText(date);
        holder.channelText.setVisibility(View.VISIBLE);

        PhotoGridAdapter adapter = new PhotoGridAdapter(
          EventListActivity.this, photosByDate.get(date));

        holder.grid.setId(position);
        holder.grid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
      }
      return view;
    }

    /**
     * Reports positions as disabled whenever the list for the current mode is empty.
     */
    public boolean isEnabled(int position) {
      if ((currentMode == EventMode.VIDEO ? 
        videoEvents.size() : dateList.size()) == 0) {
        return false;
      }
      return super.isEnabled(position);
    }
  }

  /**
   * Runs one query on a background thread and turns the reply into EventItems on the main thread.
   * The arguments are start and end in seconds, then either null (plain range query) or a count
   * and a type.
   */
  class EventListFetchTask
    extends AsyncTask<String, Integer, String>
  {
    EventListFetchTask()
    {
    }

    protected String fetchEvents(String... eventParams) {
      if (needModeChange) {
        NVTKitModel.changeMode(2);
        needModeChange = false;
      }

      String response = null;
      // A third argument selects the typed query first. A reply containing "-256" falls back to
      // the plain range query and sets the same three flags searchEvents sets, so later pulls and
      // tab taps do not fetch again.
      if (eventParams[2] != null) {
        response = NovatekAPI.PaymentAPI_Contract(8021, 
          new String[] { eventParams[0], eventParams[1], 
          eventParams[2], eventParams[3] }, 
          false);

        if (response != null && response.contains("-256")) {
          reloadPending = true;
          resultsReady = false;
          searchEnabled = false;

          response = NovatekAPI.PaymentAPI_Contract(8013, 
            new String[] { eventParams[0], 
            eventParams[1] }, false);
        }
      } else {
        response = NovatekAPI.PaymentAPI_Contract(8013, 
          new String[] { eventParams[0], 
          eventParams[1] }, false);
      }

      return response;
    }

    protected void onFetchProgress(Integer[] progress)
    {
    }

    /**
     * Only a non-null reply posts MSG_EVENTS_LOADED; after a null one, loading stays set until
     * timeoutRunnable clears it.
     */
    protected void onEventsFetched(String result) {
      if (result != null) {
        ParseResult objStatus = 
          XmlParser.parseData(
          new ByteArrayInputStream(result.getBytes()));
        Log.d("XML Response My", result);
        if ((objStatus != null) && (objStatus.getFileItemList() != null)) {
          for (int i = 0; i < objStatus.getFileItemList().size(); i++)
          {
            // Items whose FLAG is "1" are not listed and set reloadPending.
            if (objStatus.getFileItemList().get(i).FLAG.equals("1")) {
              reloadPending = true;
            } else {
            	EventMode type = EventMode.VIDEO;
              boolean locked = false;

              // Names containing the word JPG become photos and paths containing the word RO are
              // locked; the URL is built by swapping the A: prefix for the device address and
              // backslashes for slashes.
              if (Util.isContainExactWord(objStatus.getFileItemList().get(i).NAME, "JPG")) {
                type = EventMode.PHOTO;
              }

              if (Util.isContainExactWord(objStatus.getFileItemList().get(i).FPATH, "RO")) {
                locked = true;
              }

              String httpFPath = 
                objStatus.getFileItemList()
                .get(i).FPATH.replace("A:", "http://" + Util.getDeciceIP());
              String fURL = httpFPath.replace("\\", "/");
              
              // SIZE is in bytes and must fit an int, or parseInt throws; two integer divisions by
              // 1024 round down, so 5,767,168 gives 5.
              int fsize = Integer.parseInt(objStatus.getFileItemList().get(i).SIZE)/1024/1024;
              // Items are added at the front of allEvents; the sort in uiHandler fixes the final
              // order.
              allEvents.add(0, new EventItem(objStatus.getFileItemList().get(i).TIME, type, 0, fsize, objStatus.getFileItemList().get(i).NAME, objStatus.getFileItemList().get(i).FPATH, fURL, locked));
            }
            

          }
        }
        Bundle bd = new Bundle();
        Message msg = EventListActivity.this.uiHandler.obtainMessage();
        msg.what = MSG_EVENTS_LOADED;
        msg.setData(bd);
        EventListActivity.this.uiHandler.sendMessage(msg);
      }
    }

    protected String doInBackground(String[] arg) {
      return fetchEvents(arg);
    }

    protected void onProgressUpdate(Integer[] values) {
      onFetchProgress(values);
    }

    protected void onPostExecute(String result) {
      onEventsFetched(result);
    }
  }

  /**
   * Downloads one URL into the file that localEventFile picks for the name, publishing the percent
   * and the byte count as strings. downloading goes true when work starts and false on
   * cancelDownload or an error. The loop checks it before writing each block, and the finally
   * block deletes the file when it ended false.
   */
  class DownloadTask
    extends AsyncTask<String, String, String>
  {
    boolean downloading = false;
    String fileName;

    DownloadTask()
    {
    }

    protected String downloadFile(String[] strArgs) {
      int count = 0;

      this.fileName = strArgs[1];
      this.downloading = true;
      InputStream input = null;
      OutputStream output = null;
      try {
        URL url = new URL(strArgs[0]);
        URLConnection connection = url.openConnection();
        connection.connect();

        int lengthOfFile = connection.getContentLength();

        input = 
          new BufferedInputStream(connection.getInputStream(), 8192);

        // The stream is open before the name is checked; a rejected name closes it and ends like
        // any other error.
        File target = localEventFile(this.fileName);
        if (target == null) {
          input.close();
          throw new IOException("Invalid file name: " + this.fileName);
        }
        output = new FileOutputStream(target);

        byte[] data = new byte[1024];
        long total = 0L;
        // Reads 1 KB at a time; cancelDownload takes effect at the next block, which is then not
        // written.
        while ((count = input.read(data)) != -1) {
          if (!this.downloading) {
            break;
          }
          total += count;

          // Percent is bytes so far times 100 over the content length; with 1,024,000 of 2,048,000
          // bytes read it publishes "50" and "1024000".
          publishProgress(new String[] { (int)(total * 100L / lengthOfFile) + "", 
            total + "" });

          output.write(data, 0, count);
        }

        // Sent once the loop ends, by end of stream or by a cancel, before the flush and close.
        EventListActivity.this.uiHandler.sendEmptyMessage(MSG_DOWNLOAD_DONE);

        output.flush();

        output.close();
        input.close();
      } catch (Exception e) {
        Log.e("Error: ", e.toString());
        this.downloading = false;
        // a failed download ends as a done one does, so the photo overlay goes too
        EventListActivity.this.uiHandler.sendEmptyMessage(MSG_DOWNLOAD_DONE);
      }
      finally {
        try {
          if (input != null) input.close();
          if (output != null) output.close();
        } catch (IOException ignored) {
        }
        // a cancelled or failed download leaves no partial file behind
        if (!this.downloading) {
          File file = localEventFile(this.fileName);
          if (file != null && file.exists())
            file.delete();
        }
      }
      return null;
    }

    /**
     * Only clears the flag; the loop stops at its next block and the finally block removes the
     * partial file.
     */
    public void cancelDownload() {
      this.downloading = false;
    }

    /**
     * Closes the video progress dialog; photo downloads have no dialog, and their overlay is
     * hidden by MSG_DOWNLOAD_DONE.
     */
    protected void onDownloadFinished(String status) {
      if (EventListActivity.this.ced != null)
        EventListActivity.this.ced.dismiss();
    }

    /**
     * strArr holds the percent and the byte count, parsed back to ints for the dialog.
     */
    protected void onDownloadProgress(String[] strArr) {
      if (EventListActivity.this.ced != null)
        EventListActivity.this.ced.updateStatus(
          Integer.parseInt(strArr[0]), 
          Integer.parseInt(strArr[1]));
    }

    public boolean isDownloading()
    {
      return this.downloading;
    }

    protected String doInBackground(String[] arg0)
    {
      return downloadFile(arg0);
    }

    protected void onPostExecute(String arg0) {
      onDownloadFinished(arg0);
    }

    protected void onPreExecute() {
      super.onPreExecute();
    }

    protected void onProgressUpdate(String[] values) {
      onDownloadProgress(values);
    }
  }

  /**
   * Called back when the device connects; switches its mode with changeMode(2) again each time.
   */
  public void onDeviceConnect()
  {
    NVTKitModel.changeMode(2);
  }

  /**
   * With the search panel open, Back only slides the panel out, as closeSearchListener does, and
   * returns false. Otherwise exitWithResult runs and the key also goes to the default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean ret = false;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
    	if (searchPanelShown) {
    	      screenButton.setEnabled(false);
    	  	   searchPanelShown = false;
    	      Animation animation = AnimationUtils.loadAnimation(
    	      		EventListActivity.this,
    	        R.anim.bottombar_slide_hide);
    	      animation.setAnimationListener(new Animation.AnimationListener() {
    	        public void onAnimationStart(Animation arg0) {
    	        }

    	        public void onAnimationRepeat(Animation animation) {
    	        }

    	        public void onAnimationEnd(Animation animation) {
    	          EventListActivity.this.setMaskVisible(false);
    	        }
    	      });
    	      searchPanel.startAnimation(animation);
    	      searchPanel.setVisibility(View.GONE);
    	      break;
    	}
      exitWithResult();
      // falls through to the default key handling
    default:
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }

  /**
   * Stops any running download and the thumbnail thread when the activity is destroyed.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    exitWithResult();
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onResume()
  {
    super.onResume();
    
  }

  /**
   * Leaving the screen cancels a running download, closes its dialog and posts
   * MSG_DOWNLOAD_STOPPED so the partial file is removed.
   */
  protected void onPause()
  {
	   if (downloadTask != null) {
		      if (downloadTask.isDownloading()) {
		        downloadTask.cancelDownload();
		        if (ced != null)
		            ced.dismiss();
		        uiHandler.sendEmptyMessage(MSG_DOWNLOAD_STOPPED);
		      }
		    }
    super.onPause();
  }

  protected void onStop()
  {
    super.onStop();
  }
}
