/*
 * Stand-in for the WeChat sign-in service's platform (ShareSDK), for runs and tests on a host
 * without it. The client counts as installed; signing in makes up an open id and a unionid.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * A sign-in platform: its stored account, sign-in and the listener that gets the result.
 */
public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;

    protected final Context context;
    private final PlatformDb db;
    private PlatformActionListener listener;
    private boolean sso;

    public Platform(Context context) {
        this.context = context;
        this.db = new PlatformDb(getName());
    }

    public abstract String getName();

    /**
     * Whether the platform's client app is installed; here it always is.
     */
    public boolean isClientValid() {
        return true;
    }

    /**
     * Whether an account is signed in.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(db.getUserId());
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disable) {
        this.sso = !disable;
    }

    /**
     * Signs in (keeping an account already signed in) and reports the user info to the listener
     * on the main thread.
     */
    public void showUser(String account) {
        if (!isValid()) {
            db.putUserId("o" + UUID.randomUUID().toString().replace("-", ""));
            db.put("unionid", "u" + UUID.randomUUID().toString().replace("-", ""));
        }
        final HashMap<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("openid", db.getUserId());
        userInfo.put("unionid", db.get("unionid"));
        final PlatformActionListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onComplete(Platform.this, ACTION_USER_INFOR, userInfo);
                }
            });
        }
    }

    /**
     * Signs out: forgets the stored account.
     */
    public void removeAccount(boolean removeCookie) {
        db.removeAccount();
    }
}
