/*
 * Tests WebViewActivity as reached from the main screen's Webseite button: the page load, the file
 * chooser round trip, spoken page alerts and the shutdown of text-to-speech, plus the file
 * provider's content URI. open() goes through MainActivity and follow(), so each test uses the
 * intent that main really sent. Robolectric's WebView runs no page, so the tests call the
 * WebViewClient and WebChromeClient the activity installed and play the page's part themselves.
 */
package at.dorvimex.InntalApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WebViewTest extends RoboBase {
    /**
     * Alerts that start with this text are spoken with the prefix removed; other alerts are not
     * spoken, as the alert test shows.
     */
    private static final String PREFIX = "Es gibt Probleme mit der Sprachausgabe, verwenden Sie bitte einen anderen Browser!";

    private WebViewActivity open() throws Exception {
        MainActivity main = startMain(0);
        click(main, "Webseite");
        return follow(main, WebViewActivity.class);
    }

    private static WebView web(WebViewActivity screen) {
        return screen.findViewById(R.id.MywebView1);
    }

    /** A page's alert; the list records whether it was confirmed. */
    private static JsResult alert(List<String> answers) {
        // JsResult.confirm and cancel both end in this receiver, so the list records only that the
        // alert was answered.
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answers.add("confirmed");
            }
        });
    }

    @Test
    public void webViewLoadsTheLinkAndKeepsLinksInside() throws Exception {
        WebViewActivity screen = open();

        assertEquals("https://www.example.org/", shadowOf(web(screen)).getLastLoadedUrl());
        assertTrue(web(screen).getSettings().getJavaScriptEnabled());
        // false means the WebView handles each navigation itself, keeping links inside the app;
        // passing null works only as long as the client ignores the request.
        assertFalse(shadowOf(web(screen)).getWebViewClient().shouldOverrideUrlLoading(web(screen), (android.webkit.WebResourceRequest) null));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        WebViewActivity screen = open();
        WebChromeClient chrome = shadowOf(web(screen)).getWebChromeClient();
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();

        // Returning true tells the WebView the app will answer the callback later.
        assertTrue(chrome.onShowFileChooser(web(screen), (ValueCallback<Uri[]>) first::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The started intent is a chooser that wraps the actual pick intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(Arrays.asList(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("image/jpeg"));
        // A cancel must still answer the callback, with null; the WebView contract requires an
        // answer once true was returned.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        chrome.onShowFileChooser(web(screen), (ValueCallback<Uri[]>) second::add, null);
        // The first callback still has one entry, so the second chooser did not call the old
        // callback again.
        assertEquals(1, first.size());
        Uri file = Uri.parse("content://docs/ausweis.pdf");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(file));
        // The picked file comes back as a one-element array built from the result's data URI.
        assertArrayEquals(new Uri[]{file}, (Uri[]) second.get(0));
    }

    @Test
    public void pageAlertsWithThePrefixAreSpoken() throws Exception {
        WebViewActivity screen = open();
        // Reports German as available before init completes; the test needs it for speech to
        // happen.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric never calls the init listener itself, so success is reported by hand.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        WebChromeClient chrome = shadowOf(web(screen)).getWebChromeClient();
        List<String> answers = new ArrayList<>();

        assertTrue(chrome.onJsAlert(web(screen), "https://www.example.org/", PREFIX + "Bitte anschnallen", alert(answers)));
        assertEquals("Bitte anschnallen", shadowOf(speech).getLastSpokenText());
        // The plain alert is also handled and answered, but the last spoken text stays unchanged.
        assertTrue(chrome.onJsAlert(web(screen), "https://www.example.org/", "Hallo", alert(answers)));
        assertEquals("Bitte anschnallen", shadowOf(speech).getLastSpokenText());
        assertEquals(2, answers.size());
    }

    @Test
    public void speechIsShutDownWithTheScreen() throws Exception {
        MainActivity main = startMain(0);
        click(main, "Webseite");
        ActivityController<WebViewActivity> screen =
                Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // destroy must shut down the speech engine that the screen created.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(speech).isShutdown());
    }

    @Test
    public void withoutSpeechAlertsShowADialog() throws Exception {
        WebViewActivity screen = open();
        // After a failed init, prefixed alerts fall back to a dialog whose message starts with the
        // error text.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        List<String> answers = new ArrayList<>();

        shadowOf(web(screen)).getWebChromeClient().onJsAlert(web(screen), "https://www.example.org/", PREFIX + "Hallo", alert(answers));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Sprachausgabe konnte nicht initialisiert werden."));
        assertEquals(1, answers.size());
    }

    @Test
    public void fileProviderGivesContentUrisOfAppFiles() throws Exception {
        FProtoProvider provider = new FProtoProvider();
        // The URI is computed from the file's path under the files folder; the file need not
        // exist.
        provider.getFProtoUri(app, new File(dataDir, "fbtemp.htm"));

        assertEquals("content://com.google.firebase.fproto/files/InntalApp/fbtemp.htm", provider.fileUri.toString());
    }
}
