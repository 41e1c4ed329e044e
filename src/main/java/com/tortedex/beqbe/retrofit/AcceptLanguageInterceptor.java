/*
 * OkHttp interceptor that copies each request and sets its Accept-Language header to the device's
 * default language code, such as en, before passing it on.
 */
package com.tortedex.beqbe.retrofit;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AcceptLanguageInterceptor implements Interceptor {
        @Override public Response intercept(Chain chain) throws IOException {
            Request.Builder request = chain.request().newBuilder();
            request.header("Accept-Language", Locale.getDefault().getLanguage());
            return chain.proceed(request.build());
        }
}
