/*
 * Holds a session's id, title and cover image URL, all non-null Strings.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class Sessions(
        val sessionId : String,
        val title : String,
        val coverImageUrl : String
): SPKeepable
