// Stand-in for Xposed's XC_MethodHook: the Xposed API is not served by any registry. A hooking
// framework stand-in: hooks are never installed, so these callbacks are never called.
package de.robv.android.xposed

/**
 * A hook on a method: [beforeHookedMethod] would run before the original and may set
 * [MethodHookParam.result] or [MethodHookParam.returnEarly] to skip it.
 */
abstract class XC_MethodHook {
    open fun beforeHookedMethod(param: MethodHookParam) {}

    /** The call being hooked: its receiver, arguments and (when skipped) its result. */
    class MethodHookParam(
        val thisObject: Any,
        val args: Array<Any?>
    ) {
        var result: Any? = null
        var returnEarly: Boolean = false
    }
}
