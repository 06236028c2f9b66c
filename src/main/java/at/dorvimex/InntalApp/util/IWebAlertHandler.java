package at.dorvimex.InntalApp.util;

import android.webkit.JsResult;
import android.webkit.WebView;

/**
 * Returns true when the alert was handled and its result was settled.
 */
public interface IWebAlertHandler {
    public boolean handleAlert(WebView view, String url, String message, JsResult result);

    /**
     * Releases what the handler holds; its owner calls it when it goes.
     */
    public void shutdown();
}
