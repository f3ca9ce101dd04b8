/*
 * LessonBridge registers three script names: one answers through a Callback, one returns a value
 * and one throws. It is attached under TAG with an evaluator that records every script it is
 * given, in order. Each test calls JsBridgeDispatcher by TAG and parses the recorded
 * `callbackId(reply);` strings.
 */
package com.liulishuo.lingococos2dx.jsbridge

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A script call goes through [JsBridgeDispatcher] to the bridge method registered for its name,
 * with its JSON converted and checked, and the answer comes back as script through the evaluator.
 */
@RunWith(RobolectricTestRunner::class)
class JsBridgeDispatcherTest {

    private class LessonBridge : BaseJsBridge(null) {
        data class Greeting(val name: String?, val times: Int) : Validatable {
            /**
             * A blank name or a times of zero or less must fail validation; the test expects that
             * to answer INVALID_PARAMS before greet runs.
             */
            override fun isValidate() = !name.isNullOrBlank() && times > 0
        }

        data class Numbers(val a: Int, val b: Int)

        @JsMethod("greet")
        fun greet(param: Greeting, callback: Callback) {
            /**
             * The progress reply is sent before success, so evaluated[0] holds progress and
             * evaluated[1] holds success.
             */
            callback.progress(JsonObject().apply { addProperty("step", 1) })
            /**
             * With times = 2, "hi Ann " repeated gives "hi Ann hi Ann ", and trim leaves "hi Ann
             * hi Ann".
             */
            callback.success(JsonObject().apply { addProperty("text", "hi ${param.name} ".repeat(param.times).trim()) })
        }

        @JsMethod("sum")
        fun sum(param: Numbers): Int = param.a + param.b

        @JsMethod("boom")
        fun boom() {
            // The message of this exception comes back as errorMessage under NATIVE_EXCEPTION.
            throw IllegalStateException("boom")
        }
    }

    /**
     * errorOf removes the newest entry after each call, so this list is empty again before the
     * detached-bridge check.
     */
    private val evaluated = mutableListOf<String>()
    private val evaluator = object : JsEvaluator {
        override fun evaluate(js: String) {
            evaluated += js
        }
    }
    /**
     * Attached again in each test instance, so dispatch calls made with TAG reach this bridge.
     */
    private val bridge = LessonBridge().attach(evaluator, TAG)

    @After
    fun detach() {
        bridge.detach()
    }

    /** The `{"status", "data"}` reply of `callbackId(reply);`. */
    private fun reply(js: String, callbackId: String): JsonObject {
        assertTrue(js, js.startsWith("$callbackId(") && js.endsWith(");"))
        // Cuts callbackId plus "(" from the front and ");" from the end; "cb1({...});" leaves
        // "{...}".
        return JsonParser.parseString(js.substring(callbackId.length + 1, js.length - 2)).asJsonObject
    }

    @Test
    fun callReachesItsMethodWithConvertedParamsAndAnswersThroughTheEvaluator() {
        JsBridgeDispatcher.dispatch(TAG, "greet", """{"name":"Ann","times":2}""", "cb1")

        assertEquals(2, evaluated.size)
        val progress = reply(evaluated[0], "cb1")
        assertEquals("progress", progress["status"].asString)
        assertEquals(1, progress["data"].asJsonObject["step"].asInt)
        val success = reply(evaluated[1], "cb1")
        assertEquals("success", success["status"].asString)
        assertEquals("hi Ann hi Ann", success["data"].asJsonObject["text"].asString)

        // Without a Callback parameter the return value is the answer.
        JsBridgeDispatcher.dispatch(TAG, "sum", """{"a":2,"b":3}""", "cb2")
        assertEquals(5, reply(evaluated[2], "cb2")["data"].asInt)
        assertEquals("5", JsBridgeDispatcher.syncDispatch(TAG, "sum", """{"a":2,"b":3}"""))
    }

    @Test
    fun invalidParamsUnknownMethodsAndFailuresTakeTheErrorPath() {
        fun errorOf(method: String, params: String?): JsonObject {
            JsBridgeDispatcher.dispatch(TAG, method, params, "cb")
            // Takes the newest script off the list, which keeps the list empty between error
            // checks.
            val answer = reply(evaluated.removeAt(evaluated.lastIndex), "cb")
            assertEquals("fail", answer["status"].asString)
            return answer["data"].asJsonObject
        }

        assertEquals(Error.INVALID_PARAMS, errorOf("greet", """{"name":" ","times":2}""")["errorCode"].asInt)
        // A missing name and a text value for an Int field both answer INVALID_PARAMS.
        assertEquals(Error.INVALID_PARAMS, errorOf("greet", """{"times":"many"}""")["errorCode"].asInt)
        assertEquals(Error.METHOD_NOT_FOUND, errorOf("fly", "{}")["errorCode"].asInt)
        // A null params string reaches a method with no parameters; the failure comes from the
        // throw, not from the conversion.
        val thrown = errorOf("boom", null)
        assertEquals(Error.NATIVE_EXCEPTION, thrown["errorCode"].asInt)
        assertEquals("boom", thrown["errorMessage"].asString)
        assertEquals(
            Error.METHOD_NOT_FOUND,
            JsonParser.parseString(JsBridgeDispatcher.syncDispatch(TAG, "fly", null)).asJsonObject["errorCode"].asInt
        )

        // A detached bridge takes no more calls.
        bridge.detach()
        JsBridgeDispatcher.dispatch(TAG, "sum", """{"a":1,"b":1}""", "cb")
        assertTrue(evaluated.isEmpty())
    }

    private companion object {
        const val TAG = "test_bridge_tag"
    }
}
