package com.liulishuo.lingococos2dx.jsbridge

/**
 * The error a bridge call fails with. Script receives it as
 * `{"errorCode": …, "errorMessage": …, "errorDetail": …}`; the bridges pick their own codes, the
 * dispatcher uses [INVALID_PARAMS], [METHOD_NOT_FOUND] and [NATIVE_EXCEPTION].
 */
class Error private constructor(
    val errorCode: Int,
    val errorMessage: String?,
    val errorDetail: String?
) {

    override fun toString(): String = "Error($errorCode, $errorMessage, $errorDetail)"

    companion object {
        /** The parameters could not be converted, or the converted object is not valid. */
        const val INVALID_PARAMS = 1001

        /** No bridge attached under the call's tag has a method of that name. */
        const val METHOD_NOT_FOUND = 1002

        /** The bridge method threw. */
        const val NATIVE_EXCEPTION = -1

        @JvmStatic
        fun create(errorCode: Int, errorMessage: String?, errorDetail: String?): Error =
            Error(errorCode, errorMessage, errorDetail)

        /** A throwable the bridge did not map to a code of its own. */
        @JvmStatic
        fun fromThrowable(throwable: Throwable): Error =
            Error(
                NATIVE_EXCEPTION,
                throwable.message ?: throwable.javaClass.simpleName,
                throwable.javaClass.name
            )

        /** Same as [fromThrowable]; some bridges call it by this name. */
        @JvmStatic
        fun from(throwable: Throwable): Error = fromThrowable(throwable)
    }
}
