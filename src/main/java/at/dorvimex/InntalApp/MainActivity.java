/*
 * Acts as the app's start screen. It reads stored options and the app-wide settings, then paints
 * either the logged-in user's button screen (userSettings) or the generic login screen
 * (mainSettings) into a container inside a scroll view. All shared state lives in the
 * GlobalMethods application object. Taps come back through onClick into buttonClickDispatcher,
 * which handles the built-in IDs and otherwise looks up the tapped button of the active branch and
 * starts an intent chosen by its Icon code. Login runs on an AsyncTask, and its result and the
 * scan result from onActivityResult feed back into isUser, the active branch and doRePaint. A
 * broadcast receiver keeps the new-message flag current, and every repaint re-registers the push
 * token.
 */
package at.dorvimex.InntalApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.dorvimex.InntalApp.config.Const;
import at.dorvimex.InntalApp.globals.GlobalMethods;
import at.dorvimex.InntalApp.globals.Toolbox;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as click listener for the painted buttons, so every tap on them arrives in
 * onClick and is dispatched by view ID.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private static final String LOGTAG = "MainActivity";
    /**
     * Request code for the one batched permission request made at the end of onCreate.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;
    /**
     * Application object cast from getApplicationContext(); it carries the settings, options, view
     * IDs and flags that the other screens also see.
     */
    private GlobalMethods mGlobal;
    /**
     * Layout returned by PaintScreen; it is replaced on each repaint and is the only child placed
     * into mContainerLayout.
     */
    private RelativeLayout mDynamicLayout;
    private RelativeLayout mContainerLayout;
    private ImageView mHeaderImage,mFooterImage;
    private ScrollView mScrollView;
    /**
     * True once the screen is painted from userSettings after a successful login. Every branch and
     * button lookup chooses between userSettings and mainSettings by this flag.
     */
    private Boolean isUser;
    /**
     * Progress dialog of the running login, kept in a field so that both onPostExecute and
     * onDestroy can dismiss it.
     */
    private ProgressDialog PD;
    /**
     * This activity, kept so the anonymous AsyncTask can build its ProgressDialog on it.
     */
    private Context pdContext;
    /**
     * Index of the radio item in the settings dialog (0 built-in browser, 1 standard browser); it
     * is a field because the dialog listeners read and write it after showSettings has returned.
     */
    private int showSettingsSelected;

    /**
     * Both app-defined actions toggle the shared newMessage flag and repaint with doNotRefresh
     * set, so the screen picks up the changed message indicator.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MainActivity",intent.getAction());
            switch(intent.getAction()){
                case Const.ACTION_NEW_MESSAGE:
                    mGlobal.newMessage = true;
                    doRePaint(true);
                    break;
                case Const.ACTION_MESSAGE_READ:
                    mGlobal.newMessage = false;
                    doRePaint(true);
                    break;
            }
        }
    };


    /**
     * Order matters here: the data folder is set before anything reads from it, options and main
     * settings are read before painting, the user screen is tried first, and the login screen is
     * the fallback. After that come the layout listener, the notification channel and push topic,
     * the receivers and the permission request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContainerLayout = findViewById(R.id.rlContent);
        mHeaderImage = findViewById(R.id.ivHeader);
        mFooterImage = findViewById(R.id.ivFooter);
        mScrollView = findViewById(R.id.scrvContent);
        mGlobal = (GlobalMethods) getApplicationContext();
        // The semaphore check right below builds its path from this folder, so the folder must be
        // set first.
        mGlobal.appDataFolder = getFilesDir() + "/InntalApp/";
        File oFolder = new File(mGlobal.appDataFolder);
        // mkdir creates just this one level, which is enough because getFilesDir() already exists.
        if (!oFolder.exists()) oFolder.mkdir();

        // Only the existence of this file is checked, not its content; its presence means the app
        // was started with a new message waiting.
        File skip = new File(mGlobal.appDataFolder + Const.NEWMSG_SEMAPHORE);
        if (skip.exists()) {
            mGlobal.newMessage = true; //App started with "New Message"
        }

        pdContext = this;

        // Options live in the shared application object, so they are cleared before reading in
        // case the object outlived an earlier instance of this activity.
        mGlobal.options.clearOptions();
        mGlobal.options.readOptions();

        // Without the main settings nothing can be painted. finish() does not end onCreate, so the
        // code after this if/else still runs.
        if (!mGlobal.mainSettings.readSettings(false)){
            messageBox("Fataler Fehler","Fataler Fehler: " + mGlobal.programFolder + "AppSettings.txt konnte nicht gelesen werden, bitte installieren Sie die App erneut!");
            finish();
        } else {
            isUser = false;
            if (mGlobal.userSettings.readSettings(true)){ //ReadData ok
                // Clamps the stored branch into 0..AnzBranches-1. For example, with AnzBranches 3,
                // a stored -1 or 5 both become 0, and 2 stays 2.
                if (mGlobal.userSettings.aktBranch < 0) {
                    mGlobal.userSettings.aktBranch = 0;
                } else {
                    if (mGlobal.userSettings.aktBranch >= mGlobal.userSettings.AnzBranches){
                        mGlobal.userSettings.aktBranch = 0;
                    }
                }
                setTitle(mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].AppTitle);
                // PaintScreen returns null when it fails. The last argument is the same
                // doNotRefresh flag that doRePaint passes on.
                mDynamicLayout = mGlobal.userSettings.PaintScreen(true, mHeaderImage, mFooterImage, mScrollView, this,this,true);
                if (mDynamicLayout == null){ // Error occurred
                    // Dropping the user files leaves isUser false, so the block below paints the
                    // login screen instead.
                    mGlobal.deleteUserFiles(); //delete user settings, ask for login
                } else { //Successfully painted
                    isUser = true;
                    mContainerLayout.addView(mDynamicLayout);
                }
            } else { //ReadData not ok
                mGlobal.deleteUserFiles(); //delete user settings, ask for login
            }

            // Publishes the decision to the shared object before the login screen is painted.
            mGlobal.setUser(isUser);
            if (!isUser){ // Main Settings painting mode
                // With zero or one branch there is nothing to choose. With several and none stored
                // (-1), branch 0 is painted now and the chooser dialog opens on top; a pick there
                // triggers its own repaint.
                if (mGlobal.mainSettings.AnzBranches <= 1){ // Only one branch, no choice possible
                    mGlobal.mainSettings.aktBranch = 0;
                } else {
                    if (mGlobal.mainSettings.aktBranch == -1){
                        mGlobal.mainSettings.aktBranch = 0;
                        chooseBranch();
                    }
                }
                setTitle(mGlobal.getAppTitle());
                mDynamicLayout = mGlobal.mainSettings.PaintScreen(false,mHeaderImage,mFooterImage,mScrollView,this,this,true);
                if (mDynamicLayout != null) mContainerLayout.addView(mDynamicLayout);
                // Focus goes to the scroll view so it does not land on a login edit box at start;
                // the layout listener below treats a focused edit box as an open keyboard.
                mScrollView.setFocusableInTouchMode(true);
                mScrollView.requestFocus();
            }
        }

        //When no login edit box has focus (keyboard seems closed) and not in landscape mode,
        //the image with id 10013 is resized to fill the scroll view and scaled via matrix
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new
                                                                            ViewTreeObserver.OnGlobalLayoutListener() {
                                                                                // Runs on every layout pass of the window, so it
                                                                                // must settle: the height comparison further down
                                                                                // stops it from resizing again once the image
                                                                                // already has its target height.
                                                                                public void onGlobalLayout() {
                                                                                    boolean seemsKeyboardClosed = true;
                                                                                    // On the logged-in screen the login boxes do not
                                                                                    // exist, findViewById returns null and the exception
                                                                                    // is swallowed, leaving seemsKeyboardClosed true.
                                                                                    try {
                                                                                        seemsKeyboardClosed = !findViewById(mGlobal.ID_ETUserName).hasFocus(); //keyboard seems to be closed, when editbox has no focus
                                                                                    } catch (Exception e) {
                                                                                        //nothing further to do here
                                                                                    }
                                                                                    try {
                                                                                        seemsKeyboardClosed = seemsKeyboardClosed && !findViewById(mGlobal.ID_ETPassword).hasFocus(); //keyboard seems to be closed, when editbox has no focus
                                                                                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                                                            return; // no action in landscape mode
                                                                                        }
                                                                                    } catch (Exception e) {
                                                                                        //nothing further to do here
                                                                                    }
                                                                                    // Any missing view, tag or drawable throws inside
                                                                                    // this try, and the image is then left as it is.
                                                                                    if (seemsKeyboardClosed) {
                                                                                        try {
                                                                                            ImageView layout = findViewById(mGlobal.ID_IVPicVar);
                                                                                            int targetH;
                                                                                            // Target height is the larger of the scroll view
                                                                                            // height and the number stored in the image's tag.
                                                                                            // For example, with a view height of 1200 and a tag
                                                                                            // of 900 it is 1200; with a view height of 700 it is
                                                                                            // 900.
                                                                                            if (mScrollView.getHeight() > Toolbox.stL(layout.getTag().toString())) {
                                                                                                targetH = mScrollView.getHeight();
                                                                                            } else {
                                                                                                targetH = Toolbox.stL(layout.getTag().toString());
                                                                                            }
                                                                                            if  (layout.getHeight() != targetH) {
                                                                                                // Full content width mGlobal.cw, the target height
                                                                                                // and zero margins replace the painted layout
                                                                                                // parameters.
                                                                                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mGlobal.cw, targetH);
                                                                                                params.setMargins(0, 0, 0, 0);
                                                                                                layout.setLayoutParams(params); //remove margins
                                                                                                // MATRIX scale type is required, otherwise the
                                                                                                // matrix set below would be ignored by the
                                                                                                // ImageView.
                                                                                                layout.setScaleType(ImageView.ScaleType.MATRIX);   //set type matrix, so next lines can do the scaling
                                                                                                Matrix mtx = layout.getImageMatrix();
                                                                                                // The available area is the view size minus padding,
                                                                                                // measured from the current size of the view.
                                                                                                int imageWidth = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight();
                                                                                                int imageHeight = layout.getHeight() - layout.getPaddingTop() - layout.getPaddingBottom();
                                                                                                int originalImageWidth = layout.getDrawable().getIntrinsicWidth();
                                                                                                int originalImageHeight = layout.getDrawable().getIntrinsicHeight();
                                                                                                float scale;
                                                                                                // Compares aspect ratios by cross-multiplying, which
                                                                                                // avoids division. For a 1000x500 image in a 400x400
                                                                                                // area, 1000*400 > 500*400, so scale = 400/500 =
                                                                                                // 0.8: the image becomes 800x400 and fills the
                                                                                                // height while the width overflows. A relatively
                                                                                                // taller image is scaled by width instead.
                                                                                                if ((originalImageWidth * imageHeight) > (originalImageHeight * imageWidth)) {
                                                                                                    scale = (float)imageHeight / (float)originalImageHeight;
                                                                                                } else {
                                                                                                    scale = (float)imageWidth / (float)originalImageWidth;
                                                                                                }

                                                                                                // Pure scaling with no translation, so the image
                                                                                                // stays anchored at the top-left corner and any
                                                                                                // overflow is cut off at the right or bottom.
                                                                                                mtx.setScale(scale, scale);
                                                                                                layout.setImageMatrix(mtx);
                                                                                            }
                                                                                        } catch (Exception e) {
                                                                                            //nothing further to do here
                                                                                        } //try
                                                                                    } //if
                                                                                } //OnGlobalLayout
                                                                            }); //addOnGlobalLayoutListener
        //*******************************************************************************************


        Bundle extras = getIntent().getExtras();
        // A start from a notification carries MOVE = "message" and jumps straight to the messaging
        // screen. Writing the literal first keeps a missing extra from throwing.
        if (extras != null && "message".equals(extras.getString(Const.MOVE))) createNachrichtenIntent();

        try {
            Log.d("MainActivity", "Start Reg");

            // The channel has to exist before notifications can be posted on it. Creating it again
            // with the same ID on later starts does not add a second channel.
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(mGlobal.DEFAULT_NOTIFICATION_CHANNEL_ID,channelName,NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

            // Firebase is initialised before FirebaseMessaging.getInstance() is used on the next
            // line.
            FirebaseApp.initializeApp(this);

            // A failed topic subscription is only logged; the app carries on without it.
            FirebaseMessaging.getInstance().subscribeToTopic("fsvw1").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if(!task.isSuccessful()){
                        Log.d("MMMPush","Firebase topic subscription failed");
                    }
                }
            });
    } catch (Exception e) {
            // Any failure in the channel or push setup is printed, and onCreate goes on with the
            // receivers and permissions.
            e.printStackTrace();
        }


        try {
            // One receiver object serves both actions; onDestroy unregisters it.
            registerReceiver(broadcastReceiver, new IntentFilter(Const.ACTION_NEW_MESSAGE),RECEIVER_EXPORTED);
            registerReceiver(broadcastReceiver, new IntentFilter(Const.ACTION_MESSAGE_READ),RECEIVER_EXPORTED);
        } catch (Exception ex) {
            Log.e("MainActivity", "registerReceiver", ex);
        }


        ///////////// Permissions check
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int callPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        // Collects just the permissions not yet granted and asks for them in one dialog; when all
        // four are already granted, no request is made.
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (callPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
        //////////////  Permissions check End

    }

    /**
     * Single-choice dialog for the browser option. Tapping an item only updates
     * showSettingsSelected; OK copies it into options and writes the options file, and Abbrechen
     * discards it.
     */
    public void showSettings() {

        // Dialog Builder Activity
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

        //Title
        mBuilder.setTitle("Einstellungen");

        //Dialog OB List
        CharSequence[] items = {"Integrierter Browser","Standard-Browser"};

        // Preselects the stored choice; for example, externalBrowser true checks
        // "Standard-Browser" (index 1).
        if (mGlobal.options.externalBrowser) {
            showSettingsSelected = 1;
        } else {
            showSettingsSelected = 0;
        }

        mBuilder.setSingleChoiceItems(items, showSettingsSelected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSettingsSelected = which;
            }
        });

        // Positive dialog button
        mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // Index 0 means built-in browser; any other index turns on the external browser.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (showSettingsSelected == 0) {
                    mGlobal.options.externalBrowser = false;
                } else {
                    mGlobal.options.externalBrowser = true;
                }
                // Write options to file
                mGlobal.options.writeOptions();
            }
        });

        // Negative button
        mBuilder.setNegativeButton("Abbrechen",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //create dialog
        AlertDialog dlg = mBuilder.create();
        //show dialog
        dlg.show();
    }

    /**
     * The menu key opens the settings dialog. Back does not finish the activity but sends the Home
     * intent, so this screen and its state stay alive in the background. Returning true consumes
     * both keys; all other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int intKeyCode, KeyEvent event){
        switch (intKeyCode){
            case KeyEvent.KEYCODE_MENU:
                showSettings();
                return true;
            case KeyEvent.KEYCODE_BACK:
                Intent mIntent = new Intent(Intent.ACTION_MAIN);
                mIntent.addCategory(Intent.CATEGORY_HOME);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
                return true;
            default:
                return super.onKeyDown(intKeyCode, event);
        }
    }

    /**
     * Rebuilds the screen from whichever settings isUser selects and swaps it into the container;
     * doNotRefresh is passed through to PaintScreen. Every repaint also re-registers the push
     * token. Any exception, such as an out-of-range branch index, is logged and leaves the old
     * screen shown.
     */
    public void doRePaint(boolean doNotRefresh){
        try {
            if (isUser) {
                setTitle(mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].AppTitle);
                mDynamicLayout = mGlobal.userSettings.PaintScreen(true, mHeaderImage, mFooterImage, mScrollView, this, this,doNotRefresh);
            } else {
                // On the login screen the user settings are cleared before painting, so user data
                // from an earlier login does not remain in the shared object.
                setTitle(mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].AppTitle);
                mGlobal.userSettings.clearSettings();
                mDynamicLayout = mGlobal.mainSettings.PaintScreen(false, mHeaderImage, mFooterImage, mScrollView, this, this, doNotRefresh);
            }
            // A null result keeps the previous layout in place instead of leaving the container
            // empty.
            if (mDynamicLayout == null) {
                Log.d("MainActivity", "doRePaint.paintScreen == null!");
            } else {
                // The old layout is removed first, so the container always holds a single painted
                // layout.
                mContainerLayout.removeAllViews();
                mContainerLayout.addView(mDynamicLayout);
                mContainerLayout.invalidate();
            }
            pushRegExec();
        } catch (Exception ex){
            Log.e("MainActivity", "doRePaint exception: ",ex);
        }
    }

    /**
     * Lists the Bez names of all branches of the active settings. A pick stores its index,
     * persists it with writeBranchChosen and repaints with doNotRefresh false; the range check
     * ignores indexes outside 0..AnzBranches-1. Only the logged-in variant vibrates on a pick.
     */
    public void chooseBranch(){
        if (isUser) { //if user logged on
            String[] branches = new String[mGlobal.userSettings.AnzBranches];
            for (int i = 0; i < mGlobal.userSettings.AnzBranches; i++) branches[i] = mGlobal.userSettings.branches[i].Bez;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mGlobal.userSettings.BranchBez);
            // The tapped item's position arrives as aktBranch and is the index into branches.
            builder.setItems(branches, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int aktBranch) {
                    btnVibrate();
                    if ((aktBranch >= 0) && (aktBranch < mGlobal.userSettings.AnzBranches)) {
                        mGlobal.userSettings.aktBranch = aktBranch;
                        mGlobal.userSettings.writeBranchChosen(true);
                        doRePaint(false);
                    }
                }
            });
            builder.show();
        } else { //user not logged on
            String[] branches = new String[mGlobal.mainSettings.AnzBranches];
            for (int i = 0; i < mGlobal.mainSettings.AnzBranches; i++) branches[i] = mGlobal.mainSettings.branches[i].Bez;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mGlobal.mainSettings.BranchBez);
            builder.setItems(branches, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int aktBranch) {
                    if ((aktBranch >= 0) && (aktBranch < mGlobal.mainSettings.AnzBranches)) {
                        mGlobal.mainSettings.aktBranch = aktBranch;
                        mGlobal.mainSettings.writeBranchChosen(false);
                        doRePaint(false);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Short haptic feedback of 25 ms for button taps. Any exception, such as a device without a
     * vibrator service, is only logged through DoLog.
     */
    public void btnVibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(25);
        } catch (Exception ex) {
            mGlobal.DoLog("Vibrate on ButtonPress Exception: " + ex.getLocalizedMessage());
        }
    }

    /**
     * The view ID is the dispatch key: built-in IDs from mGlobal, or the index of a button of the
     * active branch.
     */
    @Override
    public void onClick(View view) {
        btnVibrate();
        buttonClickDispatcher(view.getId());
    }


    /**
     * Starts any system handler for the parsed URI. It returns false instead of throwing when
     * startActivity fails, for example when no app handles the action, so callers can fall back.
     * showErr decides whether the user sees an error box.
     */
    public boolean createStdIntent(String mAction, String mData, boolean showErr) {
        try{
            Intent i = new Intent(mAction, Uri.parse(mData));
            startActivity(i);
            return true;
        } catch (Exception ex){
            if (showErr) messageBox("Fehler","Systemaufruf nicht erfolgreich, Daten: " + mData + ", Action:" + mAction);
            return false;
        }
    }

    /**
     * Every activity here is started with request code 0, and onActivityResult tells cases apart
     * by resultCode and extras only. It reads the scanIsLogin flag back from the returned intent,
     * not from this request.
     */
    public void createQRIntent(boolean isLogin) {   //true: scanned code is handled as login data
        try {
            Intent in = new Intent(this, ScanActivity.class);
            in.putExtra("scanIsLogin",isLogin);
            startActivityForResult(in, 0);
        } catch (Exception ex) {
            messageBox("Fehler","QR-Code Scanner konnte nicht aufgerufen werden, Daten: " + ex.getMessage());
        }
    }

    public void createAnhaengerIntent() {
        try {
            Intent in = new Intent(this, AnhaengerActivity.class);
            startActivityForResult(in, 0);
        } catch (Exception ex) {
            messageBox("Fehler","Anhänger-Berechnung konnte nicht aufgerufen werden, Daten: " + ex.getMessage());
        }
    }

    public void createQRIDIntent() {
        try {
            Intent in = new Intent(this, QRIDActivity.class);
            startActivityForResult(in, 0);
        } catch (Exception ex) {
            messageBox("Fehler","QRID konnte nicht aufgerufen werden, Daten: " + ex.getMessage());
        }
    }

    public void createNachrichtenIntent() {
        try {
            Intent in = new Intent(this, MessagingActivity.class);
            startActivityForResult(in, 0);
        } catch (Exception ex) {
            messageBox("Fehler","Nachrichten konnten nicht aufgerufen werden, Daten: " + ex.getMessage());
        }
    }

    public void createFBuchIntent() {
        try {
            Intent in = new Intent(this, FBuchActivity.class);
            startActivityForResult(in, 0);
        } catch (Exception ex) {
            messageBox("Fehler","Fahrtenbuch konnte nicht aufgerufen werden, Daten: " + ex.getMessage());
        }
    }

    /**
     * Picks the target browser from the link shape and the stored option, then either hands the
     * link to the system or opens it in WebViewActivity under the extra "webviewLink".
     */
    public void createWebViewIntent(String mData) {

        // HTTPS links and QR code pages open in the built-in browser,
        // all other links in the standard browser
        String mtempData = "";
        // 0 means built-in browser, 1 means standard browser; only the branches below set it.
        int open = 0; //0: builtin Browser / 1: Standard Browser

        if (mData.startsWith("https://")) {
            open = 0;
            mtempData = mData;
        } else if (mData.contains("qr.nordlicht-apps.example")) { //QR Code from Browser
            open = 0;
            mtempData = "https://" + mData.substring(mData.indexOf("qr"));
        }  else {
            open = 1;
            mtempData = mData;
        }

        // Settings Option External Browser:
        if (mGlobal.options.externalBrowser || !(open==0)) {
            // Reached when the user chose the external browser or the link was classified as
            // standard browser; otherwise the built-in viewer is tried below.
            createStdIntent(Intent.ACTION_VIEW,mtempData,true);
        } else {
            try {
                Intent in = new Intent(this, WebViewActivity.class);
                in.putExtra("webviewLink", mtempData);
                startActivityForResult(in, 0);
            } catch (Exception ex) {
                mGlobal.DoLog("WebViewer Activity Aufruf Fehler");
                // If the built-in viewer cannot be started, the same link falls back to the system
                // handler.
                createStdIntent(Intent.ACTION_VIEW,mtempData,true);
            }
        }
    }

    public final void createFacebookIntent(String mData) {

        String facebookId = mData;
        String displayName = facebookId;

        //extrahiere Teil nach '/' (ID ODER NAME)
        if (facebookId.indexOf('/') >= 0) {
            // Everything after the first '/' becomes the web path, so the web URL carries no
            // "profile/"-style prefix.
            displayName = facebookId.substring(facebookId.indexOf('/')+1);
        }

        boolean ok = false;

        if (facebookId.startsWith("p")) {
            ok = createStdIntent(Intent.ACTION_VIEW, "fb://" + facebookId, false);
        } else {
            ok = createStdIntent(Intent.ACTION_VIEW, "fb://page/" + facebookId, false);
        }

        if (!ok) { // Facebook app not available -> web page
            ok = createStdIntent(Intent.ACTION_VIEW, "http://www.facebook.com/" + displayName, true);
        }
    }

    /**
     * The context must be an Activity because it is cast. The keyboard is hidden only while the
     * focused view is an EditText; the given box's window token identifies the window, so any box
     * in the same window works.
     */
    public static void hideSoftKeyboard(Context context, EditText myEditText) {
        Activity activity = (Activity) context;
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * Built-in IDs are checked before the generic branch, so a button index equal to one of them
     * would be treated as that built-in action. Any other non-negative ID is used as the index
     * into the active branch's buttons, and unknown negative IDs are ignored.
     */
    public void buttonClickDispatcher(int i) {
        // Logout deletes the user files and repaints. In doRePaint, isUser false paints the login
        // screen and clears userSettings.
        if (i == mGlobal.ID_Logout) { // change user
            mGlobal.deleteUserFiles();
            isUser = false;
            mGlobal.setUser(false);
            doRePaint(true);
        } else if (i == mGlobal.ID_End) { // exit
            // Same as the back key: the app goes to the background instead of finishing.
            Intent in = new Intent(Intent.ACTION_MAIN);
            in.addCategory(Intent.CATEGORY_HOME);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        } else if (i == mGlobal.ID_Settings) {
            // Show Settings Dialog
            showSettings();
        }else if (i == mGlobal.ID_ChooseBranch) { // change branch
            chooseBranch();
        } else if (i == mGlobal.ID_Login) { // Login
            //Remove keyboard
            hideSoftKeyboard(this, findViewById(mGlobal.ID_ETPassword));
            // The keyboard is hidden first so the message box is not covered. The username is
            // checked before the password, and the first empty field gets the focus back.
            if (((EditText)findViewById(mGlobal.ID_ETUserName)).getText().toString().equals("")) {
                messageBox("Benutzername","Bitte geben Sie den Benutzernamen ein!");
                findViewById(mGlobal.ID_ETUserName).requestFocus();
            } else if (((EditText)findViewById(mGlobal.ID_ETPassword)).getText().toString().equals("")){
                messageBox("Passwort","Bitte geben Sie das Passwort ein!");
                findViewById(mGlobal.ID_ETPassword).requestFocus();
            } else { //Start login
                // A manual login passes an empty server string; only the QR login supplies one.
                doLoginThreaded("",((EditText)findViewById(mGlobal.ID_ETUserName)).getText().toString(),((EditText)findViewById(mGlobal.ID_ETPassword)).getText().toString());
            }
        } else if(i == mGlobal.ID_LoginQR) { //QR Code Scanner
            // true makes onActivityResult parse the scanned text as login data.
            createQRIntent(true);
        } else if (i >= 0) { //Button wurde angeklickt
            if (isUser) { //IF User logged on
                // OptOvrBrowser 1 forces the external browser, 2 forces the built-in one, and any
                // other value keeps the user's choice. The change is made in memory only and is
                // not written to the options file here.
                if(mGlobal.userSettings.OptOvrBrowser == 1) {
                    mGlobal.options.externalBrowser = true;
                } else if(mGlobal.userSettings.OptOvrBrowser == 2) {
                    mGlobal.options.externalBrowser = false;
                }
                // Dispatches on the button's Icon code; codes without a branch, such as 12, 13 and
                // 16, do nothing.
                if(mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 1) { //email app
                    createStdIntent(Intent.ACTION_SENDTO,"mailto:" + mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data,true);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 2) { // http
                    createWebViewIntent(mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 3) { // phone call
                    createStdIntent(Intent.ACTION_CALL,"tel:" + mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data,true);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 4) { // phone sms
                    createStdIntent(Intent.ACTION_VIEW,"sms:" + mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data,true);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 5) { // Homeap
                    // Builds the server's auto-login URL with encoded credentials; for example,
                    // username "a b" is sent as txtName=a%20b. Icon 6 below does the same with the
                    // button's data as base.
                    createWebViewIntent(mGlobal.userSettings.getServer() + "/?txtName=" + Uri.encode(mGlobal.userSettings.getUsername()) + "&txtPW=" + Uri.encode(mGlobal.userSettings.password) + "&auto=1");
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 6) { // Sub-Homeap
                    createWebViewIntent(mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data + "/?txtName=" + Uri.encode(mGlobal.userSettings.getUsername()) + "&txtPW=" + Uri.encode(mGlobal.userSettings.password) + "&auto=1");
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 7) { //Navigate to address
                    // The button data is appended to the maps query as it is, without encoding.
                    createStdIntent(Intent.ACTION_VIEW,"http://maps.google.com/maps?q=" + mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data,true);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 8) { // QR-Scan
                    createQRIntent(false);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 9) { // normal WebApp
                    createWebViewIntent(mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 10) { // Remotedesktop
                    messageBox("RDP starten (not implemented): " + mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 11) { // Facebook
                    createFacebookIntent(mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].data);
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 14) { // Anhaenger
                    createAnhaengerIntent();
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 15) { // FBuch
                    createFBuchIntent();
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 17) { // Messaging
                    createNachrichtenIntent();
                } else if (mGlobal.userSettings.branches[mGlobal.userSettings.aktBranch].buttons[i].Icon == 18) { // QRID
                    // Icon 18 is handled only for logged-in users; the login-screen chain below
                    // stops at 17.
                    createQRIDIntent();
                }
            } else { //IF not logged on ->> MainSettings and its Buttons will be used and executed
                // Mirrors the logged-in chain, but reads the buttons, credentials and override
                // from mainSettings.
                if(mGlobal.mainSettings.OptOvrBrowser == 1) {
                    mGlobal.options.externalBrowser = true;
                } else if(mGlobal.mainSettings.OptOvrBrowser == 2) {
                    mGlobal.options.externalBrowser = false;
                }
                if(mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 1) { //email app
                    createStdIntent(Intent.ACTION_SENDTO,"mailto:" + mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data,true);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 2) { // http
                    createWebViewIntent(mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 3) { // phone call
                    createStdIntent(Intent.ACTION_CALL,"tel:" + mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data,true);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 4) { // phone sms
                    createStdIntent(Intent.ACTION_VIEW,"sms:" + mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data,true);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 5) { // Homeap
                    createWebViewIntent(mGlobal.mainSettings.getServer() + "/?txtName=" + Uri.encode(mGlobal.mainSettings.getUsername()) + "&txtPW=" + Uri.encode(mGlobal.mainSettings.password) + "&auto=1");
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 6) { // Sub-Homeap
                    createWebViewIntent(mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data + "/?txtName=" + Uri.encode(mGlobal.mainSettings.getUsername()) + "&txtPW=" + Uri.encode(mGlobal.mainSettings.password) + "&auto=1");
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 7) { //Navigate to address
                    createStdIntent(Intent.ACTION_VIEW,"http://maps.google.com/maps?q=" + mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data,true);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 8) { // QR-Scan
                    createQRIntent(false);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 9) { // normal WebApp
                    createWebViewIntent(mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 10) { // Remotedesktop
                    messageBox("RDP starten (not implemented): " + mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 11) { // Facebook
                    createFacebookIntent(mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].data);
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 14) { // Anhaenger
                    createAnhaengerIntent();
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 15) { // FBuch
                    createFBuchIntent();
                } else if (mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].buttons[i].Icon == 17) { // Messaging
                    createNachrichtenIntent();
                }
            } // End: IF not logged on -> MainSettings and its Buttons will be used
        }
    }

    /**
     * Runs mGlobal.doLogin off the UI thread while a progress dialog blocks the screen, then
     * interprets the returned status code on the UI thread.
     */
    public void doLoginThreaded(final String svr, final String usn, final String pwd) {
        new AsyncTask<Void,Void,Integer>(){
            // Callback order: onPreExecute -> doInBackground -> onPostExecute

            @Override
            protected void onPreExecute() { //in UI thread
                PD = new ProgressDialog(pdContext);
                PD.setTitle("Anmeldung läuft");
                PD.setMessage("Bitte warten...");
                PD.setIndeterminate(true); //spinning, no specific progress display needed
                // Back key and outside taps cannot close the dialog; only the Abbrechen button
                // can, through dialog.cancel(), which fires the cancel listener and so
                // cancel(true) on the task. A cancelled AsyncTask skips onPostExecute, so a late
                // login result is then ignored.
                PD.setCancelable(false); //no back key btn
                PD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) { // dialog canceled -> cancel the task
                    cancel(true);
                    }
                });
                PD.setButton(ProgressDialog.BUTTON_NEGATIVE, "Abbrechen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //negative btn: abort
                        dialog.cancel();
                    }
                });
                PD.show();
            }

            @Override
            protected Integer doInBackground(Void... params) { // Thread-methode
                // The status code returned here selects the case in onPostExecute.
                return mGlobal.doLogin(svr,usn,pwd);
            }

            @Override
            protected void onPostExecute(Integer result) { //result: status from doInBackground / executed in UI thread
                // The dialog is closed before any message box or repaint that follows.
                if (PD != null) PD.dismiss();
                switch (result){
                    // 0 is success: the user screen becomes active and a branch is picked before
                    // repainting.
                    case 0: //Login successful
                        isUser = true;
                        mGlobal.setUser(true);
                        if (mGlobal.userSettings.AnzBranches <= 1){ // Only one branch, no choice possible
                            mGlobal.userSettings.aktBranch = 0;
                        } else {
                            // No branch stored for the user: the branch chosen on the login screen
                            // is matched by name. For example, main branch "Nord" and user
                            // branches ["Süd","Nord"] give aktBranch 1; with duplicate names the
                            // last match wins.
                            if (mGlobal.userSettings.aktBranch == -1){
                                //check if main settings have branch-ID chosen:
                                if ((mGlobal.mainSettings.aktBranch >= 0) && (!mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].Bez.equals(""))) {
                                    //main settings have branch-ID chosen, so choose in app branch
                                    for (int i = 0; i < mGlobal.userSettings.AnzBranches; i++){
                                        if(mGlobal.userSettings.branches[i].Bez.equals(mGlobal.mainSettings.branches[mGlobal.mainSettings.aktBranch].Bez)) mGlobal.userSettings.aktBranch = i;

                                    }
                                }
                                // No match found: paint branch 0 now and let the user pick; the
                                // chooser repaints again after a pick.
                                if (mGlobal.userSettings.aktBranch == -1) {
                                    mGlobal.userSettings.aktBranch = 0;
                                    chooseBranch();
                                }
                            }
                        }
                        doRePaint(true);
                        break;
                    // Codes 1 to 7 each show their own message; any other code is ignored
                    // silently.
                    case 1: messageBox("Konfiguration nicht gefunden, bitte kontaktieren Sie Nordlicht Apps!"); break;
                    case 2: messageBox("Benutzername konnte nicht gefunden werden!"); break;
                    case 3: messageBox("Das Passwort ist nicht korrekt!"); break;
                    case 4: messageBox("Fehler beim speichern der Daten, bitte versuchen Sie es erneut!"); break;
                    case 5: messageBox("Unerwartete Antwort vom Server, bitte versuchen Sie es erneut!"); break;
                    case 6: messageBox("Konnte Einstellungen nicht lesen, bitte melden Sie sich erneut an!"); break;
                    case 7: messageBox("Fehler beim Laden weiterer Daten vom Server!"); break;
                    default: break;
                }
            }
        }.execute();
    }



    /**
     * Handles results of every child activity, since all use request code 0. RESULT_OK carrying
     * "scanData" is treated as a scan, and RESULT_CANCELED carrying "cancelMessage" is shown to
     * the user.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent) {
        switch (resultCode) {
            case RESULT_OK: //QR Code Scan
                if ((intent != null) && (intent.getExtras().containsKey("scanData"))) { // Scan -data available
                    String mData = intent.getExtras().getString("scanData");
                    if (mData != null) {
                        //Scan on Login: parse server, user and password from scanData
                        //mData sample: https://host/?txtName=USER&txtPW=PASS&auto=1
                        //ATTENTION it is not checked if it is really a login string, insecure but easy to use
                        boolean isLogin = intent.getBooleanExtra("scanIsLogin",false);
                        if (isLogin) {
                            // The untouched text is kept because mData is shortened step by step
                            // during parsing.
                            final String scanned = mData; // mData is cut up below while parsing
                            String svr = "";
                            String usn = "";
                            String pwd = "";
                            boolean hasPassword = false;
                            // The server is everything before the first "/?", or else before the
                            // first "?"; without either it stays empty.
                            if (mData.indexOf("/?") >= 0) {
                                svr = mData.substring(0,mData.indexOf("/?"));
                            } else if (mData.indexOf("?") >= 0){
                                svr = mData.substring(0,mData.indexOf("?"));
                            }
                            if (mData.indexOf("txtName") >= 0) {
                                // +8 skips "txtName" and the character after it (the '='). The
                                // same holds for +6 after "txtPW" below.
                                mData = mData.substring(mData.indexOf("txtName") + 8);
                                // The password is looked for only if an '&' follows the name, so
                                // "...?txtName=max" alone leaves hasPassword false.
                                if (mData.indexOf("&") >= 0) {
                                    usn = Uri.decode(mData.substring(0, mData.indexOf("&")).trim());
                                    mData = mData.substring(mData.indexOf("&") + 1);
                                    if (mData.indexOf("txtPW") >= 0) {
                                        hasPassword = true;
                                        mData = mData.substring(mData.indexOf("txtPW") + 6);
                                        if (mData.indexOf("&") >= 0) {
                                            pwd = Uri.decode(mData.substring(0, mData.indexOf("&")).trim());
                                        } else {
                                            pwd = Uri.decode(mData.trim());
                                        }
                                    }
                                }
                            }
                            // Login starts only with a password part and non-empty server, name
                            // and password. Otherwise text containing "http" opens as a web page,
                            // and anything else gets an error box.
                            if ((hasPassword && (svr.equals("") || usn.equals("") || pwd.equals(""))) || (!hasPassword)) { //Error in QR-Code string
                               //contains http? -> Web View
                               if (scanned.indexOf("http") >= 0) {
                                   createWebViewIntent(scanned);
                               } else {
                                   messageBox("Fehlerhafter QR-Code", "Dieser Code ist keine gültige Webseite: " + scanned);
                               }
                            } else {
                                //Start login with credentials from QR Code:
                                doLoginThreaded(svr,usn,pwd);
                            }
                        } else {
                            //Normal Scan
                            if (mData.indexOf("http") >= 0) {
                                createWebViewIntent(mData);
                            } else {
                                messageBox("Fehlerhafter QR-Code", "Dieser Code ist keine gültige Webseite: " + mData);
                            }
                        }

                    }//Scan-Data
                }
            break;

            case RESULT_CANCELED:
                // Shows the reason a child activity returned with its cancel message; a plain back
                // press with no result intent shows nothing.
                if ((intent != null) && (intent.getExtras().containsKey("cancelMessage"))) { //cancel message available
                    String mData = intent.getExtras().getString("cancelMessage");
                    if (mData != null) {
                        //Show messageBox
                        messageBox("Scan fehlgeschlagen", mData);
                    }
                }
            break;
        }
    }

    /**
     * The one-argument form shows a box without a title.
     */
    public void messageBox(String message) {
        showMessageBox(null, message);
    }
    public void messageBox(String title, String message) {
        showMessageBox(title, message);
    }

    /**
     * Shows a simple OK-only dialog on this activity; a null title leaves the dialog without a
     * title bar text.
     */
    private void showMessageBox(String title, String message) {
        AlertDialog.Builder dlgMessage = new AlertDialog.Builder(this);
        if (title != null) dlgMessage.setTitle(title); // insert title only if text != null ...
        dlgMessage.setMessage(message);
        dlgMessage.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlgMessage.create().show();
    }

    @Override
    protected void onDestroy() {
        // A still-open login dialog would otherwise leak its window when the activity is
        // destroyed.
        if (PD != null) PD.dismiss();
        // Removes the receiver registered in onCreate before the activity goes away.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * On a background thread, reads the stored push token and POSTs it to the push server together
     * with user and customer keys. Any exception, for example a missing token file, is logged and
     * ends the attempt quietly.
     */
    public void pushRegExec() {
        new AsyncTask<Void,Void,String>(){
            @Override
            protected String doInBackground(Void... params) { // Thread-Methode
                String tmpreply = "";
                try {

                    //1. Get Token
                    File firebaseTokenFile = new File(mGlobal.getPushRegFileName());
                    // Only the first line of the token file is used as the token.
                    String firebaseToken;
                    try (BufferedReader tokenFileReader = new BufferedReader(new FileReader(firebaseTokenFile))) {
                        firebaseToken = tokenFileReader.readLine();
                    }
                    // The token itself is masked in the log; only whether it was read is shown.
                    Log.d("MMMPush:","token:" + (firebaseToken != null ? "***" : "null"));

                    //2. Register Token
                    String user = "LEER";
                    // Without a logged-in user, the fixed value "LEER" and the main settings'
                    // customer key are sent; a non-empty username switches both user and customer
                    // to userSettings.
                    String cust = mGlobal.mainSettings.pushKunde;
                    if(!mGlobal.userSettings.getUsername().equals("")) {
                        user = mGlobal.userSettings.getUsername();
                        cust = mGlobal.userSettings.pushKunde;
                    }
                    // mcust always carries the main settings' customer key, next to cust. The last
                    // argument, 3000, is passed to Toolbox.INSimpleWebPOSTRequest with the
                    // request.
                    String postReply = Toolbox.INSimpleWebPOSTRequest("https://push20.nordlicht-apps.example/push/Push.php", "action=register&user="+Uri.encode(user) + "&os=AN&regid=" + firebaseToken + "&cust=" + Uri.encode(cust) + "&mcust=" + Uri.encode(mGlobal.mainSettings.pushKunde),3000);
                    Log.d("MMMPush:","regstatus:" + postReply);
                    tmpreply = postReply;
                } catch(Exception e) {
                    Log.d("Err",e.toString());
                }
                return tmpreply;
            }
            @Override
            protected void onPreExecute() { //in UI thread

            }
        }.execute();
    }

}
