package com.welralor.media

/**
 * How the size of an exported file is controlled.
 *
 * - [LongEdge] bounds the longest edge to [LongEdge.pixels] at a given
 *   [LongEdge.quality].
 * - [MaxBytes] is a ceiling on the written bytes, starting from
 *   [MaxBytes.startLongEdge].
 */
public sealed interface SizeBudget {
    /**
     * Dimension bound: the output's longest edge is at most [pixels];
     * [quality] is the encoder quality where a codec is lossy.
     */
    public data class LongEdge(
        val pixels: Int,
        val quality: Int = 90,
    ) : SizeBudget

    /**
     * Byte ceiling on the written output, with the longest edge the
     * search starts from.
     */
    public data class MaxBytes(
        val bytes: Long,
        val startLongEdge: Int = DEFAULT_LONG_EDGE,
    ) : SizeBudget
}
