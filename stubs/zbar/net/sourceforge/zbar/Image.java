/*
 * Stand-in for ZBar's Java binding (net.sourceforge.zbar): a camera frame to scan.
 */
package net.sourceforge.zbar;

/** A frame of the given size; the "Y800" format is 8-bit grey, one byte a pixel, row by row. */
public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
