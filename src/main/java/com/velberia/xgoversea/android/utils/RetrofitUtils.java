/*
 * Builds Retrofit instances that return RxJava 2 call types and convert bodies with
 * ResponseConverterFactory. The one-argument method supplies a new HttpUtils client with its
 * default timeouts.
 */
package com.velberia.xgoversea.android.utils;

import com.velberia.xgoversea.android.network.base.ResponseConverterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitUtils {

    /**
     * @param baseUrl API 的基本路径
     */
    public Retrofit getRetrofit(String baseUrl) {
        return getRetrofit(new HttpUtils().getHttpClient(), baseUrl);
    }

    public Retrofit getRetrofit(OkHttpClient okHttpClient, String baseUrl) {

        // Retrofit's baseUrl throws IllegalArgumentException if the URL is invalid or has a path
        // not ending in a slash.
        Retrofit.Builder builder = new Retrofit.Builder()
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ResponseConverterFactory.create())
                .baseUrl(baseUrl);
        return builder.build();
    }
}
