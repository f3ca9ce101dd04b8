/*
 * Holds the JSON body of a successful response together with its HTTP headers.
 */
package com.liulishuo.sprout.api

import com.google.gson.JsonElement
import okhttp3.Headers

data class ResponseParam(var body: JsonElement, var header: Headers)
