/*
 * Checks how BaseCaptureActivity turns camera, gallery and crop results into a file path handed to
 * onPhotoTaked. Capture exposes the photo starters publicly and records the delivered path.
 * Gallery is a provider under the gallery authority. It answers a query with a one-row cursor
 * holding the Uri's path parameter, or with null when the Uri carries a none parameter. Between
 * them, both the direct-path branch and the stream-copy branch of picking are reached. One
 * activity is followed through take, pick, crop and repeated picks, and files are reused across
 * these steps.
 */
package cc.ixladex.a_little_outfit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import cc.ixladex.commonlib.activity.BaseCaptureActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PhotoCaptureTest extends AppTestBase {

    /**
     * Overrides pickPhoto and takePhoto as public so the test can call them, and keeps the last
     * path given to onPhotoTaked in taken.
     */
    public static class Capture extends BaseCaptureActivity {
        String taken;

        @Override
        public void pickPhoto() { super.pickPhoto(); }

        @Override
        public void takePhoto() { super.takePhoto(); }

        @Override
        protected void onPhotoTaked(String path) {
            taken = path;
        }
    }

    /** A gallery whose photos have a _data path only when the Uri names one. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            if (u.getQueryParameter("none") != null) {
                return null;
            }
            // The cursor has whatever columns were requested, with the path parameter in the first
            // one. A Uri without that parameter yields a null value.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{u.getQueryParameter("path")});
            return c;
        }
        public String getType(Uri u) { return "image/jpeg"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a blank w by h JPEG at quality 90, creating parent folders first.
     */
    private static File jpeg(File file, int w, int h) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Takes the next started-for-result intent and checks its action and request code. The codes
     * used below are 3023 for the camera, 3021 for the gallery and 3022 for cropping.
     */
    private static IntentForResult started(Activity a, String action, int requestCode) {
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void capturedPickedAndCroppedPhotosReachOnPhotoTaked() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Capture a = Robolectric.buildActivity(Capture.class).setup().get();

        a.takePhoto();
        IntentForResult camera = started(a, MediaStore.ACTION_IMAGE_CAPTURE, 3023);
        // Fakes the camera by writing a 40x20 JPEG at the output Uri the activity supplied and
        // tagging it rotated 90 degrees. The delivered file decodes as 20x40, so it is rotated to
        // match the tag before reaching onPhotoTaked.
        File shot = jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 20);
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(a.taken, size);
        assertEquals("20x40", size.outWidth + "x" + size.outHeight);

        a.taken = null;
        a.pickPhoto();
        IntentForResult pick = started(a, Intent.ACTION_GET_CONTENT, 3021);
        assertEquals("image/*", pick.intent.getType());
        // This gallery row has no path, so the content exists only as a registered stream. The
        // delivered file must be a byte-for-byte copy of it, and waitFor is used because that copy
        // is delivered later.
        File cloud = jpeg(new File(STORAGE, "cloud.jpg"), 30, 10);
        shadowOf(a.getContentResolver()).registerInputStream(Uri.parse("content://gallery/1"), new FileInputStream(cloud));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        waitFor(() -> a.taken != null);
        assertArrayEquals(Files.readAllBytes(cloud.toPath()), Files.readAllBytes(new File(a.taken).toPath()));

        a.pickPhoto();
        File local = jpeg(new File(STORAGE, "DCIM/local.jpg"), 10, 10);
        // With a path in the row, that local path is delivered as it is, with no waiting.
        Uri withPath = Uri.parse("content://gallery/2").buildUpon().appendQueryParameter("path", local.getPath()).build();
        shadowOf(a).receiveResult(started(a, Intent.ACTION_GET_CONTENT, 3021).intent, Activity.RESULT_OK, new Intent().setData(withPath));
        assertEquals(local.getPath(), a.taken);

        // Cropping takes the last delivered file as its input Uri and delivers the file written at
        // the crop's output Uri.
        a.cropImage();
        IntentForResult crop = started(a, "com.android.camera.action.CROP", 3022);
        assertEquals(Uri.fromFile(local), crop.intent.getData());
        File cropped = jpeg(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 8, 8);
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(cropped.getPath(), a.taken);

        // The camera target must not be the last picked file. Neither a repeated path pick nor a
        // null-cursor pick may overwrite local.jpg; the null-cursor pick falls back to copying the
        // stream into a different file.
        byte[] original = Files.readAllBytes(local.toPath());
        a.takePhoto();
        assertNotEquals(Uri.fromFile(local), started(a, MediaStore.ACTION_IMAGE_CAPTURE, 3023).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        a.pickPhoto();
        shadowOf(a).receiveResult(started(a, Intent.ACTION_GET_CONTENT, 3021).intent, Activity.RESULT_OK, new Intent().setData(withPath));
        a.pickPhoto();
        Uri noCursor = Uri.parse("content://gallery/3?none=1");
        shadowOf(a.getContentResolver()).registerInputStream(noCursor, new FileInputStream(cloud));
        shadowOf(a).receiveResult(started(a, Intent.ACTION_GET_CONTENT, 3021).intent, Activity.RESULT_OK, new Intent().setData(noCursor));
        waitFor(() -> !local.getPath().equals(a.taken));
        assertArrayEquals(Files.readAllBytes(cloud.toPath()), Files.readAllBytes(new File(a.taken).toPath()));
        assertArrayEquals(original, Files.readAllBytes(local.toPath()));
    }
}
