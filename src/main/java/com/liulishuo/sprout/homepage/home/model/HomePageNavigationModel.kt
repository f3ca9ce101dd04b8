/*
 * Wraps a single launch URL string in an SPKeepable data class.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class HomePageNavigationModel(
    val launchUrl: String
) : SPKeepable
