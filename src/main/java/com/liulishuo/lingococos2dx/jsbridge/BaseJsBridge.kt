package com.liulishuo.lingococos2dx.jsbridge

import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of every script bridge. Its [JsMethod] methods become callable once it is [attach]ed under
 * a tag: [JsBridgeDispatcher] hands it the calls for that tag, and this class converts the call's
 * JSON into the method's parameter object, checks it ([Validatable]), runs the method (through
 * [glRunner] when there is one) and answers through a [Callback] that evaluates script with the
 * attached [JsEvaluator]. A method without a Callback parameter answers with its return value.
 */
open class BaseJsBridge(private val glRunner: GLRunner?) {

    /** Newest first; [GsonConvertFactory] is always the last resort. */
    private val convertFactories = CopyOnWriteArrayList<ConvertFactory>()

    @Volatile
    private var evaluator: JsEvaluator? = null

    @Volatile
    private var tag: String? = null

    /** The [JsMethod]s of the concrete class by name; an override in a subclass wins. */
    private val jsMethods: Map<String, Method> by lazy {
        val methods = LinkedHashMap<String, Method>()
        var type: Class<*>? = javaClass
        while (type != null && type != Any::class.java) {
            for (method in type.declaredMethods) {
                val name = method.getAnnotation(JsMethod::class.java)?.value ?: continue
                if (name !in methods) {
                    method.isAccessible = true
                    methods[name] = method
                }
            }
            type = type.superclass
        }
        methods
    }

    fun addConvertFactory(factory: ConvertFactory) {
        convertFactories.add(0, factory)
    }

    /** Starts taking calls sent under [tag]; answers go through [evaluator]. Returns this bridge. */
    fun attach(evaluator: JsEvaluator, tag: String): BaseJsBridge {
        detach()
        this.evaluator = evaluator
        this.tag = tag
        JsBridgeDispatcher.register(tag, this)
        return this
    }

    /** Stops taking calls; callbacks already handed out keep their evaluator. */
    fun detach() {
        tag?.let { JsBridgeDispatcher.unregister(it, this) }
        tag = null
    }

    internal fun hasMethod(name: String): Boolean = name in jsMethods

    internal fun newCallback(callbackId: String?): Callback = Callback(callbackId, evaluator, ::toJson)

    /** Runs the call and answers it through its callback. */
    internal fun dispatch(name: String, params: String?, callbackId: String?) {
        val method = jsMethods.getValue(name)
        val callback = newCallback(callbackId)
        val call = Runnable {
            val answer = try {
                invokeMethod(method, params, callback)
            } catch (e: InvalidParamsException) {
                callback.fail(Error.create(Error.INVALID_PARAMS, e.message, params))
                return@Runnable
            } catch (e: Throwable) {
                Log.e(TAG, "$name failed", e)
                callback.fail(Error.fromThrowable(e))
                return@Runnable
            }
            if (!method.parameterTypes.contains(Callback::class.java)) {
                callback.success(answer)
            }
        }
        glRunner?.run(call) ?: call.run()
    }

    /** Runs the call on this thread and returns its answer as JSON (an [Error] when it fails). */
    internal fun syncDispatch(name: String, params: String?): String {
        val method = jsMethods.getValue(name)
        return try {
            toJson(invokeMethod(method, params, newCallback(null)))
        } catch (e: InvalidParamsException) {
            toJson(Error.create(Error.INVALID_PARAMS, e.message, params))
        } catch (e: Throwable) {
            Log.e(TAG, "$name failed", e)
            toJson(Error.fromThrowable(e))
        }
    }

    internal fun toJson(value: Any?): String {
        if (value == null) return "null"
        @Suppress("UNCHECKED_CAST")
        val converter = convertFactories.firstNotNullOfOrNull { it.createResultConverter(value.javaClass) }
            as ResultConverter<Any?>?
            ?: defaultFactory.createResultConverter(value.javaClass)
        return converter.convert(value)
    }

    private fun invokeMethod(method: Method, params: String?, callback: Callback): Any? {
        val args = method.genericParameterTypes.map { type ->
            if (type == Callback::class.java) callback else parseParam(params, type)
        }
        return try {
            method.invoke(this, *args.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    private fun parseParam(params: String?, type: Type): Any? {
        val json = params?.takeUnless { it.isBlank() || it == "null" } ?: return null
        val converter = convertFactories.firstNotNullOfOrNull { it.createParamConverter(type) }
            ?: defaultFactory.createParamConverter(type)
        val value = try {
            converter.parse(json)
        } catch (e: Exception) {
            throw InvalidParamsException("params can't be read as ${type.typeName}: ${e.message}")
        } ?: throw InvalidParamsException("params can't be read as ${type.typeName}")
        val valid = try {
            (value as? Validatable)?.isValidate() ?: true
        } catch (e: Exception) {
            // A field the script left out is null even where Kotlin says it can't be.
            false
        }
        if (!valid) throw InvalidParamsException("invalid params for ${type.typeName}")
        return value
    }

}

private const val TAG = "BaseJsBridge"

/** Converts what no added factory handles. */
private val defaultFactory = GsonConvertFactory()

/** Kept out of the class, so that it never hides a bridge's own exception types of this name. */
private class InvalidParamsException(message: String) : Exception(message)
