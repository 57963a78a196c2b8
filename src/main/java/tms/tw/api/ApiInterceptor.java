/*
 * OkHttp interceptor added first to the client that MyAPI.setHeadData builds; it keeps the
 * application context rather than the caller's, so it can outlive an activity.
 */
package tms.tw.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ApiInterceptor implements Interceptor {
    private Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final long TOAST_INTERVAL = 5000;
    private static final Timer timer = new Timer(true);
    private static boolean isShowing;

    public ApiInterceptor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Passes the request down the chain unchanged and returns the response as is.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        return response;
    }

    private void showToast(final String msg) {
        Context appContext = this.appContext;
        if (appContext != null) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
