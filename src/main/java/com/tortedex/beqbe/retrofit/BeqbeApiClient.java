/*
 * Builds Retrofit services for the backend API and decodes responses with a Gson instance that has
 * custom deserializers for the app's model types. Retrofit is first built with a default client.
 * The first createService call adds logging, an Accept-Language header, a cache-rewriting network
 * interceptor, timeouts and an optional cache to the shared OkHttp builder. It then rebuilds
 * Retrofit, so that call and every later service use that client.
 */
package com.tortedex.beqbe.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tortedex.beqbe.json.CategoriesDeserializer;
import com.tortedex.beqbe.json.CategoryDeserializer;
import com.tortedex.beqbe.json.CubeDeserializer;
import com.tortedex.beqbe.json.CubesDeserializer;
import com.tortedex.beqbe.json.CubesGridDeserializer;
import com.tortedex.beqbe.json.LibraryRecordDeserializer;
import com.tortedex.beqbe.json.LibraryRecordsDeserializer;
import com.tortedex.beqbe.json.UserDeserializer;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.CubesGrid;
import com.tortedex.beqbe.model.LibraryRecord;
import com.tortedex.beqbe.model.LibraryRecords;
import com.tortedex.beqbe.model.User;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BeqbeApiClient {
    // Custom JSON deserializers
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Cube.class, new CubeDeserializer())
            .registerTypeAdapter(Cubes.class, new CubesDeserializer())
            .registerTypeAdapter(CubesGrid.class, new CubesGridDeserializer())
            .registerTypeAdapter(User.class, new UserDeserializer())
            .registerTypeAdapter(Categories.class, new CategoriesDeserializer())
            .registerTypeAdapter(Category.class, new CategoryDeserializer())
            .registerTypeAdapter(LibraryRecords.class, new LibraryRecordsDeserializer())
            .registerTypeAdapter(LibraryRecord.class, new LibraryRecordDeserializer())
            .setDateFormat("MMM dd, yyyy HH:mm:ss")
            .setLenient()
            .disableHtmlEscaping()
            .serializeNulls()
            .create();

    /**
     * The beqbe.api.url system property can override the base URL; otherwise the default backend
     * address is used.
     */
    private static Retrofit.Builder retrofitBuilder = new Retrofit
            .Builder()
            .baseUrl(System.getProperty("beqbe.api.url", "https://www.backend.example"))
            .addConverterFactory(GsonConverterFactory.create(gson));
    /**
     * Built without a custom client, so it only serves until createService replaces it.
     */
    private static Retrofit retrofit = retrofitBuilder.build();

    // Bodies carry passwords and auth tokens, so only request and response lines are logged
    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.BASIC);

    /**
     * Shared by all services; its interceptor list also marks whether configuration has already
     * run.
     */
    private static OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
    
    /**
     * Runs as a network interceptor, so it edits the response before OkHttp's cache decides
     * whether to store it.
     */
    private static final Interceptor cacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());

            // Re-write response CC header to force use of cache if server returns equivalent to 'no-cache'
            String cacheControl = response.header("Cache-Control");
            // A missing header also counts, so a response with no Cache-Control or with max-age=0
            // becomes cacheable for 10 seconds, while a header such as max-age=300 passes through
            // unchanged.
            if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains("no-cache") ||
                    cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0")) {
                Response.Builder responseBuilder = response.newBuilder();
                responseBuilder.header("Cache-Control", "private, max-age=10");
                return responseBuilder.build();
            } else {
                // Original CC header is kept
                return response;
            }
        }
    };

    // Creates an API service using an interface created by Retrofit for the HTTP calls
    public static <S> S createService(Class<S> serviceClass, Cache cache) {
        // The client is configured only once, the first time a service is created
        if (!okHttpBuilder.interceptors().contains(loggingInterceptor)) {
            okHttpBuilder.addInterceptor(loggingInterceptor);
            // Adds a header to all requests with the system's default locale info
            okHttpBuilder.addInterceptor(new AcceptLanguageInterceptor());
            okHttpBuilder.addNetworkInterceptor(cacheInterceptor);
            // Connecting may take up to one minute, reads 30 seconds and writes 15 seconds before
            // the call fails.
            okHttpBuilder.connectTimeout(1, TimeUnit.MINUTES);
            okHttpBuilder.readTimeout(30, TimeUnit.SECONDS);
            okHttpBuilder.writeTimeout(15, TimeUnit.SECONDS);
            if (cache != null) {
                // Only the cache given on the first call is used; a cache passed later is ignored
                // because this block never runs again.
                okHttpBuilder.cache(cache);
            }
            // Re-add client since it has more interceptors
            retrofitBuilder.client(okHttpBuilder.build());
            // Without rebuilding, retrofit would keep using the default client from its first
            // build.
            retrofit = retrofitBuilder.build();
        }
        return retrofit.create(serviceClass);
    }
}
