/*
 * Carries five nullable description strings, one per case named by its field; any of them may be
 * absent.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class TagDescModel(
    val aixFifteenDaysAboveNoTickets: String?,
    val aixFifteenDaysBelow: String?,
    val aixExpired: String?,
    val noAixPhonicsExpired: String?,
    val noAixNoPhonics: String?
) : SPKeepable
