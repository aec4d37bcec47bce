package cc.ixladex.commonlib.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy, delete and media-store scan.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Copies the file, creating the target's folders; a failure is logged.
     */
    public static void copyfile(File from, File to) {
        try {
            copy(new FileInputStream(from), to);
        } catch (IOException e) {
            Log.e(TAG, "copy " + from + " to " + to + " failed", e);
        }
    }

    /**
     * Writes the stream into the file, creating its folders, and closes the stream.
     */
    static void copy(InputStream in, File to) throws IOException {
        OutputStream out = null;
        try {
            File parent = to.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Asks the media scanner to add the file to the media store.
     */
    public static void scanIntoMediaStore(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        file.delete();
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }
}
