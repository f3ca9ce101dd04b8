package com.liulishuo.sprout.api

/**
 * A request that reached the server and was answered with an error status. [errorBody] is the
 * body as the server sent it (the bridges parse it as JSON and hand it to the page), [code] the
 * HTTP status. The message is the body too, so that callers handling it as a Throwable see it.
 */
data class ErrorResponse(val errorBody: String, val code: Int) : Exception(errorBody)
