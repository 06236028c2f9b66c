/*
 * Logs test users in through the main screen against the test server and checks what the app keeps
 * afterwards: the title, the lines of UserSettings.txt, the fetched pictures, the chosen group and
 * the links its buttons open. loginAnna is the common start: it logs in, answers the group dialog
 * with the first item and returns the main screen. Failures are checked by their dialog text and
 * by the files and title that must stay unchanged. The logout and restart tests check that the
 * user screen is removed or restored.
 */
package at.dorvimex.InntalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

public class LoginTest extends RoboBase {

    private MainActivity loginAnna() throws Exception {
        MainActivity main = startMain(0);
        login(main, "anna", "anna1");
        // This user belongs to groups, so a group chooser appears after login.
        assertEquals("Gruppe", shadowOf(dialog()).getTitle().toString());
        chooseItem(0);
        return main;
    }

    @Test
    public void loginPaintsTheUserScreen() throws Exception {
        MainActivity main = loginAnna();

        assertEquals("Anna - Klasse B", main.getTitle().toString());
        // The settings file ends with the server, user name and password lines.
        assertTrue(read("UserSettings.txt").endsWith("\nSRV=https://localhost\nUN=anna\nPW=anna1"));
        for (String file : new String[]{"AppFix.jpg", "AppVar.jpg", "AppBot.jpg", "Star.png", "QRID.png"}) {
            assertTrue(file, exists(file));
        }
        assertEquals("0", read("BranchChosenUser.txt"));
        assertTrue(captions(main.getWindow().getDecorView()).contains("Gruppe: Klasse B"));
        // The view with id 10011 is present on the main screen before login and after logout, and
        // absent while a user is logged in.
        assertNull(main.findViewById(10011));
        assertNotNull(((ImageView) main.findViewById(R.id.ivHeader)).getDrawable());
        assertNotNull(((BitmapDrawable) MainScreenTest.icon(main, "Online-Trainer").getDrawable()).getBitmap());
    }

    @Test
    public void loginFailuresEachGiveTheirMessageAndStayOnMain() throws Exception {
        MainActivity main = startMain(0);

        login(main, "", "x");
        assertEquals("Benutzername: Bitte geben Sie den Benutzernamen ein!", dialogText());
        login(main, "anna", "");
        assertEquals("Passwort: Bitte geben Sie das Passwort ein!", dialogText());
        login(main, "anna", "falsch");
        // The empty-field messages start with the field's label; the other messages here start
        // with an empty label followed by ": ".
        assertEquals(": Das Passwort ist nicht korrekt!", dialogText());
        login(main, "dora", "dora1");
        assertTrue(dialogText().startsWith(": Konfiguration nicht gefunden"));
        login(main, "erik", "erik1");
        assertEquals(": Fehler beim Laden weiterer Daten vom Server!", dialogText());
        // None of these failures leaves a settings file behind.
        assertFalse(exists("UserSettings.txt"));

        login(main, "zoe", "zoe1");
        assertEquals(": Benutzername konnte nicht gefunden werden!", dialogText());
        // The main settings list a second login server, and the user below logs in on it.
        assertTrue(app.mainSettings.serverList.contains("https://login2.localhost"));
        assertEquals("InntalApp Kufstein", main.getTitle().toString());

        login(main, "carla", "carla1");
        assertEquals("Carla - Klasse BE", main.getTitle().toString());
        // That user's settings keep the second server.
        assertTrue(read("UserSettings.txt").contains("\nSRV=https://login2.localhost\n"));
    }

    @Test
    public void userWithoutQrIdButtonLogsInWithoutQrIdPicture() throws Exception {
        MainActivity main = startMain(0);
        login(main, "bob", "bob1");

        assertEquals("Bob - Klasse A", main.getTitle().toString());
        // This user logs in without a QR-ID picture file being saved.
        assertFalse(exists("QRID.png"));
    }

