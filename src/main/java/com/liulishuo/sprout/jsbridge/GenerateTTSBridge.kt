package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

/**
 * Holds the argument type of [IGenerateTTS]. Nothing in the app implements or attaches a TTS
 * bridge, so only the type the interface names is here.
 */
class GenerateTTSBridge {

    /** One text to turn into a speech audio file. */
    data class TTSParam(val text: String) : SPKeepable
}
