/*
 * An image view that adds its own drawing on top of the normal image each time it draws. If
 * assetsFileName is set, it decodes that asset at reduced size and stretches the decoded bitmap's
 * top strip over the whole canvas. It then draws a small blue dot and one line of text with the
 * canvas size, the display size and a count of draw passes.
 */
package at.dorvimex.InntalApp.globals;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.InputStream;

public class MyImageView extends AppCompatImageView {
    public MyImageView(Context context) { super(context); }

    public String FileName = "";
    public String assetsFileName = "";
    /**
     * Counts onDraw passes; it is raised before anything is drawn, so the first pass shows cnt=1.
     */
    public int cnt = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);

        cnt++;
        if (!assetsFileName.equals("")) {
            // The asset is opened and decoded again on every draw pass; any failure, such as a
            // missing asset, skips the background and drawing goes on.
            try {
                AssetManager am = getResources().getAssets();
                InputStream is = am.open(assetsFileName);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Each decoded side is one eighth of the source, so an 800x1600 asset decodes to
                // 100x200.
                opts.inSampleSize = 8;
                Bitmap backBmp =  BitmapFactory.decodeStream(is, null, opts);
                is.close();

                Rect src = new Rect();
                src.right = backBmp.getWidth();
                // Only the top 100 rows of the decoded bitmap are used as the source; they are
                // scaled to fill the whole canvas.
                src.bottom = 100;

                Rect dst = new Rect();
                dst.right = canvas.getWidth();
                dst.bottom = canvas.getHeight();

                canvas.drawBitmap(backBmp, src, dst, p);

                // The bitmap is decoded fresh on each pass, so it is recycled as soon as it has
                // been drawn.
                backBmp.recycle();
            }
            catch (Exception ex) {
            }
        }

        p.setColor(Color.BLUE);
        canvas.drawCircle(20, 20, 15, p);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int displayW = metrics.widthPixels;
        int displayH = metrics.heightPixels;

        // The text is drawn in blue because the paint's color is still set from the dot, with its
        // baseline at (40, 40).
        canvas.drawText("W: " + canvas.getWidth() + ", H: " + canvas.getClipBounds().bottom + ", DevW: " + displayW + ", DevH: " + displayH + ", cnt=" + cnt, 40, 40, p);
    }
}
