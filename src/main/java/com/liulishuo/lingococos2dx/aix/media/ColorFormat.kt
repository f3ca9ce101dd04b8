package com.liulishuo.lingococos2dx.aix.media

/**
 * Pixel layout of a video frame. The converter passes the ordinal to native code, so entries keep
 * their order.
 */
enum class ColorFormat {
    PIXEL_FORMAT_ABGR32,
    PIXEL_FORMAT_RGBA32,
    PIXEL_FORMAT_I420,
    PIXEL_FORMAT_NV12
}
