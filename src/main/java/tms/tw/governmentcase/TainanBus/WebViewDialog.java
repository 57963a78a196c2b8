/*
 * Shows a web page in a dialog and sends some links elsewhere. PDF links go to an external viewer
 * through openPDF, while PNG or JPG links are shown as a width-fitted image inside the same
 * WebView. The constructor builds, configures and shows the dialog in one step, and back presses
 * or outside taps close it.
 */
package tms.tw.governmentcase.TainanBus;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import tms.tw.utils.pLog;

class WebViewDialog {
    WebViewDialog(Context context, String webTitle, String webURL) {
        Dialog dialog;
        dialog = new Dialog(context, R.style.popupDialog);
        dialog.setContentView(R.layout.dialog_web);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Sized from the screen at 85 and 75 percent, truncated; for example, a 1080 by 1920
            // screen gives 918 by 1440 pixels.
            params.width = (int) (screenWidth * 0.85f);
            params.height = (int) (screenHeight * 0.75f);
            dialog.getWindow().setAttributes(params);
        }

        ConstraintLayout constraintLayout = dialog.findViewById(R.id.cl_dialog_web);
        constraintLayout.setBackgroundResource(R.drawable.shape_dialog_background2);

        TextView title = dialog.findViewById(R.id.web_title);
        title.setText(webTitle);
        // The title text is set, but the view is hidden, so webTitle never appears.
        title.setVisibility(View.GONE);

        WebView webView = dialog.findViewById(R.id.web_view);
        webView.loadUrl(webURL);

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setLoadWithOverviewMode(false);
        webViewSettings.setUseWideViewPort(false);

        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                pLog.w(false, "TainanBus", "點擊的 URL : " + url);
                // Only the PDF check ignores case; the image suffixes must be lowercase. Returning
                // true stops the WebView from loading the link itself, and returning false lets it
                // load the link normally.
                if (url.toLowerCase().endsWith(".pdf")) {
                    openPDF(context, url);
                    return true;
                } else if (url.endsWith(".png") || url.endsWith(".jpg")) {
                    // Wraps the image in a page whose CSS scales it to the view width while
                    // keeping its aspect ratio.
                    String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" /><style>img{width:100%; height:auto;}</style></head><body><img src=\"" + url + "\" /></body></html>";
                    view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The Handler is created on the thread running onPageFinished and scrolls the page
                // back to the top two seconds after loading finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.scrollTo(0, 0); // 回到頂端
                    }
                }, 2000);
            }
        });
        dialog.show();
    }

    /**
     * Tries a plain view intent first and, if starting it throws, a second chooser that declares
     * the PDF type; a toast reports either a blank link or a failure of both attempts.
     */
    public void openPDF(Context context, String pdfUrl) {
        if (pdfUrl == null || pdfUrl.trim().isEmpty()) {
            Toast.makeText(context, "PDF 連結無效", Toast.LENGTH_SHORT).show();
            return;
        }
        if (pdfUrl.startsWith("http://")) {
            pdfUrl = pdfUrl.replaceFirst("http://", "https://");
        }
        Uri uri = Uri.parse(pdfUrl);
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            // The return skips the typed fallback once the first chooser has started.
            context.startActivity(Intent.createChooser(browserIntent, "選擇瀏覽器開啟 PDF"));
            return;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "選擇應用程式開啟 PDF"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "找不到可以開啟 PDF 的應用程式，請先安裝。", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "找不到可以開啟 PDF 的應用程式，請先安裝。", Toast.LENGTH_LONG).show();
        }
    }
}
