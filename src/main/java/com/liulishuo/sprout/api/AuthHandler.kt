package com.liulishuo.sprout.api

/**
 * What the API client needs from the signed-in user: the token its interceptors add to each
 * request, and what to do when the server answers 401 (the token is no longer valid).
 * SproutApplication sets it on [Api] before the first request.
 */
interface AuthHandler {

    /** The current token, or null when no one is signed in. */
    fun getToken(): String?

    /** Called on every 401 answer; the application logs the user out. */
    fun logout()
}
