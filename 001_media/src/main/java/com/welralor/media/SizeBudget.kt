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

const val MIN_QUALITY = 40
const val MAX_QUALITY = 95
private const val QUALITY_GRANULARITY = 5
const val MAX_QUALITY_ATTEMPTS = 6
const val MIN_LONG_EDGE = 320
const val MAX_SHRINK_STEPS = 4

/**
 * Next quality to try as a binary search over the band left between the best under-budget
 * probe and the lowest over-budget probe, or null once the search is done.
 */
internal fun nextQuality(
    budgetBytes: Long,
    tried: List<QualityProbe>,
    floor: Int = MIN_QUALITY,
    ceiling: Int = MAX_QUALITY,
    maxAttempts: Int = MAX_QUALITY_ATTEMPTS,
): Int? {
    if (budgetBytes <= 0 || floor > ceiling || tried.size >= maxAttempts) {
        return null
    }
    if (tried.isEmpty()) {
        // The first probe uses the ceiling, so an input that already fits keeps full quality.
        return ceiling
    }

    val bestInBudget = tried.filter { it.bytes <= budgetBytes }.maxByOrNull { it.quality }
    val smallestOverBudget = tried.filter { it.bytes > budgetBytes }.minByOrNull { it.quality }

    // Both bounds skip qualities already probed, so no value is tried twice.
    val lower = bestInBudget?.quality?.plus(1) ?: floor
    val upper = smallestOverBudget?.quality?.minus(1) ?: ceiling
    if (lower > upper) {
        return null
    }

    // Stop once an under-budget point exists and the remaining band is narrower than a step.
    if (bestInBudget != null && upper - lower < QUALITY_GRANULARITY) {
        return null
    }
    // With only 95 probed and over budget, the band is 40..94, so 67 is tried next.
    return (lower + upper) / 2
}

/** The under-budget probe with the highest quality, or null when no probe fits. */
internal fun bestUnderBudget(budgetBytes: Long, tried: List<QualityProbe>): QualityProbe? =
    tried.filter { it.bytes <= budgetBytes }.maxByOrNull { it.quality }

/** Next long edge when quality alone cannot reach budget, or null once shrinking is exhausted. */
internal fun nextLongEdge(current: Int, step: Int): Int? {
    if (step >= MAX_SHRINK_STEPS) {
        return null
    }
    // This is integer three-quarters, e.g. 1280 becomes 960; anything below MIN_LONG_EDGE stops
    // shrinking.
    val reduced = current * 3 / 4
    return if (reduced < MIN_LONG_EDGE) null else reduced
}
