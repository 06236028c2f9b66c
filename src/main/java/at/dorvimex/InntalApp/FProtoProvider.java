/*
 * FileProvider whose getFProtoUri builds a content URI for a file under a fixed authority and
 * stores it in fileUri.
 */
package at.dorvimex.InntalApp;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FProtoProvider extends FileProvider {
    public Uri fileUri;
    public void getFProtoUri(Context context, File file){
        fileUri = FileProvider.getUriForFile(context,"com.google.firebase.fproto",file);
    }
}
