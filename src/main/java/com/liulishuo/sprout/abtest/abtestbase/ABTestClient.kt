/*
 * Wraps an IABTestRequest, an ABTestFactory and a SharedPreferences store, and is constructed only
 * through its Builder. preloadChoices fetches all choices on the io scheduler and writes each key
 * and value into the store on the main thread. create and createAnnouncer just forward to the
 * wrapped factory.
 */
package com.liulishuo.sprout.abtest.abtestbase

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ABTestClient private constructor(private val abTestRequestOrigin: IABTestRequest, private val abTestFactory: ABTestFactory, private val context: Context, private var store: SharedPreferences) : ABTestFactory {
    fun preloadChoices(): Completable {
        return abTestRequestOrigin.getAllTests()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { choices ->
                    store.edit().apply {
                        choices.forEach {
                            putString(it.key, it.value)
                        }
                        // commit writes synchronously before the Completable completes. Keys
                        // absent from the map keep their stored values. A failed request reaches
                        // the subscriber with nothing written.
                        commit()
                    }
                }.ignoreElement()
    }

    override fun createAnnouncer(obj: Any): IABTest = abTestFactory.createAnnouncer(obj)

    override fun create(testName: String, defaultName: String, callbacks: Array<OnABChoiceCallBack>, withModulus: Boolean): IABTest = abTestFactory.create(testName, defaultName, callbacks, withModulus)

    class Builder {
        private lateinit var abTestRequest: IABTestRequest
        private lateinit var context: Context
        private lateinit var store: SharedPreferences
        private var factory: ABTestFactory? = null
        fun setRequest(abTestRequest: IABTestRequest): Builder {
            this.abTestRequest = abTestRequest
            return this
        }

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setFactory(abTestFactory: ABTestFactory): Builder {
            factory = abTestFactory
            return this
        }

        fun setStore(store: SharedPreferences): Builder {
            this.store = store
            return this
        }

        // abTestRequest, context and store are lateinit, so build throws
        // UninitializedPropertyAccessException unless setRequest, setContext and setStore were all
        // called. Without setFactory, the default factory is built from the same request.
        fun build(): ABTestClient {
            if (factory == null)
                factory = ABTestFactory.createDefault(abTestRequest)
            return ABTestClient(abTestRequest, factory!!, context, store)
        }
    }
}
