package com.liulishuo.sprout.api

import androidx.lifecycle.LiveData
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Lets a Retrofit service method return `LiveData<T>`: the call starts when the LiveData first
 * gets an observer and posts the body, or null when the call fails or the server answers with an
 * error status.
 */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {

    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        if (getRawType(returnType) != LiveData::class.java) return null
        require(returnType is ParameterizedType) { "LiveData must be parameterized, as LiveData<T>" }
        return LiveDataCallAdapter<Any>(getParameterUpperBound(0, returnType))
    }

    private class LiveDataCallAdapter<T>(private val responseType: Type) :
        CallAdapter<T, LiveData<T?>> {

        override fun responseType(): Type = responseType

        override fun adapt(call: Call<T>): LiveData<T?> = object : LiveData<T?>() {
            private val started = AtomicBoolean(false)

            override fun onActive() {
                if (!started.compareAndSet(false, true)) return
                call.enqueue(object : Callback<T> {
                    override fun onResponse(call: Call<T>, response: Response<T>) {
                        postValue(if (response.isSuccessful) response.body() else null)
                    }

                    override fun onFailure(call: Call<T>, t: Throwable) {
                        postValue(null)
                    }
                })
            }
        }
    }
}
