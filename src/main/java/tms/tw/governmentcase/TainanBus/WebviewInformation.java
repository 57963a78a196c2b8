/*
 * Shows a web page inside the app's main layout, with a top bar that holds a title and a back
 * arrow, and sends links tapped inside the page out to other apps. onCreate reads the name, title,
 * URL and page tag from the launching intent, CreateWidget builds the views and loads the URL, and
 * SetEvent then wires the back arrow. The WebView client hands each link to an ACTION_VIEW intent.
 * For non-http schemes it first checks that some activity can take the link, and the urllock flag
 * with its two-second timer then drops any further taps.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

public class WebviewInformation extends MainModule {
    WebView webView;
    /**
     * Filled from the intent extras in onCreate; each keeps its empty-string default when there
     * are no extras or a key is missing.
     */
    String url = "", title = "", name = "", page = "";
    ImageView back;
    /**
     * Set when a non-http link is handed to another app; while true, shouldOverrideUrlLoading
     * ignores every link.
     */
    boolean urllock = false;
    /**
     * Runs 2000 ms; the 1000 ms ticks do nothing, so only onFinish matters.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(2000, 1000) {
        //繼承CountDownTimer 防止連續觸發
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Releases the link lock two seconds after it was set.
            urllock = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainlayout);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The shared main layout has a drawer, which stays shut on this screen.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Bundle bundle;
        bundle = this.getIntent().getExtras();
        if (bundle != null) {
            name = bundle.getString("name", "");
            title = bundle.getString("title", "");
            url = bundle.getString("url", "");
            page = bundle.getString("page", "");
        }

        // CreateWidget must run first, because it assigns back, which SetEvent uses.
        CreateWidget();
        SetEvent();
    }

    private void CreateWidget() {
        DisplayMetrics dm = new DisplayMetrics();
        // 取得窗體屬性
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screen_y = dm.heightPixels;
        RelativeLayout Share_LAY = (RelativeLayout) RelativeLayout.inflate(this, R.layout.top_menu, null);
        RelativeLayout mainlayout = findViewById(R.id.TopLayout);
        // The top bar takes 9% of the screen height, e.g. 2000 px tall gives (int)(2000 * 0.09) =
        // 180 px.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screen_y * 0.09));
        mainlayout.addView(Share_LAY, layoutParams);
        LinearLayout WebViewLAY = (LinearLayout) LinearLayout.inflate(this, R.layout.ctl_webview, null);
        RelativeLayout webcontentlayout = findViewById(R.id.ContentLayout);
        webcontentlayout.addView(WebViewLAY, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView title_tv = Share_LAY.findViewById(R.id.TitleTv);
        title_tv.setText(this.name + "\n" + this.title);

        back = Share_LAY.findViewById(R.id.menu);
        // Reuses the menu icon slot as a back arrow, which SetEvent binds to finish().
        back.setImageDrawable(getResources().getDrawable(R.drawable.go_back_left));

        webView = WebViewLAY.findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true); //这个方法可以设置页面是否可缩放。
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        webView.requestFocus();
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(url + "");
    }

    private void SetEvent() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.gc();
                WebviewInformation.this.finish();
            }
        });
    }

    /**
     * The back key first closes the suspension button when web_check is set and this page was not
     * opened with page "Suspension". Otherwise it steps back in the WebView history, and it
     * finishes the activity only when there is no history left.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (iBeaconMonitorService.web_check && suspensionButton != null)
                if (!this.page.equals("Suspension")) {
                    // Returns true so the key is consumed and the page stays open.
                    suspensionButton.cancelClick();
                    return true;
                }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                System.gc();
                WebviewInformation.this.finish();

            }
        }
        // Reached for non-back keys and after finish(), so the default handling still runs.
        return super.onKeyDown(keyCode, event);

    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Always returns true, so the WebView never navigates by itself and the first loaded page
         * stays shown.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {// 不錄在本機開
            if (!urllock) {
                if (url.indexOf("http") == 0) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    // Other schemes are opened only if some activity can handle them, which avoids
                    // ActivityNotFoundException.
                    if (isAvailable(WebviewInformation.this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
                        urllock = true;
                        mCountDownTimer.start();
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            }
            return true;

        }

    }

    /**
     * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
     */
    public boolean isAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0)
            return true;
        else
            return false;
    }

}
