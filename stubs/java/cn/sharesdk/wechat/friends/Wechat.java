/*
 * Stand-in for the WeChat sign-in service's WeChat platform (ShareSDK), for runs and tests on a
 * host without it.
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * The WeChat platform.
 */
public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
