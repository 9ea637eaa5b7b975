package com.welralor.media.compose

import androidx.compose.ui.geometry.Offset
import com.welralor.media.CropRect
import com.welralor.media.sanitised

/** One draggable handle of a crop rectangle. */
public enum class Grip {
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
    /** Translates the whole rectangle instead of resizing it. */
    Body,
    ;

    /**
     * Applies a pointer [drag] to [current], returning the resulting, sanitised rectangle. When
     * [aspect] is set, the moved rectangle is refitted to that aspect, anchored on this grip.
     */
    public fun applyTo(
        current: CropRect,
        drag: Offset,
        sourceWidth: Int,
        sourceHeight: Int,
        aspect: Float?,
    ): CropRect {
        // Body returns the translation directly, skipping the sanitising and aspect refit that
        // corner grips get.
        if (this == Body) return current.translatedBy(drag)

        val moved =
            when (this) {
                // Each corner moves only its own two edges; the opposite two stay put.
                TopLeft -> current.copy(left = current.left + drag.x, top = current.top + drag.y)
                TopRight -> current.copy(right = current.right + drag.x, top = current.top + drag.y)
                BottomLeft ->
                    current.copy(left = current.left + drag.x, bottom = current.bottom + drag.y)
                BottomRight ->
                    current.copy(right = current.right + drag.x, bottom = current.bottom + drag.y)
                // Unreachable after the early return; kept so the when stays exhaustive without an
                // else.
                Body -> current
            }.sanitised()

        return if (aspect == null) moved else moved.anchoredToAspect(this, sourceWidth, sourceHeight, aspect)
    }
}
