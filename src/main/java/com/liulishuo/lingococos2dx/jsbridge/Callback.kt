package com.liulishuo.lingococos2dx.jsbridge

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The answer channel of one script call. Each call evaluates `callbackId(reply);` through the
 * bridge's [JsEvaluator], where reply is the JSON object
 * `{"status": "success" | "progress" | "fail", "data": …}` and data is the converted value.
 * A bridge may answer more than once (progress, or repeated events on a kept callback);
 * [isFinished] tells whether a success or a failure has been sent. A call without a callback id
 * is answered nowhere.
 */
class Callback internal constructor(
    private val callbackId: String?,
    private val evaluator: JsEvaluator?,
    private val toJson: (Any?) -> String
) {
    private val finished = AtomicBoolean(false)

    fun isFinished(): Boolean = finished.get()

    fun success() = success(null)

    fun success(data: Any?) {
        finished.set(true)
        send(STATUS_SUCCESS, data)
    }

    /** An intermediate answer; the call stays open. */
    fun progress(data: Any?) = send(STATUS_PROGRESS, data)

    /** Fails the call; [error] is usually an [Error], but any value the converters write will do. */
    fun fail(error: Any?) {
        finished.set(true)
        send(STATUS_FAIL, error)
    }

    fun failure(error: Any?) = fail(error)

    fun error(error: Any?) = fail(error)

    /** Fails the call with a payload the bridge built itself. */
    fun failWithData(data: Any?) = fail(data)

    private fun send(status: String, data: Any?) {
        val id = callbackId
        if (id.isNullOrBlank() || evaluator == null) return
        val json = try {
            toJson(data)
        } catch (e: Exception) {
            Log.e(TAG, "can't convert the answer to $id", e)
            toJson(Error.fromThrowable(e))
        }
        val reply = "{\"status\":\"$status\",\"data\":$json}"
            // Legal in JSON but not in a JavaScript string literal.
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
        evaluator.evaluate("$id($reply);")
    }

    private companion object {
        const val TAG = "JsBridgeCallback"
        const val STATUS_SUCCESS = "success"
        const val STATUS_PROGRESS = "progress"
        const val STATUS_FAIL = "fail"
    }
}
