/*
 * Sends a form-encoded POST on OkHttp's worker threads and reports the outcome as an in-app
 * broadcast rather than a return value. Post builds the body from ContentValues, enqueues the call
 * and returns at once. The callback retries calls that fail with a timeout, and every path ends in
 * sendBroadcast, which puts mAPI and the response text into an Intent whose action is mActTag. A
 * listener therefore registers a receiver for that action and reads the HTTP_API and HTTP_RESPONSE
 * extras.
 */
package tms.tw.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRestful {

    /**
     * mContext, mAPI and mActTag belong to the instance, so each broadcast carries the api id and
     * action of the request that made it, even while other requests overlap.
     */
    private Context mContext;

    /**
     * Passed to callTimeout, so it bounds the whole call, from connecting through reading the
     * body, rather than each phase.
     */
    private int TIMEOUT = 10; // 10 sec

    /**
     * With RETRY_NUM at 2, a timed-out request runs at most three times. The first failure raises
     * LOADTIMES to 1 and re-sends, the second raises it to 2 and re-sends, and the third finds 2
     * not below 2 and broadcasts.
     */
    private int RETRY_NUM = 2;  // max retries on timeout
    private int RETRY_SLEEP_TIME = 1000;
    /**
     * Belongs to the instance and is reset by each Post, so two requests in flight on one instance
     * share the same count.
     */
    private int LOADTIMES = 0;  // the times we retried the POST

    private static String ViewLabel = "HttpRestful";
    private static String TAG = "[" + ViewLabel + "] ";

    public String mAPI = null;
    public String mActTag = null;

    public static boolean showExceptionMSG = true;
    public static boolean showLog = true;

    /**
     * Only the POST pair is written, and only from Post's outer catch. The fields are static, so a
     * later failure on any instance overwrites an earlier one.
     */
    public static String errorMsg_POST = null;
    public static int errorCode_POST = 0;

    public static String errorMsg_GET = null;
    public static int errorCode_GET = 0;

    public static String errorMsg_PUT = null;
    public static int errorCode_PUT = 0;

    public static String errorMsg_DELETE = null;
    public static int errorCode_DELETE = 0;

    public static final String HTTP_API = "HTTP_API";
    public static final String HTTP_RESPONSE = "HTTP_RESPONSE";

    /**
     * Leaves mContext, mAPI and mActTag unset. sendBroadcast reads mContext, so Post needs an
     * instance made with the three-argument constructor.
     */
    public HttpRestful() {

    }

    // constructor
    public HttpRestful(Context mContext, String mAPI, String mActTag) {
        this.mContext = mContext;
        this.mAPI = mAPI;
        this.mActTag = mActTag;
    }

    /**
     * Returns null for a null or empty ContentValues. Otherwise each key is read back as a string
     * and added as a form field; a key whose add throws is logged and left out, while the rest are
     * still added.
     */
    private static RequestBody toRequestBody(ContentValues body) {
        if (body != null && body.size() > 0) {
            FormBody.Builder builder = new FormBody.Builder();
            Set<String> kSet = body.keySet();
            for (String k : kSet) {
                try {
                    body.getAsString(k);
                    builder.add(k, body.getAsString(k));
                } catch (Exception e) {
                    Log.d("NetLog", "Error Happend While Setting Up Request Body : " + e.getMessage());
                }
            }

            return builder.build();
        }
        return null;
    }

    public void Post(String url, ContentValues body)
    {
        try {
            final OkHttpClient client = new OkHttpClient().newBuilder()
                    .callTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            // requestBody is null when body is null or empty. post() is then called with null, and
            // any exception it throws lands in the catch at the end of Post, which broadcasts it.
            RequestBody requestBody = toRequestBody(body);

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Accept", "*/*")
                    .build();

            LOADTIMES = 0;  // initialize the POST times
            // enqueue returns at once and runs the callbacks on an OkHttp worker thread, so Post
            // never blocks its caller and the result arrives only through the broadcast.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String responseResult = null;
                    try {
                        responseResult = e.getMessage();
                        pLog.e(false, Cfg.AppName,TAG+"[ onFailure ] : " + responseResult);
                        // Only a message of exactly "timeout" is retried, and any other message is
                        // broadcast at once. A null message makes equals throw, and the Throwable
                        // catch then broadcasts that exception's message.
                        if (responseResult.equals("timeout")) {
                            if (LOADTIMES < RETRY_NUM) {
                                LOADTIMES++;
                                pLog.e(false, Cfg.AppName, TAG + "Retry : " + LOADTIMES);
                                // Re-enqueues the same request with this same callback, so the
                                // retry passes through this method again and shares the LOADTIMES
                                // count.
                                client.newCall(call.request()).enqueue(this);
                            } else {
                                pLog.e(false, Cfg.AppName,TAG+"[ onFailure ] : TIMEOUT !!");
                                sendBroadcast(responseResult);
                            }
                        } else {
                            pLog.e(false, Cfg.AppName,TAG+"[ onFailure ] :\n[err] : " + responseResult);
                            sendBroadcast(responseResult);
                        }
                    } catch (Throwable e2) {
                        responseResult = e2.getMessage();
                        pLog.e(false, Cfg.AppName,TAG+"[ onFailure ] :\n[Throwable] : " + responseResult);
                        sendBroadcast(responseResult);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int getCode = response.code();
                    String responseResult;
                    // A 200 reply broadcasts its body text. Any other status broadcasts only the
                    // code as decimal text, so 404 becomes "404"; the response is closed first
                    // because its body is never read.
                    if (getCode == 200) {
                        responseResult = response.body().string();
                    } else {
                        response.close();
                        String getCodeString = String.valueOf(getCode);
                        responseResult = getCodeString;
                    }
                    pLog.i(false, Cfg.AppName, TAG+"[ onResponse ] : POST 回傳\n" + responseResult);
                    sendBroadcast(responseResult);
                }
            });
        }
        catch (Exception e)
        {
            pLog.e(false, Cfg.AppName,TAG + "[Post] Exception : " + e.getMessage().toString());
            if (showExceptionMSG) {
                errorCode_POST = 0;
                errorMsg_POST =  e.getMessage().toString();
            }
            sendBroadcast(e.getMessage());
        }
    }

    private void sendBroadcast(String value)
    {
        pLog.w(false, Cfg.AppName, TAG+"["+mAPI+"] RESPONSE = " + value);

        Intent intent = new Intent(mActTag);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(HTTP_API, mAPI);
        intent.putExtra(HTTP_RESPONSE, value);
        mContext.sendBroadcast(intent);
    }
}
