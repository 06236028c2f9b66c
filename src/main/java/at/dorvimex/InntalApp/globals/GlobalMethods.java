/*
 * Acts as the Android application object that holds display metrics, preloaded icon bitmaps and
 * two Settings instances, one read from the bundled AppSettings.txt asset and one from a settings
 * file the login server returns. Login posts credentials to a server, stores the returned settings
 * text with server, user and password lines appended, re-reads it, then downloads the pictures and
 * alternative icons it names. Settings also paints screens: PaintScreen picks the active Settings,
 * resets a shared vertical cursor and adds labels, edit fields and buttons to a RelativeLayout in
 * the order the configuration lists them. TOptions keeps one browser flag in a one-line file.
 */
package at.dorvimex.InntalApp.globals;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.dorvimex.InntalApp.R;
import at.dorvimex.InntalApp.config.Branch;
import at.dorvimex.InntalApp.config.Const;
import at.dorvimex.InntalApp.messaging.PushMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Global methods and values, plus included settings class.
 */
public class GlobalMethods extends Application {
    /**
     * After onCreate, cw and ch hold the portrait-oriented size: when the device is not in
     * portrait, width and height are swapped, so all layout math uses the portrait width.
     */
    public int cw; // Displayed width
    public int ch; // Displayed height
    /**
     * Set to cw / 100 in onCreate, so every size written as n * atom is n percent of the portrait
     * width; with cw = 1080 one atom is 10.8 px.
     */
    public float atom; // Unit of measure

    /**
     * mainSettings is read from the AppSettings.txt asset and userSettings from UserSettings.txt
     * in appDataFolder; getSettings, getAppTitle and loadBitmap choose between them by isUser.
     */
    public Settings mainSettings;
    public Settings userSettings;

    /**
     * Concatenated directly with file names everywhere in this class, so it must be assigned,
     * ending in a path separator, before any file method runs.
     */
    public String appDataFolder; // Folder where program puts its files
    /**
     * readSettings only uses this path to build a File whose name fileExists compares with the
     * asset root listing; the bytes themselves are read through getAssets.
     */
    public String programFolder = "file:///android_asset/"; // Folder where default program files are, e.g. settings

    /**
     * Set through setUser; true makes getSettings, getAppTitle and loadBitmap use userSettings and
     * files in appDataFolder, false makes them use mainSettings and the assets.
     */
    private boolean isUser; // Load user settings if true, else main settings

    public final String PUSH_SERVER_URL = "https://push20.example/push/Push.php";

    public final String DEFAULT_NOTIFICATION_CHANNEL_ID = "fcm_default_channel";

    public final String LOGTAG = "GlobalMethods";

    // Constants

    public final int MaxSettingsButtons = 40;
    /**
     * Branch and button loops run from 0 up to these limits inclusive, so each Settings holds 21
     * branch slots and each branch is walked over 41 button slots, 0 to 40.
     */
    public final int MaxSettingsBranches = 20;
    /**
     * Highest icon code a Btn= line may carry; readSettings turns any larger or negative code into
     * 0, which PaintScreen skips.
     */
    public final int MaxIcon = 18;

    // File names
    public final String userSettingsFile = "UserSettings.txt";
    public final String mainSettingsFile = "AppSettings.txt";

    /**
     * Holds a single line, "1" or "0", written by TOptions.writeOptions.
     */
    public final String OptionsFile = "Options.txt";
    /**
     * Each branch file holds the index of the last chosen branch as text; the Main one belongs to
     * mainSettings, the User one to userSettings and is removed by deleteUserFiles.
     */
    public final String BranchChosenMainFile = "BranchChosenMain.txt";
    public final String BranchChosenUserFile = "BranchChosenUser.txt";

    public final String MainIcons60 = "Icons/";

    public final String messagefile = "messages.txt";
    public final String pushregfile = "PushReg.txt";

    // Button IDs for standard buttons
    public final int ID_Logout = 10001;
    /**
     * These IDs sit far above the slot indices 0 to 40 that paintButton also receives as IDs, so
     * the standard buttons never collide with configured slots.
     */
    public final int ID_End = 10002;
    public final int ID_ChooseBranch = 10003;
    public final int ID_Login = 10004;
    public final int ID_LoginQR = 10005;
    public final int ID_Settings = 10006;

    /**
     * IDs given to the user name and password fields and to the content picture built in
     * PaintScreen, so other code can find those views with findViewById.
     */
    public final int ID_ETUserName = 10011;
    public final int ID_ETPassword = 10012;
    public final int ID_IVPicVar = 10013;

    // Standard bitmaps
    public boolean newMessage=false;
    /**
     * Both point to the same decoded Nachricht.png after onCreate; myBmpNeueNachricht is replaced
     * by an overlaid copy only when the overlay image loads, and paintStdButton shows it while
     * newMessage is true.
     */
    public Bitmap myBmpNachricht=null;
    public Bitmap myBmpNeueNachricht=null;

    public Bitmap MyBmpLogin=null;
    public Bitmap MyBmpLogout=null;
    public Bitmap MyBmpMail=null;
    public Bitmap MyBmpMaps=null;
    public Bitmap MyBmpPhone=null;
    public Bitmap MyBmpQR=null;
    public Bitmap MyBmpQuit=null;
    public Bitmap MyBmpOptions=null;
    public Bitmap MyBmpSMS=null;
    public Bitmap MyBmpStandort=null;
    public Bitmap MyBmpTrainer=null;
    public Bitmap MyBmpVerwaltung=null;
    public Bitmap MyBmpWeb =null;
    public Bitmap MyBmpFB=null;
    public Bitmap MyBmpAnhaenger=null;
    public Bitmap MyBmpFBuch=null;
    public Bitmap MyBmpQRID=null;


    /**
     * Header and content pictures kept between PaintScreen calls; they are decoded again only when
     * PaintScreen gets ReUseBmp true.
     */
    public Bitmap MyBmpFix=null;
    public Bitmap MyBmpVar=null;


    /**
     * Loads an icon from assets, downsize if display is "small".
     */
    public Bitmap preLoadIconFromAssets(String filename) {
        // Paths are relative to the assets root, so an icon named Login.png is opened as
        // Icons/Login.png.
        String path = MainIcons60 + filename; // Icons subfolder in assets
        Bitmap bitmap;

        try {
            InputStream istr = getAssets().open(path);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes every second pixel in each direction, so a 120x120 icon
            // becomes 60x60 when cw is 600 or less. cw must already be set, which is why onCreate
            // measures the display before preloading.
            if (cw <= 600) options.inSampleSize = 2; // Resize for small screen
            bitmap = BitmapFactory.decodeStream(istr, null, options);
            istr.close();
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and yields null; the ImageView
            // that later receives it simply shows nothing.
            Log.e("PreLoadIcon", filename, e);
            bitmap = null;
        }
        return bitmap;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Determine orientation
        cw = metrics.widthPixels;
        ch = metrics.heightPixels;
        // In landscape the metrics report the long side as width, so the values are swapped; a
        // 2340x1080 landscape display gives cw = 1080 and ch = 2340.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            ch = metrics.widthPixels;
            cw = metrics.heightPixels;
        }

        // Must follow the orientation swap, because every size in the painting methods is a
        // multiple of atom.
        atom = cw / 100f;

        mainSettings = new Settings();
        userSettings = new Settings();
        // TOptions starts with externalBrowser false; the file is only read when readOptions is
        // called.
        options = new TOptions();

        // Preload standard icons
        MyBmpLogin = preLoadIconFromAssets("Login.png");
        // paintStdButton maps each of these file names to its field; bundled names not listed
        // there are decoded from the assets on every paint instead.
        MyBmpLogout = preLoadIconFromAssets("Logout.png");
        MyBmpMail = preLoadIconFromAssets("Mail.png");
        MyBmpMaps = preLoadIconFromAssets("Maps.png");
        MyBmpPhone = preLoadIconFromAssets("Phone.png");
        MyBmpQR = preLoadIconFromAssets("QR.png");
        MyBmpQuit = preLoadIconFromAssets("Quit.png");
        MyBmpOptions = preLoadIconFromAssets("Options.png");
        MyBmpSMS = preLoadIconFromAssets("SMS.png");
        MyBmpStandort = preLoadIconFromAssets("Standort.png");
        MyBmpTrainer = preLoadIconFromAssets("Trainer.png");
        MyBmpVerwaltung = preLoadIconFromAssets("Verwaltung.png");
        MyBmpWeb = preLoadIconFromAssets("Web.png");
        MyBmpFB = preLoadIconFromAssets("FB.png");
        MyBmpAnhaenger = preLoadIconFromAssets("Anhaenger.png");
        MyBmpFBuch = preLoadIconFromAssets("FBuch.png");
        // The new-message variant starts as the very same bitmap object and is replaced below only
        // if the overlay image can be read.
        myBmpNachricht = myBmpNeueNachricht = preLoadIconFromAssets("Nachricht.png");
        MyBmpQRID = preLoadIconFromAssets("QRID.png");

