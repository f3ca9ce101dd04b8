/*
 * Describes the content of one share as a mutable data class whose six text fields may all be
 * null.
 */
package com.liulishuo.sprout.web

import com.liulishuo.sprout.SPKeepable

/**
 * type is the only non-null field, so it must be set even when every text field is null.
 */
data class ShareChannelParams(var url: String?,
                              var title: String?,
                              var content: String?,
                              var img: String?,
                              var music: String?,
                              var encodeImageInBase64: String?,
                              var type: Int) : SPKeepable {
}
