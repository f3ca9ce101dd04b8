package com.liulishuo.sprout.freevideoplayer

import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The backend calls of the free lesson video page.
 */
interface FreeVideoPlayerApi {
    /**
     * The share link of a video and the image of its QR code.
     */
    @GET("/videos/{videoId}/share_qrcode")
    fun getQRData(@Path("videoId") videoId: String): Single<QRData>

    data class QRData(val url: String, val qrCodeUrl: String) : SPKeepable
}
