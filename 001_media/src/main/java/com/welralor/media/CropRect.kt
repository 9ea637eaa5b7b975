package com.welralor.media

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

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

/**
 * Returns a copy of the rectangle clamped to the unit square: all four
 * edges inside `[0, 1]`, ordered `left<=right, top<=bottom`, and never
 * degenerate.
 */
public fun CropRect.sanitised(): CropRect {
    // Taking min/max before clamping keeps swapped edges usable: left 0.8, right 0.2 becomes
    // 0.2..0.8.
    var l = min(left, right).coerceIn(0f, 1f)
    var t = min(top, bottom).coerceIn(0f, 1f)
    var r = max(left, right).coerceIn(0f, 1f)
    var b = max(top, bottom).coerceIn(0f, 1f)
    // Enforces a minimum width of 0.001. If that would push right past 1, the rect grows leftwards
    // instead: l = r = 1 gives l = 0.999.
    if (r - l < 0.001f) {
        if (l + 0.001f <= 1f) {
            r = l + 0.001f
        } else {
            l = r - 0.001f
        }
    }
    if (b - t < 0.001f) {
        if (t + 0.001f <= 1f) {
            b = t + 0.001f
        } else {
            t = b - 0.001f
        }
    }
    return CropRect(l, t, r, b)
}

/**
 * Shrinks the crop (anchored at its centre) to exactly match a target
 * aspect ratio, measured in *pixels* of a space sized
 * `sourceWidth x sourceHeight`. Already-matching shapes are returned
 * unchanged; a rect that is too wide is narrowed, one that is too tall
 * is lowered — the crop only ever loses material.
 */
@Suppress("ReturnCount")
public fun CropRect.lockAspect(
    sourceWidth: Int,
    sourceHeight: Int,
    aspect: Float,
): CropRect {
    // Unusable sizes or aspects still return a valid rect, just without the aspect applied.
    if (sourceWidth <= 0 || sourceHeight <= 0 || aspect <= 0f || !aspect.isFinite()) {
        return sanitised()
    }
    val base = sanitised()
    val pixelWidth = base.width * sourceWidth
    val pixelHeight = base.height * sourceHeight
    val current = pixelWidth / pixelHeight
    // This is an exact float comparison; near-matches go through the resize and come out almost
    // unchanged.
    if (current == aspect) {
        return base
    }
    // Too wide keeps the height and narrows the width. A 400x300 pixel crop at aspect 1 becomes
    // 300x300.
    val (targetWidth, targetHeight) =
        if (current > aspect) {
            (pixelHeight * aspect) to pixelHeight
        } else {
            pixelWidth to (pixelWidth / aspect)
        }
    val adjustedWidth = targetWidth / sourceWidth
    val adjustedHeight = targetHeight / sourceHeight
    val centreX = (base.left + base.right) / 2f
    val centreY = (base.top + base.bottom) / 2f
    return CropRect(
        left = centreX - adjustedWidth / 2f,
        top = centreY - adjustedHeight / 2f,
        right = centreX + adjustedWidth / 2f,
        bottom = centreY + adjustedHeight / 2f,
    ).sanitised()
}

/**
 * Converts a normalized rectangle to integer pixels inside a
 * `sourceWidth x sourceHeight` space.
 *
 * The rectangle is clamped first, so the resulting pixel rect is always
 * within bounds and at least one pixel wide and high.
 */
public fun CropRect.toPixels(
    sourceWidth: Int,
    sourceHeight: Int,
): PixelRect {
    require(sourceWidth > 0 && sourceHeight > 0) { "source must have a positive size" }
    val safe = sanitised()
    // Capping left at width - 1 leaves room for right >= left + 1. At width 100, left 0.999 rounds
    // to 100, is capped to 99, and right becomes 100.
    val left = (safe.left * sourceWidth).roundToInt().coerceIn(0, sourceWidth - 1)
    val top = (safe.top * sourceHeight).roundToInt().coerceIn(0, sourceHeight - 1)
    val right = (safe.right * sourceWidth).roundToInt().coerceIn(left + 1, sourceWidth)
    val bottom = (safe.bottom * sourceHeight).roundToInt().coerceIn(top + 1, sourceHeight)
    return PixelRect(
        left = left,
        top = top,
        width = right - left,
        height = bottom - top,
    )
}
