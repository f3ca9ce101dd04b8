package com.liulishuo.sprout.mvi

var PageState.isCache: Boolean
    get() {
        // A state with no stored attribute reads as not cached.
        return PageStateAttrFactory[this@isCache, "isCache"] as Boolean? ?: false
    }
    set(value) {
        PageStateAttrFactory.put(this@isCache, "isCache", value)
    }
