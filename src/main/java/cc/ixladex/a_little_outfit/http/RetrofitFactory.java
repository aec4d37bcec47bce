/*
 * Holds one process-wide Retrofit, built once when the enum initializes, with the shared OkHttp
 * client, the Gson converter and a base URL that the api.baseurl system property overrides;
 * Retrofit requires that URL to end in a slash.
 */
package cc.ixladex.a_little_outfit.http;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum RetrofitFactory {

    INSTANCE;
    public String BASEURL;
    private Retrofit retrofit;

    {
        BASEURL = System.getProperty("api.baseurl", "http://203.0.113.10/truelies_video/app/");
        retrofit = new Retrofit.Builder()
                .client(OKHttpFactory.INSTANCE.getOkHttpClient())
                .baseUrl(BASEURL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
