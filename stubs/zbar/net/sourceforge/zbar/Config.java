/*
 * Stand-in for ZBar's Java binding (net.sourceforge.zbar), whose served package holds native code
 * for Android devices only. Only the members the app calls; the decoding is handed on to ZXing.
 */
package net.sourceforge.zbar;

/** Configuration keys of ImageScanner.setConfig. */
public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
