// Stand-in for the aiedevice SDK's SDKConfig: the vendor SDK is not served by any registry.
package com.aiedevice.sdk

/** Chooses the SDK's cloud environment; there is no cloud here, so the choice changes nothing. */
object SDKConfig {
    @JvmStatic
    fun chooseEnvCfg(env: Int) {}
}
