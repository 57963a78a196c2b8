/*
 * Shows an update prompt with a caller-supplied message and a button that opens this app's store
 * page. Constructing the object builds and shows the dialog. The dialog ignores back presses and
 * outside taps, and a forced update also hides the cancel button, which leaves the store button as
 * the only action.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

class UpdateDialog {
    UpdateDialog(Context context, boolean isForceUpdate, String message) {
        final Dialog mDialog = new Dialog(context, R.style.popupDialog);
        mDialog.setContentView(R.layout.dialog_update);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // A fresh LayoutParams replaces the window's attributes and sizes the dialog to 80 percent
        // of the screen width and half its height; for example, a 1080 by 1920 screen gives 864 by
        // 960 pixels.
        WindowManager.LayoutParams dialogWindowParams = new WindowManager.LayoutParams();
        dialogWindowParams.width = (int) (screenWidth * 0.8f);
        dialogWindowParams.height = (int) (screenHeight * 0.50f);

        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setAttributes(dialogWindowParams);
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tv_message = mDialog.findViewById(R.id.tv_message);
        tv_message.setText(message);

        TextView tv_positive = mDialog.findViewById(R.id.tv_positive);
        TextView tv_cancel = mDialog.findViewById(R.id.tv_cancel);
        if (isForceUpdate) {
            tv_cancel.setVisibility(View.GONE);
        } else {
            tv_cancel.setVisibility(View.VISIBLE);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }

        // Tapping this button does not dismiss the dialog, so on a forced update the dialog is
        // still showing when the user returns.
        tv_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market scheme opens the store app; if no activity handles it, the web
                    // store page for the same package is opened instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        });

        mDialog.show();
    }
}
