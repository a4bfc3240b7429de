/*
 * A title-less dialog with a message and one button labelled with okText; pressing it informs the
 * static listener, when one is set, and closes the dialog.
 */
package com.tutk.RTSP.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tutk.Kalay.R;

/**
 * A message with one button. The listener, shared by all instances, runs on OK when set.
 */
public class Custom_Ok_Dialog extends Dialog {
  private static DialogListener dialogListener;

  public interface DialogListener {
    void onOk();
  }

  public Custom_Ok_Dialog(Context context, String message, String okText) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_ok);
    ((TextView) findViewById(R.id.txtMessage)).setText(message);
    Button ok = findViewById(R.id.btnOK);
    ok.setText(okText);
    ok.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (dialogListener != null) {
          dialogListener.onOk();
        }
        dismiss();
      }
    });
  }

  /**
   * Replaces the listener for every instance, including open ones; with null, OK only closes the
   * dialog.
   */
  public static void registDialogListener(DialogListener listener) {
    dialogListener = listener;
  }
}
