package com.liulishuo.sprout

import java.io.Serializable

data class User(val id: String, val login: String, var token: String?,
                var bind: Bind?, var children:List<Children>?): SPKeepable, Serializable {

    /**
     * The first child; null when children is null or empty.
     */
    fun currentChild(): Children? {
        return children?.firstOrNull()
    }
}
