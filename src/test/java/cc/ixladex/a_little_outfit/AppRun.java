/*
 * Walks the app one screen at a time. It starts from the launch intent and builds each activity
 * through its full setup. It then pumps the main looper for up to 3 s until that activity starts
 * another one, prints the visible texts, and goes on with the new intent. The walk ends at the
 * first screen that starts nothing within its 3 s.
 */
package cc.ixladex.a_little_outfit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, as the README's start command: Robolectric opens the manifest's
 * launcher activity and follows the screens it opens by itself, printing the texts each shows.
 * Not one of the tests (run only by name). The API address comes from -Dapi.baseurl.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void start() throws Exception {
        // The same folder, relative to the working directory, that AppTestBase uses as the phone's
        // storage.
        ShadowEnvironment.setExternalStorageDirectory(new File("storage/emulated/0").getAbsoluteFile().toPath());
        // Build.CPU_ABI is overwritten by reflection, so code that reads it sees x86.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // then no screen is opened.
        while (intent != null) {
            // The screen class is loaded from the intent's component name; asSubclass throws if it
            // is not an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("== " + screen.getSimpleName());
            intent = null;
            // Each pass idles the main looper so posted work and queued replies run, then sleeps
            // 50 ms to let background threads progress. getNextStartedActivity removes one start,
            // so only the first screen a screen opens is followed.
            for (long end = System.currentTimeMillis() + 3000; intent == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            // Texts are printed after the wait, so text set by replies that arrived during it is
            // included.
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Anything not VISIBLE, INVISIBLE as well as GONE, is skipped together with all its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so they print with their own class name;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
