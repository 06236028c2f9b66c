/*
 * Holds shared constants: action strings for local broadcasts, file names for the new-message
 * marker and the app's header, content and footer images, and the receiver export flag.
 */
package at.dorvimex.InntalApp.config;

import android.annotation.SuppressLint;
import android.content.Context;

public class Const {

    // Local Broadcast Manager Actions
    public final static String ACTION_NEW_MESSAGE = "at.dorvimex.mmmapp.push_new_message";
    public final static String ACTION_MESSAGE_READ = "at.dorvimex.mmmapp.push_message_read";
    public final static String ACTION_MESSAGE_REFRESH = "at.dorvimex.mmmapp.push_message_refresh";

    public final static String NEWMSG_SEMAPHORE = "NewMsg.sem";
    public final static String NewMsgOverlayFilename = "NewMsg.png";

    public final static String APP_HEADER_BMP = "AppFix.jpg";
    public final static String APP_CONTENT_BMP = "AppVar.jpg";
    public final static String APP_FOOTER_BMP = "AppBot.jpg";

    // Broadcast Receiver für Android API 33+
    @SuppressLint("InlinedApi")
    public static final int RECEIVER_EXPORT = Context.RECEIVER_EXPORTED;

    public static final String MOVE = "Move";
}
