// Stand-in for the OPPO push SDK's PushCallback: the vendor SDK is not served by any registry.
// The short names are the ones the app's (obfuscated) implementation overrides; the app's Kotlin
// bridge overrides the readable onRegister instead.
package com.coloros.mcssdk.callback

import com.coloros.mcssdk.mode.SubscribeResult

/**
 * Results of OPPO push calls: a code (0 is success) and the call's data. `i(Int, String?)` is the
 * registration result; [onRegister] is its readable name and forwards to it, so an implementation
 * may override either one.
 */
interface PushCallback {
    fun al(code: Int, status: Int)
    fun ak(code: Int, status: Int)
    fun i(code: Int, registerId: String?)
    fun j(code: Int, message: String?)
    fun fz(code: Int)
    fun e(code: Int, results: List<SubscribeResult>?)
    fun f(code: Int, results: List<SubscribeResult>?)
    fun g(code: Int, results: List<SubscribeResult>?)
    fun b(code: Int, results: List<SubscribeResult>?)
    fun c(code: Int, results: List<SubscribeResult>?)
    fun d(code: Int, results: List<SubscribeResult>?)
    fun h(code: Int, results: List<SubscribeResult>?)
    fun i(code: Int, results: List<SubscribeResult>?)
    fun j(code: Int, results: List<SubscribeResult>?)

    /** The registration result: 0 with the register id, or an error code with a message. */
    fun onRegister(code: Int, msg: String?) {
        i(code, msg)
    }
}
