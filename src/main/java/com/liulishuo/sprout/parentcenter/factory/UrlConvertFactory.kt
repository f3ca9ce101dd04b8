package com.liulishuo.sprout.parentcenter.factory

import android.net.Uri

class UrlConvertFactory : IUrlConvertFactory {
    override fun convertUrl(type: Int, originUrl: String): String {
        return when (type) {
            1 -> originUrl
            // The input is decoded first, so an already-encoded path is not encoded twice when the
            // builder sets it as the path.
            2 -> Uri.Builder().scheme("sprout").authority("flutter").path(Uri.decode(originUrl))
                .build().toString()
            3 -> ""
            else -> originUrl
        }
    }
}
