/*
 * Stand-in for ZBar's Java binding (net.sourceforge.zbar): scans a Y800 frame for codes by
 * handing it on to ZXing's readers.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    /**
     * ZBar's densities set how many pixel rows and columns it skips; ZXing reads every pixel, so
     * the settings are taken and have no effect.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Returns the number of codes found in the frame; getResults holds them. */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(image.data, image.width,
                image.height, 0, 0, image.width, image.height, false);
        try {
            String text = new MultiFormatReader()
                    .decode(new BinaryBitmap(new HybridBinarizer(frame))).getText();
            results.symbols.add(new Symbol(text));
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
