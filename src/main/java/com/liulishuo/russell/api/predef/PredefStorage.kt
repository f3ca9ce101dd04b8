package com.liulishuo.russell.api.predef

/**
 * Where the predefined third-party settings (the WeChat app id, scope and state) are kept. The
 * app fills them in once at start ([load], change, [save]); the WeChat flows read them.
 */
interface PredefStorage {
    /** A copy of the stored settings; changing it changes nothing until it is saved. */
    fun load(): PredefConstants

    fun save(constants: PredefConstants)

    /** Keeps the settings in memory for the life of the process. */
    class InMemory : PredefStorage {
        @Volatile
        private var stored = PredefConstants()

        override fun load(): PredefConstants = stored.copy(wechat = stored.wechat.copy())

        override fun save(constants: PredefConstants) {
            stored = constants.copy(wechat = constants.wechat.copy())
        }
    }

    /** The process-wide storage; [PredefStorage] itself stands for it. */
    companion object : PredefStorage {
        private val default = InMemory()

        fun defaultStorage(): PredefStorage = default

        override fun load(): PredefConstants = default.load()

        override fun save(constants: PredefConstants) = default.save(constants)
    }
}

/** The predefined settings. */
data class PredefConstants(val wechat: WechatConstants = WechatConstants())

/** The app's WeChat registration and the authorization it asks for. */
data class WechatConstants(
    var appId: String? = null,
    var scope: String? = null,
    var state: String? = null
)
