/*
 * Helpers for telling local addresses from remote ones, turning a file address into a File, and
 * downloading an address into a file.
 */
package app.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtils {

    public static boolean isLocal(Uri uri) {
        String scheme = uri.getScheme();
        // No scheme means a plain path, so it counts as local just like file: and content:
        // addresses.
        return scheme == null || "file".equals(scheme) || "content".equals(scheme);
    }

    /**
     * The local file for a file address or a plain path.
     */
    public static File toFile(String address) {
        Uri uri = Uri.parse(address);
        // Only the file scheme is stripped. Any other address, e.g. "/sdcard/a.jpg", is used
        // unchanged as the path.
        return new File("file".equals(uri.getScheme()) ? uri.getPath() : address);
    }

    /**
     * Copies what the address serves into the file; a failure is logged.
     */
    public static void cacheFile(File file, String address) {
        try (InputStream in = new URL(address).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
