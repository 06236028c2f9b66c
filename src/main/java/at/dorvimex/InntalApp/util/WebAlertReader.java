/*
 * Handles JavaScript alerts from a WebView by speaking the part of a message that follows a set
 * prefix. Text-to-speech uses the given locale, which is Germany by default. If the speech engine
 * could not be set up, each alert shows a dialog instead. Every alert is confirmed and reported as
 * handled, so the WebView never shows its own alert.
 */
package at.dorvimex.InntalApp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.Locale;

public class WebAlertReader implements IWebAlertHandler {

    private Context context = null;
    Locale locale = Locale.GERMANY;
    /**
     * Only alert messages that start with this text are spoken, and the prefix itself is cut off.
     */
    private String prefix = "Es gibt Probleme mit der Sprachausgabe, verwenden Sie bitte einen anderen Browser!";
    private TextToSpeech textToSpeech = null;

    public WebAlertReader(Context context) {
        this.context = context;

        init();
    }

    public WebAlertReader(Context context, String prefix, Locale locale) {
        this.context = context;

        this.prefix  = prefix;
        this.locale  = locale;

        init();
    }

    private void init() {
        // Setup finishes asynchronously; the field is non-null from here and becomes null, with the
        // engine shut down, only if the engine or the locale fails.
        textToSpeech = new TextToSpeech(context, (status) -> {
            if ( status == TextToSpeech.SUCCESS ) {
                // The callback reads the field, so it depends on the assignment in init having
                // been made.
                int result = textToSpeech.setLanguage(locale);

                if((result == TextToSpeech.LANG_MISSING_DATA)
                        || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    // The engine is shut down before the field is set to null; once it is null,
                    // handleAlert shows the fallback dialog.
                    shutdown();
                    textToSpeech = null;
                }
            }
            else {
                shutdown();
                textToSpeech = null;
            }
        });
    }

    @Override
    public void shutdown() {
        // Does nothing once setup has failed, because the field is null by then.
        if (textToSpeech != null) textToSpeech.shutdown();
    }
    @Override
    public boolean handleAlert(WebView view, String url, String message, JsResult result) {
        if (textToSpeech == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setMessage("Sprachausgabe konnte nicht initialisiert werden. Bitte verwenden sie stattdessen den externen Browser");
            alert.setPositiveButton("OK", null);
            alert.show();
        } else {
            // Messages without the prefix are dropped silently. With the prefix "P:", the message
            // "P:Hallo" speaks "Hallo".
            if (message.startsWith(prefix)) {
                String txt = message.substring(prefix.length());
                // QUEUE_FLUSH stops any text still being spoken, so the newest alert wins.
                textToSpeech.speak(txt, TextToSpeech.QUEUE_FLUSH, null, null);
            }
        }
        // Confirming releases the page's alert call, and returning true keeps the WebView from
        // showing its own dialog.
        result.confirm();
        return true;
    }
}
