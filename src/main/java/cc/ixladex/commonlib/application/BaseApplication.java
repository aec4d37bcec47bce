package cc.ixladex.commonlib.application;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Base application: keeps the running instance and shows short toasts from any thread.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The application object, set in onCreate.
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Shows the text in a short toast on the main thread.
     */
    public static void toast(final String text) {
        final BaseApplication app = instance;
        if (app == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
