/*
 * Builds the shared Retrofit client: setInfo stores the server address and flags in static fields,
 * then setHeadData reads them to assemble an OkHttp client with timeouts, a header interceptor and
 * optional logging, and publishes it in retrofit. setHeadData must run after setInfo, since
 * baseUrl needs serverURL.
 */
package tms.tw.api;

import android.content.Context;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tms.tw.utils.pLog;

public class MyAPI {
    static boolean debugMode;
    static String serverURL;
    /**
     * Rebuilt on every setHeadData call, so it is null until that call.
     */
    public static Retrofit retrofit;
    public static final String TAG = "MyAPI";

    public static void setHeadData(final Context context) {
        // Language code of the device locale, such as "en"; the header interceptor reads this
        // field again on every request.
        language = Locale.getDefault().getLanguage();
        pLog.d(false, "TainanBus", "MyAPILanguage: " + language);

        HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.BODY;
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(logLevel);

        // Taken once per setHeadData call, so every request through this client carries the same
        // seed until the client is rebuilt.
        final String mSeedData = String.valueOf(System.currentTimeMillis());

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new ApiInterceptor(context));

        /*Adding headers*/
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request requestOri = chain.request();
                // Keeps the original method and body, so only the headers change.
                Request.Builder requestBuilder = requestOri
                        .newBuilder()
                        .header("X-API-SEED", mSeedData)
                        .header("Accept-Language", language)
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .method(requestOri.method(), requestOri.body());

                Request request = requestBuilder.build();

                Response response = chain.proceed(request);
                // Clears the page and API tags stored by setInfo once any response comes back.
                tagPageName = null;
                tagAPIName = null;
                return response;
            }
        });

        // With debugMode a logging interceptor is added; the later setLevel call wins, so it logs
        // bodies as well as headers.
        if (debugMode) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(interceptor);
        }

        OkHttpClient okHttpClient = builder.build();

        // Retrofit tries converter factories in the order added, so NullOnEmptyConverterFactory
        // sees each body before Gson.
        Retrofit.Builder builder1 = new Retrofit.Builder()
                .baseUrl(serverURL)
                .client(okHttpClient)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create());

        retrofit = builder1.build();
    }

    static String pageAPI;
    static String pageTag;
    static String language;
    static String tagPageName;
    static String tagAPIName;
    static String sessionId;
    static int readTimeout;
    static int connectTimeout;

    /**
     * Only stores values; the client changes only when setHeadData runs again.
     */
    public static void setInfo(boolean debugMode, String serverURL, String sessionId, String tagPageName, String tagAPIName, int readTimeout, int connectTimeout) {
        MyAPI.debugMode = debugMode;
        MyAPI.serverURL = serverURL;
        MyAPI.sessionId = sessionId;
        MyAPI.tagPageName = tagPageName;
        MyAPI.tagAPIName = tagAPIName;
        MyAPI.readTimeout = readTimeout;
        MyAPI.connectTimeout = connectTimeout;
    }

}
