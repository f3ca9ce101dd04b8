/*
 * Holds authentication data as a raw key-value map and exposes typed, read-only properties looked
 * up in it by property name. Only the map is written to a Parcel; every property is marked ignored
 * and reads from the map again after unparceling.
 */
package com.liulishuo.russell

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import kotlinx.android.parcel.RawValue

@Keep
@Parcelize
class AuthenticationResult(val map: Map<String, @RawValue Any?>) : Parcelable {

  @IgnoredOnParcel
  private val defaultMap: Map<String, @RawValue Any?> = map.withDefault { null }

  @IgnoredOnParcel
  val accessToken: String? by defaultMap
  @IgnoredOnParcel
  val refreshToken: String? by defaultMap
  @IgnoredOnParcel
  val expiresAtSec: String? by defaultMap
  @IgnoredOnParcel
  val nick: String? by defaultMap
  @IgnoredOnParcel
  val avatar: String? by defaultMap
  @IgnoredOnParcel
  val login: String? by defaultMap
  @IgnoredOnParcel
  val expiresInSec: Int? by defaultMap
  @IgnoredOnParcel
  val id: String? by defaultMap
  @IgnoredOnParcel
  val mobile: String? by defaultMap
  @IgnoredOnParcel
  val appId: String? by defaultMap
  @IgnoredOnParcel
  val pwdExist: Boolean? by defaultMap
  @IgnoredOnParcel
  val isNewRegister: Boolean? by defaultMap
}
