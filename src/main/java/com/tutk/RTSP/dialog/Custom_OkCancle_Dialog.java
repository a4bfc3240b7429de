/*
 * A title-less question dialog whose OK and Cancel buttons each report to the static listener, if
 * one is set, and then close the dialog. Because the listener is read at the click, setting it
 * after the dialog is built still works, and setting it again replaces it for dialogs that are
 * already open.
 */
package com.tutk.RTSP.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tutk.Kalay.R;

/**
 * A question with OK and Cancel. The listener is shared by all instances and read at the click.
 */
public class Custom_OkCancle_Dialog extends Dialog {
  private static OkCancelListener okCancelListener;

  public interface OkCancelListener {
    void onOk();

    void onCancel();
  }

  public Custom_OkCancle_Dialog(Context context, String message) {
    super(context);
    // Must come before setContentView, as Android requires for window features.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_ok_cancel);
    ((TextView) findViewById(R.id.txtMessage)).setText(message);
    findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (okCancelListener != null) {
          okCancelListener.onOk();
        }
        dismiss();
      }
    });
    findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (okCancelListener != null) {
          okCancelListener.onCancel();
        }
        dismiss();
      }
    });
  }

  public static void SetDialogListener(OkCancelListener listener) {
    okCancelListener = listener;
  }
}
