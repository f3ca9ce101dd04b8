/*
 * Resolves an A/B test to one of several named callbacks. The test's variant name is fetched once
 * through IABTestRequest and stored in testResult. That name is then a key into callbackMap, and
 * the matching callback produces the returned value. doIt and asSuspend().await park one pending
 * Runnable in callback and start the request, and both request observers run it on success or
 * error. With no variant name, as after an error, the callback named defaultName is used and
 * useDefault is set, so a later success no longer fills testResult.
 */
package com.liulishuo.sprout.abtest.abtestbase

import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AbTestHelper(
    private val testName: String,
    private val defaultName: String,
    callbacks: Array<OnABChoiceCallBack>,
    val requestWithModulus: Boolean = false,
    val request: IABTestRequest
) :
    IABTest {

    /**
     * Variant name from the request; null until a request succeeds, and it stays null once the
     * default has been served.
     */
    private var testResult: String? = null
    private var useDefault = false
    /**
     * Never cleared; once set, doIt and await resolve at once to the default instead of requesting
     * again.
     */
    private var failed = false
    /**
     * Single slot for the pending continuation; the observers run whatever it holds when a request
     * finishes.
     */
    private var callback: Runnable? = null
    /**
     * Blocks a second request while one is in flight; cleared by both observer outcomes and by
     * cancel.
     */
    private var requesting = false
    private var disposable: Disposable? = null

    private val callbackMap = HashMap<String, OnABChoiceCallBack>()

    init {
        // Callbacks are keyed by getName(); with duplicate names the last one in the array wins.
        callbacks.forEach { callbackMap[it.getName()] = it }
    }

    protected val TAG = "AbTest"

    private fun invokeRequest() {
        // Skips the call while a request runs or a result is cached, so one result needs only one
        // request.
        if (requesting || testResult != null) {
            return
        }
        requesting = true
        request.requestTest(testName).subscribe(object : SingleObserver<String> {
            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onSuccess(t: String) {
                // After the default has been served, the fetched name is dropped so every later
                // call keeps choosing the default.
                if (!useDefault) {
                    testResult = t
                }
                // testResult is set first, so the pending continuation resolves to the fetched
                // variant.
                callback?.run()
                requesting = false
            }

            override fun onError(e: Throwable) {
                // With failed set and testResult still null, the continuation resolves to the
                // default callback.
                failed = true
                requesting = false
                callback?.run()
                SproutLog.e(
                    TAG,
                    "requestApi fail ${this@AbTestHelper}",
                    e
                )
            }
        })
    }

    /**
     * Same flow as invokeRequest, but fetched through requestTestWithModulus.
     */
    private fun requestWithModulus() {
        if (requesting || testResult != null) {
            return
        }
        requesting = true
        request.requestTestWithModulus(testName).subscribe(object : SingleObserver<String> {
            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onSuccess(t: String) {
                if (!useDefault) {
                    testResult = t
                }
                callback?.run()
                requesting = false
            }

            override fun onError(e: Throwable) {
                failed = true
                requesting = false
                callback?.run()
                SproutLog.e(
                    TAG,
                    "requestApi fail ${this@AbTestHelper}",
                    e
                )
            }
        })
    }

    private fun invokeCallback(back: OnABChoiceCallBack): Any? {
        return back.resolveValue()
    }

    private suspend fun invokeCallbackSuspend(back: OnABChoiceCallBack): Any? {
        return back.resolveValueSuspend()
    }

    /**
     * Example: testResult "B" with callbacks "A" and "B" invokes B.resolveValue(); "C" logs and
     * returns null; a null testResult uses defaultName, which must be a key in callbackMap or the
     * !! throws.
     */
    override fun getResult(): Any? {
        val result = testResult
        return if (result != null) {
            val callback = callbackMap[result]
            if (callback != null) {
                SproutLog.i(TAG, "method call $testResult--${callback.getName()}")
                invokeCallback(callback)
            } else {
                SproutLog.e(TAG, "method not find $this", null)
                null
            }
        } else {
            SproutLog.i(TAG, "method call default $this")
            useDefault = true
            invokeCallback(callbackMap[defaultName]!!)
        }
    }

    override fun doIt(onChoice: (Any?.() -> Unit)?) {
        // The outcome is already settled, fetched or failed, so the value is resolved
        // synchronously without a request.
        if (failed || testResult != null) {
            val result = getResult()
            onChoice?.invoke(result)
            return
        }
        callback = Runnable {
            val result = getResult()
            onChoice?.invoke(result)
        }
        // With a request already in flight, the continuation runs now while testResult is still
        // null, so it resolves to the default.
        if (requesting) { callback!!.run(); callback = null } else {
            if (requestWithModulus) {
                requestWithModulus()
            } else {
                invokeRequest()
            }
        }
    }

    override fun toString(): String {
        return "className:${this::class.java.name}----testResult:$testResult----defaultName:$defaultName"
    }

    /**
     * testResult is kept, so if the cancel came before any result, the next doIt starts a fresh
     * request.
     */
    override fun cancel() {
        disposable?.dispose()
        callback = null
        requesting = false
    }

    private suspend fun setRequestSuspend() {
        suspendCoroutine<Any> {
            callback = Runnable {
                it.resume(Any())
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> asSuspend(): IABTestSuspend<T> {
        return object : IABTestSuspend<T> {
            override suspend fun await(): T? {
                // Mirrors doIt, but the continuation launches a coroutine so the suspending
                // resolveValueSuspend can run before the caller resumes.
                if (failed || testResult != null) {
                    return awaitChoice()
                }
                return suspendCoroutine {
                    callback = Runnable {
                        GlobalScope.launch {
                            try {
                                it.resume(awaitChoice())
                            } catch (e: Exception) {
                                // Resuming an already resumed continuation throws
                                // IllegalStateException; runCatching swallows that.
                                kotlin.runCatching { it.resumeWithException(e) }
                            }
                        }
                    }
                    if (requesting) { callback!!.run(); callback = null } else {
                        if (requestWithModulus) {
                            requestWithModulus()
                        } else {
                            invokeRequest()
                        }
                    }
                }
            }

            /**
             * Unlike getResult, an unknown variant name throws instead of returning null, and the
             * value is cast to T unchecked.
             */
            override suspend fun awaitChoice(): T? {
                return if (testResult == null) {
                    SproutLog.i(TAG, "method call default $this")
                    useDefault = true
                    invokeCallbackSuspend(callbackMap[defaultName]!!) as T?
                } else {
                    val callback = callbackMap[testResult]
                    if (callback != null) {
                        SproutLog.i(
                            TAG,
                            "method call $testResult--${callback.getName()}"
                        )
                        invokeCallbackSuspend(callback) as T?
                    } else {
                        SproutLog.e(TAG, "method not find $this", null)
                        throw Exception("method not find $this")
                    }
                }
            }
        }
    }

}
