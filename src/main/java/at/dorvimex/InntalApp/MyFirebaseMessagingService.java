/*
 * Receives push messages and token changes from Firebase Cloud Messaging. A data message becomes a
 * system notification that opens MainActivity. It is also announced by a new-message broadcast
 * that MessagingActivity listens for and leaves a semaphore file that MessagingActivity deletes
 * when it reads messages. A new token is written to PushReg.txt, the file MessagingActivity reads
 * its registration id from, then registered with the push server along with user and customer
 * names from the app's settings. Requests go through a private HTTPS POST helper that returns the
 * reply text or null.
 */
package at.dorvimex.InntalApp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import at.dorvimex.InntalApp.config.Const;
import at.dorvimex.InntalApp.globals.GlobalMethods;
import at.dorvimex.InntalApp.globals.Toolbox;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private static final String LOGTAG = "MyFirebaseMsgService";
    /**
     * Replaced by the application object in sendRegistrationToServer before any of its fields are
     * used.
     */
    private GlobalMethods mGlobal = new GlobalMethods();
    /**
     * Set in onNewToken to the token file path.
     */
    private String pushRegFile;

    public MyFirebaseMessagingService() {
    }

    /**
     * Only a data payload produces a notification; a notification payload is just logged. The
     * whole data map is passed in its toString form, such as {message=...}, which sendNotification
     * unwraps.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(LOGTAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(LOGTAG, "Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage.getData().toString());
        }



        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(LOGTAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(LOGTAG, "Refreshed token: " + token);
        // Same path that MessagingActivity.setMessagesRead reads the registration id from.
        pushRegFile = getFilesDir()+"/InntalApp/PushReg.txt";

        Toolbox.stringToFile(pushRegFile, token);
        sendRegistrationToServer(token);
    }

    public void sendRegistrationToServer(final String regId) {
        // Uses the application's GlobalMethods instance, so the options and settings loaded below
        // are the app-wide ones.
        mGlobal = (GlobalMethods) getApplicationContext();
        // set app folder
        mGlobal.appDataFolder = getFilesDir() + "/InntalApp/";

        // delete options
        mGlobal.options.clearOptions();
        // read options
        mGlobal.options.readOptions();

         // read settings
        mGlobal.mainSettings.readSettings(false);
        mGlobal.userSettings.readSettings(true);

        // get customer name from mainSettings
        String customer = mGlobal.mainSettings.pushKunde;
        // get user and customer name from userSettings
        String user = "LEER";
        // With no username, the user is sent as "LEER" and the customer comes from the main
        // settings. A set username also switches the customer to the user settings' value, while
        // mcust always carries the main settings' customer.
        if (!mGlobal.userSettings.getUsername().equals("")) {
            user = mGlobal.userSettings.getUsername();
            customer = mGlobal.userSettings.pushKunde;
        }
        // send new firebase token to push server
        String param = "action=register&user=" + Uri.encode(user) + "&os=AN"
                + "&regid=" + regId
                + "&cust=" + Uri.encode(customer)
                + "&mcust=" + Uri.encode(mGlobal.mainSettings.pushKunde);
        // User and customer names are URI-encoded but the token is inserted as is. The reply is
        // discarded, so a failed registration is not retried here.
        INSimpleWebPOSTRequest("https://push.example/push/Push.php", param, 3000);
    }

    /**
     * Posts a notification for one data message, then tells MessagingActivity about it through a
     * broadcast and the semaphore file.
     */
    private void sendNotification(String messageText) {

        // Example: "{message=MMMSYNCHello%20there}" loses its 16-character prefix and closing
        // brace to give "Hello%20there", which decodes to "Hello there". A decoding failure keeps
        // the undecoded text, and other texts are shown unchanged, braces included.
        if (messageText.startsWith("{message=MMMSYNC")){
            messageText = messageText.substring(16);
            messageText = messageText.substring(0,messageText.length()-1);
            try {
                messageText = URLDecoder.decode(messageText, StandardCharsets.UTF_8.name());
            } catch (Exception e){
            }
        }


        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Const.MOVE,"message");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, updated in place. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = "fcm_default_channel";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notificationicon)
                        .setContentTitle("InntalApp")
                        .setContentText(messageText)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();
        // Creating a channel whose id already exists keeps the sound and vibration it was first
        // created with, so changes here only take effect when the channel is new.
        NotificationChannel channel = new NotificationChannel(channelId,
                "fsvw",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(defaultSoundUri,audioAttributes);
        channel.enableVibration(true);

        // Durations are in milliseconds and alternate between off and on, starting with a 100 ms
        // delay.
        channel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});
        notificationManager.createNotificationChannel(channel);

        // A random id keeps each push as its own notification instead of replacing the previous
        // one.
        notificationManager.notify(new Random().nextInt(), notificationBuilder.build());

        Log.d(LOGTAG, "sending intent/broadcast at.dorvimex.mmmapp.push_new_message");
        Intent newMessageIntent = new Intent();
        newMessageIntent.setAction(Const.ACTION_NEW_MESSAGE);

        // MessagingActivity's receiver turns this broadcast into a download. The semaphore file
        // written next stays until MessagingActivity.readMessages deletes it.
        this.sendBroadcast(newMessageIntent);
        Toolbox.stringToFile(getFilesDir() + "/InntalApp/" + Const.NEWMSG_SEMAPHORE,"1");
    }

    /**
     * Overwrites the file with data, since the stream is opened without append. Returns true on
     * success and false after a logged IOException or NullPointerException.
     */
    protected boolean StringToFile(String filename, String data) {
        try {
            File rcvMsgFile = new File(filename);
            rcvMsgFile.createNewFile();

            FileOutputStream f = new FileOutputStream(rcvMsgFile);
            OutputStreamWriter osw = new OutputStreamWriter(f);
            osw.append(data);
            osw.close();
            f.close();

            return true;
        }
        catch (IOException IOE) {
            Log.e("RegTask", Log.getStackTraceString(IOE));
        }
        catch (NullPointerException NPE) {
            Log.e("RegTask", Log.getStackTraceString(NPE));
        }
        return false;
    }

    // installs a socket factory backed by the platform's default trust store
    public void useDefaultTrustStore() {
        // The factory is set process-wide, so it applies to every HttpsURLConnection created
        // afterwards, not only this service's. On failure the stack trace is printed and the
        // previous default stays.
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default certificates.
            trustManagerFactory.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the response body with each line ending in "\n", or null on a non-200 status or any
     * exception. timeoutInMillis is a read timeout in milliseconds.
     */
    private String INSimpleWebPOSTRequest(String url, String payload, int timeoutInMillis) {
        // Only a read timeout is set here; no connect timeout is configured.
        HttpsURLConnection httpsURLConnection = null;
        String s = null;
        try {
            httpsURLConnection = (HttpsURLConnection) (new URL(url).openConnection());
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setReadTimeout(timeoutInMillis);
            // Fixed-length mode sends the body with a Content-Length header instead of chunked
            // encoding.
            httpsURLConnection.setFixedLengthStreamingMode(payload.getBytes().length);
            OutputStream os = httpsURLConnection.getOutputStream();
            os.write(payload.getBytes("UTF-8"));
            os.close();

            // Any other status leaves s null without reading the body.
            if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream instream = new BufferedInputStream(httpsURLConnection.getInputStream());
                InputStreamReader streamReader = new InputStreamReader(instream);
                BufferedReader bufferedReader = new BufferedReader(streamReader);

                StringBuilder stringBuilder = new StringBuilder();
                String zeile= null;
                // A read failure partway through leaves s null and discards the partial text.
                try {
                    do {
                        zeile = bufferedReader.readLine();
                        if (zeile != null) {
                            stringBuilder.append(zeile + "\n");
                        }
                    }
                    while (zeile != null);
                    instream.close();
                    s = stringBuilder.toString();
                }
                catch (IOException IOE) {}
            }
        }
        catch (Exception IOE) {
        }
        finally {
            // The finally block disconnects in every case, including after exceptions, so the
            // connection is released.
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
        return s;
    }
}
