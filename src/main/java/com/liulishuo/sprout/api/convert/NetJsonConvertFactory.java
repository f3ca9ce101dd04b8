/*
 * Supplies Retrofit with JSON body converters, choosing per type between Moshi and Gson: types
 * that JsonParseUtils.isKeepableType accepts go through Moshi with Kotlin reflection support, all
 * others through Gson. One Moshi and one Gson instance per factory are shared by every converter
 * it creates.
 */
package com.liulishuo.sprout.api.convert;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.sprout.jsonparse.JsonParseUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class NetJsonConvertFactory extends Converter.Factory {
    /**
     * KotlinJsonAdapterFactory lets Moshi build Kotlin classes through reflection.
     */
    private Moshi moshi = new Moshi.Builder()
            .add(new KotlinJsonAdapterFactory()).build();
    private Gson gson = new Gson();

    @Nullable
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return createResponseBodyConverter(type, annotations);
    }

    @Nullable
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations,
                                                          Retrofit retrofit) {
        // Only the parameter annotations are passed on; method annotations play no part in the
        // choice.
        return createRequestBodyConverter(type, parameterAnnotations);
    }

    private Converter<?, RequestBody> createRequestBodyConverter(Type type, Annotation[] annotations) {
        if (JsonParseUtils.isKeepableType(type)) {
            // Util.jsonAnnotations keeps only annotations marked as JsonQualifier, and nullSafe
            // makes the adapter read and write JSON null as null without calling the wrapped
            // adapter.
            JsonAdapter<Object> jsonAdapter = moshi.adapter(type, Util.jsonAnnotations(annotations)).nullSafe();
            return new MoshiRequestBodyConverter<>(jsonAdapter);
        } else {
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new GsonRequestBodyConverter<>(gson, adapter);
        }
    }

    /**
     * Never returns null, so Retrofit stops at this factory and a converter factory registered
     * after it is not reached for body types.
     */
    private Converter<ResponseBody, ?> createResponseBodyConverter(Type type, Annotation[] annotations) {
        if (JsonParseUtils.isKeepableType(type)) {
            JsonAdapter<Object> jsonAdapter = moshi.adapter(type, Util.jsonAnnotations(annotations)).nullSafe();
            return new MoshiResponseBodyConverter<>(jsonAdapter);
        } else {
            TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new GsonResponseBodyConverter<>(gson, adapter);
        }
    }
}
