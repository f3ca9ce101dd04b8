package com.liulishuo.lingococos2dx.jsbridge

/**
 * A parameter object that checks itself after conversion: the JSON converters fill fields the
 * script left out with null even where Kotlin says they are not, so the dispatcher asks
 * [isValidate] before the bridge method runs and answers an invalid call with
 * [Error.INVALID_PARAMS].
 */
interface Validatable {
    fun isValidate(): Boolean
}
