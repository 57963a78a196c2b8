/*
 * Builds and shows modal popup dialogs and a full-screen loading indicator on top of an Activity.
 * Every popup method casts the given Context to Activity, does nothing if that Activity is
 * finishing, sizes the dialog from the display metrics, inflates the same popup_dialog_01 layout,
 * fills its text and wires buttons that may send a broadcast with a caller-supplied action string
 * before cancelling their own dialog. Static fields hold the latest dialog and views and are
 * overwritten by each call. The loading indicator is separate: showProgress creates loadingDialog
 * and closeProgressDialog dismisses it and clears it under dialogLock, so a close with nothing
 * open does nothing.
 */
package tms.tw.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import tms.tw.governmentcase.TainanBus.R;

public class pDialog {

    private static String TAG = "pDialog";
    private static boolean isDebug = false;

    private static Context context;
    private static String name;
    /**
     * Set by each popup method to the Context it was given, cast to Activity; showProgress uses
     * its own local instead.
     */
    private static Activity pActivity;
    /**
     * Only the most recently built popup is held here, and every popup method overwrites it.
     * Each popup's click handlers cancel their own dialog, so an older dialog still on screen
     * closes from its own buttons.
     */
    private static Dialog popupDialog;
    /**
     * These view references point into whichever popup was built last and are rebound by the next
     * popup call.
     */
    private static TextView strTitle, strContent, txtCancel, txtOK, btnOK, btnCancel;
    /**
     * Written by the update dialog's OK handlers just before each startActivity call.
     */
    private static Intent intent;
    /**
     * Held by closeProgressDialog for the whole check, dismiss and clear of loadingDialog.
     */
    private static final Object dialogLock = new Object();


