package com.liulishuo.thanossdk.interfaces

/**
 * A collector that installs its own hooks (lifecycle and state listeners) when the SDK starts.
 */
interface IRegister {
    fun register()
}
