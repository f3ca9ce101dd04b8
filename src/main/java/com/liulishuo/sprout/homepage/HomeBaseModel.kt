/*
 * Sealed root of home-page list items; each subclass passes its HomeViewType up as itemType.
 */
package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.jsonparse.StrictKeeppable
import kotlinx.serialization.Serializable

@Serializable
sealed class HomeBaseModel( val itemType : HomeViewType) : StrictKeeppable
