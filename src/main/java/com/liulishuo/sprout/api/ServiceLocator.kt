package com.liulishuo.sprout.api

/**
 * Where data sources get their default Retrofit services (the main API host); tests hand the data
 * sources their own instead.
 */
object ServiceLocator {
    fun <T> get(serviceClass: Class<T>): T = Api.createService(serviceClass)
}
