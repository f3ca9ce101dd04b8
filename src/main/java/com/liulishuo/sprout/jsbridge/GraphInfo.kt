package com.liulishuo.sprout.jsbridge

import com.liulishuo.sprout.SPKeepable

/**
 * A share picture as a page, a game or Flutter describes it: the canvas size (optional; without it
 * the layers' frames decide the size) and the layers painted on it in order, images by file path
 * and texts by content, each in its frame.
 */
data class GraphInfo(val canvas: Canvas?, val layers: List<ElementsPic>) : SPKeepable
