package com.welralor.media.compose

import androidx.compose.ui.geometry.Offset
import com.welralor.media.CropRect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class GripTest {
    private fun assertRect(expected: CropRect, actual: CropRect) =
        listOf(CropRect::left, CropRect::top, CropRect::right, CropRect::bottom)
            .forEach { assertEquals("$actual", it(expected), it(actual), 1e-5f) }

    @Test
    fun applyToMovesTheBodyOrOneCorner() {
        // The body keeps its size and stops at the image's edges.
        assertRect(CropRect(0f, 0.6f, 0.4f, 1f), Grip.Body.applyTo(CropRect(0.1f, 0.1f, 0.5f, 0.5f), Offset(-0.3f, 0.8f), 400, 300, null))
        assertRect(CropRect(0.3f, 0.1f, 0.8f, 0.8f), Grip.TopLeft.applyTo(CropRect(0.2f, 0.2f, 0.8f, 0.8f), Offset(0.1f, -0.1f), 400, 300, null))
        // Past the opposite edge and the image: sanitised.
        assertRect(CropRect(0f, 0.2f, 0.2f, 0.4f), Grip.BottomRight.applyTo(CropRect(0.2f, 0.2f, 0.4f, 0.4f), Offset(-0.5f, 0f), 400, 300, null))
        // 0.75 x 400 = 300 px wide, so 300 px = the whole height tall.
        assertRect(CropRect(0f, 0f, 0.75f, 1f), Grip.BottomRight.applyTo(CropRect(0f, 0f, 0.5f, 0.5f), Offset(0.25f, 0f), 400, 300, 1f))
    }

    @Test
    fun anchoredToAspectKeepsTheOppositeEdgeOrFallsBackToLockAspect() {
        assertRect(CropRect(0.5f, 1f - 200f / 300f, 1f, 1f), CropRect(0.5f, 0.5f, 1f, 1f).anchoredToAspect(Grip.TopLeft, 400, 300, 1f))
        // 400 px tall would leave the image: centred 150 x 150 px instead.
        assertRect(CropRect(0.3125f, 0.5f, 0.6875f, 1f), CropRect(0f, 0.5f, 1f, 1f).anchoredToAspect(Grip.BottomRight, 400, 300, 1f))
        val odd = CropRect(0.5f, 0f, 0.2f, 1f)
        assertSame(odd, odd.anchoredToAspect(Grip.TopLeft, 0, 300, 1f))
    }
}
