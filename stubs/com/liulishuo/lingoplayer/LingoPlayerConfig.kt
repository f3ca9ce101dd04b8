// Stand-in for the player library's global settings: the maker's player library is not served by
// any registry.
package com.liulishuo.lingoplayer

import com.google.android.exoplayer2.upstream.DataSource

/**
 * Settings every player reads when it is created or opens media: the network data source for
 * http(s) media and the preferred kind of decoder.
 */
object LingoPlayerConfig {

    enum class CodecType {
        /** The platform's default order, usually hardware decoders first. */
        Hardware,

        /** Software decoders first. */
        SoftWare
    }

    @Volatile
    private var dataSourceFactory: DataSource.Factory? = null

    @Volatile
    private var codecType: CodecType = CodecType.Hardware

    /** Factory for network media; null means ExoPlayer's own HTTP stack. */
    @JvmStatic
    fun setDataSourceFactory(factory: DataSource.Factory?) {
        dataSourceFactory = factory
    }

    @JvmStatic
    fun getDataSourceFactory(): DataSource.Factory? = dataSourceFactory

    /** Applies to players created afterwards. */
    @JvmStatic
    fun setCodecType(type: CodecType) {
        codecType = type
    }

    @JvmStatic
    fun getCodecType(): CodecType = codecType
}
