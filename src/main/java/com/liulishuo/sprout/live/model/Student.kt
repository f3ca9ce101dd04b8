/*
 * A serializable student identity with a login and nick, carried inside Room.
 */
package com.liulishuo.sprout.live.model

import java.io.Serializable

data class Student(
    val login: String,
    val nick: String
) : Serializable
