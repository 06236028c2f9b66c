/*
 * Runs a barcode scan with the ZBar library and returns the decoded text to the calling activity.
 * onCreate opens the camera, sets up the scanner and adds the live preview, plus a torch toggle
 * button when the device has a flash. Each preview frame goes to previewCb, and autoFocusCB and
 * doAutoFocus keep refocusing about once a second while mPreviewing is true. On the first
 * non-empty result the activity finishes with RESULT_OK and the "scanData" and "scanIsLogin"
 * extras. Without a usable camera it finishes with RESULT_CANCELED and a "cancelMessage" extra.
 * onPause releases the camera and onResume reopens it with a fresh preview.
 */
package at.dorvimex.InntalApp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/*
 ** ZBar Barcode-Reader
 */

public class ScanActivity extends Activity {

    /**
     * Null after releaseCamera; onResume uses that null as its signal to reopen the camera.
     */
    private Camera mCamera;
    private ScanPreview mPreview;
    private ImageScanner mScanner;
    private Handler mAutoFocusHandler;
    /**
     * Set only in previewCb when some decoded symbol has non-empty data; retryScan acts only while
     * it is true.
     */
    private boolean mBarcodeScanned = false;
    /**
     * Read by doAutoFocus, so setting it to false stops the refocus loop after the next callback.
     */
    private boolean mPreviewing = true;
    public boolean IsLogin=false;

    static {
        // Loaded once when the class is initialized, so the native library is present before
        // onCreate creates the ImageScanner.
        System.loadLibrary("iconv");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);


        if (!isCameraAvailable()) {
            // Cancel request if there is no rear-facing camera.
            cancelRequest(getResources().getString(R.string.message_camera_unavailable));
            // finish() does not end onCreate, so this return keeps the setup below from running
            // without a camera.
            return;
        }

        mAutoFocusHandler = new Handler();
        mCamera = getCameraInstance();
        // Camera.open() can also fail at run time, not only on devices without the feature.
        if (mCamera == null) {
            // Another app holds the camera.
            cancelRequest(getResources().getString(R.string.message_camera_unavailable));
            return;
        }

        // Instance barcode scanner
        mScanner = new ImageScanner();
        // A density of 3 makes ZBar scan every third column and row; a 640x480 frame is read along
        // about 213 columns and 160 rows. Symbol type 0 applies the setting to every symbology.
        mScanner.setConfig(0, Config.X_DENSITY, 3);
        mScanner.setConfig(0, Config.Y_DENSITY, 3);

        mPreview = new ScanPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = findViewById(R.id.cameraPreview);
        preview.addView(mPreview);


