package com.liulishuo.sprout

import java.io.Serializable

data class User(val id: String, val login: String, var token: String?,
                var bind: Bind?, var children:List<Children>?): SPKeepable, Serializable {

    /**
     * Null only when children is null. first() throws on an empty list.
     */
    fun currentChild(): Children? {
        return children?.first()
    }
}
