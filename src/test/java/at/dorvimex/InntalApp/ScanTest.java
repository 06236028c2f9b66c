/*
 * Tests the QR-code scanner and how MainActivity reacts to scan results. scan() drives
 * ScanActivity for real: it feeds the camera a frame holding a QR code made with ZXing and then
 * passes the scanner's result back to main by hand. scanned() skips the scanner and feeds main a
 * result intent directly, which is enough to test how main handles the scanned text. Robolectric
 * does not carry results between activities, so every test calls receiveResult itself and then
 * idle() so main can act on it. BusyCamera is used only by the test that lists it in @Config, to
 * make opening the camera fail.
 */
package at.dorvimex.InntalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends RoboBase {

    /** Camera.open as it fails while another app holds the camera. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // The test only needs open() to throw; the message follows the case named in the
            // javadoc.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Opens the scanner that main asked for, optionally leaves it and comes back; the camera's
     * part is played by the test.
     */
    private ScanActivity openScanner(ShadowActivity.IntentForResult request, boolean leaveAndReturn) {
        // Without the camera feature the scanner ends at once with RESULT_CANCELED, as the failure
        // test shows, so it is set before setup().
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, request.intent).setup();
        // The pause, stop, restart, start, resume sequence acts as leaving the app and coming
        // back, after which the scan must still work.
        if (leaveAndReturn) controller.pause().stop().restart().start().resume();
        ScanActivity scan = controller.get();
        // The preview is expected as child 0 of the frame layout; the flash test takes child 1 as
        // the flash button.
        SurfaceView preview = (SurfaceView) ((FrameLayout) scan.findViewById(R.id.cameraPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric never creates a real surface, so the activity's surfaceCreated code runs
        // only because the callbacks are called here by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return scan;
    }

    /** Scans a QR code that holds text, as a camera frame in Y800, and hands the result to main. */
    private void scan(MainActivity main, String text, boolean leaveAndReturn) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ScanActivity scan = openScanner(request, leaveAndReturn);
        // Reads the private camera field by name, so renaming mCamera in ScanActivity breaks this
        // only at run time.
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        // Asks ZXing for a 240 by 240 pixel matrix; it scales the modules to fill that size,
        // margin included.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the frame so that the bytes are read as a 240 by 240 image.
        parameters.setPreviewSize(code.getWidth(), code.getHeight());
        camera.setParameters(parameters);
        // Y800 holds one brightness byte per pixel, so the frame has 240 * 240 = 57600 bytes,
        // stored row by row.
        byte[] frame = new byte[code.getWidth() * code.getHeight()];
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Dark modules become 0 (black) and the rest 255 (white); the cast stores 255 as
                // the byte -1.
                frame[y * code.getWidth() + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // The result code is checked on the next line without idle(), so the frame must be decoded
        // and the result set within this call.
        shadowOf(camera).invokePreviewCallback(frame);

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The result goes back together with the original request intent, as Android would pair
        // them.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        idle();
    }

    /** Taps the button and hands back what the scanner returns for the text, without the camera. */
    private void scanned(MainActivity main, String button, String text) {
        click(main, button);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Copies scanIsLogin from the request, so main treats the text as a login scan only when
        // the tapped button asked for one.
        Intent data = new Intent().putExtra("scanData", text)
                .putExtra("scanIsLogin", request.getBooleanExtra("scanIsLogin", false));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void qrLoginLogsInWithTheScannedLink() throws Exception {
        MainActivity main = startMain(0);
        click(main, "Login / QR Code");

        // The password is percent-encoded (%26, %2B and %25 for &, + and %); the title check shows
        // the login went through with it.
        scan(main, "https://localhost/?txtName=greta&txtPW=gr%26e%2Bt%25a&auto=1", false);
        assertEquals("Greta - Klasse G", main.getTitle().toString());
    }

    @Test
    public void scannedLoginCodesThatAreNoLoginLink() throws Exception {
        MainActivity main = startMain(0);

        // A web address that is no login link is opened in the web view instead.
        scanned(main, "Login / QR Code", "https://www.example.org/kurs");
        assertEquals("https://www.example.org/kurs",
                shadowOf(main).getNextStartedActivity().getStringExtra("webviewLink"));

        // A login link without a password also ends in the web view, not in a login.
        scanned(main, "Login / QR Code", "https://localhost/?txtName=bob&auto=1");
        assertEquals("https://localhost/?txtName=bob&auto=1",
                shadowOf(main).getNextStartedActivity().getStringExtra("webviewLink"));

        // Text that is no web address gives an error dialog, and the unchanged title shows no
        // login happened.
        scanned(main, "Login / QR Code", "KURS-2026");
        assertEquals("Fehlerhafter QR-Code: Dieser Code ist keine gültige Webseite: KURS-2026", dialogText());
        assertEquals("InntalApp Kufstein", main.getTitle().toString());

        // A link whose query follows the host without a slash and has no auto flag still logs in.
        scanned(main, "Login / QR Code", "https://localhost?txtName=bob&txtPW=bob1");
        assertEquals("Bob - Klasse A", main.getTitle().toString());
    }

    @Test
    public void qrScanOpensTheScannedWebAddress() throws Exception {
        MainActivity main = startMain(0);
        click(main, "QR Code");

        scan(main, "https://www.example.org/angebot", false);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.org/angebot", web.getStringExtra("webviewLink"));

        // Plain text gives the same error dialog as on the login button.
        scanned(main, "QR Code", "Kein Link");
        assertEquals("Fehlerhafter QR-Code: Dieser Code ist keine gültige Webseite: Kein Link", dialogText());
    }

    @Test
    public void scannerScansAgainAfterLeavingAndComingBack() throws Exception {
        MainActivity main = startMain(0);
        click(main, "QR Code");

        scan(main, "https://www.example.org/angebot", true);
        assertEquals("https://www.example.org/angebot",
                shadowOf(main).getNextStartedActivity().getStringExtra("webviewLink"));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void withoutCameraOrWithABusyOneTheScanFails() throws Exception {
        MainActivity main = startMain(0);
        // First pass: no camera feature; second pass: the feature is there but BusyCamera makes
        // opening fail. Both must end in the same message.
        for (boolean hasCamera : new boolean[]{false, true}) {
            click(main, "QR Code");
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // Set after the tap but before the scanner is built, so each pass builds the scanner
            // with its own setting.
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, hasCamera);

            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();
            // No frame is delivered; the scanner has already cancelled during setup.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(scan).getResultIntent());
            idle();
            assertEquals("Scan fehlgeschlagen: " + app.getString(R.string.message_camera_unavailable), dialogText());
            // Clears the recorded dialogs so the second pass reads its own dialog, not the first
            // one's.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void flashButtonTogglesTheTorchAndItsIcon() throws Exception {
        MainActivity main = startMain(0);
        click(main, "QR Code");
        // Set before the scanner is built, just as the camera feature is.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ScanActivity scan = openScanner(shadowOf(main).getNextStartedActivityForResult(), false);
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        // Forces a known starting state, so the first tap has to switch to torch.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        ImageView flash = (ImageView) ((FrameLayout) scan.findViewById(R.id.cameraPreview)).getChildAt(1);
        // Saves the icon before the tap; the asserts require only that each tap changes it.
        Object off = MainScreenTest.bitmap(flash);

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Object on = MainScreenTest.bitmap(flash);
        assertNotEquals(off, on);

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertNotEquals(on, MainScreenTest.bitmap(flash));
    }
}
