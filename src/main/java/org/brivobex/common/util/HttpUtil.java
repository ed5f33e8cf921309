/*
 * Sends a POST through one shared OkHttpClient with a 10 s connect timeout and a 60 s read
 * timeout. postJson labels the body as UTF-8 JSON, and postWithoutHeader sends it with no content
 * type. Network failures surface as IOException, while HTTP error statuses come back as a result
 * and do not throw.
 */
package org.brivobex.common.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.brivobex.entity.ApiCommunicateResult;

/**
 * POSTs a body and returns code "0" on an HTTP 2xx answer, otherwise the HTTP status as the code;
 * data is the answer's body text either way.
 */
public class HttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public static ApiCommunicateResult postJson(String url, String body) throws IOException {
        return post(url, RequestBody.create(JSON, body));
    }

    public static ApiCommunicateResult postWithoutHeader(String url, String body) throws IOException {
        return post(url, RequestBody.create(null, body));
    }

    private static ApiCommunicateResult post(String url, RequestBody body) throws IOException {
        // try-with-resources closes the response, so the body has to be read inside this block, as
        // it is below.
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return ApiCommunicateResult.builder()
                    .code(response.isSuccessful() ? "0" : String.valueOf(response.code()))
                    .message(response.message())
                    .data(response.body() == null ? null : response.body().string())
                    .build();
        }
    }
}
