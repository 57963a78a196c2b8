package tms.tw.webkit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one GET to the given URL on a background thread. When the reply is in, finish and then
 * updateview run on the main thread; finish gets the body text, or null when the request failed
 * or the server answered with a non-2xx status, and updateview runs in both cases.
 */
public class AsyncHttpRequest {
    private static final String TAG = "AsyncHttpRequest";
    private static final int TIMEOUT = 10000;

    private final String url;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean stopped = false;
    private volatile HttpURLConnection connection;

    public AsyncHttpRequest(String url) {
        this.url = url;
    }

    /**
     * Starts the request; each instance is meant to be executed once.
     */
    public void execute() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final String json = request();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A request stopped before its reply came back reports nothing.
                        if (stopped) {
                            return;
                        }
                        finish(json);
                        updateview();
                    }
                });
            }
        }, TAG);
        worker.start();
    }

    /**
     * Receives the body text, or null on failure. Runs on the main thread, before updateview.
     */
    public void finish(String json) {
    }

    /**
     * Runs on the main thread after finish, also when the request failed.
     */
    public void updateview() {
    }

    /**
     * Cancels the request: an open connection is closed and no callback runs afterwards. Calling
     * it from updateview only releases the connection.
     */
    public void Stop() {
        stopped = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private String request() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "HTTP " + code + " for " + url);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "request failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            connection = null;
        }
    }
}
