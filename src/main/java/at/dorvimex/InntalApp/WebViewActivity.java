/*
 * Shows the page named by the "webviewLink" extra in a WebView with JavaScript, DOM storage and
 * pinch zoom. The WebViewClient cancels pages with certificate errors, logs load errors and lets
 * the WebView open every link itself. The WebChromeClient sends JavaScript alerts to a
 * WebAlertReader. It also answers page file inputs by opening the system content picker for images
 * and PDFs. The chosen file comes back through onActivityResult to the stored uploadCallback. The
 * alert handler is shut down when the activity is destroyed.
 */
package at.dorvimex.InntalApp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.dorvimex.InntalApp.util.IWebAlertHandler;
import at.dorvimex.InntalApp.util.WebAlertReader;

public class WebViewActivity extends Activity {

    /**
     * Request code that links startActivityForResult in onShowFileChooser to the check in
     * onActivityResult.
     */
    private int GETCONTENT_RESULT = 9989;
    private final String[] UPLOAD_MIMETYPES = new String[]{"image/jpeg", "image/png", "image/gif", "application/pdf"};
    /**
     * Holds the page's pending file-input callback between the picker start and its result; null
     * when no pick is pending.
     */
    private ValueCallback<Uri[]> uploadCallback = null;
    private IWebAlertHandler alertHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        alertHandler = new WebAlertReader(this);
        WebView mywebview = findViewById(R.id.MywebView1);

        mywebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Do nothing => Cancel connection
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String url = request.getUrl().toString();
                String errorText = String.valueOf(error.getDescription());
                Log.e("WebView", url + " " + errorText);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // False lets the WebView load every link itself instead of handing it to another
                // app.
                return false;
            }
        });


        mywebview.setWebChromeClient(new WebChromeClient() {

            public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
                // A pending request is answered with null before it is replaced, so each callback
                // receives exactly one value.
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                }
                uploadCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, UPLOAD_MIMETYPES);
                startActivityForResult(Intent.createChooser(i, "Datei wählen"), GETCONTENT_RESULT);
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (alertHandler != null) {
                    return alertHandler.handleAlert(view, url, message, result);
                }
                // Returning false lets the WebView show its default alert dialog.
                return false;
            }
        });

        WebSettings webSettings = mywebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        // With a wide viewport and overview mode, the page lays out at its own viewport width and
        // opens zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Zoom stays available by pinch, but the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String webviewLink = bundle.getString("webviewLink");
        mywebview.loadUrl(webviewLink);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled pick, or a result without a single address, resolves the callback with
        // null, so the page can open the chooser again.
        if (requestCode == GETCONTENT_RESULT && uploadCallback != null) {
            Uri uri = (intent != null) ? intent.getData() : null;
            if (uri != null) {
                Uri[] uris = new Uri[]{uri};
                uploadCallback.onReceiveValue(uris);
            } else {
                uploadCallback.onReceiveValue(null);
            }
            uploadCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Shuts down the alert handler before the activity's own teardown.
        alertHandler.shutdown();
        super.onDestroy();
    }
}
