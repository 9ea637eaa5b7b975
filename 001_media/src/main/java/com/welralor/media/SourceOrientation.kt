package com.welralor.media

/** Geometric normalization of the source before re-encoding. */
public sealed interface SourceOrientation {
    data object Upright : SourceOrientation

    /**
     * Degrees are kept as given, with no range enforced here.
     */
    data class Rotated(val degrees: Int) : SourceOrientation

    data object Mirrored : SourceOrientation
}
