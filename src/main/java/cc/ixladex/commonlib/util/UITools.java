package cc.ixladex.commonlib.util;

import cc.ixladex.commonlib.application.BaseApplication;

/**
 * Screen unit conversions with the application's display density.
 */
public class UITools {

    private UITools() {
    }

    /**
     * dp to pixels, rounded.
     */
    public static int dip2px(float dp) {
        float density = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
