/*
 * Stand-in for the WeChat sign-in service's result listener (ShareSDK), for runs and tests on a
 * host without it.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Receives the result of a platform action.
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
