/*
 * Stand-in for the WeChat sign-in service's account store (ShareSDK), for runs and tests on a
 * host without it. The real one keeps its values on disk; this one keeps them in memory per
 * platform name for the life of the process, so a later platform instance sees them.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Signed-in account values of one platform, by key.
 */
public class PlatformDb {

    private static final String KEY_USER_ID = "userID";
    private static final Map<String, Map<String, String>> STORE = new HashMap<String, Map<String, String>>();

    private final String platformName;

    public PlatformDb(String platformName) {
        this.platformName = platformName;
    }

    private Map<String, String> values() {
        Map<String, String> map = STORE.get(platformName);
        if (map == null) {
            map = new HashMap<String, String>();
            STORE.put(platformName, map);
        }
        return map;
    }

    public String getUserId() {
        return get(KEY_USER_ID);
    }

    public void putUserId(String userId) {
        put(KEY_USER_ID, userId);
    }

    public String get(String key) {
        synchronized (STORE) {
            return values().get(key);
        }
    }

    public void put(String key, String value) {
        synchronized (STORE) {
            values().put(key, value);
        }
    }

    /**
     * Forgets every value of this platform.
     */
    public void removeAccount() {
        synchronized (STORE) {
            STORE.remove(platformName);
        }
    }
}
