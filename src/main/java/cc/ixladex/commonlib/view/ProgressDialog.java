/*
 * Builds a modal dialog entirely in code: a white horizontal row with an indeterminate spinner and
 * a text view, shown on a transparent window. One instance is meant to be reused. show() always
 * replaces the text but opens the dialog only when it is closed, so repeated calls just update the
 * message. hide() dismisses only a shown dialog, and isShow() reports the current state.
 */
package cc.ixladex.commonlib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal dialog with a spinning progress bar and a message.
 */
public class ProgressDialog {

    /**
     * Created once in the constructor and then shown and dismissed any number of times; this
     * wrapper is its only holder.
     */
    private final Dialog dialog;
    private final TextView messageView;

    public ProgressDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a touch outside can close it, so hide() is the only way it goes
        // away.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        float density = context.getResources().getDisplayMetrics().density;
        // 16 dp in pixels, rounded half up: at density 2.0 this is 16 * 2 + 0.5 = 32.5, giving 32;
        // at 1.5 it is 24.5, giving 24.
        int padding = (int) (16 * density + 0.5f);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextColor(Color.BLACK);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same value also serves as the gap between the spinner and the text.
        textParams.leftMargin = padding;
        layout.addView(messageView, textParams);

        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets only the white row show, without the default
            // dialog frame; getWindow() may return null, hence the check.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Shows the dialog with the message, or changes the message of the shown dialog.
     */
    public void show(String message) {
        // The text is set before show(), so the first frame already carries the new message.
        messageView.setText(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Closes the dialog if it is shown.
     */
    public void hide() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShow() {
        return dialog.isShowing();
    }
}
