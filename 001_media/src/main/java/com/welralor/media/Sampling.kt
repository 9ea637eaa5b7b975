package com.welralor.media

import kotlin.math.max
import kotlin.math.roundToInt

/** The longest edge used when a budget does not state one. */
public const val DEFAULT_LONG_EDGE: Int = 2_048

/**
 * The largest power-of-two factor that keeps the sampled longest edge at
 * or above [longEdge].
 */
public fun sampleSizeFor(
    width: Int,
    height: Int,
    longEdge: Int,
): Int {
    if (longEdge <= 0) return 1
    var sample = 1
    var longest = max(width, height)
    // Halves only while the next halving still reaches longEdge. For 4000 and longEdge 1000: 2000,
    // then 1000, so the sample is 4.
    while (longest / 2 >= longEdge) {
        longest /= 2
        sample *= 2
    }
    return sample
}

/**
 * [width] x [height] scaled down so the longest edge is at most
 * [longEdge], keeping the aspect. Never grows an already smaller image.
 */
public fun boundedSize(
    width: Int,
    height: Int,
    longEdge: Int,
): Pair<Int, Int> {
    if (width <= 0 || height <= 0) return width to height
    val longest = max(width, height)
    if (longEdge <= 0 || longest <= longEdge) return width to height
    val scale = longEdge.toFloat() / longest
    // A very thin side must not round to zero: 10000x1 bounded to 2048 gives 2048x1.
    return (width * scale).roundToInt().coerceAtLeast(1) to
        (height * scale).roundToInt().coerceAtLeast(1)
}
