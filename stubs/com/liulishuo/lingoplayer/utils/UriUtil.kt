// Stand-in for the player library's URI helpers: the maker's player library is not served by any
// registry. Builds real android.net.Uri values for assets, files, raw strings and clips.
package com.liulishuo.lingoplayer.utils

import android.net.Uri
import java.io.File

/**
 * Builds the URIs the players take. Assets become `asset:///name`, which ExoPlayer's
 * DefaultDataSource reads from the APK; paths become `file://` URIs. A clip or a repeat is carried
 * in query parameters of the URI that the players read and strip before opening the media
 * ([clipStartUs], [clipEndUs], [isRepeat], [mediaUri]).
 */
object UriUtil {
    private const val ASSET_PREFIX = "asset:///"
    private const val CLIP_START = "__clip_start_us"
    private const val CLIP_END = "__clip_end_us"
    private const val REPEAT = "__repeat"

    /** The string as a URI, unchanged. */
    @JvmStatic
    fun parse(uri: String): Uri = Uri.parse(uri)

    /** The string as a URI, unchanged; a bare path keeps no scheme. */
    @JvmStatic
    fun buildRawUri(uri: String): Uri = Uri.parse(uri)

    @JvmStatic
    fun fromPath(path: String): Uri = Uri.fromFile(File(path))

    /** The asset URI of a file under the APK's assets. */
    @JvmStatic
    fun assetPath(assetName: String): String = ASSET_PREFIX + assetName.trimStart('/')

    @JvmStatic
    fun fromAsset(assetName: String): Uri = Uri.parse(assetPath(assetName))

    @JvmStatic
    fun buildAssetUri(assetName: String): Uri = fromAsset(assetName)

    /** A string with a scheme is parsed, an absolute path becomes a file URI, anything else names an asset. */
    @JvmStatic
    fun buildUri(uri: String): Uri = when {
        Uri.parse(uri).scheme != null -> Uri.parse(uri)
        uri.startsWith("/") -> fromPath(uri)
        else -> fromAsset(uri)
    }

    /** Same as [buildUri]. */
    @JvmStatic
    fun toUri(uri: String): Uri = buildUri(uri)

    /** [buildUri] clipped to [startUs] until [endUs]; an end of Long.MIN_VALUE plays to the end. */
    @JvmStatic
    fun buildUri(uri: String, startUs: Long, endUs: Long): Uri = clip(buildUri(uri), startUs, endUs)

    /** Same as the three-argument [buildUri]. */
    @JvmStatic
    fun buildClippedUri(uri: String, startUs: Long, endUs: Long): Uri = buildUri(uri, startUs, endUs)

    /** The URI marked to play over and over. */
    @JvmStatic
    fun repeat(uri: Uri): Uri = uri.buildUpon().appendQueryParameter(REPEAT, "1").build()

    private fun clip(uri: Uri, startUs: Long, endUs: Long): Uri = uri.buildUpon()
        .appendQueryParameter(CLIP_START, startUs.toString())
        .appendQueryParameter(CLIP_END, endUs.toString())
        .build()

    /** Start of the clip in microseconds, or null when the URI is not clipped. */
    @JvmStatic
    fun clipStartUs(uri: Uri): Long? = uri.takeIf { it.isHierarchical }?.getQueryParameter(CLIP_START)?.toLongOrNull()

    /** End of the clip in microseconds (Long.MIN_VALUE: the end of the media), or null. */
    @JvmStatic
    fun clipEndUs(uri: Uri): Long? = uri.takeIf { it.isHierarchical }?.getQueryParameter(CLIP_END)?.toLongOrNull()

    @JvmStatic
    fun isRepeat(uri: Uri): Boolean = uri.isHierarchical && uri.getQueryParameter(REPEAT) == "1"

    /** The URI without the clip and repeat marks: what the data source opens. */
    @JvmStatic
    fun mediaUri(uri: Uri): Uri {
        if (!uri.isHierarchical) return uri
        val names = uri.queryParameterNames
        if (names.none { it == CLIP_START || it == CLIP_END || it == REPEAT }) return uri
        val builder = uri.buildUpon().clearQuery()
        for (name in names) {
            if (name == CLIP_START || name == CLIP_END || name == REPEAT) continue
            for (value in uri.getQueryParameters(name)) builder.appendQueryParameter(name, value)
        }
        return builder.build()
    }
}
