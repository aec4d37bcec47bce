/*
 * Builds a white vertical column of three full-width buttons in code and places it full width at
 * the bottom of the window. Only the first button has a text setter and a caller-supplied
 * listener. The second and third buttons only close the dialog, and their text has to be set
 * through the package-level fields. Callers set the texts, then call autoHide() before showing, so
 * buttons left without text take no space.
 */
package cc.ixladex.commonlib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog of up to three stacked buttons at the bottom of the screen. A click runs the button's
 * listener and closes the dialog; {@link #autoHide()} hides the buttons that have no text.
 */
public class ThreeButtonDialog extends Dialog {

    /**
     * Package access lets code in this package set the second and third buttons' text directly,
     * since only the first has a setter.
     */
    Button btn1;
    Button btn2;
    Button btn3;

    /**
     * Null until setBtn1Listener() is called; until then the first button only closes the dialog.
     */
    private View.OnClickListener btn1Listener;

    public ThreeButtonDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike ProgressDialog, a touch outside closes this dialog.
        setCanceledOnTouchOutside(true);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        btn1 = addButton(context, layout);
        btn2 = addButton(context, layout);
        btn3 = addButton(context, layout);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, so the listener always runs with it already
                // closing, even if the listener throws.
                dismiss();
                if (btn1Listener != null) {
                    btn1Listener.onClick(view);
                }
            }
        });
        // One shared listener, because the second and third buttons do nothing but close.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };
        btn2.setOnClickListener(close);
        btn3.setOnClickListener(close);

        setContentView(layout);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            // Full width and wrapped height, so the column spans the screen bottom and is as tall
            // as its visible buttons.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private static Button addButton(Context context, LinearLayout layout) {
        Button button = new Button(context);
        // Button text is shown exactly as given instead of being upper-cased.
        button.setAllCaps(false);
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setFirstButtonText(String text) {
        btn1.setText(text);
    }

    /**
     * Runs when the first button is clicked, after the dialog is closed.
     */
    public void setBtn1Listener(View.OnClickListener listener) {
        btn1Listener = listener;
    }

    /**
     * Hides every button without text, shows the others.
     */
    public void autoHide() {
        hideIfEmpty(btn1);
        hideIfEmpty(btn2);
        hideIfEmpty(btn3);
    }

    private static void hideIfEmpty(Button button) {
        // TextUtils.isEmpty counts both null and "" as empty. GONE lets the remaining buttons
        // close up. Setting VISIBLE again means autoHide() can be rerun after the texts change.
        button.setVisibility(TextUtils.isEmpty(button.getText()) ? View.GONE : View.VISIBLE);
    }
}
