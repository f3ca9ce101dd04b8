/*
 * Enumerates sku kinds, each with a fixed tracking name string.
 */
package com.liulishuo.sprout.course.business

enum class SkuType {
    Aix, Phonics;

    fun getName(): String = when(this) {
        Aix -> "aix"
        Phonics -> "Phonics"
    }
}
