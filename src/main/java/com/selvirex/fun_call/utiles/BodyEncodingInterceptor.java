/*
 * Replaces each request body with its Base64 text, sent as text/plain with the same method;
 * requests without a body pass unchanged.
 */
package com.selvirex.fun_call.utiles;

import android.util.Base64;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Sends each request body Base64-encoded (no line wraps) as text/plain; the server decodes it.
 */
public class BodyEncodingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody body = request.body();
        // Requests with no body, such as GET, are sent as they are.
        if (body == null) {
            return chain.proceed(request);
        }
        Buffer buffer = new Buffer();
        // The whole body is read into memory before encoding; e.g. the 2-byte body {} becomes the
        // 4 characters e30=.
        body.writeTo(buffer);
        String encoded = Base64.encodeToString(buffer.readByteArray(), Base64.NO_WRAP);
        RequestBody encodedBody = RequestBody.create(MediaType.parse("text/plain"), encoded);
        return chain.proceed(request.newBuilder().method(request.method(), encodedBody).build());
    }
}