    /**
     * General popup: w and h are counts of twentieths of the screen, so with a 1080-pixel width
     * and w = 17 the width is (1080 / 20) * 17 = 918. Because the division is done first, a
     * 1000-pixel width gives 50 * 17 = 850. Each button is shown only if its flag is true, and it
     * broadcasts its action string, when one is given, before closing. A Context that is not an
     * Activity throws ClassCastException at the cast below.
     */
    public static void popupDialog(final Context context, final int w, final int h,
                                   final String title, final String content,
                                   boolean showCancel, String textCancel, final String actCancel,
                                   boolean showOK, String textOK, final String actOK,
                                   final String extra) {

        pLog.w(false, TAG, "popupDialog [" + title + "][" + content + "]");
        pActivity = (Activity) context;
        // Skipping a finishing Activity keeps a dialog from being attached to a window that is
        // going away.
        if (pActivity.isFinishing() == true) {
            pLog.w(false, TAG, "Activity isFinishing !");
        } else {

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            popupDialog = new Dialog(context, R.style.popupDialog02);
            // The handlers read this local rather than the static field, which a later popup call
            // may already have replaced by the time of the click.
            final Dialog thisDialog = popupDialog;
            popupDialog.setContentView(R.layout.popup_dialog_01);
            // Back presses and outside touches do not close it; only a button handler that calls
            // cancel does.
            popupDialog.setCancelable(false);

            // The window's own attribute object is edited in place here rather than through
            // setAttributes.
            WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();
            params.width = (screenWidth / 20) * w;
            params.height = (screenHeight / 20) * h;

            strTitle = (TextView) popupDialog.findViewById(R.id.str_0);
            strTitle.setText(title);

            strContent = (TextView) popupDialog.findViewById(R.id.str_1);
            strContent.setText(content);

            txtCancel = (TextView) popupDialog.findViewById(R.id.tv_cancel);

            // A null textCancel leaves the label that comes from the layout.
            if (showCancel == true) {
                if (textCancel != null) txtCancel.setText(textCancel);
                txtCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null action the button only closes the dialog; otherwise an
                        // Intent carrying that action is broadcast first and the dialog is
                        // cancelled afterwards.
                        if (actCancel != null) {
                            pLog.w(false, TAG, "SendBroadcast ...");
                            Intent intent = new Intent(actCancel);
                            context.sendBroadcast(intent);
                        }
                        thisDialog.cancel();
                    }
                });
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
                txtCancel.setVisibility(View.GONE);
            }

            txtOK = (TextView) popupDialog.findViewById(R.id.tv_ok);

            if (showOK == true) {
                if (textOK != null) txtOK.setText(textOK);
                txtOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actOK != null) {
                            pLog.w(false, TAG, "SendBroadcast ...");
                            Intent intent = new Intent(actOK);
                            context.sendBroadcast(intent);

                        }
                        thisDialog.cancel();
                    }
                });
            } else {
                txtOK.setVisibility(View.GONE);
            }

            popupDialog.show();
        }
    }


    /**
     * Information popup with only an OK button that closes it. The width is fixed at 17/20 of the
     * screen (720 pixels gives 36 * 17 = 612), and the height wraps the content.
     */
    public static void popupDialog01(final Context context,
                                     final String title, final String content) {

        pLog.e(false, "TainanBus", TAG + "popupDialog01 [" + content + "]");
        pActivity = (Activity) context;
        if (pActivity.isFinishing() == true) {
            pLog.w(false, "TainanBus", TAG + "Activity isFinishing !");
        } else {

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;

            popupDialog = new Dialog(context, R.style.popupDialog);
            final Dialog thisDialog = popupDialog;
            popupDialog.setContentView(R.layout.popup_dialog_01);
            popupDialog.setCancelable(false);

            WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();
            params.width = (screenWidth / 20) * 17;
            // WRAP_CONTENT lets the height follow the length of the content text instead of a
            // share of the screen.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            strTitle = (TextView) popupDialog.findViewById(R.id.str_0);
            strTitle.setText(title);

            strContent = (TextView) popupDialog.findViewById(R.id.str_1);
            strContent.setText(content);

            btnOK = (TextView) popupDialog.findViewById(R.id.tv_ok);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thisDialog.cancel();
                }
            });

            btnCancel = (TextView) popupDialog.findViewById(R.id.tv_cancel);
            // The cancel view is hidden, so OK is the only way to close this non-cancelable
            // dialog.
            btnCancel.setVisibility(View.GONE);

            popupDialog.show();
        }
    }


    /**
     * Two-button popup where both buttons only close the dialog and keep the layout's default
     * labels. The size is 19/20 of the screen width and 8/20 of its height.
     */
    public static void popupDialog02(final Context context,
                                     final String title, final String content) {

        pLog.e(false, "TainanBus", TAG + "popupDeialog01 [" + content + "]");
        pActivity = (Activity) context;
        if (pActivity.isFinishing() == true) {
            pLog.w(false, "TainanBus", TAG + "Activity isFinishing !");
        } else {

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            popupDialog = new Dialog(context, R.style.popupDialog);
            final Dialog thisDialog = popupDialog;
            popupDialog.setContentView(R.layout.popup_dialog_01);
            popupDialog.setCancelable(false);

            WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();
            params.width = (screenWidth / 20) * 19;
            params.height = (screenHeight / 20) * 8;

            strTitle = (TextView) popupDialog.findViewById(R.id.str_0);
            strTitle.setText(title);

            strContent = (TextView) popupDialog.findViewById(R.id.str_1);
            strContent.setText(content);

            btnOK = (TextView) popupDialog.findViewById(R.id.tv_ok);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thisDialog.cancel();
                }
            });

            btnCancel = (TextView) popupDialog.findViewById(R.id.tv_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thisDialog.cancel();
                }
            });

            popupDialog.show();
        }
    }


    /**
     * Error popup sized like popupDialog02 but reading the title view str_title and the OK control
     * btn_ok, which are different ids from the ones the other methods use.
     */
    public static void popupDialog_ERR01(final Context context, final String title, final String content) {

        pLog.e(false, "TainanBus", TAG + "popupDialog_ERR01 [" + title + "][" + content + "]");
        pActivity = (Activity) context;
        if (pActivity.isFinishing() == true) {
            pLog.w(false, "TainanBus", TAG + "Activity isFinishing !");
        } else {

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            popupDialog = new Dialog(context, R.style.popupDialog);
            final Dialog thisDialog = popupDialog;
            popupDialog.setContentView(R.layout.popup_dialog_01);
            popupDialog.setCancelable(false);

            WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();
            params.width = (screenWidth / 20) * 19;
            params.height = (screenHeight / 20) * 8;

            // str_title is the id used only here; the other popups put the title in str_0.
            strTitle = (TextView) popupDialog.findViewById(R.id.str_title);
            strTitle.setText(title);

            strContent = (TextView) popupDialog.findViewById(R.id.str_1);
            strContent.setText(content);

            btnOK = (Button) popupDialog.findViewById(R.id.btn_ok);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thisDialog.cancel();
                }
            });

            popupDialog.show();
        }
    }


    /**
     * Update prompt sized to two thirds of the screen in each direction (1080 / 3 * 2 = 720),
     * showing only the content text. Listeners are attached only when mode is 0 and option is 1 or
     * 0; any other combination shows the dialog with no click handlers set.
     */
    public static void popupDialog_hasNewVersion(final Context context,
                                                 final String title, final String content,
                                                 final boolean isProduction, final int mode, final int option, final String actCancelUpdate) {

        pLog.e(false, "TainanBus", TAG + "popupDialog_hasNewVersion [" + title + "][" + content + "]");
        pActivity = (Activity) context;
        if (pActivity.isFinishing() == true) {
            pLog.w(false, "TainanBus", TAG + "Activity isFinishing !");
        } else {

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            popupDialog = new Dialog(context, R.style.popupDialog);
            final Dialog thisDialog = popupDialog;
            popupDialog.setContentView(R.layout.popup_dialog_01);
            popupDialog.setCancelable(false);

            WindowManager.LayoutParams params = popupDialog.getWindow().getAttributes();
            params.width = (screenWidth / 3) * 2;
            params.height = (screenHeight / 3) * 2;

            ImageView imgcancel = (ImageView) popupDialog.findViewById(R.id.imgcancel);
            // The close image from the shared layout is hidden in this dialog.
            imgcancel.setVisibility(View.GONE);

            strContent = (TextView) popupDialog.findViewById(R.id.str_1);
            strContent.setText(content);

            btnOK = (TextView) popupDialog.findViewById(R.id.tv_ok);
            btnCancel = (TextView) popupDialog.findViewById(R.id.tv_cancel);

            if (mode == 0) {
                // Option 1 hides Cancel. In production, OK opens the store page and leaves this
                // dialog open; outside production it only closes the dialog.
                if (option == 1) {
                    btnCancel.setVisibility(View.GONE);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (isProduction) {
                                // The store-app Intent is tried first; when no activity can handle
                                // it, ActivityNotFoundException is caught and a web page for the
                                // same app id is opened instead. The second startActivity has no
                                // catch of its own.
                                try {
                                    intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=tms.tw.governmentcase.TainanBus"));
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=tms.tw.governmentcase.TainanBus"));
                                    context.startActivity(intent);
                                }
                            } else {
                                thisDialog.cancel();
                            }
                        }
                    });
                } else if (option == 0) {
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (isProduction) {
                                try {
                                    intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=tms.tw.governmentcase.TainanBus"));
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=tms.tw.governmentcase.TainanBus"));
                                    context.startActivity(intent);
                                }
                            } else {
                                thisDialog.cancel();
                            }
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The broadcast goes out before the dialog is cancelled, using the
                            // action string actCancelUpdate given by the caller.
                            pLog.w(false, "TainanBus", TAG + "SendBroadcast ...");
                            Intent intent = new Intent(actCancelUpdate);
                            context.sendBroadcast(intent);

                            thisDialog.cancel();
                        }
                    });
                }
            }
            popupDialog.show();
        }
    }


    /**
     * Creates a new loading dialog only when none is on screen and the Activity is not finishing.
     * A second call while one is showing does nothing, so its message does not replace the one
     * displayed. Any exception, including ClassCastException from a non-Activity Context, is
     * caught and logged rather than thrown to the caller.
     */
    public static void showProgress(Context context, String message, boolean cancelable) {


        try {
            // This local shadows the static pActivity, so showing progress leaves that field
            // untouched.
            Activity pActivity = (Activity) context;
            if ((loadingDialog == null || !loadingDialog.isShowing()) && !pActivity.isFinishing()) {
                pLib.i("TainanBus", TAG + "show Progress ...");
                loadingDialog = new Dialog(context, R.style.loadingDialog01);
                loadingDialog.setTitle("");
                loadingDialog.setCancelable(cancelable);

                loadingDialog.setContentView(R.layout.loading);
                TextView msg = (TextView) loadingDialog.findViewById(R.id.loadingMsg);
                // A null or empty message removes the text view, leaving only the layout's
                // indicator.
                if (TextUtils.isEmpty(message)) {
                    msg.setVisibility(View.GONE);
                } else {
                    msg.setVisibility(View.VISIBLE);
                    msg.setText(message);
                }

                Window window = loadingDialog.getWindow();
                // getWindow can return null, in which case the dialog is shown with its default
                // window size.
                if (window != null) {
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    // Starting from a copy of the current attributes keeps the style's other
                    // settings while width, height, gravity and dim are overridden.
                    params.copyFrom(window.getAttributes());
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.CENTER;
                    params.dimAmount = 0.3f; // 設置背景暗度（0.0f 到 1.0f）
                    window.setAttributes(params);
                }

                loadingDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            pLib.e("TainanBus", TAG + "  Exception : " + e.getMessage());
        }
    }



    /**
     * Non-null from the moment showProgress creates a dialog until closeProgressDialog clears it,
     * even if that dialog has since closed by other means.
     */
    private static Dialog loadingDialog;

    /**
     * Safe to call with nothing open: a null field is skipped, and a dialog that is no longer
     * showing is simply forgotten. Calling it twice in a row is harmless because the first call
     * always sets the field to null.
     */
    public static void closeProgressDialog() {

        synchronized (dialogLock) { // 同步整個方法
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    pLib.i("TainanBus", TAG + " close Progress ...");
                    // dismiss can throw IllegalArgumentException when the dialog's window is no
                    // longer attached to the window manager; the error is logged instead of
                    // thrown.
                    try {
                        loadingDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        pLib.e("TainanBus", TAG + " Error dismissing dialog: " + e.getMessage());
                    } finally {
                        loadingDialog = null; // 確保無論如何都將loadingDialog設置為null
                    }
                } else {
                    // A dialog that was closed another way, such as a cancelable one dismissed
                    // with Back, is cleared here so the next showProgress builds a new one.
                    loadingDialog = null;
                }
            }
        }
    }

}
