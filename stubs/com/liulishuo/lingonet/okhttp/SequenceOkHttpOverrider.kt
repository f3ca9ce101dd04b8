// Stand-in for the maker's networking library (okhttp.SequenceOkHttpOverrider): no registry
// serves it. Written from the app's calls.
package com.liulishuo.lingonet.okhttp

import com.liulishuo.lingonet.LingoNet
import okhttp3.OkHttpClient

/**
 * Applies several overriders one after the other, in the order given, each to the builder the
 * previous one returned.
 */
class SequenceOkHttpOverrider(private vararg val overriders: LingoNet.OkHttpOverrider) : LingoNet.OkHttpOverrider {

    override fun override(okHttpBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
        var builder = okHttpBuilder
        for (overrider in overriders) builder = overrider.override(builder)
        return builder
    }
}
