package com.liulishuo.sprout.game;

import com.liulishuo.lingococos2dx.jsbridge.ConvertFactory;
import com.liulishuo.lingococos2dx.jsbridge.GsonConvertFactory;
import com.liulishuo.lingococos2dx.jsbridge.ParamConverter;
import com.liulishuo.lingococos2dx.jsbridge.ResultConverter;
import com.liulishuo.sprout.jsonparse.JsonParseUtils;
import com.liulishuo.sprout.utils.SproutLog;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.io.IOException;
import java.lang.reflect.Type;

public class GameJsonConvertFactory extends ConvertFactory {

    private static String TAG = "GameJsonConvertFactory";

    /**
     * One class serves both directions for keepable types. Each instance builds its own Moshi with
     * Kotlin reflection support, and the adapter is looked up again on every call.
     */
    static class GameJsonConvert<T> implements ParamConverter<T>, ResultConverter<T> {

        private Moshi moshi = (new Moshi.Builder()).add(new KotlinJsonAdapterFactory()).build();
        private Type type;

        public GameJsonConvert(Type type) {
            this.type = type;
        }

        /**
         * Malformed JSON, which Moshi reports as an IOException, is logged and returns null.
         * Callers therefore get null both for bad input and for a JSON null.
         */
        @Override
        public T parse(String result) {
            T data = null;
            try {
                JsonAdapter<T> adapter = moshi.adapter(type);
                data = adapter.fromJson(result);
            } catch (IOException e) {
                SproutLog.INSTANCE.e(TAG, "game json moshi convert failed", e);
            }
            return data;
        }

        @Override
        public String convert(T t) {
            JsonAdapter<T> adapter = moshi.adapter(type);
            return adapter.toJson(t);
        }
    }

    /**
     * Keepable types go through Moshi, and all other types fall back to a newly created Gson
     * converter.
     */
    @Override
    public ParamConverter createParamConverter(Type type) {
        if (JsonParseUtils.isKeepableType(type)) {
            return new GameJsonConvert(type);
        } else {
            return (new GsonConvertFactory()).createParamConverter(type);
        }
    }

    @Override
    public ResultConverter createResultConverter(Type type) {
        if (JsonParseUtils.isKeepableType(type)) {
            return new GameJsonConvert(type);
        } else {
            return (new GsonConvertFactory()).createResultConverter(type);
        }
    }
}
