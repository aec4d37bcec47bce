/*
 * Stand-in for the WeChat sign-in service's SDK entry point (ShareSDK), for runs and tests on a
 * host without it. Only the members the app calls.
 */
package cn.sharesdk.framework;

import android.content.Context;

/**
 * Keeps the application context for the platforms.
 */
public class ShareSDK {

    private static Context context;

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

}
