package com.liulishuo.lingococos2dx.jsbridge

import java.lang.reflect.Type

/**
 * Makes the converters a bridge uses for one type. A bridge asks the factories it was given
 * (the last added first) and falls back to [GsonConvertFactory]; a factory that does not handle a
 * type returns null.
 */
abstract class ConvertFactory {
    abstract fun createParamConverter(type: Type): ParamConverter<*>?

    abstract fun createResultConverter(type: Type): ResultConverter<*>?
}
