// Stand-in for the Flutter engine's FlutterShellArgs: the Flutter engine is not served by any
// registry. Written from the app's callers (FlutterShellArgs.fromIntent).
package io.flutter.embedding.engine

import android.content.Intent

/** Command-line arguments for the engine, as "--name" flags. */
class FlutterShellArgs(args: Collection<String>) {

    private val args: Set<String> = LinkedHashSet(args)

    fun toArray(): Array<String> = args.toTypedArray()

    companion object {
        /**
         * The engine flags that [intent] asks for. The stand-in engine understands no flags, so
         * none are read and the result is empty.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun fromIntent(intent: Intent): FlutterShellArgs = FlutterShellArgs(emptyList())
    }
}
