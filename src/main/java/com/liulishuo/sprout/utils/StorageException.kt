package com.liulishuo.sprout.utils

/**
 * 存储相关的异常。
 */
class StorageException(message: String) : IllegalStateException(message)
