package com.liulishuo.sprout.api

/**
 * The HTTP methods a page may use through [NetWork.request]; the bridges take the method's name
 * in capitals.
 */
enum class RequestType {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE
}
