// Stand-in for the web library's JS bridge: the maker's web library is not served by any registry.
// Dispatches calls from the page through android.webkit's JavaScript interface to the native
// handlers by name, and sends results back by evaluating JavaScript.
package com.liulishuo.lingoweb

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base of a page's bridge. Subclasses mark their handlers with [WebMethod]. Once a
 * [WebViewController] is set, the page sees a JavaScript object named [JS_INTERFACE_NAME] with
 * `invoke(method, paramsJson)`: the handler runs on the main thread, and its return value comes back
 * as JSON text ("" for none). Handlers answer later by naming a page function: [callJs] evaluates
 * `name(error, data)` with both arguments as JSON, and [sendEvent] dispatches a DOM event.
 *
 * [appId] and [userAgent] describe the app; the user agent is appended to the WebView's.
 */
open class JsBridge(
    protected val context: Context,
    val appId: String?,
    private val userAgent: String?
) {
    /** What the bridge needs from a WebView, whichever engine it is. */
    interface WebViewController {
        fun setJavaScriptEnabled(flag: Boolean)

        fun addJavascriptInterface(obj: Any, name: String)

        fun appendUserAgent(additionalUserAgent: String)

        fun evaluateJavascript(script: String)

        /** Appends the app's user agent; the bridge calls this once when the controller is set. */
        fun appendUserAgentChannel(userAgent: String?) {
            if (!userAgent.isNullOrEmpty()) appendUserAgent(userAgent)
        }
    }

    /** [WebViewController] over the system [WebView]. */
    open class SystemWebViewController(private val webView: WebView) : WebViewController {

        @SuppressLint("SetJavaScriptEnabled")
        override fun setJavaScriptEnabled(flag: Boolean) {
            webView.settings.javaScriptEnabled = flag
        }

        @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
        override fun addJavascriptInterface(obj: Any, name: String) {
            webView.addJavascriptInterface(obj, name)
        }

        override fun appendUserAgent(additionalUserAgent: String) {
            val settings = webView.settings
            settings.userAgentString = settings.userAgentString + " " + additionalUserAgent
        }

        override fun evaluateJavascript(script: String) {
            webView.evaluateJavascript(script, null)
        }
    }

    /** Makes the converters for a handler's parameter and result types. */
    interface ConvertFactory {
        fun jsonConverter(type: Type): JsonConverter<Any?>

        fun javaObjectConverter(type: Type): JavaObjectConverter<Any?>
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var controller: WebViewController? = null
    private var convertFactory: ConvertFactory? = null

    private val methods: Map<String, Method> by lazy {
        val found = HashMap<String, Method>()
        var type: Class<*>? = javaClass
        while (type != null && type != JsBridge::class.java) {
            for (method in type.declaredMethods) {
                val name = method.getAnnotation(WebMethod::class.java)?.value ?: continue
                if (method.parameterTypes.size <= 1 && !found.containsKey(name)) {
                    method.isAccessible = true
                    found[name] = method
                }
            }
            type = type.superclass
        }
        found
    }

    fun setConvertFactory(factory: ConvertFactory?) {
        convertFactory = factory
    }

    /** Attaches the bridge to a page: JavaScript on, the interface object added, the user agent extended. */
    fun setWebViewController(controller: WebViewController) {
        this.controller = controller
        controller.setJavaScriptEnabled(true)
        controller.addJavascriptInterface(PageInterface(), JS_INTERFACE_NAME)
        controller.appendUserAgentChannel(userAgent)
    }

    /** Calls the page function [name] with no arguments. */
    fun invokeCallback(name: String?): Boolean = callJs(name)

    /** Calls the page function [name] with [data] as its one argument. */
    fun invokeCallbackWithData(name: String?, data: Any?): Boolean = callJs(name, data)

    /**
     * Calls the page function [name] as `name(error, data)`. Returns false when there is no page
     * or [name] is not a function path such as `cb` or `window.app.cb`.
     */
    fun callJs(name: String?, error: Any? = null, data: Any? = null): Boolean {
        val target = controller ?: return false
        if (name.isNullOrEmpty() || !FUNCTION_PATH.matches(name)) return false
        val script = "(function(){var f=$name;if(typeof f==='function'){f(${toJson(error)},${toJson(data)});}})();"
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.evaluateJavascript(script)
        } else {
            mainHandler.post { target.evaluateJavascript(script) }
        }
        return true
    }

    /**
     * Tells the page about a native event: dispatches a DOM CustomEvent named [EVENT_NAME] on
     * window with [event] as its detail. Returns false when there is no page.
     */
    fun sendEvent(event: JSONObject): Boolean {
        val target = controller ?: return false
        val script = "window.dispatchEvent(new CustomEvent('$EVENT_NAME',{detail:$event}));"
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.evaluateJavascript(script)
        } else {
            mainHandler.post { target.evaluateJavascript(script) }
        }
        return true
    }

    /** Runs the handler named [method] with [params] (JSON) and returns its result as JSON text. */
    protected fun dispatch(method: String, params: String?): String {
        val handler = methods[method] ?: throw IllegalArgumentException("no web method $method")
        val args = if (handler.parameterTypes.isEmpty()) {
            emptyArray()
        } else {
            arrayOf(readParam(handler.parameterTypes[0], handler.genericParameterTypes[0], params))
        }
        val result = try {
            handler.invoke(this, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException ?: e
        }
        return if (handler.returnType == Void.TYPE || result == null || result == Unit) "" else toJson(result)
    }

    private fun readParam(type: Class<*>, genericType: Type, params: String?): Any? {
        val json = if (params.isNullOrEmpty()) "{}" else params
        return when (type) {
            JSONObject::class.java -> JSONObject(json)
            JSONArray::class.java -> JSONArray(json)
            String::class.java -> params
            else -> {
                val factory = convertFactory ?: throw IllegalStateException("no convert factory for $genericType")
                factory.jsonConverter(genericType).fromJson5(json)
            }
        }
    }

    private fun toJson(value: Any?): String = when (value) {
        null, Unit -> "null"
        is String -> JSONObject.quote(value)
        is Boolean, is Number -> JSONObject.wrap(value)?.toString() ?: "null"
        is JSONObject, is JSONArray -> value.toString()
        else -> convertFactory?.javaObjectConverter(value.javaClass)?.convert(value)
            ?: JSONObject.quote(value.toString())
    }

    /** The object the page sees; its calls arrive on a WebView thread and run on the main thread. */
    inner class PageInterface {

        @JavascriptInterface
        fun invoke(method: String, params: String?): String {
            if (Looper.myLooper() == Looper.getMainLooper()) return dispatch(method, params)
            var result = ""
            var failure: Throwable? = null
            val done = CountDownLatch(1)
            mainHandler.post {
                try {
                    result = dispatch(method, params)
                } catch (e: Throwable) {
                    failure = e
                } finally {
                    done.countDown()
                }
            }
            if (!done.await(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw IllegalStateException("web method $method timed out")
            }
            failure?.let { throw it }
            return result
        }
    }

    companion object {
        /** Name of the JavaScript object the page calls. */
        const val JS_INTERFACE_NAME = "AndroidJsBridge"

        /** Type of the DOM events [sendEvent] dispatches. */
        const val EVENT_NAME = "nativeEvent"

        private const val CALL_TIMEOUT_SECONDS = 10L
        private val FUNCTION_PATH = Regex("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")
    }
}
