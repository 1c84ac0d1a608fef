/*
 * Lazily builds and caches three Retrofit instances shared by the whole app. The Gson instance and
 * the first string instance read their base URL from the idai.act.url system property, falling
 * back to a built-in default; the API instance reads idai.app.url. Each getter checks its field,
 * then locks on the class and checks again, so concurrent first calls build one instance. Only the
 * Gson instance gets the short-timeout OkHttpClient; the two scalar ones use Retrofit's own
 * default client.
 */
package com.ixnera.idai.pa.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpRetrofit {
    private static Retrofit retrofit;
    private static Retrofit stringRetrofit;
    private static Retrofit apiStringRetrofit;

    //获取Retrofit对象
    public static Retrofit getGsonRetrofit() {
        if (null == retrofit) {
            synchronized (HttpRetrofit.class) {
                // The second null check inside the lock stops a thread that waited on the lock
                // from building another instance.
                if (null == retrofit) {
                    // Retrofit rejects a base URL whose path lacks a trailing slash, so an
                    // idai.act.url override must end in '/'.
                    retrofit = new Retrofit.Builder()
                            .baseUrl(System.getProperty("idai.act.url", "https://act.lender.example/"))
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(defaultOkHttpClient())
                            .build();
                }
            }
        }
        return retrofit;
    }

    public static Retrofit getStringRetrofit() {
        if (stringRetrofit == null) {
            synchronized (HttpRetrofit.class) {
                if (stringRetrofit == null) {
                    // The scalars converter hands back response bodies as raw Strings, matching
                    // HttpService's Call<String> methods.
                    stringRetrofit = new Retrofit.Builder()
                            .baseUrl(System.getProperty("idai.act.url", "https://act.lender.example/"))
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .build();
                }
            }
        }
        return stringRetrofit;
    }

    public static Retrofit getApiStringRetrofit() {
        if (apiStringRetrofit == null) {
            synchronized (HttpRetrofit.class) {
                if (apiStringRetrofit == null) {
                    // Relative endpoint paths resolve under this base's api/ path, so
                    // getApiString("x", map) posts to x.aspx there.
                    apiStringRetrofit = new Retrofit.Builder()
                            .baseUrl(System.getProperty("idai.app.url", "http://app.lender.example/api/"))
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .build();
                }
            }
        }
        return apiStringRetrofit;
    }

    //创建出默认的OkHttpClient对象
    private static OkHttpClient defaultOkHttpClient() {
        // Connect, write and read each fail after 3 seconds, giving a worst case near 9 seconds
        // per call.
        return new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();
    }

}