    @Test
    public void passwordWithFormCharactersLogsInFetchesPicturesAndLinks() throws Exception {
        MainActivity main = startMain(0);
        login(main, "greta", "gr&e+t%a");

        assertEquals("Greta - Klasse G", main.getTitle().toString());
        assertTrue(exists("AppFix.jpg"));
        click(main, "Online-Trainer");
        // The password is percent-encoded in the link: & becomes %26, + becomes %2B and % becomes
        // %25.
        assertEquals("https://localhost/?txtName=greta&txtPW=gr%26e%2Bt%25a&auto=1",
                shadowOf(main).getNextStartedActivity().getStringExtra("webviewLink"));
    }

    @Test
    public void userScreenSurvivesARestart() throws Exception {
        loginAnna();

        // A new main activity restores the logged-in user's screen without logging in again.
        MainActivity again = startMain(-1);
        assertEquals("Anna - Klasse B", again.getTitle().toString());
        assertNull(again.findViewById(10011));
        assertTrue(captions(again.getWindow().getDecorView()).contains("Abmelden"));
    }

    @Test
    public void logoutDeletesUserFilesAndPaintsMain() throws Exception {
        MainActivity main = loginAnna();

        click(main, "Abmelden");
        // Logout removes the settings, picture and group choice files and paints the main screen
        // again.
        assertFalse(exists("UserSettings.txt"));
        assertFalse(exists("AppFix.jpg"));
        assertFalse(exists("BranchChosenUser.txt"));
        assertEquals("InntalApp Kufstein", main.getTitle().toString());
        assertNotNull(main.findViewById(10011));
    }

    @Test
    public void homeAppButtonsCarryServerUserAndPassword() throws Exception {
        MainActivity main = loginAnna();

        click(main, "Online-Trainer");
        assertEquals("https://localhost/?txtName=anna&txtPW=anna1&auto=1",
                shadowOf(main).getNextStartedActivity().getStringExtra("webviewLink"));
        click(main, "Kurs");
        assertEquals("https://localhost/kurs/?txtName=anna&txtPW=anna1&auto=1",
                shadowOf(main).getNextStartedActivity().getStringExtra("webviewLink"));
    }

    @Test
    public void overrideInUserSettingsSendsLinksToTheSystemBrowser() throws Exception {
        MainActivity main = startMain(0);
        login(main, "bob", "bob1");

        click(main, "Online-Trainer");
        // This user's links go out through ACTION_VIEW with the address, instead of through the
        // in-app web view.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://localhost/?txtName=bob&txtPW=bob1&auto=1"), intent.getData());
    }

    @Test
    public void qrIdScreenShowsThePictureFetchedAtLogin() throws Exception {
        MainActivity main = loginAnna();

        click(main, "QRID");
        QRIDActivity qrId = follow(main, QRIDActivity.class);
        // The QR-ID picture is the first child of the first child of the content layout.
        ViewGroup screen = (ViewGroup) ((ViewGroup) qrId.findViewById(R.id.rlContent)).getChildAt(0);
        assertNotNull(((ImageView) screen.getChildAt(0)).getDrawable());
        assertEquals("Anna - Klasse B", qrId.getTitle().toString());
        assertNotNull(((ImageView) qrId.findViewById(R.id.ivHeader)).getDrawable());

        // Buttons of the user screen still work after the QR-ID screen has been opened.
        click(main, "Kurs");
        assertEquals("https://localhost/kurs/?txtName=anna&txtPW=anna1&auto=1",
                shadowOf(main).getNextStartedActivity().getStringExtra("webviewLink"));
    }

    @Test
    public void screensOfTheLoggedInUserUseTheUserSettings() throws Exception {
        MainActivity main = loginAnna();

        click(main, "Nachrichten");
        MessagingActivity messages = follow(main, MessagingActivity.class);
        assertEquals("Anna - Klasse B", messages.getTitle().toString());
        assertNotNull(((ImageView) messages.findViewById(R.id.ivHeader)).getDrawable());
    }
}
