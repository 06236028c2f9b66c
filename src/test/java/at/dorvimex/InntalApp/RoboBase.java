/*
 * Base class for the Robolectric tests, which drive the app's activities and dialogs in the test's
 * own thread. startApp runs before each test: it makes asynchronous tasks run on the calling
 * thread and creates the app's data folder, which the file helpers then read and write. Every
 * helper that can set off work ends with idle(), so anything posted to the main looper has been
 * handled before the test asserts. Controls are found by their visible text, searching the view
 * tree depth-first, so the first matching TextView in child order is the one used.
 */
package at.dorvimex.InntalApp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.dorvimex.InntalApp.globals.GlobalMethods;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app on Robolectric as Android would, with the stub server of stubs/ answering for the
 * login and push servers. Background tasks run at once; their results arrive on idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoboBase {
    /**
     * The Robolectric application cast to the app's own Application class; the cast throws
     * ClassCastException unless the manifest used by the tests names that class.
     */
    protected GlobalMethods app;
    /**
     * Absolute path of the data folder, ending in a slash so file names can be appended directly.
     */
    protected String dataDir;

    @Before
    public void startApp() {
        // Each task's background work now finishes inside the call that started it, so tests need
        // no waiting on worker threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (GlobalMethods) RuntimeEnvironment.getApplication();
        dataDir = app.getFilesDir() + "/InntalApp/";
        // mkdirs returns false if the folder already exists; the result is ignored because only
        // the folder's existence matters.
        new File(dataDir).mkdirs();
    }

    protected void write(String name, String text) throws IOException {
        // Creates or overwrites the file as UTF-8; folders below dataDir are not created, so names
        // must be plain file names or point into existing folders.
        Files.write(new File(dataDir + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected String read(String name) throws IOException {
        // Throws NoSuchFileException, an IOException, when the file is absent, so call exists
        // first if absence is allowed.
        return new String(Files.readAllBytes(new File(dataDir + name).toPath()), StandardCharsets.UTF_8);
    }

    protected boolean exists(String name) {
        return new File(dataDir + name).exists();
    }

    /** Starts Main; with branch >= 0 that branch counts as chosen before. */
    protected MainActivity startMain(int branch) throws IOException {
        // The index is stored as decimal text, so 2 becomes the file content 2; a negative branch
        // writes nothing and leaves any file already there untouched.
        if (branch >= 0) write("BranchChosenMain.txt", Integer.toString(branch));
        return start(MainActivity.class, null);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the window visible, so the
        // views are laid out before idle() handles what the start posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity of that type that from asked for last, as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent;
        // Each getNextStartedActivity call removes one recorded intent, so intents for other
        // activities are skipped and lost; intents without a component never match, and the assert
        // ends the test once none are left.
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getName() + " not started", intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return start(type, intent);
    }

    protected void idle() {
        // Runs every task due on the main looper at the current fake time, including tasks those
        // tasks post; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the non-empty text of every TextView in depth-first order; buttons and EditText
     * fields are TextViews too, so typed input also appears.
     */
    protected static List<String> captions(View view) {
        List<String> list = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            list.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list.addAll(captions(((ViewGroup) view).getChildAt(i)));
            }
        }
        return list;
    }

    /**
     * Returns the first TextView whose whole text equals the caption exactly, or null; partial
     * text or different case does not match.
     */
    protected static View find(View view, String caption) {
        if (view instanceof TextView && caption.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), caption);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the control that shows the caption. */
    protected void click(Activity activity, String caption) {
        // Starting at the decor view includes the title and action bars, not only the content
        // view.
        View view = find(activity.getWindow().getDecorView(), caption);
        // The caption serves as the failure message, so a missing control names itself.
        assertNotNull(caption, view);
        view.performClick();
        idle();
    }

    protected AlertDialog dialog() {
        // Returns null when no dialog has been created in this test, and the helpers below then
        // throw NullPointerException.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String dialogText() {
        // Joins title and message as the tests expect, for example title Scan fehlgeschlagen and a
        // message M give Scan fehlgeschlagen: M; a missing title prints as null.
        return shadowOf(dialog()).getTitle() + ": " + shadowOf(dialog()).getMessage();
    }

    protected void press(int button) {
        // button is one of the DialogInterface.BUTTON_ constants; getButton returns null for a
        // button the dialog does not have.
        dialog().getButton(button).performClick();
        idle();
    }

    protected void chooseItem(int index) {
        // Clicks a row of a list dialog by its position.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    /** Logs in on Main with the user name and password fields. */
    protected void login(MainActivity main, String user, String password) {
        ((EditText) main.findViewById(10011)).setText(user);
        ((EditText) main.findViewById(10012)).setText(password);
        // Anmelden is the label on Main's login button.
        click(main, "Anmelden");
    }
}
