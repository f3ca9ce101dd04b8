/*
 * Immutable episode record with session, milestone, state and cover fields.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx decoding needs every field present.
 */
@Serializable
data class Episode(
  val sessionTitle: String,
  val level: Int,
  val milestoneId: String,
  val sessionId: String,
  val episodeId: String,
  val episodeType: Int,
  val finished: Boolean,
  val state: Int,
  val coverPictureUrl: String,
  val originalState: Int,
): SPKeepable
