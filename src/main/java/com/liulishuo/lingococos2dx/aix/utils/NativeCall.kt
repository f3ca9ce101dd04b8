package com.liulishuo.lingococos2dx.aix.utils

/**
 * Marks classes and members that the game engine's native code reaches by name through JNI, so
 * that they are neither renamed nor removed.
 */
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.FIELD
)
@Retention(AnnotationRetention.BINARY)
annotation class NativeCall
