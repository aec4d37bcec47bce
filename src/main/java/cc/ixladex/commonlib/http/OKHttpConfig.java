/*
 * Immutable settings that can only be made through the nested Builder. build hands the builder to
 * the private constructor, which copies every value into final fields, so later builder calls do
 * not change a config already built. OKHttpManager.init reads the timeouts, the log level and the
 * cache time when it builds the shared client.
 */
package cc.ixladex.commonlib.http;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Settings for the shared OkHttp client: timeouts and cache time in seconds, log level and the
 * class of the API's common answer.
 */
public class OKHttpConfig {

    /**
     * Stays null if the builder never sets it.
     */
    private final Class<?> baseResponseClass;
    private final HttpLoggingInterceptor.Level logLevel;
    private final long connectTimeout;
    private final long readTimeout;
    private final long writeTimeout;
    /**
     * Seconds that OKHttpManager writes as max-age on every network response; the default 0 gives
     * "max-age=0".
     */
    private final long cacheTime;

    private OKHttpConfig(Builder builder) {
        this.baseResponseClass = builder.baseResponseClass;
        this.logLevel = builder.logLevel;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.writeTimeout = builder.writeTimeout;
        this.cacheTime = builder.cacheTime;
    }

    public Class<?> getBaseResponseClass() {
        return baseResponseClass;
    }

    public HttpLoggingInterceptor.Level getLogLevel() {
        return logLevel;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    /**
     * Builds an OKHttpConfig. Unset values: log level NONE, 10 s timeouts, cache time 0.
     */
    public static class Builder {

        private Class<?> baseResponseClass;
        /**
         * NONE makes the logging interceptor log nothing.
         */
        private HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;
        /**
         * Seconds, since OKHttpManager passes them with TimeUnit.SECONDS; in OkHttp a value of 0
         * means no timeout.
         */
        private long connectTimeout = 10;
        private long readTimeout = 10;
        private long writeTimeout = 10;
        private long cacheTime;

        public Builder setBaseResponseClass(Class<?> baseResponseClass) {
            this.baseResponseClass = baseResponseClass;
            return this;
        }

        public Builder setLogLevel(HttpLoggingInterceptor.Level logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setConnectTimeout(long seconds) {
            this.connectTimeout = seconds;
            return this;
        }

        public Builder setReadTimeout(long seconds) {
            this.readTimeout = seconds;
            return this;
        }

        public Builder setWriteTimeout(long seconds) {
            this.writeTimeout = seconds;
            return this;
        }

        public Builder setCacheTime(long seconds) {
            this.cacheTime = seconds;
            return this;
        }

        /**
         * Each call makes a new config from the current values, so one builder can produce several
         * configs.
         */
        public OKHttpConfig build() {
            return new OKHttpConfig(this);
        }
    }
}
