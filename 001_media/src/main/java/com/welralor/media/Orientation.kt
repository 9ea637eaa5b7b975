package com.welralor.media

/** Whether this orientation swaps the encoded width and height. */
public fun SourceOrientation.swapsDimensions(): Boolean =
    this is SourceOrientation.Rotated && (degrees == 90 || degrees == 270)

/**
 * Converts a crop drawn in the upright preview space into the space of
 * the encoded pixels.
 */
public fun CropRect.toStoredOrientation(orientation: SourceOrientation): CropRect {
    val upright = sanitised()
    return when (orientation) {
        SourceOrientation.Upright -> upright
        // A horizontal flip maps (l, t, r, b) to (1-r, t, 1-l, b).
        SourceOrientation.Mirrored -> CropRect(1f - upright.right, upright.top, 1f - upright.left, upright.bottom)
        is SourceOrientation.Rotated ->
            when (orientation.degrees) {
                // A 90° turn maps (l, t, r, b) to (t, 1-r, b, 1-l) and swaps width with height.
                // The upright left half (0, 0, 0.5, 1) becomes (0, 0.5, 1, 1).
                90 -> CropRect(upright.top, 1f - upright.right, upright.bottom, 1f - upright.left)
                180 -> CropRect(1f - upright.right, 1f - upright.bottom, 1f - upright.left, 1f - upright.top)
                270 -> CropRect(1f - upright.bottom, upright.left, 1f - upright.top, upright.right)
                else -> upright
            }
    }.sanitised()
}
