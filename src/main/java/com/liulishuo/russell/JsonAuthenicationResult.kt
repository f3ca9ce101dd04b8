/*
 * Presents an auth-result JSON object as typed, nullable properties over a wrapped store. Each
 * property delegates to a Json.Str, Json.Num or Json.Bool reader bound through provideDelegate.
 */
package com.liulishuo.russell

import androidx.annotation.Keep
import com.liulishuo.russell.internal.optics.Storage
import com.liulishuo.russell.internal.optics.WPrism
import com.liulishuo.russell.internal.optics.getValue
import com.liulishuo.russell.internal.optics.json.Json
import com.liulishuo.russell.internal.optics.json.JsonFields.provideDelegate

/**
 * Represent the json object
[com.liulishuo.russell.AuthResult]
contains.
 */
@Keep
class JsonAuthenicationResult(
  store: WPrism<Unit, Map<String, Any>>
) : WPrism<Unit, Map<String, Any>> by store {
  /**
   * Lets callers wrap a plain map, which Storage.of turns into the store the class delegates to.
   */
  constructor(map: Map<String, Any>) : this(Storage.of(map))

  // User tokens and ids
  val accessToken: String? by Json.Str
  val refreshToken: String? by Json.Str
  val expiresAtSec: String? by Json.Str

  // User information
  val nick: String? by Json.Str
  val avatar: String? by Json.Str
  val login: String? by Json.Str
  /**
   * Read as a Number, unlike expiresAtSec, which is read as a String.
   */
  val expiresInSec: Number? by Json.Num
  val id: String? by Json.Str
  val mobile: String? by Json.Str
  val appId: String? by Json.Str
  val pwdExist: Boolean? by Json.Bool
  val isNewRegister: Boolean? by Json.Bool
}
