package com.welralor.media

/**
 * A rectangle in whole pixels: its [left], [top] corner and its
 * [width] x [height] size.
 */
public data class PixelRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
) {
    val right: Int get() = left + width
    val bottom: Int get() = top + height
}
