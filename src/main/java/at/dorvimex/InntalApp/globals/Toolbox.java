/*
 * Static helpers that have no state of their own. They build a short random string, parse an int
 * leniently, send an HTTPS POST and return the body text, write a string to a file, and draw one
 * bitmap over another.
 */
package at.dorvimex.InntalApp.globals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class Toolbox {

    public static String getRandom() {
        StringBuilder sb = new StringBuilder();

        Random rnd = new Random();
        // The length is 0 to 11, and each character is a code point from 32 to 127, so an empty
        // string is possible.
        int cnt = rnd.nextInt(12);

        for (int i=0; i<cnt; ++i)
            sb.append((char)(32 + rnd.nextInt(96)));

        return sb.toString();
    }

    public static String getRegistrationId() {
        return "";
    }
    /**
     * Returns 0 for null, for non-numeric text or for values outside the int range, so "abc" and
     * "0" both give 0.
     */
    public static int stL(String s) { try { return Integer.parseInt(s); } catch (Exception ex) { return 0; } }

    /**
     * Returns the response body on HTTP 200. It returns null on any other status, on any exception
     * (which is logged), or when reading the body fails.
     */
    public static String INSimpleWebPOSTRequest(String requestUrl, String payload, int timeoutInMillis) {
        String response = null;

        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(requestUrl).openConnection();
            connection.setDoOutput(true);

            connection.setRequestMethod("POST");
            connection.setReadTimeout(timeoutInMillis);

            connection.setFixedLengthStreamingMode(payload.getBytes().length);
            OutputStream out = connection.getOutputStream();
            out.write(payload.getBytes("UTF-8"));
            out.close();

            // Only 200 reads the body; for example 201 or 404 leaves the response null.
            if (connection.getResponseCode() == 200) {    // HTTP 200?
                InputStream instr = new BufferedInputStream(connection.getInputStream());
                InputStreamReader isReader = new InputStreamReader(instr);
                BufferedReader bufReader = new BufferedReader(isReader);

                StringBuilder sb = new StringBuilder();
                try {
                    String line = "";
                    // readLine drops line endings, so each line gets "\n" added: "a\r\nb" becomes
                    // "a\nb\n".
                    while ((line = bufReader.readLine()) != null)
                        sb.append(line + "\n");

                    instr.close();

                    response = sb.toString();
                } catch (IOException e) {
                    // ignore
                }
            }
        } catch (Exception ex) {
            Log.e("Global/Toolbox", "INSimpleWebPOSTRequest", ex);
        } finally {
            // The connection is disconnected on the success path and on the error path.
            if (connection != null) connection.disconnect();
        }
        return (response);
    }

    /**
     * This overload creates the file when it does not exist.
     */
    public static boolean stringToFile(String filename, String data) { return stringToFile(filename, data, true); }
    /**
     * Replaces any existing content, because the stream does not append; returns false on an I/O
     * error, a null argument, or a missing file that is not to be created.
     */
    public static boolean stringToFile(String filename, String data, boolean createIfNotExists) {
        try {
            File f = new File(filename);
            if (!createIfNotExists && !f.exists()) return false;
            // If the file already exists, createNewFile returns false without an error and the
            // write goes on.
            f.createNewFile();

            // Closing the writer also closes the stream; the try block closes it again when the
            // writer is never reached.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                osw.append(data);
                osw.close();
            }
            return true;
        } catch (IOException e) {
            Log.e("Toolbox", "stringToFile", e);
        } catch (NullPointerException ne) {
            Log.e("Toolbox", "stringToFile", ne);
        }
        return false;
    }

    /**
     * The result takes bmp1's width, height and config. bmp2 is drawn at the origin on top of it,
     * and any part of bmp2 beyond bmp1's bounds is cut off.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }
}
