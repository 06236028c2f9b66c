/*
 * Shows push messages stored in a local file as a list and keeps that file in step with a push
 * server. onCreate builds the view and adapter, reads the file into messageList, then starts a
 * background download that appends new server lines to the file. Broadcasts tie it to the
 * messaging service: a new-message broadcast triggers a download and mark-as-read, and a refresh
 * broadcast rereads the file. The adapter holds the same messageList object, so every update
 * clears and refills it in place and then notifies the adapter.
 */
package at.dorvimex.InntalApp;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.dorvimex.InntalApp.config.Const;
import at.dorvimex.InntalApp.globals.GlobalMethods;
import at.dorvimex.InntalApp.globals.Toolbox;
import at.dorvimex.InntalApp.messaging.PushMessage;
import at.dorvimex.InntalApp.messaging.PushMessageListAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagingActivity extends Activity{

    /**
     * Application context, used to build every view in setupActivityView and to create the
     * adapter.
     */
    private Context context = null;
    private GlobalMethods mGlobal = null;
    /**
     * Created once in onCreate and reused by doItAll to announce that the messages have been
     * viewed.
     */
    private Intent readIntent = null;
    /**
     * Sent after a download finishes while the screen is visible; this activity's own receiver
     * also listens for it and rereads the file.
     */
    private Intent refreshIntent = null;
    /**
     * Created in setupActivityView, so any call to notifyDataSetChanged must come after that
     * method has run.
     */
    private PushMessageListAdapter adapter = null;
    private RecyclerView myRecList = null;
    private final String LOGTAG = "MessagingActivity";
    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place and never
     * reassigned.
     */
    private List<PushMessage> messageList = null;
    /**
     * True between onStart and onStop; the download callback touches notifications and the list
     * only while this is set.
     */
    private boolean isActive = false;

    protected void onStart() {
        super.onStart();
        isActive = true;
    }
    protected void onStop(){
        super.onStop();
        isActive = false;
    }

    protected void onCreate(Bundle pBundle){
        super.onCreate(pBundle);
        context = getApplicationContext();
        mGlobal = ((GlobalMethods) getApplicationContext());
        // Clears the shared options first so the read below starts from an empty set.
        mGlobal.options.clearOptions();
        mGlobal.options.readOptions();
        setTitle(mGlobal.getAppTitle());

        // The list must exist before setupActivityView, which hands this same object to the
        // adapter.
        messageList = new ArrayList<>();
        setupActivityView();

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on, so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final String[] perms = {POST_NOTIFICATIONS};
            int permsRequestCode = 0;
            int pnPermissionState = ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS);
            if (pnPermissionState == PackageManager.PERMISSION_DENIED) {
                // The rationale case is only logged; the request below runs either way.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, POST_NOTIFICATIONS)) {
                    Log.d("PERM", "permission info dialog here");
                }
                // Request code 0 is not handled anywhere in this class, so the user's answer is
                // not acted on here.
                requestPermissions(perms, permsRequestCode);
            }
        }

        readIntent = new Intent();
        readIntent.setAction(Const.ACTION_MESSAGE_READ);
        // Announces the read state as soon as the screen opens, before any download.
        this.sendBroadcast(readIntent);
        refreshIntent = new Intent();
        refreshIntent.setAction(Const.ACTION_MESSAGE_REFRESH);

        try {
            // Both actions go to one receiver that dispatches on the action; NOT_EXPORTED keeps
            // broadcasts from other apps out. A failed registration is only logged and leaves the
            // screen without live updates.
            this.registerReceiver(broadcastReceiver, new IntentFilter(Const.ACTION_NEW_MESSAGE), Context.RECEIVER_NOT_EXPORTED);
            this.registerReceiver(broadcastReceiver, new IntentFilter(Const.ACTION_MESSAGE_REFRESH), Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e){
            Log.e(LOGTAG,"registerReceiver",e);
        }

        try {
            // Needs the adapter from setupActivityView; the local file is shown first, then the
            // download adds any lines waiting on the server.
            readMessages();
            adapter.notifyDataSetChanged();
            downloadMessages();
        } catch (Exception E) {
            Log.e(LOGTAG,"download/read messages",E);
        }
    }

    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Rebuilds messageList from the message file, one PushMessage per non-empty line, sorted by
     * PushMessage's natural order; callers must notify the adapter themselves.
     */
    private void readMessages(){
        // delete Semaphore for new messages
        File NewMsg = new File(mGlobal.appDataFolder + Const.NEWMSG_SEMAPHORE);
        // Removing the semaphore that the messaging service writes on each push marks the new
        // messages as seen.
        if (NewMsg.exists()){
            NewMsg.delete();
        }
        // read messages file
        messageList.clear();
        // The list was already cleared, so a missing file yields an empty list.
        File fmsg = new File(mGlobal.getMessageFileName());
        try {
           if (fmsg.exists()){
                InputStream instream = new BufferedInputStream(new FileInputStream(fmsg));
                InputStreamReader streamReader = new InputStreamReader(instream);
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                String zeile;
                // Lines are written with \n\r endings, so readLine also returns an empty line for
                // each lone \r, and the length check skips those. Example: "A\n\rB\n\r" reads as
                // "A", "", "B", "".
                do {
                    zeile = bufferedReader.readLine();
                    if (zeile != null) {
                        Log.d("ReadMsgLine",zeile);
                        if (zeile.length() > 0) {
                            try{
                                // A line that PushMessage cannot parse is logged and dropped, so
                                // one bad line does not hide the rest.
                                PushMessage message = new PushMessage();
                                message.fromRawText(zeile);
                                messageList.add(message);
                            } catch (Exception e){
                                Log.e(LOGTAG,"malformed message",e);
                            }
                        }
                    }
                } while (zeile != null);
                bufferedReader.close();
                instream.close();
                // Sorting happens only after a complete read; on an I/O error the list keeps
                // whatever was parsed, unsorted.
                Collections.sort(messageList);
            }
        } catch (Exception e) {
            Log.e(LOGTAG,"ReadMessages",e);
        }

    }

    /**
     * Runs on a new-message broadcast: starts the asynchronous download, marks the messages read
     * on the server, redraws and announces the read state. The download result arrives later in
     * onPostExecute, so the redraw here still shows the list from before the download.
     */
    private void doItAll(){
        downloadMessages();
        setMessagesRead();
        adapter.notifyDataSetChanged();
        sendBroadcast(readIntent);
    }
    /**
     * Fetches pending messages for this device's registration id in the background, then appends
     * them to the message file on the main thread.
     */
    private void downloadMessages(){
        new AsyncTask<Void,Void,String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... voids) {
                // getting registration id
                File regFile = new File(mGlobal.getPushRegFileName());
                // A missing or unreadable registration file leaves regId empty, and the request is
                // still sent.
                String regId = "";
                if (regFile.exists()) {
                    try {
                        BufferedReader brTmp = new BufferedReader(new FileReader(regFile));
                        regId = brTmp.readLine();
                        brTmp.close();
                    } catch (IOException E) {
                        regId = "";
                    }
                }

                // fetching new messages
                return Toolbox.INSimpleWebPOSTRequest(
                        "https://push.example/push/Push.php"
                        ,"action=getMessage&regid=" + regId
                                + "&random=" + Toolbox.getRandom(), 1000);
            }

            @Override
            protected void onPostExecute(String s) {
                if (s == null) return; // server not reached: nothing fetched, nothing to mark read
                String[] messageSet = null;
                String shortenedS;
                try {
                    // Any </body> tag is removed before URL-decoding; the decoded text holds one
                    // message per line.
                    shortenedS = s.replace("</body>", "");
                    shortenedS = URLDecoder.decode(shortenedS, "UTF-8");
                    messageSet = shortenedS.split("\n");
                    for (String message : messageSet){
                        // Lines of one character or less, such as a leftover \r, are not stored;
                        // all others are appended to the file as raw text.
                        if (message.length() > 1){
                            messageToFile(mGlobal.getMessageFileName(), message);
                        }
                    }
                } catch (UnsupportedEncodingException E) {
                    Log.e(LOGTAG,"urlDecoder",E);
                }

                // Runs only while visible. It marks the messages read, clears the status bar
                // notification with id 1, reloads the file and broadcasts a refresh, which this
                // activity's receiver turns into another reload plus an adapter redraw. When the
                // screen is not visible, the lines are still saved.
                if (isActive){
                    setMessagesRead();
                    // remove push's from statusbar
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(1);
                    readMessages();
                    sendBroadcast(refreshIntent);
                }
            }
        }.execute();
    return;
    }

    /**
     * Reads the registration id from the first line of PushReg.txt, the file the messaging service
     * writes in onNewToken. If an id was found, it tells the server in the background to mark this
     * device's messages read; the reply is ignored.
     */
    public void setMessagesRead() {
        String regIdFileName = getFilesDir() + "/InntalApp/PushReg.txt";
        File regIdFile = new File(regIdFileName);
        String REGID = "";
        InputStream iStrm;
        // load registration id file
        try {
            iStrm = new BufferedInputStream(new FileInputStream(regIdFile));
            InputStreamReader sRdr = new InputStreamReader(iStrm);
            BufferedReader bRdr = new BufferedReader(sRdr);
            // read registration id
            REGID = bRdr.readLine();
            // An empty file makes readLine return null; mapping that to "" keeps the isEmpty check
            // below from throwing.
            if (REGID == null) REGID = "";
            bRdr.close();
            iStrm.close();
        } catch (Exception E) {
            Log.d("MessagingActivity", "setMessagesRead()", E);
        }

        if (!REGID.isEmpty()) {
            // Copied into a final local so the anonymous task can capture it.
            final String regId = REGID;
            // set messages read on server
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... voids) {
                    Toolbox.INSimpleWebPOSTRequest(
                            "https://push.example/push/Push.php",
                             "action=setMessagesRead&regid=" + regId,
                             3000);
                    // The result is unused, because onPostExecute does nothing.
                    return 0;
                }

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected void onPostExecute(Integer i) {

                }
            }.execute();


        }
    }

    /**
     * The field initializer runs before onCreate, so the receiver exists when it is registered.
     * onReceive runs on the main thread, so it may touch the adapter directly.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            Log.d(LOGTAG,intent.getAction());
            // Actions other than these two fall through with no effect.
            switch (intent.getAction()){
                case Const.ACTION_NEW_MESSAGE:
                    doItAll();
                    break;
                case Const.ACTION_MESSAGE_REFRESH:
                    readMessages();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Appends one message plus \n\r to the file, creating the file first if needed. Returns true
     * only when the write completed and false after any logged exception.
     */
    protected boolean messageToFile(String filename, String message){
        boolean rv = false;
        File file;
        try{
            file = new File(filename);
            if (!file.exists()){
                file.createNewFile();
            }
            FileWriter writer = new FileWriter(filename, true);
            writer.append(message + "\n\r");
            writer.flush();
            writer.close();
            rv = true;


        } catch(Exception e){
            Log.e(LOGTAG, "messageToFile", e);
        }

        return rv;
    }

    /**
     * Inflates the layout and applies the optional header, background and footer images. It then
     * adds a title bar and the RecyclerView to lnrContent in code.
     */
    private void setupActivityView() {
        setContentView(R.layout.activity_messaging);
        Bitmap back = null;
        // Each image is loaded only when its settings flag is on. A null bitmap leaves the view as
        // inflated, and any exception skips the remaining images.
        try {
            if (mGlobal.getSettings().picFix) {
                ImageView iv = findViewById(R.id.ivHeader);
                Bitmap b = mGlobal.loadBitmap(Const.APP_HEADER_BMP);
                if (b != null) {
                    iv.setImageBitmap(b);
                }
            }
            if (mGlobal.getSettings().picVar) {
                back = mGlobal.loadBitmap(Const.APP_CONTENT_BMP);
            }
            if (mGlobal.getSettings().picBot) {
                ImageView iv = findViewById(R.id.ivFooter);
                Bitmap b = mGlobal.loadBitmap(Const.APP_FOOTER_BMP);
                if (b != null) {
                    iv.setImageBitmap(b);
                }
            }
        } catch (Exception e) {
            Log.e("setupActivityView","",e);
        }

        LinearLayout contentLayout = findViewById(R.id.lnrContent);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Applied outside the try, so a content image that was already loaded is still used if the
        // footer step fails.
        if (back != null) {
            contentLayout.setBackground(new BitmapDrawable(contentLayout.getContext().getResources(), back));
        }

        // The full-width bar holds the title aligned left and the delete button aligned right,
        // both sized to their content.
        RelativeLayout titlebarLayout = new RelativeLayout(context);
        titlebarLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        TextView messageTitle = new TextView(context);
        messageTitle.setText(R.string.title_activity_nachrichten);
        TextViewCompat.setTextAppearance(messageTitle,R.style.MessagingTitle);
        RelativeLayout.LayoutParams messageTitleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageTitleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        messageTitle.setLayoutParams(messageTitleParams);

        Button deleteMessageButton = new Button(context);
        deleteMessageButton.setText("l\u00f6schen");
        deleteMessageButton.setBackgroundColor(Color.TRANSPARENT);
        deleteMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAll();
            }
        });
        RelativeLayout.LayoutParams deleteMessageParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        deleteMessageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteMessageButton.setLayoutParams(deleteMessageParams);

        titlebarLayout.addView(messageTitle);
        titlebarLayout.addView(deleteMessageButton);
        contentLayout.addView(titlebarLayout);

        myRecList = new RecyclerView(context);
        myRecList.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps this messageList object, which is why every later update mutates it
        // instead of replacing it.
        adapter = new PushMessageListAdapter(context,messageList);
        myRecList.setAdapter(adapter);

        contentLayout.addView(myRecList);
        contentLayout.setFocusableInTouchMode(true);
        contentLayout.requestFocus();
    }

    /**
     * Asks for confirmation. On yes it empties the list and deletes the message file; on no it
     * dismisses the dialog and changes nothing. Only local data is removed; the server is not
     * contacted.
     */
    private void deleteAll(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Alle Nachrichten l\u00f6schen?");
        builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                messageList.clear();
                try {
                  File msg = new File(mGlobal.getMessageFileName());
                  // Once the file is gone, readMessages produces an empty list until new lines are
                  // appended.
                  msg.delete();
                } catch (Exception e){
                    Log.e(LOGTAG, "deleteMsg", e);
                }
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
