// Stand-in for the Qiniu 6.x SDK's Authorizer: no registry serves the 6.x Qiniu API (7.x is a
// different API). Written from the callers.
package com.qiniu.auth

/** Carries the upload token that [com.qiniu.io.IO.putFile] sends with the file. */
class Authorizer {
    internal var uploadToken: String = ""
        private set

    fun setUploadToken(token: String) {
        uploadToken = token
    }
}
