/*
 * Shows Android toasts: a shared plain toast whose display is cut to a caller-given number of
 * milliseconds, a fresh short toast, and full-width bottom toasts built from the customized_toast
 * layout. The plain variants share mToast and the cancel runnable, so a later call rewrites or
 * replaces what an earlier call left showing.
 */
package tms.tw.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tms.tw.governmentcase.TainanBus.R;

public class pToast {
    private static Toast mToast;
    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, so
     * that thread needs a Looper.
     */
    private static Handler mHandler = new Handler();
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mToast.cancel();
        }
    };

    public static void showToast(final Context context, final String text,
                                 final int duration) {
        // Dropping the pending cancel restarts the countdown: calls at 0 and 1000 ms with duration
        // 2000 hide the toast at 3000 ms, not 2000.
        mHandler.removeCallbacks(runnable);
        if (null != mToast) {
            mToast.setText(text);
        } else {
            mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        }
        mHandler.postDelayed(runnable, duration);
        mToast.show();
    }

    /**
     * Replaces the shared toast without removing a cancel queued by showToast, so that cancel
     * hides this toast instead.
     */
    public static void showToast2(final Context context, final String message) {
        mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public static void showToast(final Context context, final int resId,
                                 final int duration) {
        showToast(context, context.getResources().getString(resId), duration);
    }

    // 顯示自訂版面的通知(畫面底部)
    public static void showCustomToast(Context context, String text) {
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.customized_toast, null);
        TextView textView = view.findViewById(R.id.txtcontent);
        textView.setText(text);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    public static void showCustomToastWithDuration(Context context, String text, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.customized_toast, null);
        TextView textView = view.findViewById(R.id.txtcontent);
        textView.setText(text);

        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);  // 3.5秒

        // 根據 duration 參數重複顯示
        final int repeats = duration / 3500;  // 計算重複次數
        final Toast finalToast = toast;

        // 使用 Handler 進行延遲和重複顯示
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            int count = 0;
            @Override
            public void run() {
                finalToast.show();
                count++;
                if (count < repeats) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, 3500); // 每3.5秒重複一次
                }
            }
        });
    }


}
