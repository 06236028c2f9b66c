/*
 * Tests push messaging end to end against the test push server. The messaging service registers
 * tokens and turns push data into a notification, the main screen marks its messages icon, and the
 * messages screen merges stored and fetched messages. unread asks the server which messages it
 * still holds for a token, which shows both that a token was registered and that fetching cleared
 * its messages. shown lays out the messages list and returns the captions of its rows, a date
 * followed by a text for each message.
 */
package at.dorvimex.InntalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import at.dorvimex.InntalApp.config.Const;
import at.dorvimex.InntalApp.globals.Toolbox;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MessagingTest extends RoboBase {
    private static final String PUSH = "https://push.example/push/Push.php";

    private MyFirebaseMessagingService service() {
        // Each call builds and creates a new service instance.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** The unread messages that the push server holds for a registration. */
    private String unread(String token) {
        // POSTs the getMessage action for the token, with a 3000 ms timeout.
        return Toolbox.INSimpleWebPOSTRequest(PUSH, "action=getMessage&regid=" + token, 3000);
    }

    /** Date and text of each message shown, top down. */
    private static List<String> shown(MessagingActivity screen) {
        RecyclerView list = null;
        LinearLayout content = screen.findViewById(R.id.lnrContent);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Every RecyclerView match overwrites list, so the last one among the content's
            // children is used.
            if (content.getChildAt(i) instanceof RecyclerView) list = (RecyclerView) content.getChildAt(i);
        }
        assertNotNull(list);
        // A RecyclerView creates its item views only when laid out, so it is measured and laid out
        // at a fixed 480 by 4000 pixels before its captions are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return captions(list);
    }

    @Test
    public void newTokenIsSavedAndRegistered() throws Exception {
        startMain(0);
        service().onNewToken("token-p1");

        assertEquals("token-p1", read("PushReg.txt"));
        // Registering the new token makes the server hold the course message for it.
        assertTrue(unread("token-p1").contains("Kursbeginn"));
    }

    @Test
    public void registrationsCarryACustomerWithFormCharacters() throws Exception {
        write("PushReg.txt", "token-p5g");
        // The token stored before login is registered again with the logged-in customer.
        login(startMain(0), "greta", "gr&e+t%a");
        assertTrue(unread("token-p5g").contains("Fahrstunde"));

        service().onNewToken("token-p1g");
        assertTrue(unread("token-p1g").contains("Fahrstunde"));
    }

    @Test
    public void pushShowsANotificationAndMarksMain() throws Exception {
        MainActivity main = startMain(1);
        service().onMessageReceived(new RemoteMessage.Builder("server")
                .addData("message", "MMMSYNCKurs%20f%C3%A4llt%20aus").build());
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Kurs fällt aus", shadowOf(notification).getContentText().toString());
        // Besides the notification, the push leaves the semaphore file and switches the main
        // screen's icon.
        assertTrue(exists(Const.NEWMSG_SEMAPHORE));
        assertEquals(app.myBmpNeueNachricht, MainScreenTest.bitmap(MainScreenTest.icon(main, "Nachrichten")));

        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        // The notification's last saved intent restarts the main screen, which goes on to the
        // messages screen.
        follow(start(MainActivity.class, tap[tap.length - 1]), MessagingActivity.class);
    }

    @Test
    public void messagesScreenShowsStoredAndNewMessagesNewestFirst() throws Exception {
        MainActivity main = startMain(1);
        // A stored message; the file separates records with "\n\r".
        write("messages.txt", "20.11.2026 08:00|Alt##Gespeichert\n\r");
        write(Const.NEWMSG_SEMAPHORE, "1");
        app.newMessage = true;
        service().onNewToken("token-p3");

        click(main, "Nachrichten");
        MessagingActivity screen = follow(main, MessagingActivity.class);
        List<String> shown = shown(screen);
        // Captions alternate date and text, newest first: indices 0 to 3 belong to the two fetched
        // messages and index 4 to the stored one.
        assertEquals("10.12.2026 10:30", shown.get(0));
        assertEquals("Der nächste Kurs beginnt am Montag.", shown.get(1));
        assertEquals("01.12.2026 09:15", shown.get(2));
        assertEquals("20.11.2026 08:00", shown.get(4));
        // The fetched messages are appended to the file, giving three records.
        assertEquals(3, read("messages.txt").split("\n\r").length);
        assertEquals("", unread("token-p3"));
        // Opening the screen clears the semaphore file and the app's new-message flag.
        assertFalse(exists(Const.NEWMSG_SEMAPHORE));
        assertFalse(app.newMessage);
    }

    @Test
    public void newMessageWhileOpenFetchesAgain() throws Exception {
        startMain(0);
        MessagingActivity screen = start(MessagingActivity.class, null);
        assertTrue(shown(screen).isEmpty());

        service().onNewToken("token-p3b");
        app.sendBroadcast(new Intent(Const.ACTION_NEW_MESSAGE));
        idle();
        // The broadcast makes the open screen fetch, and two messages give 4 captions.
        assertEquals(4, shown(screen).size());
        assertEquals("", unread("token-p3b"));
    }

    @Test
    public void deleteAllEmptiesListAndFile() throws Exception {
        startMain(0);
        write("messages.txt", "20.11.2026 08:00|Alt##Gespeichert\n\r");
        MessagingActivity screen = start(MessagingActivity.class, null);
        assertEquals(2, shown(screen).size());

        click(screen, "l\u00f6schen");
        assertEquals("Alle Nachrichten l\u00f6schen?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(screen).isEmpty());
        // Confirming deletes the messages file as well as the rows.
        assertFalse(exists("messages.txt"));
    }

    @Test
    public void mainRegistersAgainAfterEachRepaint() throws Exception {
        write("PushReg.txt", "token-p5");
        startMain(-1);
        // Choosing a branch repaints the main screen, which registers the stored token again, so
        // the server holds its welcome message.
        chooseItem(1);

        assertTrue(unread("token-p5").contains("Willkommen"));
    }
}
