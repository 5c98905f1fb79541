/*
 * Builds OkHttp clients with set timeouts and a logging interceptor that writes to Logcat under
 * the RetrofitLog tag. The no-argument getHttpClient passes the default timeouts in seconds, while
 * the other overload takes any values and unit. Each call builds and returns a new client.
 */
package com.velberia.xgoversea.android.utils;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpUtils {

    /**
     * Defaults used by getHttpClient(): 15 seconds to connect, 15 to read and 30 to write.
     */
    private long TIMEOUT_CONNECT = 15;
    private long TIMEOUT_READ = 15;
    private long TIMEOUT_WRITE = 30;

    private X509TrustManager myX509TrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    public OkHttpClient getHttpClient() {
        return getHttpClient(TIMEOUT_CONNECT, TIMEOUT_READ, TIMEOUT_WRITE, TimeUnit.SECONDS);
    }

    public OkHttpClient getHttpClient(long connectTimeout, long readTimeout, long writeTimeout, TimeUnit timeUnit) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectTimeout(connectTimeout, timeUnit);
        okHttpClientBuilder.readTimeout(readTimeout, timeUnit);
        okHttpClientBuilder.writeTimeout(writeTimeout, timeUnit);

        //日志拦截
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // Each line the interceptor emits is logged at INFO level with a retrofitBack =
                // prefix.
                Log.i("RetrofitLog","retrofitBack = " + message);
            }
        });
        // Full headers and bodies are logged only when the RetrofitLog tag is loggable at DEBUG;
        // otherwise BASIC logs just the request and response lines.
        httpLoggingInterceptor.setLevel(Log.isLoggable("RetrofitLog", Log.DEBUG)
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.BASIC);
        okHttpClientBuilder.addInterceptor(httpLoggingInterceptor);

        return okHttpClientBuilder.build();
    }

}
