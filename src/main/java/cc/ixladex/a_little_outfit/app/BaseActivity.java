package cc.ixladex.a_little_outfit.app;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cc.ixladex.commonlib.activity.BaseCaptureActivity;

/**
 * Base of the app's screens: a short toast and a view that closes the screen when clicked.
 */
public abstract class BaseActivity extends BaseCaptureActivity {

    private static final String TAG = "BaseActivity";

    /**
     * Shows the text in a short toast.
     */
    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * A click on the view with this id finishes the activity.
     */
    public void finshAc(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * No screen of the app takes photos; the path is only logged.
     */
    @Override
    protected void onPhotoTaked(String path) {
        Log.i(TAG, "photo: " + path);
    }
}
