/*
 * Converts a Retrofit response body to its raw bytes instead of a parsed object.
 */
package com.liulishuo.sprout.api;

import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class DecodeResponseBodyConverter<T> implements Converter<ResponseBody, byte[]> {
    private final TypeAdapter<T> adapter;

    @Override
    public byte[] convert(ResponseBody value) throws IOException {
        return convertToBytes(value);
    }

    DecodeResponseBodyConverter(TypeAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public byte[] convertToBytes(ResponseBody value) throws IOException {
        // Reads the whole body into memory, so a very large response costs its full size.
        return value.bytes();
    }
}
