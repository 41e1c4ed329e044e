package com.tortedex.beqbe.retrofit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FilestackApiClient {
    private static Retrofit.Builder filestackRetrofitBuilder = new Retrofit
            .Builder()
            .baseUrl(System.getProperty("beqbe.filestack.url", "https://www.filestackapi.com/api/"))
            .addConverterFactory(GsonConverterFactory.create());
    private static Retrofit filestackRetrofit = filestackRetrofitBuilder.build();
    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BODY);
    private static OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

    // Creates an API service using an interface created by Retrofit for the HTTP calls
    public static <S> S createFilestackService(Class<S> serviceClass) {
        // The client is configured only once, the first time a service is created
        if (!okHttpBuilder.interceptors().contains(loggingInterceptor)) {
            okHttpBuilder.addInterceptor(loggingInterceptor);
            // Re-add client since it has more interceptors
            filestackRetrofitBuilder.client(okHttpBuilder.build());
            filestackRetrofit = filestackRetrofitBuilder.build();
        }
        return filestackRetrofit.create(serviceClass);
    }
}
