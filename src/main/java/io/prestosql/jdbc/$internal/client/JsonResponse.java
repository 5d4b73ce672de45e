/*
 * Runs one HTTP call through OkHttp and keeps its status code, its raw body text and, when the
 * reply is JSON, the body decoded by the given codec. Callers check the status and a possibly null
 * value instead of catching HTTP errors; only transport failures throw.
 */
package io.prestosql.jdbc.$internal.client;

import io.prestosql.jdbc.$internal.airlift.json.JsonCodec;
import io.prestosql.jdbc.$internal.okhttp3.MediaType;
import io.prestosql.jdbc.$internal.okhttp3.OkHttpClient;
import io.prestosql.jdbc.$internal.okhttp3.Request;
import io.prestosql.jdbc.$internal.okhttp3.Response;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class JsonResponse<T>
{
    private final int statusCode;
    private final String responseBody;
    private final T value;

    private JsonResponse(int statusCode, String responseBody, T value)
    {
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.value = value;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getResponseBody()
    {
        return responseBody;
    }

    public T getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "JsonResponse{statusCode=" + statusCode + ", value=" + value + "}";
    }

    public static <T> JsonResponse<T> execute(JsonCodec<T> codec, OkHttpClient client, Request request)
    {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            MediaType type = response.body().contentType();
            // Decodes only on a 2xx status with a media subtype of exactly json. A 200
            // application/json reply qualifies, but application/problem+json or any 403 reply does
            // not; then the value is null while the code and body stay readable.
            boolean json = response.isSuccessful() && type != null && type.subtype().equals("json");
            return new JsonResponse<>(response.code(), body, json ? codec.fromJson(body) : null);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
