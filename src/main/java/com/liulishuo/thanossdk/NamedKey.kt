package com.liulishuo.thanossdk

/**
 * 配置字段的 key
 */
data class NamedKey<V>(val key: String, val defVal: V)
