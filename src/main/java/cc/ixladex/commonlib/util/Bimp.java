package cc.ixladex.commonlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding an image file at a reduced size and saving a bitmap as JPEG.
 */
public class Bimp {

    /** Longest side a decoded image keeps; larger ones are sampled down further. */
    private static final int MAX_SIDE = 1920;

    private static final int JPEG_QUALITY = 90;

    private Bimp() {
    }

    /**
     * Decodes the file sampled down by the factor x (1 keeps the full size), and further by powers
     * of two while its longest side is above 1920 pixels. Null when the file is no image.
     */
    public static Bitmap getimage(String path, int x) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = Math.max(1, x);
        while (side / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap as a JPEG to the path, creating its folder, and returns the file.
     */
    public static File saveFile(Bitmap bm, String path) throws IOException {
        if (bm == null) {
            throw new IOException("no bitmap to save");
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bm.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG compression failed");
            }
            out.flush();
        } finally {
            out.close();
        }
        return file;
    }
}
