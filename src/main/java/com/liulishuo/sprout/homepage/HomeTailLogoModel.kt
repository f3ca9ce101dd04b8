/*
 * Single stateless home item for the tail logo, tagged TAIL_LOGO.
 */
package com.liulishuo.sprout.homepage

import kotlinx.serialization.Serializable

@Serializable
object HomeTailLogoModel : HomeBaseModel(HomeViewType.TAIL_LOGO)
