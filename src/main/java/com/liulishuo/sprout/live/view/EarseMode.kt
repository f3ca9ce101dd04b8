package com.liulishuo.sprout.live.view

/**
 * Stateless singleton Mode that DrawPanelView reports when the rubber is tapped.
 */
object EarseMode : Mode()
