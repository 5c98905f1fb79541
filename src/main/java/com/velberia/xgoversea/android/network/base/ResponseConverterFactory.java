package com.velberia.xgoversea.android.network.base;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads a server answer with Gson into the response type. A business failure stays a response
 * whose isSuccess() is false; an answer that is not such JSON becomes an ErrorResponse.
 */
public class ResponseConverterFactory extends Converter.Factory {

    private final Gson gson = new Gson();

    public static ResponseConverterFactory create() {
        return new ResponseConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                String body = value.string();
                try {
                    Object response = gson.fromJson(body, type);
                    if (response == null) {
                        throw new ErrorResponse(500, "Empty server response");
                    }
                    return response;
                } catch (RuntimeException e) {
                    if (e instanceof ErrorResponse) throw e;
                    throw new ErrorResponse(500, "Unreadable server response: " + body);
                } finally {
                    value.close();
                }
            }
        };
    }
}