        // Flash... absichern
        try {
            // The whole flash block sits inside a catch-all, so any failure only leaves the button
            // out and the scanner still works.
            if (getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

                ImageView flashButton = new ImageView(this);
                try {
                    InputStream ims = getAssets().open("Icons/LightOff.png");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    Bitmap bmp = BitmapFactory.decodeStream(ims, null, options);
                    ims.close();
                    flashButton.setImageBitmap(bmp);

                    // The button is a square one fifth of the screen width, e.g. 1080 px wide
                    // gives 216x216 px.
                    int dwidth = this.getResources().getDisplayMetrics().widthPixels;
                    int dw = dwidth / 5;
                    android.widget.RelativeLayout.LayoutParams pm
                            = new android.widget.RelativeLayout.LayoutParams(dw, dw);
                    pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    pm.setMargins(0, 0, 0, 0);
                    flashButton.setLayoutParams(pm);

                    preview.addView(flashButton);
                } catch (Exception ex) {
                }

                // The click toggles between torch and off, based on the mode the camera reports at
                // that moment.
                flashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Drücken der Buttons mit einem leichten Vibrate begleiten...
                        try {
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            // Any vibration failure is swallowed, so the flash toggle below still
                            // runs.
                            vibrator.vibrate(25);
                        } catch (Exception ex) {
                        }

                        try {
                            if (getPackageManager()
                                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                Camera.Parameters pg = mCamera.getParameters();
                                // If the camera reports no flash mode, equals throws and the catch
                                // leaves the flash unchanged.
                                if (pg.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                    // Turn Off
                                    pg.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                                    InputStream ims = getAssets().open("Icons/LightOff.png");
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 1;
                                    Bitmap bmp = BitmapFactory.decodeStream(ims, null, options);
                                    ims.close();
                                    ((ImageView) v).setImageBitmap(bmp);
                                } else {
                                    // Turn On
                                    pg.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                                    InputStream ims = getAssets().open("Icons/LightOn.png");
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = 1;
                                    Bitmap bmp = BitmapFactory.decodeStream(ims, null, options);
                                    ims.close();
                                    ((ImageView) v).setImageBitmap(bmp);
                                }

                                // Parameters are applied only after the icon has loaded; if
                                // loading it throws, the flash mode stays as it was.
                                mCamera.setParameters(pg);
                            }
                        } catch (Exception ex) {
                        }

                    }
                });
            }
        } catch (Exception ex2) {
        }
    }

    /**
     * Restarts frames, preview and the autofocus loop after a successful scan; it does nothing
     * while mBarcodeScanned is false.
     */
    public void retryScan(View v) {
        if (mBarcodeScanned) {
            mBarcodeScanned = false;
            mCamera.setPreviewCallback(previewCb);
            mCamera.startPreview();
            mPreviewing = true;
            mCamera.autoFocus(autoFocusCB);
        }
    }

    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * Opens the camera released in onPause again, with a new preview that starts it.
     */
    public void onResume() {
        super.onResume();
        // mPreview is non-null only if onCreate got past both camera checks, so a cancelled start
        // is never reopened here.
        if ((mPreview != null) && (mCamera == null)) {
            mCamera = getCameraInstance();
            if (mCamera == null) {
                cancelRequest(getResources().getString(R.string.message_camera_unavailable));
                return;
            }
            FrameLayout preview = findViewById(R.id.cameraPreview);
            // The old preview is tied to the released camera, so it is replaced rather than
            // reused.
            preview.removeView(mPreview);
            mPreview = new ScanPreview(this, mCamera, previewCb, autoFocusCB);
            // Index 0 puts the preview behind the flash button, because later children of a
            // FrameLayout draw on top.
            preview.addView(mPreview, 0);
            mPreviewing = true;
        }
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Returns null when the open fails or no rear-facing camera exists; callers treat null
            // as "unavailable".
            c = Camera.open();
        } catch (Exception e) {
        }
        return c;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mPreviewing = false;
            // The frame callback is detached before release, so no frame reaches previewCb for a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Scheduled by autoFocusCB one second after each focus pass; the mPreviewing check ends the
     * chain once the preview stops.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (mPreviewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // "Y800" makes ZBar read width*height bytes as one 8-bit grey value per pixel, so only
            // the leading plane of the frame data is used.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // Returns the number of symbols found in the frame; 0 means no hit and the next frame
            // is tried.
            int result = mScanner.scanImage(barcode);

            if (result != 0) {
                // Autofocus, callback and preview are stopped before the results are read, so no
                // further frames start another scan.
                mCamera.cancelAutoFocus();
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mPreviewing = false;

                String barcode_data = "";
                SymbolSet syms = mScanner.getResults();
                // barcode_data keeps the data of the last symbol in the set; mBarcodeScanned turns
                // true as soon as any symbol had non-empty data.
                for (Symbol sym : syms) {
                    barcode_data = sym.getData();
                    if (!TextUtils.isEmpty(barcode_data)) {
                        mBarcodeScanned = true;
                    }
                }

                if (mBarcodeScanned) {
                    // Ein Barcode wurde eingelesen.
                    // Wir machen das ZBarScannerFenster zu (ohne erneutes Scannen).
                    // Der Scan wird an die aufrufende Activity zurückgegeben
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("scanData", barcode_data);
                    Bundle b = getIntent().getExtras();
                    if (b != null)
                        returnIntent.putExtra("scanIsLogin", b.getBoolean("scanIsLogin"));
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Refocusing is delayed by 1000 ms after each pass, success or not, which gives the
            // continuous-focus effect.
            mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    public boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Finishes with RESULT_CANCELED; the caller can show the "cancelMessage" text.
     */
    public void cancelRequest(String cancelMessage) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("cancelMessage", cancelMessage);
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

}
