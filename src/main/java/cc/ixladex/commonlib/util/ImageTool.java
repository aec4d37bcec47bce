package cc.ixladex.commonlib.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copying the content behind a Uri into a file.
 */
public class ImageTool {

    private static final String TAG = "ImageTool";

    private ImageTool() {
    }

    /**
     * Copies the Uri's content into the file on a background thread, then sends an empty message
     * to the handler (what 1 when the copy worked, 0 when it failed).
     */
    public static void saveToFile(Context context, final Uri uri, final File file, final Handler handler) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    InputStream in = appContext.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new IOException("cannot open " + uri);
                    }
                    FileUtils.copy(in, file);
                    ok = true;
                } catch (IOException e) {
                    Log.e(TAG, "copy of " + uri + " failed", e);
                }
                if (handler != null) {
                    handler.sendEmptyMessage(ok ? 1 : 0);
                }
            }
        }, "ImageTool-saveToFile").start();
    }
}
