// Stand-in for a helper of the Geetest GT3 "Bind" SDK that the app calls by its obfuscated names
// (O000000o.O000000o(context).O00000o0(), a workaround for two phone models): the served Geetest
// SDK has no sdk.Bind package. There is no captcha view here, so the workaround has nothing to do.
package com.geetest.sdk.Bind

import android.content.Context

/** Per-context helper; [O00000o0] is the device workaround and does nothing here. */
class O000000o private constructor() {
    fun O00000o0() {}

    companion object {
        private val instance = O000000o()

        @JvmStatic
        fun O000000o(context: Context): O000000o = instance
    }
}
