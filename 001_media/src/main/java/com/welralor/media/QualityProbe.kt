package com.welralor.media

/**
 * One measured point of a quality search: encoding at [quality]
 * produced [bytes] of output.
 */
public data class QualityProbe(
    val quality: Int,
    val bytes: Long,
)
