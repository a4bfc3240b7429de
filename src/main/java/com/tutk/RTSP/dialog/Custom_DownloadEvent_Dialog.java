/*
 * A title-less dialog that shows a message, a progress bar and a status line. init fills in the
 * starting progress and the size; updateStatus fills in the running percent and byte count. The
 * listener is a static field, so the last one set serves every instance, and it is read at each
 * event.
 */
package com.tutk.RTSP.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tutk.Kalay.R;

/**
 * A download's progress. Its Cancel button calls onCancel(); the back key or a touch outside calls
 * onDismiss(). A dismiss() from code calls neither.
 */
public class Custom_DownloadEvent_Dialog extends Dialog {
  private static DownloadDialogListener downloadDialogListener;
  private ProgressBar progressBar;
  private TextView statusText;

  public interface DownloadDialogListener {
    void onCancel();

    void onDismiss();
  }

  public Custom_DownloadEvent_Dialog(Context context, String message) {
    super(context);
    // Android requires window features to be requested before setContentView and throws otherwise.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_download);
    ((TextView) findViewById(R.id.txtMessage)).setText(message);
    progressBar = findViewById(R.id.progressBar);
    statusText = findViewById(R.id.txtStatus);
    findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (downloadDialogListener != null) {
          downloadDialogListener.onCancel();
        }
        // dismiss does not run the cancel listener, so the button does not also report onDismiss.
        dismiss();
      }
    });
    setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        if (downloadDialogListener != null) {
          downloadDialogListener.onDismiss();
        }
      }
    });
  }

  public static void SetDialogListener(DownloadDialogListener listener) {
    downloadDialogListener = listener;
  }

  public void init(int sizeMb, int progress) {
    progressBar.setProgress(progress);
    statusText.setText(getContext().getString(R.string.txt_download_size, sizeMb));
  }

  public void updateStatus(int percent, int bytes) {
    progressBar.setProgress(percent);
    statusText.setText(getContext().getString(R.string.txt_download_status, percent, bytes));
  }
}
