package cc.ixladex.commonlib.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Reading a photo's EXIF rotation and turning a bitmap upright.
 */
public class ImageCompress {

    private static final String TAG = "ImageCompress";

    private ImageCompress() {
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) the file's EXIF orientation asks for; 0 when it
     * has none or cannot be read.
     */
    public static int getBitmapDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "no EXIF in " + path, e);
            return 0;
        }
    }

    /**
     * A copy of the bitmap turned clockwise by the degrees; the bitmap itself for 0 or null.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        if (bm == null || degree % 360 == 0) {
            return bm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }
}
