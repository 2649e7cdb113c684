/*
 * Builds and shows an AlertDialog from the caller's texts, an optional icon and an optional
 * inflated content layout. It routes button presses and cancels back to a DialogListener, tagged
 * with the caller's dialog id. The two shorter overloads fill in defaults: no neutral button, no
 * custom content and the plain colour style. Both funnel into showDialogWithOptions, which does
 * all the work. The dialog is already showing when it is returned, so callers can keep it to
 * dismiss it later.
 */
package com.velvovia.vpn.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import free.vpn.unblock.proxy.hinduvpn.R;

public class DialogHelper {

  public static Dialog showDialog(Context context, final int dialogId, String title, String msg,
      String positiveButtonText, String cancelButtonText, int iconResId,
      final DialogListener listener) {
    // Null neutral text makes TextUtils.isEmpty skip the neutral button further down.
    return showDialog(context, dialogId, title, msg, positiveButtonText, cancelButtonText, null,
        iconResId, listener);
  }

  public static Dialog showDialog(Context context, final int dialogId, String title, String msg,
      String positiveButtonText, String cancelButtonText, String neutralButtonText, int iconResId,
      final DialogListener listener) {
    // A content resource of 0 means no custom view is inflated, and false selects the style that
    // colours both buttons green.
    return showDialogWithOptions(context, dialogId, title, msg, positiveButtonText,
        cancelButtonText, neutralButtonText, iconResId, listener, 0, false);
  }

  /**
   * Every callback reports the caller's dialogId, so one listener can serve several dialogs. The
   * negative button and a cancel (back key or touch outside) both reach onCancel, so the listener
   * cannot tell them apart. A null listener is allowed and silences all callbacks.
   */
  public static Dialog showDialogWithOptions(Context context, final int dialogId, String title, String msg,
                                             String positiveButtonText, String cancelButtonText, String neutralButtonText, int iconResId,
                                             final DialogListener listener, int contentResId, boolean isBonusStyle) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(title);
    builder.setMessage(msg);

    // 0 stands for "no icon"; contentResId below uses the same convention.
    if (iconResId != 0) {
      builder.setIcon(iconResId);
    }

    if (contentResId != 0) {
      // The layout is inflated with a null parent, so layout params on its root element are not
      // applied.
      View contentView = LayoutInflater.from(context).inflate(contentResId, null);
      builder.setView(contentView);
    }

    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) {
          listener.onCancel(dialogId);
        }
      }
    });

    // Each button is added only for non-empty text, so passing null or "" leaves that button out.
    if (!TextUtils.isEmpty(positiveButtonText)) {
      builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          if (listener != null) {
            listener.onPositiveClick(dialogId);
          }
        }
      });
    }

    if (!TextUtils.isEmpty(cancelButtonText)) {
      builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          if (listener != null) {
            listener.onCancel(dialogId);
          }
        }
      });
    }

    if (!TextUtils.isEmpty(neutralButtonText)) {
      builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (listener != null) {
            listener.onNeutralClick(dialogId);
          }
        }
      });
    }

    AlertDialog dialog = builder.show();
    // A touch outside the dialog now cancels it, which fires the OnCancelListener above and so
    // reaches listener.onCancel.
    dialog.setCanceledOnTouchOutside(true);

    // Bonus style keeps the positive button green but greys the negative one; the neutral button
    // is recoloured in neither style.
    if (isBonusStyle) {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.dialog_highlight_green));
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(android.R.color.darker_gray));
    } else {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.dialog_highlight_green));
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.dialog_highlight_green));
    }

    return dialog;
  }

  /**
   * All three methods must be implemented, even by a listener whose dialogs never show a neutral
   * button.
   */
  public static interface DialogListener {

    public void onPositiveClick(int dialogId);

    public void onCancel(int dialogId);

    public void onNeutralClick(int dialogId);
  }
}
