/*
 * Drawing mode holding a pen color string.
 */
package com.liulishuo.sprout.live.view

class DrawMode(val color: String) : Mode()
