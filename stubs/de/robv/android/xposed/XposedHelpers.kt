// Stand-in for Xposed's XposedHelpers: the Xposed API is not served by any registry. A hooking
// framework stand-in that hooks nothing.
package de.robv.android.xposed

/** Method hooking helpers; nothing is hooked here, and the given callbacks are never called. */
object XposedHelpers {
    /**
     * Hooks [methodName] of the class named [className]; the last of [parameterTypesAndCallback]
     * is the [XC_MethodHook]. Hooks nothing.
     */
    @JvmStatic
    fun findAndHookMethod(className: String, classLoader: ClassLoader?, methodName: String, vararg parameterTypesAndCallback: Any?) {}

    /** Hooks [methodName] of [clazz]; the last of [parameterTypesAndCallback] is the hook. Hooks nothing. */
    @JvmStatic
    fun findAndHookMethod(clazz: Class<*>, methodName: String, vararg parameterTypesAndCallback: Any?) {}
}
