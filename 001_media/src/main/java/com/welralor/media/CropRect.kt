package com.welralor.media

/**
 * A crop window in normalised coordinates: each edge is a fraction
 * `0..1` of the image's width or height.
 */
public data class CropRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