        Bitmap myBmpNachrichtNeu = null;
        try {
            // The overlay is first decoded at full size from the Icons folder, without the
            // small-screen sample size.
            InputStream isnm = getAssets().open(MainIcons60 + Const.NewMsgOverlayFilename);
            myBmpNachrichtNeu = BitmapFactory.decodeStream(isnm);
            isnm.close();
        } catch (IOException e) {
            Log.e(LOGTAG, "preload NewMsgOverlay", e);
        }
        // If the direct decode gave null, a second attempt goes through preLoadIconFromAssets,
        // which also applies the small-screen sample size.
        if (myBmpNachrichtNeu == null) {
            myBmpNachrichtNeu = preLoadIconFromAssets(Const.NewMsgOverlayFilename);
        }
        if (myBmpNachrichtNeu != null) {
            // The result from Toolbox.overlay replaces only the new-message variant;
            // myBmpNachricht keeps the plain icon.
            myBmpNeueNachricht = Toolbox.overlay(myBmpNachricht, myBmpNachrichtNeu);
        }
    }

    /**
     * Delete all data for actual user.
     */
    public void deleteUserFiles() {
        // Each File.delete result is ignored, so files that do not exist are skipped silently;
        // doLogin calls this after a failed login. Alternative icons and QRID.png downloaded by
        // tryLogin are left in place.
        File fUserSettings = new File(appDataFolder + userSettingsFile);
        fUserSettings.delete();

        fUserSettings = new File(appDataFolder + Const.APP_HEADER_BMP);
        fUserSettings.delete();
        fUserSettings = new File(appDataFolder + Const.APP_CONTENT_BMP);
        fUserSettings.delete();
        fUserSettings = new File(appDataFolder + Const.APP_FOOTER_BMP);
        fUserSettings.delete();
        fUserSettings = new File(appDataFolder + BranchChosenUserFile);
        fUserSettings.delete();
    }

    public boolean fileExists(File file, boolean fromAppData) {
        boolean exists = false;

        try {
            if (fromAppData) {
                if (file.exists()) {
                    exists = true;
                }
            } else {
                String filename = file.getName();
                String[] fileList;

                // Only the root folder of the assets is searched
                fileList = getResources().getAssets().list("");
                // A null or empty listing leaves exists false.
                if (fileList != null && fileList.length > 0) {
                    for (String assetName : fileList) {
                        if (filename.equals(assetName)) {
                            exists = true;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOGTAG, Log.getStackTraceString(e));
        }

        return exists;
    }

    /**
     * Downloads a picture from the server into the app data folder.
     */
    private boolean getPicture(String serverName, String UserName, String Password, String filename) {
        int count;
        try {
            // Names that would resolve outside appDataFolder, such as ../x, are refused before any
            // network request; they come from BtnIcon= lines of the server settings. A refusal
            // returns false, which tryLogin reports as code 7.
            if (!isInAppDataFolder(filename)) {
                Log.e(LOGTAG, "getPicture: invalid file name " + filename);
                return false;
            }
            // The credentials go in the request body, so no server or proxy log keeps them.
            URL url = new URL(serverName + "/IFX.php");
            // setDoOutput makes the connection send a request body, which for an HTTP URL turns
            // the request into a POST.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStream request = conn.getOutputStream();
            // Every value is URL-encoded so characters such as & or = in a password cannot split
            // the form fields; inst=2 with fn distinguishes this request from the inst=1 settings
            // request in tryLogin.
            request.write(("inst=2&auth_usr=" + Uri.encode(UserName) + "&auth_pwd=" + Uri.encode(Password) + "&fn=" + Uri.encode(filename) + "&version=2").getBytes("UTF-8"));
            request.close();

            // download the file; both streams are closed, and a failed download leaves no partial file
            try (InputStream input = new BufferedInputStream(conn.getInputStream(), 8192);
                 OutputStream output = new FileOutputStream(appDataFolder + filename)) {
                // Copies in 1 KB chunks; read returns how many bytes it actually filled, and only
                // that many are written.
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count); // writing data to file
                }

                // flushing output
                output.flush();
            } catch (IOException e) {
                // The rethrown exception lands in the outer catch, so the caller still gets false
                // after the file is removed.
                new File(appDataFolder + filename).delete();
                throw e;
            }
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Checks that a file name resolves to a location inside the app data folder.
     */
    private boolean isInAppDataFolder(String filename) throws IOException {
        // appDataFolder plus "." canonicalizes to the folder itself. Example: folder
        // /data/app/files/ and name ../x give target /data/app/x, which lacks the prefix
        // /data/app/files/ and is rejected.
        String base = new File(appDataFolder + ".").getCanonicalPath();
        String target = new File(appDataFolder + filename).getCanonicalPath();
        // Appending the separator keeps a sibling such as /data/app/files2/x from passing a plain
        // prefix test against /data/app/files.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Log to file
     */
    public void DoLog(String sText) {
        // Appends one line per call to Log.txt in appDataFolder, prefixed with a yyyyMMdd_HHmmss
        // timestamp; failures only go to logcat, so logging never throws to the caller.
        try {
            String filename = appDataFolder + "Log.txt";
            boolean append = true;
            File file = new File(filename);
            FileOutputStream fOut = new FileOutputStream(file, append);
            OutputStreamWriter out = new OutputStreamWriter(fOut);
            out.append(
                    new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ": " + sText + "\n");
            out.close();
            fOut.close();
        } catch (Exception e) {
            Log.e(LOGTAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Save content of a string to a file
     */
    public boolean stringToFile(String filename, String Value) {

        try {
            // Replaces the whole file content with Value, since the stream opens without append,
            // and returns true only when writing finished; IO errors and a null file name are
            // logged and give false.
            File file = new File(filename);
            if (!file.exists())
                file.createNewFile();
            // try-with-resources closes fOut even when append throws.
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                OutputStreamWriter out = new OutputStreamWriter(fOut);
                out.append(Value);
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(LOGTAG, Log.getStackTraceString(e));
        } catch (NullPointerException e) {
            Log.e(LOGTAG, Log.getStackTraceString(e));
        }

        return false;
    }

    /**
     * Tries to contact the server and read the user settings.
     */
    public int tryLogin(String serverName, String UserName, String Password) {
        String newLine = Character.toString('\n');
        String carriageReturn = Character.toString('\r');

        // Return codes: 0 logged in and all pictures fetched, 1 NOFILE, 2 user not found, 3 wrong
        // password, 4 settings file not written, 6 stored settings could not be re-read, 7 a
        // picture download failed. 5 stays for no reply, an unknown status, or an OK reply with
        // fewer than two line breaks.
        int rc = 5; // Unexpected response
        String response;
        // inst=1 requests the settings text; credentials are URL-encoded so reserved characters
        // survive the form encoding.
        String postData = "inst=1&auth_usr=" + Uri.encode(UserName) + "&auth_pwd=" + Uri.encode(Password) + "&version=1";
        String url = serverName + "/IFX.php";
        // Toolbox.INSimpleWebPOSTRequest gives null when no reply is read; that case is handled by
        // the else branch at the end.
        String s = Toolbox.INSimpleWebPOSTRequest(url, postData, 3000);
        if (s != null) {
            // Normalize line endings to '\n'
            response = s.replace(carriageReturn, newLine).replace(newLine + newLine, newLine);
            // The first line is a status word checked with startsWith. Before that, a reply
            // "OK\r\nx\r\n" becomes "OK\nx\n": each \r turns into \n, then each non-overlapping
            // \n\n pair collapses to one.
            if (response.startsWith("NOFILE")) {
                // No file
                rc = 1;
            } else if (response.startsWith("UNNOTFOUND")) {
                // User not found
                String s2 = response.substring(response.indexOf(newLine) + 1);
                // For UNNOTFOUND the second line is skipped and every following line is taken as a
                // server name; addServer drops duplicates, and doLogin's loop also tries servers
                // added here.
                String serverRest;
                if (s2.indexOf(newLine) >= 0) {
                    serverRest = s2.substring(s2.indexOf(newLine) + 1);
                    while (serverRest.length() > 0) {
                        if (serverRest.indexOf(newLine) >= 0) {
                            mainSettings.addServer(serverRest.substring(0, serverRest.indexOf(newLine)));
                            serverRest = serverRest.substring(serverRest.indexOf(newLine) + 1);
                        } else {
                            mainSettings.addServer(serverRest);
                            serverRest = "";
                        }
                    }
                }
                // Code 2 is set even when no server list follows.
                rc = 2;
            } else if (response.startsWith("WRONGPWD")) {
                // Wrong password
                rc = 3;
            } else if (response.startsWith("OK")) {
                // Found & logged in
                String s2 = response.substring(response.indexOf(newLine) + 1);
                // For OK the status line and the line after it are skipped; everything from the
                // third line on is the settings text.
                String response2;
                if (s2.indexOf(newLine) >= 0) {
                    response2 = s2.substring(s2.indexOf(newLine) + 1);
                    // SRV=, UN= and PW= lines are appended to the stored text so readSettings
                    // restores server and credentials from the same file.
                    if (!stringToFile(appDataFolder + userSettingsFile,
                            response2 + "\nSRV=" + serverName + "\nUN=" + UserName + "\nPW=" + Password)) {
                        rc = 4;
                    } else {
                        // readSettings(true) clears userSettings and parses the file just written,
                        // so the picture flags and button slots checked below come from this
                        // reply.
                        if (userSettings.readSettings(true)) {
                            rc = 0;
                        } else {
                            rc = 6;
                        }
                    }
                }
            }
            // Picture downloads run only after a full success and stop at the first failure: each
            // later one checks rc == 0, so a failure leaves rc at 7 and skips the rest.
            if (rc == 0) {
                if (userSettings.picFix) {
                    if (!getPicture(serverName, UserName, Password, Const.APP_HEADER_BMP)) {
                        rc = 7;
                    }
                }
                if (userSettings.picVar && rc == 0) {
                    if (!getPicture(serverName, UserName, Password, Const.APP_CONTENT_BMP)) {
                        rc = 7;
                    }
                }
                if (userSettings.picBot && rc == 0) {
                    if (!getPicture(serverName, UserName, Password, Const.APP_FOOTER_BMP)) {
                        rc = 7;
                    }
                }
            }
            // Get all alternative icons.
            for (int i = 0; i <= userSettings.AnzBranches; i++) {
                // The loop itself runs whatever rc is, but getPicture is called only while rc is
                // 0. Branch indices go from 0 to AnzBranches inclusive, button indices from 0 to
                // 40; an empty altIcon means the slot uses a bundled icon.
                for (int i2 = 0; i2 <= MaxSettingsButtons; i2++) {
                    if (!userSettings.branches[i].buttons[i2].altIcon.equals("")) {
                        if (rc == 0) {
                            if (!getPicture(serverName, UserName, Password, userSettings.branches[i].buttons[i2].altIcon)) {
                                rc = 7;
                            }
                        }
                    }
                }
            }

            // Check if the QR ID picture has to be fetched
            boolean needQrIdIcon = false;
            // This walk over the same slots calls getPicture for every non-empty altIcon once more
            // while rc is 0, and records whether any slot uses icon code 18, the QRID button.
            for (int i = 0; i <= userSettings.AnzBranches; i++) {
                for (int i2 = 0; i2 <= MaxSettingsButtons; i2++) {
                    if (!userSettings.branches[i].buttons[i2].altIcon.equals("")) {
                        if (rc == 0) {
                            if (!getPicture(serverName, UserName, Password, userSettings.branches[i].buttons[i2].altIcon)) {
                                rc = 7;
                            }
                        }
                    }
                    // needQrIdIcon is only set while no download has failed.
                    if (userSettings.branches[i].buttons[i2].Icon == 18) {
                        if (rc == 0) {
                            needQrIdIcon = true;
                        }
                    }
                }
            }
            // Get qrid icon, if needed
            if (needQrIdIcon) {
                // QRID.png is stored in appDataFolder, where QRCard later decodes it.
                if (!getPicture(serverName, UserName, Password, "QRID.png")) {
                    rc = 7;
                }
            }
        } else {
            // No reply: rc stays 5 and the event is appended to Log.txt.
            DoLog("TryLogin s=null!");
        }
        return rc;
    }

    /**
     * Contacts server and logs in user
     */
    public int doLogin(String serverName, String UserName, String Password) {
        // Starts at 2, so an empty server name with no known servers reports user not found. The
        // given server is tried first, then each entry of mainSettings.serverList in order until
        // one returns 0.
        int rc = 2;

        if (!serverName.equals("")) {
            rc = tryLogin(serverName, UserName, Password);
        }
        // Try the other known servers until a login succeeds
        for (int i = 0; i < mainSettings.serverList.size(); i++) {
            // size() is read again each round, so servers appended by a tryLogin that got
            // UNNOTFOUND are tried within the same call.
            if (rc == 0) {
                break;
            } else {
                rc = tryLogin(mainSettings.serverList.get(i), UserName, Password);
            }
        }
        // Any non-zero result removes the stored settings, pictures and branch choice, so
        // readSettings(true) cannot pick up a half-finished login.
        if (rc != 0) {
            // Something failed
            deleteUserFiles();
        }
        return rc;
    }

    /**
     * Returns name of the push message registration file
     */
    public String getPushRegFileName() {
        // Both file names depend on appDataFolder ending in a separator.
        return appDataFolder + pushregfile;
    }

    /**
     * Returns name of the push messages file
     */
    public String getMessageFileName() {
        return appDataFolder + messagefile;
    }

    /**
     * Returns the title of currently active branch
     */
    public String getAppTitle() {
        // aktBranch must be an index from 0 to 20 here; clearSettings sets it to -1 until a read
        // selects a branch.
        if (isUser) {
            return userSettings.branches[userSettings.aktBranch].AppTitle;
        } else {
            return mainSettings.branches[mainSettings.aktBranch].AppTitle;
        }
    }

    /**
     * Load a bitmap (for icons, background, etc)
     */
    public Bitmap loadBitmap(String filename) {
        Bitmap bitmap;
        InputStream istr;
        BitmapFactory.Options opts = new BitmapFactory.Options(); // Options can specify a sample size
        opts.inSampleSize = 1;
        try {
            // User mode reads the file from appDataFolder, otherwise from the assets root;
            // inSampleSize 1 keeps full resolution, and any error yields null.
            if (isUser) {
                bitmap = BitmapFactory.decodeFile(new File(appDataFolder + filename).getAbsolutePath(), opts);
            } else {
                // Load the bitmap from the assets
                istr = getAssets().open(filename);
                bitmap = BitmapFactory.decodeStream(istr, null, opts);
                istr.close();
            }
        } catch (Exception e) {
            Log.e("loadBitmap", filename, e);
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns currently active settings
     */
    public Settings getSettings() {
        if (isUser) {
            return userSettings;
        } else {
            return mainSettings;
        }
    }

    public boolean isUser() {
        return isUser;
    }

    /**
     * Switches between main and user settings
     */
    public void setUser(boolean user) {
        isUser = user;
    }

    /**
     * Keeps all settings for the app.
     */
    public class Settings {
        /**
         * server, username and password are filled from the SRV=, UN= and PW= lines that tryLogin
         * appends to the stored user settings.
         */
        private String server;
        private String username;
        public String password;

        /**
         * Also filled from Server= lines; clearSettings empties it, so each readSettings replaces
         * the list instead of extending it.
         */
        public List<String> serverList = new ArrayList<String>(); // List of all servers found so far

        /**
         * Number of Branch= lines read, capped at 20; with 0 or 1 ReadBranchChosen always selects
         * index 0.
         */
        public int AnzBranches;
        public String stdLabelColor;
        public String BranchBez;
        /**
         * readSettings uses this as the write cursor while parsing; ReadBranchChosen then replaces
         * it with the branch to show.
         */
        public int aktBranch;

        public boolean BtnEnd; // Show end button

        public int OptOvrBrowser; // Hides the options button if not 0
        public boolean QRLoginFirst; // Paints the QR login button before user name/password
        public String LabelBeforeUN; // Shows some text before user name/password
        public boolean NoUNPW; // Hide user name/password
        // Pictures
        public boolean picFix;
        public boolean picVar;
        public boolean picBot;

        public String pushKunde;


        /**
         * The constructor fills all 21 slots, so every index up to MaxSettingsBranches holds a
         * Branch object.
         */
        public Branch[] branches = new Branch[21]; // Different branches per location (there are up to 20)

        public Settings() {
            AktTop = 0;
            AktCol = 0;

            for (int i = 0; i <= MaxSettingsBranches; i++)
                branches[i] = new Branch();
        }

        /**
         * aktBranch must be between 0 and 20 here.
         */
        public Branch getActiveBranch() {
            return branches[aktBranch];
        }

        /**
         * Reads from file which branch is the last activated one
         */
        public void ReadBranchChosen(boolean FromAppData) {
            // With one branch or none, the stored choice is not consulted and branch 0 is used.
            if (AnzBranches <= 1) {
                aktBranch = 0;
            } else {
                // Stays -1 when no choice file exists.
                aktBranch = -1;

                File file;
                if (FromAppData) {
                    // User and main settings keep their choices in separate files, both in
                    // appDataFolder, even when the main settings came from the assets.
                    file = new File(appDataFolder + BranchChosenUserFile);
                } else {
                    file = new File(appDataFolder + BranchChosenMainFile);
                }
                BufferedReader brTmp;
                int i;
                String sLine;

                if (file.exists()) {
                    // Check if last chosen branch exists in list

                    try {
                        brTmp = new BufferedReader(new FileReader(file));

                        sLine = brTmp.readLine();
                        // Only the first line is read, and the value Toolbox.stL returns for it
                        // becomes the index.
                        i = Toolbox.stL(sLine);
                        aktBranch = i;
                        // A stored index that is negative or at least AnzBranches, e.g. 4 when
                        // only 3 branches were read, falls back to the first branch. Read errors
                        // are swallowed and leave the value set before them.
                        if ((aktBranch < 0) || (aktBranch >= AnzBranches))
                            aktBranch = 0;  // Last chosen branch does not exist, set to first one
                        brTmp.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Writes active branch to File
         */
        public void writeBranchChosen(boolean FromAppData) {
            // Saves aktBranch as text to the file ReadBranchChosen reads for the same flag; the
            // stringToFile result is ignored.
            if (FromAppData) {
                stringToFile(appDataFolder + BranchChosenUserFile, Integer.toString(aktBranch));
            } else {
                stringToFile(appDataFolder + BranchChosenMainFile, Integer.toString(aktBranch));
            }
        }

        /**
         * Clear all settings
         */
        public void clearSettings() {
            // Resets every branch slot and flag to the state readSettings expects before parsing,
            // with a black label color and Standort as the branch label.
            for (int i = 0; i <= MaxSettingsBranches; i++) {
                branches[i].clear();
            }
            picFix = false;
            picVar = false;
            picBot = false;

            BtnEnd = false;

            OptOvrBrowser =
                    0;
            QRLoginFirst = false;
            LabelBeforeUN = "";
            NoUNPW = false;

            stdLabelColor = "#000000";
            BranchBez = "Standort";

            server = "";
            username = "";
            password = "";
            pushKunde = "";
            serverList.clear();

            AnzBranches = 0;
            // -1 means no branch has been parsed yet; the first Branch= line in readSettings moves
            // it to 0.
            aktBranch = -1;

        }

        /**
         * Read all settings from a file.
         */
        public boolean readSettings(boolean FromAppData) {
            // Returns true only when the whole file was read without an exception, after which
            // ReadBranchChosen picks the active branch. Any exception, such as a Btn= line before
            // the first Branch= line while branch is still null, is logged and leaves false with
            // the settings partly filled.
            String sLine;
            boolean readOk = false;

            Branch branch = null;
            File f = null;
            BufferedReader br = null;

            // clearSettings also empties serverList, so servers from an earlier read do not
            // survive.
            clearSettings();
            aktBranch = -1;

            if (FromAppData) {
                f = new File(appDataFolder + userSettingsFile);
            } else {
                f = new File(programFolder + mainSettingsFile);
            }

            if (fileExists(f, FromAppData)) {

                try {
                    InputStream fin = null;
                    if (!FromAppData) {
                        // Assets are opened by name from the root, matching the root-only lookup
                        // in fileExists.
                        fin = getResources().getAssets().open(mainSettingsFile);
                    } else {
                        fin = new BufferedInputStream(new FileInputStream(f));
                    }
                    InputStreamReader ir = new InputStreamReader(fin);
                    br = new BufferedReader(ir);
                    sLine = br.readLine();
                    int LineCount = 0;
                    while (sLine != null) {
                        sLine = sLine.trim();
                        // Lines are trimmed; lines of two characters or fewer, lines starting with
                        // // and keys not listed below are skipped.
                        if (sLine.length() > 2 && !sLine.startsWith("//")) {

                            // A leading AN is stripped, so ANTitle=Club and Title=Club are read
                            // the same way.
                            if ((sLine.length() > 2) && (sLine.startsWith("AN")))
                                sLine = sLine.substring(2);
                            // Each Branch= line opens a new branch, names it with the text after
                            // the equals sign and restarts the slot counter.
                            if (sLine.startsWith("Branch=") && (sLine.length() >= 8)) {
                                AnzBranches++;
                                // Beyond 20 branches the count stays at 20, so every extra Branch=
                                // line reuses branch index 19 and overwrites its slots from 0.
                                if (AnzBranches > MaxSettingsBranches)
                                    AnzBranches = MaxSettingsBranches;
                                aktBranch = AnzBranches - 1;
                                branch = branches[aktBranch];

                                branch.Bez = sLine.substring(7);
                                LineCount = 0;
                            } else if (sLine.startsWith("Btn=") && sLine.length() >= 5) {
                                // LineCount is the next free button slot of the current branch;
                                // lines are stored only while it is at most 40, so slots 0 to 40
                                // can be filled and later Btn lines are dropped.
                                if (LineCount <= MaxSettingsButtons) {
                                    branch.buttons[LineCount].Icon = (byte) sLine.charAt(4) - '0';
                                    // Support for icons over 9, number/letter.
                                    if (branch.buttons[LineCount].Icon >= 10) {
                                        branch.buttons[LineCount].Icon = (byte) sLine.toUpperCase(Locale.getDefault()).charAt(4) - 'A' + 10;
                                        if (branch.buttons[LineCount].Icon > MaxIcon)
                                            branch.buttons[LineCount].Icon = 0;
                                    }

                                    // Characters below '0' give a negative code and also become 0.
                                    // Only a valid code keeps the text from index 6 on as data, so
                                    // index 5 acts as a separator: Btn=9,abc stores data abc.
                                    if (branch.buttons[LineCount].Icon < 0 || branch.buttons[LineCount].Icon > MaxIcon)
                                        branch.buttons[LineCount].Icon = 0; // Cover invalid values
                                    else if (sLine.length() >= 6)
                                        branch.buttons[LineCount].data = sLine.substring(6);

                                    // BtnBez=, BtnLabelColor= and BtnIcon= write to
                                    // buttons[LineCount], which after this increment is the next
                                    // slot, so those lines must come before the Btn= line of the
                                    // button they describe.
                                    LineCount++;
                                }
                            } else if (sLine.equals("BtnSep")) {
                                if (LineCount <= MaxSettingsButtons) {
                                    // Code 99 marks a full separator slot and 98 a small one;
                                    // paintButton turns them into paintSeparator and
                                    // PaintSeparatorSmall calls.
                                    branch.buttons[LineCount].Icon = 99;
                                    LineCount++;
                                }
                            } else if (sLine.equals("BtnSepSmall")) {
                                if (LineCount <= MaxSettingsButtons) {
                                    branch.buttons[LineCount].Icon = 98;
                                    LineCount++;
                                }

                            } else if ((sLine.startsWith("BtnBez=")) && (sLine.length() >= 8))
                                branch.buttons[LineCount].bez = sLine.substring(7);

                            else if ((sLine.startsWith("BtnLabelColor=")) && (sLine.length() >= 15))
                                branch.buttons[LineCount].bezColor = sLine.substring(14);

                            else if ((sLine.startsWith("BtnIcon=")) && (sLine.length() >= 9))
                                branch.buttons[LineCount].altIcon = sLine.substring(8);

                            else if ((sLine.startsWith("Server=")) && (sLine.length() >= 8))
                                serverList.add(sLine.substring(7));

                            else if ((sLine.startsWith("UNPrefix=")) && (sLine.length() > 9))
                                branch.UserNamePrefix = sLine.substring(9);

                            else if ((sLine.startsWith("Title=")) && (sLine.length() > 6))
                                branch.AppTitle = sLine.substring(6);

                            else if (sLine.equals(Const.APP_HEADER_BMP))
                                picFix = true;
                            else if (sLine.equals(Const.APP_CONTENT_BMP))
                                picVar = true;
                            else if (sLine.equals(Const.APP_FOOTER_BMP))
                                picBot = true;

                            else if (sLine.equals("BtnEnd"))
                                BtnEnd = true;
                            else if ((sLine.startsWith("BtnLoginCap=")) && (sLine.length() > 12))
                                branch.BtnLoginCap = sLine.substring(12);
                            else if ((sLine.startsWith("BtnLogoutCap=")) && (sLine.length() > 13))
                                branch.BtnLogoutCap = sLine.substring(13);
                            else if ((sLine.startsWith("BtnEndCap=")) && (sLine.length() > 10))
                                branch.BtnEndCap = sLine.substring(10);
                            else if ((sLine.startsWith("BtnSettingsCap=")) && (sLine.length() > 15))
                                branch.BtnSettingsCap = sLine.substring(15);
                            else if ((sLine.startsWith("BtnQRCap=")) && (sLine.length() > 9))
                                branch.BtnQRCap = sLine.substring(9);
                            else if ((sLine.startsWith("BtnBranchCap=")) && (sLine.length() > 13))
                                branch.BtnBranchCap = sLine.substring(13);

                            // External icons, Layout, Option, etc.
                            else if ((sLine.startsWith("BtnLoginIcon=")) && (sLine.length() > 13))
                                branch.BtnLoginIcon = sLine.substring(13);
                            else if ((sLine.startsWith("BtnLogoutIcon=")) && (sLine.length() > 14))
                                branch.BtnLogoutIcon = sLine.substring(14);
                            else if ((sLine.startsWith("BtnEndIcon=")) && (sLine.length() > 11))
                                branch.BtnEndIcon = sLine.substring(11);
                            else if ((sLine.startsWith("BtnSettingsIcon=")) && (sLine.length() > 16))
                                branch.BtnSettingsIcon = sLine.substring(16);
                            else if ((sLine.startsWith("BtnQRIcon=")) && (sLine.length() > 10))
                                branch.BtnQRIcon = sLine.substring(10);
                            else if ((sLine.startsWith("BtnBranchIcon=")) && (sLine.length() > 14))
                                branch.BtnBranchIcon = sLine.substring(14);

                            else if ((sLine.startsWith("Layout=")) && (sLine.length() > 7))
                                branch.Layout = Toolbox.stL(sLine.substring(7));
                            else if ((sLine.startsWith("OptOvrBrowser=")) && (sLine.length() > 14))
                                OptOvrBrowser = Toolbox.stL(sLine.substring(14));
                            else if ((sLine.equals("ButtonFontBold")))
                                branch.ButtonFontBold = true;
                            else if ((sLine.equals("QRLoginFirst")))
                                QRLoginFirst = true;
                            else if ((sLine.startsWith("LabelBeforeUN=")) && (sLine.length() > 14))
                                LabelBeforeUN = sLine.substring(14);
                            else if ((sLine.equals("NoUNPW")))
                                NoUNPW = true;
                            else if ((sLine.startsWith("LabelColor=")) && (sLine.length() > 12))
                                stdLabelColor = sLine.substring(11);

                            else if ((sLine.startsWith("BranchBez=")) && (sLine.length() > 10))
                                BranchBez = sLine.substring(10);

                            else if ((sLine.startsWith("SRV=")) && (sLine.length() > 4))
                                setServer(sLine.substring(4));
                            else if ((sLine.startsWith("UN=")) && (sLine.length() > 3))
                                username = sLine.substring(3);
                            else if ((sLine.startsWith("PW=")) && (sLine.length() > 3))
                                password = sLine.substring(3);
                            else if ((sLine.startsWith("PushKunde=")) && (sLine.length() > 10))
                                pushKunde = sLine.substring(10);

                        }
                        // Title=, UNPrefix=, Layout=, ButtonFontBold and the Btn...Cap and
                        // Btn...Icon keys apply to the branch opened by the latest Branch= line;
                        // Server=, LabelColor=, BranchBez=, the picture lines and the credential
                        // lines apply to the whole Settings object.
                        sLine = br.readLine();
                    }
                    br.close();
                    if (fin != null) {
                        fin.close();
                    }
                    readOk = true;
                    // Runs only after a complete read because it needs the final AnzBranches; it
                    // replaces the parse cursor left in aktBranch.
                    ReadBranchChosen(FromAppData);
                } catch (Exception e) {
                    Log.e(LOGTAG, Log.getStackTraceString(e));
                } finally {
                    try {
                        if (br != null) br.close(); // also when parsing failed
                    } catch (IOException ignored) {
                    }
                }
            }

            return readOk;
        }

        /**
         * Used by tryLogin for server names from an UNNOTFOUND reply; the contains check keeps
         * each name once, while Server= lines in readSettings are added without it.
         */
        public void addServer(String s) {
            if (!serverList.contains(s)) {
                serverList.add(s);
            }
        }


        //
        // Painting
        //

        // Pixels from top
        public int AktTop = 0;

        // Column in the current icon row (0..2)
        int AktCol = 0;

        /**
         * Height of one icon row including its caption, set by paintStdButton and QRCard;
         * paintSeparator and the row wrap add it to AktTop to reach the next row.
         */
        int IconHeight;

        /**
         * Paints a line in the given color at the actual place.
         */
        public View paintStdLine(Context context, RelativeLayout appLayout, int color) {
            // Draws a strip 1 atom high spanning the width minus 3 atom on each side, then moves
            // the cursor down by that 1 atom so the next view starts under it. With atom 10.8 the
            // line is 1080 - 65 = 1015 px wide and 11 px high.
            int lnTop = Math.round(1 * atom);
            int lnLeft = Math.round(3 * atom);

            View ln = new View(context);
            ln.setBackgroundColor(color);
            RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(cw - Math.round(6 * atom), Math.round(1 * atom));
            LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            LP.setMargins(lnLeft, AktTop, 0, 0);
            ln.setLayoutParams(LP);

            AktTop += lnTop;
            appLayout.addView(ln);

            return ln;
        }

        /**
         * Adds a single-line TextView 7 atom high at the cursor, with text 5 atom in pixels, then
         * advances the cursor 7 atom; long captions are not wrapped.
         */
        public TextView paintStdLabel(Context context, RelativeLayout appLayout, String caption, boolean bold, String fontColor) {
            TextView tv = new TextView(context);
            tv.setText(caption);
            tv.setSingleLine();
            // Color.parseColor throws IllegalArgumentException for unparseable text such as a
            // misspelled LabelColor= value; inside PaintScreen that reaches its catch and the
            // screen comes back null.
            tv.setTextColor(Color.parseColor(fontColor));
            RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(cw - Math.round(6 * atom), Math.round(7 * atom));
            LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            LP.setMargins(Math.round(3 * atom), AktTop, 0, 0);
            tv.setLayoutParams(LP);
            if (bold) {
                tv.setTypeface(null, Typeface.BOLD);
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5 * atom);
            AktTop += Math.round(7 * atom);
            appLayout.addView(tv);
            return tv;
        }

        /**
         * Estimates how many lines subject and text need at 50 characters per line, sizes a framed
         * block from that, and places the message and a small date line in it. Returns the message
         * TextView; the cursor advances by the block height plus 4 px.
         */
        public TextView paintStdMessageLabel(Context context, RelativeLayout appLayout, PushMessage m, boolean bold, String fontColor) {
            Date dMessageDate = m.getDateSent();
            String sDateFormat = "dd.MM.yyyy HH:mm";
            String sDate = new SimpleDateFormat(sDateFormat).format(dMessageDate);
            String aTxt = "";
            int rest = 0;
            String sTotalMessage = m.getSubject() + "\n" + m.getText();
            int mHeight = Math.round(12 * atom);
            int cPerL = 50;
            // Starts at 2, so even a one-line message reserves two lines of height.
            int LineCount = 2;
            rest = sTotalMessage.length();
            if (sTotalMessage.length() > cPerL && sTotalMessage.contains(" ")) {
                aTxt = sTotalMessage;

                // Count the lines by breaking at the last blank within each line
                while (rest > cPerL) {
                    // Scans back from index 49 for the last blank within the first 50 characters,
                    // and the remainder measured next starts at that blank. Example: a blank at
                    // index 44 leaves pos 43, and the text from index 44 on is measured next.
                    int pos = cPerL-1;
                    char a = aTxt.charAt(pos);
                    while (!(pos<0) && a!=' ') {
                        a = aTxt.charAt(pos);
                        pos--;
                    }

                    // A chunk without any blank ends the counting: rest becomes 0 and the long
                    // word adds no further lines.
                    if (pos>=0) {
                        aTxt=aTxt.substring(pos+1);
                        rest=aTxt.length();
                        LineCount++;
                    } else {
                        rest=0;
                    }
                }
            }

            // Text with no blank at all is counted by length instead: 120 characters give 2 + 120
            // / 50 = 4 lines.
            if (!sTotalMessage.contains(" ")) {
                LineCount = LineCount + (rest / cPerL);
            }
            // Estimates above 3 get two extra lines of room, so 4 becomes 6.
            if (LineCount > 3) LineCount += 2;
            if (LineCount > 1) {
                // Each line adds 6 atom to the 12 atom base. With atom 10.8 and 2 lines: 130 + 130
                // = 260 px.
                mHeight += Math.round((6 * atom) * LineCount);
            }

            RelativeLayout RLMessage = new RelativeLayout(context);
            RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(cw - Math.round(6 * atom), mHeight);
            LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            RLMessage.setLayoutParams(LP);
            // LP is already attached to RLMessage, so setting margins now still changes the same
            // object the layout reads.
            LP.setMargins(Math.round(3 * atom), AktTop, 0, 0);

            TextView tvMessageVMax = new TextView(RLMessage.getContext());
            TextView tvDate = new TextView(RLMessage.getContext());

            if (LineCount > 1) {
                tvMessageVMax.setMaxLines(LineCount);
                tvMessageVMax.setLines(LineCount);
                tvMessageVMax.setSingleLine(false);
            }
            tvMessageVMax.setText(sTotalMessage);
            tvDate.setText(sDate);

            tvMessageVMax.setTextColor(Color.parseColor(fontColor));
            tvDate.setTextColor(Color.parseColor(fontColor));
            tvMessageVMax.setGravity(Gravity.LEFT);
            tvDate.setGravity(Gravity.RIGHT);

            // The text view is 1 atom narrower and 2 atom shorter than its block, leaving a small
            // inner border.
            RelativeLayout.LayoutParams lpMessage = new RelativeLayout.LayoutParams(cw - Math.round(7 * atom), Math.round(mHeight - 2 * atom));
            lpMessage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lpMessage.setMargins(0, 0, 0, 0);

            RelativeLayout.LayoutParams lpDate = new RelativeLayout.LayoutParams(cw - Math.round(7 * atom), Math.round(7 * atom));

            // The date sits below the text: 35 px plus the height of the estimated lines, e.g. 35
            // + 130 = 165 px for 2 lines at atom 10.8.
            if (LineCount == 1)
                lpDate.setMargins(0, 35, 0, 0);
            else
                lpDate.setMargins(0, 35 + Math.round((6 * atom) * LineCount), 0, 0);
            // Linkify turns web addresses, mail addresses, phone numbers and map addresses in the
            // text into spans; the LinkMovementMethod set below makes those spans respond to taps.
            Linkify.addLinks(tvMessageVMax, Linkify.ALL);
            tvMessageVMax.setLayoutParams(lpMessage);
            tvDate.setLayoutParams(lpDate);

            if (bold) {
                tvMessageVMax.setTypeface(null, Typeface.BOLD);
            }

            tvMessageVMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5 * atom);
            tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2 * atom);

            tvMessageVMax.setMovementMethod(LinkMovementMethod.getInstance());

            AktTop += mHeight + 4;

            if (!sTotalMessage.equals("")) {
                Drawable drawable = context.getResources().getDrawable(R.drawable.bg_message);
                // Alpha 80 of 255 makes the background about a third opaque; an empty message gets
                // no background at all.
                drawable.setAlpha(80);
                RLMessage.setBackground(drawable);
            }

            RLMessage.addView(tvMessageVMax);
            RLMessage.addView(tvDate);

            appLayout.addView(RLMessage);

            return tvMessageVMax;
        }

        /**
         * Paints a checkbox at the actual place
         */
        public CheckBox PaintStdCheckBox(Context context, RelativeLayout appLayout, String caption, boolean bold) {
            // The text color comes from this object's stdLabelColor; the box is 14 atom high and
            // the cursor moves by the same amount.
            CheckBox ch = new CheckBox(context);
            ch.setText(caption);
            ch.setTextColor(Color.parseColor(stdLabelColor));
            RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(cw - Math.round(6 * atom), Math.round(14 * atom));
            LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            LP.setMargins(Math.round(3 * atom), AktTop, 0, 0);
            ch.setLayoutParams(LP);
            if (bold) {
                ch.setTypeface(null, Typeface.BOLD);
            }
            ch.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5 * atom);

            AktTop += Math.round(14 * atom);
            appLayout.addView(ch);

            return ch;
        }

        /**
         * Paints an edit window at the current position.
         */
        public EditText PaintStdEdit(Context context, RelativeLayout appLayout) {
            // Edit fields and PaintStdSimpleButton each take a 14 atom row with 6 atom text;
            // callers set ids and input types afterwards, as PaintScreen does for the login
            // fields.
            EditText et = new EditText(context);
            et.setText("");
            RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(cw - Math.round(6 * atom), Math.round(14 * atom));
            LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            LP.setMargins(Math.round(3 * atom), AktTop, 0, 0);
            et.setLayoutParams(LP);
            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, 6 * atom);
            AktTop += Math.round(14 * atom);
            appLayout.addView(et);

            return et;
        }

        /**
         * Paints a button at the current position.
         */
        public Button PaintStdSimpleButton(Context context, RelativeLayout appLayout, String caption) {
            Button Btn = new Button(context);
            Btn.setText(caption);
            RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(cw - Math.round(6 * atom), Math.round(14 * atom));
            LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            LP.setMargins(Math.round(3 * atom), AktTop, 0, 0);
            Btn.setLayoutParams(LP);
            Btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 6 * atom);
            AktTop += Math.round(14 * atom);
            appLayout.addView(Btn);

            return Btn;
        }

        /**
         * Ends the current icon row and adds vertical space.
         */
        public void paintSeparator() {
            // Settings here is the field of that name set by PaintScreen, not the class, so the
            // branch of the settings being painted decides the layout; PaintScreen must run on
            // this object first or the field is null. In the icon layout a partly filled row is
            // closed by adding its height.
            if ((Settings.branches[Settings.aktBranch].Layout == 1) && (AktCol != 0)) {
                AktTop += IconHeight;
                AktCol = 0;
            }
            // Every call adds a 3 atom gap, in either layout.
            AktTop += Math.round(3 * atom);
        }

        /**
         * In the icon layout, skips one column.
         */
        public void PaintSeparatorSmall() {
            // Only the icon layout is affected: one column is left empty, and skipping past the
            // third column starts a new row; in the button layout nothing happens.
            if (Settings.branches[Settings.aktBranch].Layout == 1) {
                AktCol++;
                if (AktCol >= 3) {
                    AktCol = 0;
                    AktTop += IconHeight;
                }
            }
        }

        /**
         * Paints a button at the current position.
         */
        public Button paintStdButton(Context context, RelativeLayout appLayout, View.OnClickListener clkLst, String caption, String icon, int ID, boolean AppData, String fontColor) {
            // Layout 0 stacks full-width buttons 12 atom high and returns the Button; any other
            // layout value puts an icon with a caption into a three-column grid and returns null
            // there.
            if (Settings.branches[Settings.aktBranch].Layout == 0) {
                Button Btn = new Button(context);
                Btn.setOnClickListener(clkLst);

                Btn.setText(caption);
                Btn.setId(ID);

                RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(cw - Math.round(6 * atom), Math.round(12 * atom));
                LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                LP.setMargins(Math.round(3 * atom), AktTop, 0, 0);

                Btn.setLayoutParams(LP);
                boolean Bold = Settings.branches[Settings.aktBranch].ButtonFontBold;
                if (Bold)
                    Btn.setTypeface(null, Typeface.BOLD);
                Btn.setTextColor(Color.parseColor(fontColor));

                AktTop += Math.round(12 * atom);
                appLayout.addView(Btn);
                return Btn;
            } else {

                // Icon size is a fifth of the width and Spc a third of that: with cw 1080, Is =
                // 216 and Spc = 72.
                int Is = Math.round(cw / 5);
                int Spc = Math.round((Is * 2) / 6);
                int Ia;

                // Columns start at Spc, Is + 3 Spc and 2 Is + 5 Spc: 72, 432 and 792 px for cw
                // 1080, leaving 72 px on the right, so 3 x 216 + 6 x 72 = 1080 fills the width.
                switch (AktCol) {
                    case 0:
                        Ia = Spc;
                        break;
                    case 1:
                        Ia = Spc + Is + Spc + Spc;
                        break;
                    case 2:
                        Ia = Spc + Is + Spc + Spc + Is + Spc + Spc;
                        break;
                    default:
                        Ia = Spc;
                }

                ImageView Ib = new ImageView(context);
                Ib.setOnClickListener(clkLst);
                // AppData true loads a downloaded alternative icon from appDataFolder; if the file
                // is missing the image stays empty but the caption is still added.
                if (AppData) {
                    // Load from Application data folder
                    try {
                        File file = new File(appDataFolder + icon);
                        if (file.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            if (cw <= 600)
                                options.inSampleSize = 2;
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            Ib.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {
                        DoLog("exception 4");
                    }
                } else {
                    // Bundled names reuse the bitmaps preloaded in onCreate instead of decoding
                    // them again.
                    if (icon.equals("Login.png"))
                        Ib.setImageBitmap(MyBmpLogin);
                    else if (icon.equals("Logout.png"))
                        Ib.setImageBitmap(MyBmpLogout);
                    else if (icon.equals("Mail.png"))
                        Ib.setImageBitmap(MyBmpMail);
                    else if (icon.equals("Maps.png"))
                        Ib.setImageBitmap(MyBmpMaps);
                    else if (icon.equals("Phone.png"))
                        Ib.setImageBitmap(MyBmpPhone);
                    else if (icon.equals("QR.png"))
                        Ib.setImageBitmap(MyBmpQR);
                    else if (icon.equals("Quit.png"))
                        Ib.setImageBitmap(MyBmpQuit);
                    else if (icon.equals("Options.png"))
                        Ib.setImageBitmap(MyBmpOptions);
                    else if (icon.equals("SMS.png"))
                        Ib.setImageBitmap(MyBmpSMS);
                    else if (icon.equals("Standort.png"))
                        Ib.setImageBitmap(MyBmpStandort);
                    else if (icon.equals("Trainer.png"))
                        Ib.setImageBitmap(MyBmpTrainer);
                    else if (icon.equals("Verwaltung.png"))
                        Ib.setImageBitmap(MyBmpVerwaltung);
                    else if (icon.equals("Web.png"))
                        Ib.setImageBitmap(MyBmpWeb);
                    else if (icon.equals("FB.png"))
                        Ib.setImageBitmap(MyBmpFB);
                    else if (icon.equals("Anhaenger.png"))
                        Ib.setImageBitmap(MyBmpAnhaenger);
                    else if (icon.equals("FBuch.png"))
                        Ib.setImageBitmap(MyBmpFBuch);
                    else if (icon.equals("Nachricht.png")) {
                            // Check for new message
                            if (newMessage) {
                                Ib.setImageBitmap(myBmpNeueNachricht);
                            } else {
                                Ib.setImageBitmap(myBmpNachricht);
                            }
                    } else if (icon.equals("QRID.png")) { // QR card icon
                        Ib.setImageBitmap(MyBmpQRID);
                    } else {
                        // Internal icons

                        try {
                            // Any other bundled name is decoded from the Icons folder on each
                            // paint, with the same small-screen halving as preLoadIconFromAssets.
                            String sCategory = MainIcons60;
                            InputStream istr = getAssets().open(sCategory + icon);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            if (cw <= 600) options.inSampleSize = 2;
                            Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
                            istr.close();
                            Ib.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            Log.e(LOGTAG, "exception 7", e);
                        }
                    }
                }
                // Image and caption share this ID and the click listener, so a tap on either
                // reaches clkLst with the same getId().
                Ib.setId(ID);

                RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(Is, Is);
                LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                LP.setMargins(Ia, AktTop, 0, 0);
                Ib.setLayoutParams(LP);

                appLayout.addView(Ib);

                RelativeLayout.LayoutParams lt;

                lt = new RelativeLayout.LayoutParams(Is + Spc + Spc, Math.round(6 * atom));

                lt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The caption box is 2 Spc wider than the icon and starts Spc further left, so
                // centered text sits under the icon's middle, 1 atom below it.
                lt.setMargins(Ia - Spc, AktTop + Is + Math.round(1 * atom), 0, 0);

                TextView tv = new TextView(context);
                tv.setText(caption);
                tv.setTextColor(Color.parseColor(fontColor));
                tv.setLayoutParams(lt);
                if (Settings.branches[Settings.aktBranch].ButtonFontBold)
                    tv.setTypeface(null, Typeface.BOLD);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4 * atom);
                tv.setGravity(Gravity.CENTER);
                tv.setId(ID);
                tv.setOnClickListener(clkLst);

                appLayout.addView(tv);

                // A grid row takes the icon plus 10 atom for caption and gap: 216 + 108 = 324 px
                // for cw 1080. The cursor moves only when the third column is filled; until then
                // later icons share the same top.
                IconHeight = Is + Math.round(10 * atom);
                AktCol++;
                if (AktCol >= 3) {
                    AktCol = 0;
                    AktTop += IconHeight;
                }
            }
            return null;
        }

        /**
         * Paints the user's QR ID picture at the current position
         */
        public Button QRCard(Context context, RelativeLayout appLayout) {
            // Draws QRID.png from appDataFolder as a square as wide as the screen, offset by a
            // twentieth of the width, and counts it as one grid cell for AktCol and IconHeight; it
            // returns null.
            int Is = Math.round(cw);
            int Spc = Math.round(Is / 20);
            int Ia;

            Ia = Spc;

            ImageView Ib = new ImageView(context);

            // Load from Application data folder
            try {
                File file = new File(appDataFolder + "QRID.png");
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (cw <= 600)
                        options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    Ib.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                DoLog("exception 4");
            }

            RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(Is, Is);
            LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            LP.setMargins(Ia, AktTop, 0, 0);
            Ib.setLayoutParams(LP);

            appLayout.addView(Ib);

            RelativeLayout.LayoutParams lt;

            lt = new RelativeLayout.LayoutParams(Is + Spc + Spc, Math.round(6 * atom));

            lt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lt.setMargins(Ia - Spc, AktTop + Is + Math.round(1 * atom), 0, 0);

            // IconHeight becomes the full width plus 10 atom, so a following paintSeparator or row
            // wrap moves the cursor below the card.
            IconHeight = Is + Math.round(10 * atom);
            AktCol++;
            if (AktCol >= 3) {
                AktCol = 0;
                AktTop += IconHeight;
            }
            return null;
        }


        /**
         * Paints standard or user defined buttons.
         */
        public void paintButton(boolean FromAppData, Context Context, RelativeLayout App, View.OnClickListener clkLst, int ID) {
            String txt;
            String Icon;

            // Standard IDs take caption and icon from the active branch's Btn...Cap and Btn...Icon
            // keys and fall back to a German default text and bundled icon; all other IDs are
            // button slot indices.
            if (ID == ID_Logout) {
                if (Settings.branches[Settings.aktBranch].BtnLogoutCap.equals(""))
                    txt = "Abmelden";
                else txt = Settings.branches[Settings.aktBranch].BtnLogoutCap;
                if (Settings.branches[Settings.aktBranch].BtnLogoutIcon.equals("")) {
                    Icon = "Logout.png";
                    // A bundled default icon sets FromAppData false for this call only, since the
                    // parameter is a local copy; a configured icon keeps the caller's flag and is
                    // read from appDataFolder when it is true.
                    FromAppData = false;
                } else Icon = Settings.branches[Settings.aktBranch].BtnLogoutIcon;

                paintStdButton(Context, App, clkLst, txt, Icon, ID, FromAppData, stdLabelColor);
            } else if (ID == ID_End) {
                if (Settings.branches[Settings.aktBranch].BtnEndCap.equals(""))
                    txt = "Ende";
                else txt = Settings.branches[Settings.aktBranch].BtnEndCap;
                if (Settings.branches[Settings.aktBranch].BtnEndIcon.equals("")) {
                    Icon = "Quit.png";
                    FromAppData = false;
                } else Icon = Settings.branches[Settings.aktBranch].BtnEndIcon;

                paintStdButton(Context, App, clkLst, txt, Icon, ID, FromAppData, stdLabelColor);
             } else if (ID == ID_Settings) {
                if (Settings.branches[Settings.aktBranch].BtnSettingsCap.equals(""))
                    txt = "Optionen";
                else txt = Settings.branches[Settings.aktBranch].BtnSettingsCap;
                if (Settings.branches[Settings.aktBranch].BtnSettingsIcon.equals("")) {
                    Icon = "Options.png";
                    FromAppData = false;
                } else Icon = Settings.branches[Settings.aktBranch].BtnSettingsIcon;

                paintStdButton(Context, App, clkLst, txt, Icon, ID, FromAppData, stdLabelColor);
            } else if (ID == ID_ChooseBranch) {
                if (Settings.branches[Settings.aktBranch].BtnBranchCap.equals(""))
                    txt = "Standort";
                else txt = Settings.branches[Settings.aktBranch].BtnBranchCap;
                if (Settings.branches[Settings.aktBranch].BtnBranchIcon.equals("")) {
                    Icon = "Standort.png";
                    FromAppData = false;
                } else Icon = Settings.branches[Settings.aktBranch].BtnBranchIcon;

                paintStdButton(Context, App, clkLst, txt, Icon, ID, FromAppData, stdLabelColor);
            } else if (ID == ID_Login) {
                if (Settings.branches[Settings.aktBranch].BtnLoginCap.equals(""))
                    txt = "Anmelden";
                else txt = Settings.branches[Settings.aktBranch].BtnLoginCap;
                if (Settings.branches[Settings.aktBranch].BtnLoginIcon.equals("")) {
                    Icon = "Login.png";
                    FromAppData = false;
                } else Icon = Settings.branches[Settings.aktBranch].BtnLoginIcon;

                paintStdButton(Context, App, clkLst, txt, Icon, ID, FromAppData, stdLabelColor);
            } else if (ID == ID_LoginQR) {
                if (Settings.branches[Settings.aktBranch].BtnQRCap.equals(""))
                    txt = "Login / QR Code";
                else txt = Settings.branches[Settings.aktBranch].BtnQRCap;
                if (Settings.branches[Settings.aktBranch].BtnQRIcon.equals("")) {
                    Icon = "QR.png";
                    FromAppData = false;
                } else Icon = Settings.branches[Settings.aktBranch].BtnQRIcon;

                paintStdButton(Context, App, clkLst, txt, Icon, ID, FromAppData, stdLabelColor);
            } else {

                // Slot codes 99 and 98 become gaps, 12 and 13 plain and bold text labels showing
                // the slot's data text, and 16 a line; every other code is a tappable button.
                if (Settings.branches[Settings.aktBranch].buttons[ID].Icon == 99) {
                    paintSeparator();
                } else if (Settings.branches[Settings.aktBranch].buttons[ID].Icon == 98) {
                    PaintSeparatorSmall();
                } else if (Settings.branches[Settings.aktBranch].buttons[ID].Icon == 12) {
                    String fontColor = stdLabelColor; // Default, if no color specified
                    if (!Settings.branches[Settings.aktBranch].buttons[ID].bezColor.equals("")) fontColor = Settings.branches[Settings.aktBranch].buttons[ID].bezColor;
                    paintStdLabel(Context, App, Settings.branches[Settings.aktBranch].buttons[ID].data, false, fontColor);
                } else if (Settings.branches[Settings.aktBranch].buttons[ID].Icon == 13) {
                    String fontColor = stdLabelColor; // Default, if no color specified
                    if (!Settings.branches[Settings.aktBranch].buttons[ID].bezColor.equals("")) fontColor = Settings.branches[Settings.aktBranch].buttons[ID].bezColor;
                    paintStdLabel(Context, App, Settings.branches[Settings.aktBranch].buttons[ID].data, true, fontColor);
                } else if (Settings.branches[Settings.aktBranch].buttons[ID].Icon == 16) {
                    // 0xFF000000 is opaque black in ARGB.
                    paintStdLine(Context, App, 0xFF000000);
                } else { // Regular button

                    // A BtnBez= caption wins; otherwise the icon code picks a German default
                    // caption, and codes not listed leave it empty.
                    txt = Settings.branches[Settings.aktBranch].buttons[ID].bez;
                    if (txt.equals("")) {
                        switch (Settings.branches[Settings.aktBranch].buttons[ID].Icon) {
                            case 1:
                                txt = "Mail senden";
                                break;
                            case 2:
                                txt = "Webseite";
                                break;
                            case 3:
                                txt = "Anrufen";
                                break;
                            case 4:
                                txt = "SMS";
                                break;
                            case 5:
                            case 10:
                                txt = "Online-Trainer";
                                break;
                            case 6:
                                txt = "Verwaltung";
                                break;
                            case 7:
                                txt = "Karte zeigen";
                                break;
                            case 8:
                                txt = "QR Code";
                                break;
                            case 9:
                                txt = "Link";
                                break;
                            case 11:
                                txt = "Facebook";
                                break;
                            case 14:
                                txt = "Anhänger";
                                break;
                            case 15:
                                txt = "Fahrtenprotokoll";
                                break;
                            case 17:
                                txt = "Nachrichten";
                                break;
                            case 18:
                                txt = "QRID";
                                break;
                        }
                    }
                    // A BtnIcon= file wins here too; without one the code picks a bundled icon,
                    // e.g. code 9 uses Web.png like code 2, and codes 5 and 10 both use
                    // Trainer.png.
                    Icon = Settings.branches[Settings.aktBranch].buttons[ID].altIcon;
                    if (Icon.equals("")) {
                        switch (Settings.branches[Settings.aktBranch].buttons[ID].Icon) {
                            case 1:
                                Icon = "Mail.png";
                                break;
                            case 7:
                                Icon = "Maps.png";
                                break;
                            case 3:
                                Icon = "Phone.png";
                                break;
                            case 8:
                                Icon = "QR.png";
                                break;
                            case 4:
                                Icon = "SMS.png";
                                break;
                            case 5:
                            case 10:
                                Icon = "Trainer.png";
                                break;
                            case 6:
                                Icon = "Verwaltung.png";
                                break;
                            case 2:
                            case 9:
                                Icon = "Web.png";
                                break;
                            case 11:
                                Icon = "FB.png";
                                break;
                            case 14:
                                Icon = "Anhaenger.png";
                                break;
                            case 15:
                                Icon = "FBuch.png";
                                break;
                            case 17:
                                Icon = "Nachricht.png";
                                break;
                            case 18:
                                Icon = "QRID.png";
                                break;
                        }
                        // Bundled icons live in the assets, so the caller's FromAppData is
                        // overridden for this slot.
                        FromAppData = false;
                    }
                    String fontColor = stdLabelColor; // Default, if no color specified
                    if (!Settings.branches[Settings.aktBranch].buttons[ID].bezColor.equals("")) fontColor = Settings.branches[Settings.aktBranch].buttons[ID].bezColor;
                    paintStdButton(Context, App, clkLst, txt, Icon, ID, FromAppData, fontColor);

                } // End of user defined buttons
            }

        } // End of method

        /**
         * Paints complete screen
         */
        public RelativeLayout PaintScreen(boolean FromAppData, ImageView ImgFixPic, ImageView ImgFixBot, ScrollView SV, Context Context, View.OnClickListener clkLst, boolean ReUseBmp) {
            // Builds a new RelativeLayout for the given mode: header and footer pictures go into
            // the passed ImageViews, everything else is added to the new layout top to bottom, and
            // the content picture, if any, is inserted behind it. Returns null if anything throws.
            int i;
            int h, w;

            int limH;

            RelativeLayout.LayoutParams lp;

            try {

                // limH starts as the full portrait height and shrinks by the header and footer
                // heights, leaving the height the content picture is stretched to.
                limH = ch;

                RelativeLayout appLayout = new RelativeLayout(Context);

                // Cursor and column are reset on this object, so each call paints from the top of
                // an empty layout.
                AktCol = 0;
                AktTop = 0;
                IconHeight = 0;

                if (FromAppData) {
                    // The Settings field read by all paint helpers is switched to the object for
                    // the requested mode, while this object's own AktTop, AktCol and stdLabelColor
                    // are what the painting uses.
                    Settings = userSettings;
                } else {
                    Settings = mainSettings;
                }

                // ReUseBmp true decodes the header again; false keeps the bitmap already held in
                // MyBmpFix.
                if (!Settings.picFix) {
                    ImgFixPic.setImageDrawable(null); // Clear picture
                } else {
                    // Reload the picture only if requested
                    if (ReUseBmp) {
                        if (MyBmpFix != null) {
                            try {
                                ImgFixPic.setImageBitmap(null);
                                MyBmpFix = null;
                            } catch (Exception ignored) {
                            }
                        }
                        if (FromAppData) {
                            try {
                                File file = new File(appDataFolder + Const.APP_HEADER_BMP);
                                if (file.exists()) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 1;
                                    MyBmpFix = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                }
                            } catch (Exception ex) {
                                Log.e(LOGTAG, "exception 4", ex);
                            }
                        } else {
                            try {
                                InputStream istr = getAssets().open(Const.APP_HEADER_BMP);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 1;
                                MyBmpFix = BitmapFactory.decodeStream(istr, null, options);
                                istr.close();
                            } catch (Exception ex) {
                                Log.e(LOGTAG, "exception 7", ex);
                            }
                        }
                    }

                    // With ReUseBmp false a null MyBmpFix makes getHeight throw and the whole call
                    // return null, so the first call that shows a header needs ReUseBmp true.
                    h = MyBmpFix.getHeight();
                    w = MyBmpFix.getWidth();

                    ImgFixPic.setImageBitmap(MyBmpFix);
                    ViewGroup.LayoutParams fixLp = ImgFixPic.getLayoutParams();
                    // The header is scaled to full width keeping its aspect ratio: a 540x100
                    // picture on cw 1080 gets height 200, and limH shrinks by the same 200.
                    fixLp.height = Math.round(cw * (float) h / w);
                    limH -= Math.round((float) h * cw / w);
                    ImgFixPic.setLayoutParams(fixLp);

                }

                if (!Settings.picBot)
                    ImgFixBot.setImageDrawable(null); // Clear picture
                else {
                    // w and h start at 0 so a failed load ends in 0f / 0, which is NaN, and
                    // Math.round(NaN) is 0: the footer view gets height 0 and limH is unchanged.
                    h = 0;
                    w = 0;

                    try {
                        if (FromAppData) {
                            // Unlike the header, the footer is decoded on every call and not kept
                            // in a field.
                            Drawable AppBot = Drawable.createFromPath(appDataFolder + Const.APP_FOOTER_BMP);
                            w = AppBot.getIntrinsicWidth();
                            h = AppBot.getIntrinsicHeight();
                            ImgFixBot.setImageDrawable(AppBot);
                        } else {
                            InputStream istr = getAssets().open(Const.APP_FOOTER_BMP);
                            Drawable AppBot = Drawable.createFromStream(istr, null);
                            istr.close();
                            w = AppBot.getIntrinsicWidth();
                            h = AppBot.getIntrinsicHeight();
                            ImgFixBot.setImageDrawable(AppBot);
                        }
                    } catch (Exception ex) {
                        // Picture not available
                    }
                    ViewGroup.LayoutParams botLp = ImgFixBot.getLayoutParams();
                    botLp.height = Math.round(cw * (float) h / w);
                    limH -= Math.round((float) h * cw / w);
                    ImgFixBot.setLayoutParams(botLp);
                }

                // Starts the content with a 3 atom gap at the top.
                paintSeparator();

                // The branch line and branch chooser appear only when more than one branch was
                // configured.
                if (Settings.AnzBranches > 1) {
                    paintStdLabel(Context, appLayout, Settings.BranchBez + ": " + Settings.branches[Settings.aktBranch].Bez, true, stdLabelColor);
                    paintButton(FromAppData, Context, appLayout, clkLst, ID_ChooseBranch);
                }

                // Slots are painted in index order, which is the order of the Btn lines in the
                // settings file; code 0 slots are skipped.
                for (i = 0; i <= MaxSettingsButtons; i++) {
                    if (Settings.branches[Settings.aktBranch].buttons[i].Icon > 0) {
                        paintButton(FromAppData, Context, appLayout, clkLst, i);
                    }
                }

                if (FromAppData) {
                    paintButton(FromAppData, Context, appLayout, clkLst, ID_Logout);
                    if (userSettings.OptOvrBrowser == 0) {
                        paintButton(FromAppData, Context, appLayout, clkLst, ID_Settings);
                    }
                    if (userSettings.BtnEnd) {
                        // On a fresh icon row one column is skipped first, so the end button lands
                        // in the middle column.
                        if ((userSettings.branches[userSettings.aktBranch].Layout == 1) && (AktCol == 0)) {
                            PaintSeparatorSmall();
                        }
                        paintButton(FromAppData, Context, appLayout, clkLst, ID_End);
                    }
                } else {
                    // QRLoginFirst decides whether the QR login button comes before or after the
                    // user name and password block; exactly one of the two calls fires.
                    if (mainSettings.QRLoginFirst)
                        paintButton(FromAppData, Context, appLayout, clkLst, ID_LoginQR);

                    if (!mainSettings.NoUNPW) {
                        paintSeparator();

                        if (!mainSettings.LabelBeforeUN.equals(""))
                            paintStdLabel(Context, appLayout, mainSettings.LabelBeforeUN, true, stdLabelColor);

                        paintStdLabel(Context, appLayout, "Benutzername:", false, stdLabelColor);

                        EditUserName = PaintStdEdit(Context, appLayout);
                        // The user name field is prefilled with the branch's UNPrefix= value.
                        EditUserName.setText(mainSettings.branches[mainSettings.aktBranch].UserNamePrefix);
                        EditUserName.setId(ID_ETUserName);
                        paintStdLabel(Context, appLayout, "Passwort:", false, stdLabelColor);

                        EditPassword = PaintStdEdit(Context, appLayout);
                        // The password variation masks the typed characters.
                        EditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        EditPassword.setId(ID_ETPassword);

                        paintSeparator();

                        paintButton(FromAppData, Context, appLayout, clkLst, ID_Login);
                        // findViewById returns the first view carrying ID_Login: the Button in
                        // layout 0, the icon image in layout 1, whose click also reaches clkLst.
                        ButtonLogin = appLayout.findViewById(ID_Login);

                        EditUserName.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                // Enter in the user name field only moves focus to the password
                                // field; returning true consumes the key event.
                                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                    EditUserName.clearFocus();
                                    // Perform action on key press
                                    EditPassword.requestFocus();
                                    return true;
                                }
                                return false;
                            }
                        });

                        EditPassword.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                    // Enter in the password field submits by clicking the login
                                    // view found above.
                                    EditPassword.clearFocus();
                                    // Perform action on key press
                                    ButtonLogin.performClick();
                                    return true;
                                }
                                return false;
                            }
                        });

                    }

                    if (!mainSettings.QRLoginFirst)
                        paintButton(FromAppData, Context, appLayout, clkLst, ID_LoginQR);

                    if (mainSettings.OptOvrBrowser == 0)
                        paintButton(FromAppData, Context, appLayout, clkLst, ID_Settings);

                    if (mainSettings.BtnEnd) {
                        if ((mainSettings.branches[mainSettings.aktBranch].Layout == 1) && (AktCol == 0)) {
                            PaintSeparatorSmall();
                        }
                        paintButton(FromAppData, Context, appLayout, clkLst, ID_End);
                    }
                }

                // Finish an incomplete icon row
                if ((Settings.branches[Settings.aktBranch].Layout == 1) && (AktCol != 0)) {
                    // Closes a partly filled icon row so the cursor sits below it, plus the usual
                    // 3 atom gap.
                    AktTop += IconHeight;
                    AktTop += Math.round(3 * atom);
                    AktCol = 0;
                }

                // Without a content picture the layout is returned here, with AktTop marking its
                // painted height.
                if (!Settings.picVar) {
                    return appLayout;
                } else {
                    // Reload the picture only if requested
                    if (ReUseBmp) {
                        if (MyBmpVar != null) {
                            try {
                                MyBmpVar = null;
                            } catch (Exception ignored) {
                            }
                        }
                        if (FromAppData) {
                            try {
                                File file = new File(appDataFolder + Const.APP_CONTENT_BMP);
                                if (file.exists()) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // The content picture is decoded at half size in each
                                    // direction, from appDataFolder or the assets.
                                    options.inSampleSize = 2;
                                    MyBmpVar = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                }
                            } catch (Exception ex) {
                                DoLog("exception 4" );
                            }
                        } else {
                            try {
                                InputStream istr = getAssets().open(Const.APP_CONTENT_BMP);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 2;
                                MyBmpVar = BitmapFactory.decodeStream(istr, null, options);
                                istr.close();
                            } catch (Exception ex) {
                                DoLog("exception 7");
                            }
                        }
                    }

                    // The picture's height runs from the top of the layout to the painted bottom
                    // or to the space left between header and footer, whichever is larger.
                    ImageView ImgVarPic = new ImageView(Context);
                    ImgVarPic.setId(ID_IVPicVar);

                    ImgVarPic.setImageBitmap(MyBmpVar);
                    // The tag keeps the painted height before stretching, so code looking up
                    // ID_IVPicVar can read where the controls end.
                    ImgVarPic.setTag(AktTop);

                    // Fill the remaining height of the screen
                    if (limH > AktTop)
                        AktTop = limH;
                    else
                        AktTop++;

                    // Example: limH 1500 and AktTop 1200 give a 1080x1500 picture; with AktTop
                    // 1600 the height becomes 1601.
                    lp = new RelativeLayout.LayoutParams(cw, AktTop);
                    lp.setMargins(0, 0, 0, 0);
                    ImgVarPic.setLayoutParams(lp);

                    {
                        ImgVarPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        Matrix matrix = ImgVarPic.getImageMatrix();

                        int imageWidth = ImgVarPic.getWidth() - ImgVarPic.getPaddingLeft() - ImgVarPic.getPaddingRight();
                        int imageHeight = ImgVarPic.getHeight() - ImgVarPic.getPaddingTop() - ImgVarPic.getPaddingBottom();
                        int desiredWidth = ImgVarPic.getDrawable().getIntrinsicWidth();
                        int desiredHeight = ImgVarPic.getDrawable().getIntrinsicHeight();
                        float scale;
                        // Compares the two aspect ratios by cross-multiplying instead of dividing.
                        if ((desiredWidth * imageHeight) > (desiredHeight * imageWidth))
                            scale = (float) imageHeight / desiredHeight;
                        else
                            scale = (float) imageWidth / desiredWidth;

                        matrix.setScale(scale, scale);
                        ImgVarPic.setImageMatrix(matrix);

                        // Index 0 puts the picture first in drawing order, so the buttons and
                        // labels added earlier are drawn over it.
                        appLayout.addView(ImgVarPic, 0);
                    }

                }

                return appLayout;

            } catch (Exception ex) {
                // Any exception while painting, including unparseable colors or missing bitmaps,
                // is logged and yields null; the header and footer views may already have been
                // changed by then.
                Log.e(LOGTAG, "PaintScreen Exception: ", ex);
                return null;
            }

        }


        public void setServer(String server) {
            this.server = server;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getServer() {
            return server;
        }

        public String getUsername() {
            return username;
        }

        /**
         * Kept so the password field's Enter handler can click the login view; this and the two
         * edit fields are reassigned on every PaintScreen in main mode.
         */
        View ButtonLogin;

        EditText EditUserName;
        EditText EditPassword;

        // Settings currently being painted
        Settings Settings;

    } // End class Settings


    /**
     * GLOBAL OPTIONS of this system
     */

    public TOptions options;

    /**
     * Holds the app-wide options; only externalBrowser exists, stored as a single 0 or 1 line in
     * Options.txt.
     */
    public class TOptions {
        // Read from file
        public boolean externalBrowser = false;

        /**
         * Get options from file
         */
        public void readOptions() {
            File file;
            BufferedReader brTmp;
            String sLine;
            int i;

            // A missing file leaves externalBrowser unchanged, and unreadable content is ignored
            // the same way.
            file = new File(appDataFolder + OptionsFile);

            if (file.exists()) {
                try {
                    brTmp = new BufferedReader(new FileReader(file));

                    sLine = brTmp.readLine();
                    i = Toolbox.stL(sLine);

                    // Any value Toolbox.stL returns other than 0 turns the external browser on, so
                    // a file holding 2 also counts as true.
                    if (i == 0)
                        externalBrowser = false;
                    else
                        externalBrowser = true;

                    brTmp.close();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Write options to file
         */
        public void writeOptions() {
            // Writes the format readOptions expects; the stringToFile result is ignored.
            if (externalBrowser)
                stringToFile(appDataFolder + OptionsFile, "1");
            else
                stringToFile(appDataFolder + OptionsFile, "0");
        }


        // Clear all options
        public void clearOptions() {
            // Resets to the same default the field starts with.
            externalBrowser = false;
        }


    }
}
