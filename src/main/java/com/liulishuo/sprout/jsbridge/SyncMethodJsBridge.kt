package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable

/**
 * The page's synchronous file query (reached through `invokeSync`): hands the file name to an
 * [IMethod] ([MethodRealization] looks it up in the game directories) and returns its JSON answer
 * (`{"md5"}` or `{"errorCode", "errorMessage"}`) as the call's result object.
 */
class SyncMethodJsBridge(private val method: IMethod) : BaseSproutJsBridge() {

    @JsMethod("callMethod")
    fun callMethod(param: SyncMethodParam): JsonElement = JsonParser.parseString(method.callMethod(param.path!!))

    /** [path]: the file's name relative to a game directory, or an absolute path under /data. */
    data class SyncMethodParam(val path: String? = null) : Validatable, SPKeepable {
        override fun isValidate(): Boolean = !path.isNullOrEmpty()
    }
}
