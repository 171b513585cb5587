/*
 * Looks up a file's MIME type from its extension through Android's MimeTypeMap.
 */
package app.util;

import android.webkit.MimeTypeMap;

public class MimeTypeUtils {

    /**
     * The MIME type for the path's extension, or null when the extension is unknown.
     */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, e.g. "a.d/file" has no extension
        // and gives null.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
