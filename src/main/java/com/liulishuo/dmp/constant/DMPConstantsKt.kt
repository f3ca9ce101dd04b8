/*
 * Builds the three endpoint URLs the SDK calls, choosing the debug or production host from
 * DMPContext.isDebug on each call, so changing that flag affects every URL built afterwards.
 */
@file:JvmName("DMPConstantsKt")

package com.liulishuo.dmp.constant

private const val PROD_HOST = "https://prod-api.example"
private const val DEBUG_HOST="http://debug-api.example"


private const val LOCAL_RESOURCE_PATH = "/sign/api/localResource"
private const val REMOTE_RESOURCE_PATH = "/auth/api/remoteResource"
private const val UPLOAD_DATA_PATH = "/auth/api/uploadData"



internal fun getUploadDataUrl(): String {
    return if (DMPContext.isDebug) DEBUG_HOST+ UPLOAD_DATA_PATH
    else PROD_HOST +UPLOAD_DATA_PATH
}

internal fun getRemoteResourceUrl(): String {
    // Appends DMPContext.APP_ID, which is lateinit, so this throws if the app ID has not been
    // assigned yet.
    return if (DMPContext.isDebug) DEBUG_HOST+ REMOTE_RESOURCE_PATH+"/"+DMPContext.APP_ID
    else PROD_HOST + REMOTE_RESOURCE_PATH +"/"+DMPContext.APP_ID
}

internal fun getLocalResourceUrl(): String {
    return if (DMPContext.isDebug) DEBUG_HOST + LOCAL_RESOURCE_PATH
    else PROD_HOST + LOCAL_RESOURCE_PATH
}
