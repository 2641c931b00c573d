/*
 * Adds an Accept: application/json header to every request, replacing any earlier Accept value.
 */
package com.selvirex.fun_call.utiles;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Asks the server for JSON answers.
 */
public class ApiInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build());
    }
}
