package cc.ixladex.commonlib.http;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Builds and hands out the one OkHttp client of the process, from an {@link OKHttpConfig}.
 */
public class OKHttpManager {

    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private static OkHttpClient okHttpClient;

    private OKHttpManager() {
    }

    /**
     * Builds the client: the config's timeouts, a logging interceptor at its level and a disk
     * cache in the context's cache folder whose responses are kept for the config's cache time.
     */
    public static void init(Context context, OKHttpConfig okHttpConfig) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(okHttpConfig.getLogLevel());
        final long cacheTime = okHttpConfig.getCacheTime();
        File cacheDir = new File(context.getCacheDir(), "okhttp");
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(okHttpConfig.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(okHttpConfig.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(okHttpConfig.getWriteTimeout(), TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", "max-age=" + cacheTime)
                                .build();
                    }
                })
                .cache(new Cache(cacheDir, CACHE_SIZE))
                .build();
    }

    /**
     * The client built by {@link #init}, or null before it.
     */
    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
