/*
 * Checks how an error code and message are pulled out of a failed response body, including bodies
 * that hold no usable error. The parsers are expected to fall back to code 0 or a null message
 * instead of failing on HTML, null, empty or non-object input.
 */
package com.liulishuo.sprout.api

import com.liulishuo.sprout.network.ResponseErrorCodes
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** Reading the backend's error out of the body of a failed response. */
class ApiErrorDataTest {

    /**
     * Wraps text in an application/json body, as Retrofit error responses carry.
     */
    private fun jsonBody(text: String) = ResponseBody.create(MediaType.parse("application/json"), text)

    @Test
    fun errorCodeAndMessageComeFromTheBody() {
        val error = HttpException(Response.error<Any>(403, jsonBody("""{"errorCode":19005,"errorMessage":"locked"}""")))
        // The HTTP status 403 becomes the third field, next to the body's code and message.
        assertEquals(ApiErrorData(19005, "locked", 403), error.toApiErrorData())

        // Some services send the code as a string and the message as "error".
        assertEquals(ApiErrorData(98001, "none left"), ApiErrorData.parse("""{"errorCode":"98001","error":"none left"}"""))
        assertEquals(11015, ResponseErrorCodes.parseErrorCode(jsonBody("""{"errorCode":11015}""")))
    }

    @Test
    fun bodiesWithoutAnErrorGiveCodeZero() {
        // HTML is not a JSON error, so the code falls back to 0.
        assertEquals(0, ResponseErrorCodes.parseErrorCode(jsonBody("<html>Bad Gateway</html>")))
        assertEquals(0, ResponseErrorCodes.parseErrorCode(null))
        // An empty body keeps only the HTTP code that was passed in.
        assertEquals(ApiErrorData(httpCode = 500), ApiErrorData.parse("", 500))
        // A JSON array is valid JSON but not an object, so no message is read.
        assertNull(ApiErrorData.parse("[1,2]").errorMessage)
    }

    @Test
    fun anErrorResponseCarriesTheBodyAsItsMessage() {
        val response = ErrorResponse("""{"errorCode":"1","errorMessage":"x"}""", 400)
        assertEquals(response.errorBody, response.message)
        assertEquals(400, response.code)
    }
}
