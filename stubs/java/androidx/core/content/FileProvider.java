// Stand-in for AndroidX core: androidx.core.content.FileProvider.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;
import java.io.File;

/**
 * Content URIs for files. No path configuration is read: the file's absolute path follows the
 * authority.
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
    }
}
