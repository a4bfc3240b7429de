/*
 * A title-less dialog that only shows the given message in the dialog_prompt layout, with no
 * buttons or listener.
 */
package com.tutk.RTSP.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.tutk.Kalay.R;

/**
 * A spinner with a message, shown while a list loads.
 */
public class Custom_Prompt_Dialog extends Dialog {

  public Custom_Prompt_Dialog(Context context, CharSequence message) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_prompt);
    ((TextView) findViewById(R.id.txtMessage)).setText(message);
  }
}
