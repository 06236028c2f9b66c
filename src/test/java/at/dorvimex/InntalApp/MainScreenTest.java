/*
 * Checks the main screen as painted from the branch settings: its captions, the icon layout of the
 * second branch, the branch chooser on first start, the browser option, the end and back keys, the
 * buttons that hand over to other apps and the icon that marks new messages. The branch is picked
 * by the number passed to startMain. icon finds the picture that belongs to a caption through
 * their shared view id, and bitmap, shared with other tests, lets icon pictures be compared by
 * identity.
 */
package at.dorvimex.InntalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import at.dorvimex.InntalApp.config.Const;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class MainScreenTest extends RoboBase {

    @Test
    public void startPaintsMainScreenFromSettings() throws Exception {
        MainActivity main = startMain(0);

        assertEquals("InntalApp Kufstein", main.getTitle().toString());
        List<String> shown = captions(main.getWindow().getDecorView());
        // Every caption here must appear somewhere in the window's view tree.
        for (String caption : new String[]{"Standort: Kufstein", "Standort", "Willkommen in Kufstein", "Webseite",
                "Mail senden", "Anhänger", "Fahrtenprotokoll", "Nachrichten", "Benutzername:", "Passwort:",
                "Anmelden", "Login / QR Code", "Optionen", "Ende"}) {
            assertTrue(caption, shown.contains(caption));
        }
        assertNotNull(main.findViewById(10011));
        assertNotNull(main.findViewById(10012));
    }

    @Test
    public void iconLayoutShowsIconsWithCaptions() throws Exception {
        MainActivity main = startMain(1);

        assertEquals("InntalApp Wörgl", main.getTitle().toString());
        ImageView messages = icon(main, "Nachrichten");
        // assertSame checks that the icon shows the very bitmap the app holds for messages, not an
        // equal copy.
        assertSame(app.myBmpNachricht, ((BitmapDrawable) messages.getDrawable()).getBitmap());
        assertTrue(captions(main.getWindow().getDecorView()).contains("Internet"));
    }

    @Test
    public void branchChoiceOnFirstStartIsSavedAndRepaints() throws Exception {
        MainActivity main = startMain(-1);
        AlertDialog choice = dialog();
        // On first start with no stored branch, the branch chooser opens by itself.
        assertEquals("Standort", shadowOf(choice).getTitle().toString());

        chooseItem(1);
        assertEquals("InntalApp Wörgl", main.getTitle().toString());
        // The chosen branch index is saved to BranchChosenMain.txt, and the title changes at once.
        assertEquals("1", read("BranchChosenMain.txt"));

        // Clears recorded dialogs, so that dialog() returning null proves the second start opened
        // no chooser.
        ShadowAlertDialog.reset();
        MainActivity again = startMain(-1);
        assertNull(dialog());
        assertEquals("InntalApp Wörgl", again.getTitle().toString());

        // The branch can still be changed later through the branch button.
        click(again, "Standort");
        chooseItem(0);
        assertEquals("InntalApp Kufstein", again.getTitle().toString());
        assertEquals("0", read("BranchChosenMain.txt"));
    }

    @Test
    public void optionsChooseTheBrowserForWebLinks() throws Exception {
        MainActivity main = startMain(0);

        click(main, "Webseite");
        Intent internal = shadowOf(main).getNextStartedActivity();
        // With the default option, web links open in the app's own WebViewActivity.
        assertEquals(WebViewActivity.class.getName(), internal.getComponent().getClassName());
        assertEquals("https://www.example.org/", internal.getStringExtra("webviewLink"));
        click(main, "Verwaltung");
        // Without a logged-in user, the link of the Verwaltung button carries an empty name and
        // password.
        assertEquals("https://localhost/?txtName=&txtPW=&auto=1",
                shadowOf(main).getNextStartedActivity().getStringExtra("webviewLink"));

        click(main, "Optionen");
        chooseItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // The chosen option index is saved to Options.txt, and with option 1 links go to
        // ACTION_VIEW instead.
        assertEquals("1", read("Options.txt"));

        click(main, "Webseite");
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://www.example.org/"), external.getData());

        // The menu key opens the same settings dialog as the options button.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("Einstellungen", shadowOf(dialog()).getTitle().toString());
        chooseItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", read("Options.txt"));
    }

    @Test
    public void endAndBackGoToTheHomeScreen() throws Exception {
        MainActivity main = startMain(0);

        click(main, "Ende");
        Intent end = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, end.getAction());
        assertTrue(end.hasCategory(Intent.CATEGORY_HOME));

        // Back is consumed and, like the end button, starts the home screen.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void settingsButtonsHandOverToOtherApps() throws Exception {
        MainActivity main = startMain(0);

        assertStarted(main, "Mail senden", Intent.ACTION_SENDTO, "mailto:office@example.org");
        assertStarted(main, "Anrufen", Intent.ACTION_CALL, "tel:+435372000000");
        assertStarted(main, "SMS", Intent.ACTION_VIEW, "sms:+435372000000");
        assertStarted(main, "Karte zeigen", Intent.ACTION_VIEW, "http://maps.google.com/maps?q=Kufstein");
        assertStarted(main, "Link", Intent.ACTION_VIEW, "http://www.example.org/info");
        assertStarted(main, "Facebook", Intent.ACTION_VIEW, "fb://page/InntalApp");

        click(main, "Online-Trainer");
        // In this branch the trainer button shows the RDP message instead of starting an activity.
        assertEquals(": RDP starten (not implemented): rdp.example.org", dialogText());
    }

    @Test
    public void facebookFallsBackToTheWebPage() throws Exception {
        MainActivity main = startMain(0);
        // With activity checking on, Robolectric refuses to start intents that no activity
        // resolves, so the app-scheme intent the button starts otherwise cannot start, and the
        // registered web page is started instead.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/InntalApp"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);

        click(main, "Facebook");
        assertEquals(page.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void newMessageBroadcastMarksTheMessagesIcon() throws Exception {
        MainActivity main = startMain(1);

        app.sendBroadcast(new Intent(Const.ACTION_NEW_MESSAGE));
        idle();
        // The broadcast swaps the icon to the new-message bitmap; idle delivers the broadcast
        // before the check.
        assertSame(app.myBmpNeueNachricht, bitmap(icon(main, "Nachrichten")));

        app.sendBroadcast(new Intent(Const.ACTION_MESSAGE_READ));
        idle();
        assertSame(app.myBmpNachricht, bitmap(icon(main, "Nachrichten")));

        // A fresh main screen reads the semaphore file and shows the new-message icon without a
        // broadcast.
        write(Const.NEWMSG_SEMAPHORE, "1");
        assertSame(app.myBmpNeueNachricht, bitmap(icon(startMain(1), "Nachrichten")));
    }

    /**
     * Taps the caption and checks the action and data of the intent it starts; the caption is
     * passed as the message of each assertion.
     */
    private void assertStarted(MainActivity main, String caption, String action, String data) {
        click(main, caption);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(caption, action, intent.getAction());
        assertEquals(caption, Uri.parse(data), intent.getData());
    }

    /** The icon that belongs to the caption: both carry the button's id. */
    static ImageView icon(MainActivity main, String caption) {
        // The label is found by its caption, and its icon is the image view among the touchables
        // of the same root that has the label's id. The first match is returned, and an
        // AssertionError is thrown when there is none.
        View label = find(main.getWindow().getDecorView(), caption);
        for (View view : label.getRootView().getTouchables()) {
            if (view instanceof ImageView && view.getId() == label.getId()) return (ImageView) view;
        }
        throw new AssertionError("no icon for " + caption);
    }

    static Object bitmap(ImageView view) {
        // Fails with a ClassCastException if the drawable is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
