package cc.ixladex.a_little_outfit.http;

import cc.ixladex.commonlib.http.OKHttpManager;

import okhttp3.OkHttpClient;

/**
 * Hands out the OkHttp client that commonlib's OKHttpManager builds.
 */
public enum OKHttpFactory {

    INSTANCE;

    public OkHttpClient getOkHttpClient() {
        return OKHttpManager.getOkHttpClient();
    }
}
