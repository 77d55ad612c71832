/*
 * Turns the error body of a failed Retrofit response into an ApiError, returning null when there
 * is no body or reading it throws an IOException.
 */
package com.galnenex.education.api;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ErrorUtils {
    public static ApiError parseError(Response<?> response) {
        // A new Retrofit is built on every call only to obtain a Gson converter; the builder
        // requires a base URL, but no request is made with it.
        Converter<ResponseBody, ApiError> converter =
                new Retrofit.Builder()
                        .baseUrl("http://203.0.113.10:842/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .responseBodyConverter(ApiError.class, new Annotation[0]);
        ApiError error;
        try {
            if (response.errorBody() == null) return null;
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            return null;
        }
        return error;
    }
}
