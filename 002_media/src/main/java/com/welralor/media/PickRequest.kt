package com.welralor.media

/** A picker invocation: what to admit, and how many. */
data class PickRequest(
    val kind: PickKind = PickKind.Images,
    val maxItems: Int = 1,
)
