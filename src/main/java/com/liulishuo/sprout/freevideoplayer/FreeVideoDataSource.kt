/*
 * Gives the free video player its video info and builds the data for its share image. getShareInfo
 * gets QR data for a video, then downloads the video's share image and the QR image into a
 * NATIVE_IMG folder under app files. While that runs, it loads a JSON layout template. It then
 * writes the downloaded file paths into the template's first two picture layers. Video info comes
 * from a supplier function that runs once, on first use, and is then cached.
 */
package com.liulishuo.sprout.freevideoplayer

import com.google.gson.JsonObject
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.jsbridge.ElementsPic
import com.liulishuo.sprout.jsbridge.GraphInfo
import com.liulishuo.sprout.jsbridge.SimpleDownLoader
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import java.io.File

internal class FreeVideoDataSource(private val lazyGet: () -> CommonApi.VideoInfo) :
    FreeVideoPlayerContract.DataSource {

    val api = Api.createService(FreeVideoPlayerApi::class.java, true)

    /**
     * Kotlin's default lazy is synchronized, so lazyGet runs at most once, on the first read of
     * videoInfo.
     */
    private val videoInfoLazy = lazy { lazyGet() }
    private val videoInfo: CommonApi.VideoInfo get() = this.videoInfoLazy.value
    /**
     * The !! throws at construction if the application context is still null.
     */
    private val dir = File(SproutApplication.context!!.filesDir, "NATIVE_IMG").path

    private fun loadShareTemplate(): Single<GraphInfo> {
        return Api.createService<API>(API::class.java)
            .getSharedJson("/sprout-native/share_video_image_config.json")
            .flatMap {
                Single.just(GsonCommonUtils.fromJsonElement(it, GraphInfo::class.java))
            }
    }

    override fun getShareInfo(videoId: String): Single<GraphInfo> {
        return api.getQRData(videoId).flatMapObservable { qr ->
            SproutLog.i("getShareInfo", "qr: ${qr.qrCodeUrl} ${qr.url}")

            // Both downloads start at once, but their files are emitted in argument order, so
            // list[0] is the share image and list[1] is the QR image whichever finishes first.
            Observable.concatArrayEager(
                downloadImages(listOf(videoInfo.shareImageUrl), dir),
                downloadImages(listOf(qr.qrCodeUrl), dir)
            )
        }.toList()
            .zipWith(this.loadShareTemplate()) { list, graphInfo ->
                val qrElements = graphInfo.layers[0] as ElementsPic
                val finalElements = graphInfo.layers[1] as ElementsPic
                qrElements.filePath = list[1].path
                finalElements.filePath = list[0].path
                graphInfo
            }
    }

    private interface API {
        @GET("/storage/shared/json")
        fun getSharedJson(@Query("path") path: String): Single<JsonObject>
    }

    /**
     * Reading videoInfo here triggers lazyGet on the first call.
     */
    override fun getVideoInfoSingle() = Single.just(videoInfo)

    // 逐个发出下载好的文件，全部下载完成后结束；首次失败时报错
    private fun downloadImages(urls: List<String>, cacheDir: String): Observable<File> {
        return Observable.create { emitter ->
            var totalCount = urls.size
            var hasError = false
            // An empty URL list completes at once without emitting anything.
            if (totalCount == 0) {
                emitter.onComplete()
                return@create
            }
            SimpleDownLoader(urls, cacheDir).download(object : SimpleDownLoader.Callback {
                override fun onSuccess(url: String, file: File) {
                    // Each success counts down, and the stream completes once every URL has
                    // downloaded.
                    totalCount--
                    emitter.onNext(file)
                    if (totalCount == 0) {
                        emitter.onComplete()
                    }
                }

                override fun onError(url: String) {
                    // Only the first failure is sent to the emitter; later failures return early.
                    if (hasError) return
                    if (emitter.isDisposed) {
                        return
                    }
                    hasError = true
                    emitter.onError(RuntimeException("download fail $url"))
                }
            })
        }
    }
}
