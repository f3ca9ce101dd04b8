// Stand-in for the maker's recorder library (recorder.exception.RecorderException): no registry
// serves it. Written from the app's calls, which test a stop error against this type.
package com.liulishuo.engzo.lingorecorder.recorder.exception

/**
 * Thrown (and reported to the stop listener) when the microphone cannot be opened or read,
 * e.g. because another app holds it or the permission is missing.
 */
open class RecorderException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
