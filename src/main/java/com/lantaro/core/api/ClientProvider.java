/*
 * Supplies Retrofit with HTTP clients built on OkHttp: get() wraps a newly configured OkHttpClient
 * in an OkClient on every call, and the static getOkHttpClient can also be called directly. Each
 * client gets connect, write and read timeouts in seconds taken from Binfo and, in debug builds, a
 * logging interceptor. The singleton holds no state, so recycle has nothing to release.
 */
package com.lantaro.core.api;

import com.lantaro.core.Binfo;
import com.lantaro.core.interfaces.IRecyclable;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

import retrofit.client.Client;
import retrofit.client.OkClient;

public class ClientProvider implements Client.Provider, IRecyclable {

    private static ClientProvider sInstance = null;

    public static ClientProvider getInstance() {
        if (sInstance == null) {
            sInstance = new ClientProvider();
        }
        return sInstance;
    }

    private ClientProvider() {
    }

    @Override
    public Client get() {
        // Builds a fresh OkHttpClient each time, so nothing configured on one returned client
        // carries over to the next.
        return new OkClient(getOkHttpClient());
    }

    public static OkHttpClient getOkHttpClient() {

        final OkHttpClient okHttpClient = new OkHttpClient();

        // Set logging.
        if (Binfo.isDebug()) {
            final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // BASIC logs only the request and response lines, without headers or bodies.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            okHttpClient.interceptors().add(loggingInterceptor);
        }

        // Set custom network timeouts.
        okHttpClient.setConnectTimeout(Binfo.HTTP_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        // All three timeouts are read as seconds.
        okHttpClient.setWriteTimeout(Binfo.HTTP_WRITE_TIMEOUT, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(Binfo.HTTP_READ_TIMEOUT, TimeUnit.SECONDS);
        return okHttpClient;
    }

    @Override
    public void recycle() {
    }


}
