/*
 * Checks the pure geometry, naming, mime-type and size-search rules one function at a time by
 * comparing each call with literal expected values. The tests share no state and need no Android
 * runtime, so each assertion can be traced by hand from its arguments.
 */
package com.welralor.media

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun sanitisedOrdersClampsAndKeepsAMinimumSize() {
        // The edges are ordered before clamping: top 0.9 and bottom -0.5 become 0..0.9, and left
        // 0.8 and right 0.2 become 0.2..0.8.
        assertEquals(CropRect(0.2f, 0f, 0.8f, 0.9f), CropRect(0.8f, 0.9f, 0.2f, -0.5f).sanitised())
        // A zero-size rect gains 0.001 on each axis; at the right edge it grows leftwards to
        // 0.999, and at 0.5 it grows downwards to 0.501.
        assertEquals(CropRect(1f - 0.001f, 0.5f, 1f, 0.5f + 0.001f), CropRect(1f, 0.5f, 1f, 0.5f).sanitised())
    }

    @Test
    fun lockAspectOnlyEverShrinksAroundTheCentre() {
        val whole = CropRect(0f, 0f, 1f, 1f)
        // The 400x300 pixel frame is too wide for aspect 1, so its width drops to 300 px, which is
        // 0.75, centred at 0.5, giving 0.125..0.875.
        assertEquals(CropRect(0.125f, 0f, 0.875f, 1f), whole.lockAspect(400, 300, 1f))
        assertEquals(CropRect(0f, 0.125f, 1f, 0.875f), whole.lockAspect(300, 400, 1f))
        // A NaN aspect fails the finite check, so only sanitising happens and the swapped edges
        // come back ordered.
        assertEquals(CropRect(0.2f, 0f, 0.8f, 1f), CropRect(0.8f, 0f, 0.2f, 1f).lockAspect(400, 300, Float.NaN))
    }

    @Test
    fun toPixelsStaysInsideAndAtLeastOnePixel() {
        val px = CropRect(0.25f, 0.5f, 0.75f, 1f).toPixels(400, 300)
        // 0.25*400 = 100, 0.5*300 = 150 and 0.75*400 = 300, so the width is 200 and the height is
        // 300 - 150 = 150.
        assertEquals(PixelRect(100, 150, 200, 150), px)
        assertEquals(300 to 300, px.right to px.bottom)
        // 0.999*100 rounds to 100 and is capped to 99, so right is forced to 100 and the width is
        // exactly one pixel.
        assertEquals(PixelRect(99, 0, 1, 50), CropRect(0.999f, 0f, 1f, 1f).toPixels(100, 50))
        assertTrue(runCatching { CropRect(0f, 0f, 1f, 1f).toPixels(0, 10) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun uprightCropsMapToTheStoredFrame() {
        val leftHalf = CropRect(0f, 0f, 0.5f, 1f)
        // A quarter turn maps (l, t, r, b) to (t, 1-r, b, 1-l); for the left half that is (0, 0.5,
        // 1, 1).
        assertEquals(CropRect(0f, 0.5f, 1f, 1f), leftHalf.toStoredOrientation(SourceOrientation.Rotated(90)))
        assertEquals(CropRect(0.5f, 0f, 1f, 1f), leftHalf.toStoredOrientation(SourceOrientation.Rotated(180)))
        // At 270 the mapping is (1-b, l, 1-t, r), which turns the left half into (0, 0, 1, 0.5).
        assertEquals(CropRect(0f, 0f, 1f, 0.5f), leftHalf.toStoredOrientation(SourceOrientation.Rotated(270)))
        assertEquals(CropRect(0.5f, 0f, 1f, 1f), leftHalf.toStoredOrientation(SourceOrientation.Mirrored))
        assertEquals(
            listOf(false, true, false, true, false),
            listOf(SourceOrientation.Upright, SourceOrientation.Rotated(90), SourceOrientation.Rotated(180),
                SourceOrientation.Rotated(270), SourceOrientation.Mirrored).map { it.swapsDimensions() },
        )
    }

    @Test
    fun samplingAndBoundedSizes() {
        // The expected values fit a power-of-two divisor that keeps the long edge at or above the
        // target: 4000/4 = 1000 meets 1000, but 1001 only allows 4000/2.
        assertEquals(4, sampleSizeFor(4000, 3000, 1000))
        assertEquals(2, sampleSizeFor(4000, 3000, 1001))
        assertEquals(1, sampleSizeFor(4000, 3000, 0))
        assertEquals(1000 to 750, boundedSize(4000, 3000, 1000))
        // A 10000x1 image scaled to 2048 would have a short edge of about 0.2, and the expected
        // result keeps it at 1.
        assertEquals(2048 to 1, boundedSize(10000, 1, 2048))
        assertEquals(300 to 200, boundedSize(300, 200, 1000))
    }

    @Test
    fun fileAndAlbumNamesAreSafe() {
        assertEquals("Foto.webp", safeFileName("../../Foto.JPG", "image", ".WEBP"))
        // Everything before the backslash is dropped, and each of `<`, `>`, `:` and the control
        // character becomes an underscore.
        assertEquals("b_c__d_e.jpg", safeFileName("a\\b<c>:d\u0001e", "image", "jpg"))
        // ".2024" is not treated as an extension, so the mime extension is appended after it.
        assertEquals("Holiday.2024.jpg", safeFileName("Holiday.2024", "image", "jpg"))
        assertEquals("kept.png", safeFileName("  ..  ", "kept", "png"))
        // The 255-character cap includes the ".webp" extension.
        assertEquals(255, safeFileName("x".repeat(300), "image", "webp").length)
        assertEquals("Trips_2024", safeAlbumName("  Trips/2024. ", "Welralor"))
        assertEquals(100, safeAlbumName("x".repeat(150), "Welralor").length)
        assertEquals("Welralor", safeAlbumName("...", "Welralor"))
    }

    @Test
    fun kindAndTransparencyFromMimeType() {
        assertEquals(
            listOf(MediaKind.Image, MediaKind.Video, MediaKind.Unknown, MediaKind.Unknown),
            listOf(" Image/PNG", "video/mp4", "application/pdf", null).map(::kindOf),
        )
        assertEquals(
            listOf(true, true, true, false, false),
            listOf("image/PNG", "image/webp", "image/gif", "image/jpeg", null).map(::keepsTransparency),
        )
    }

    @Test
    fun qualitySearchBisectsTheBandLeft() {
        fun probes(vararg p: Pair<Int, Long>) = p.map { QualityProbe(it.first, it.second) }
        assertEquals(95, nextQuality(1000, emptyList()))
        // After 95 overshoots, the expected next probe is 67; once 67 fits, the next is 81, the
        // midpoint of 67 and 95.
        assertEquals(67, nextQuality(1000, probes(95 to 2000)))
        assertEquals(81, nextQuality(1000, probes(95 to 2000, 67 to 900)))
        // Under a step left between 74 (fits) and 77 (over), or nothing left: done.
        assertNull(nextQuality(1000, probes(95 to 2000, 67 to 900, 81 to 1100, 74 to 950, 77 to 1050)))
        // If the first probe at 95 already fits, no further probe is expected.
        assertNull(nextQuality(1000, probes(95 to 900)))
        // The test expects no further probe once 40 also overshoots.
        assertNull(nextQuality(1000, probes(95 to 2000, 40 to 1500)))
        assertNull(nextQuality(1000, probes(95 to 2000, 67 to 1500), maxAttempts = 2))
        assertNull(nextQuality(0, emptyList()))
        // A size exactly equal to the budget counts as fitting, and the highest fitting quality,
        // 81, beats 67.
        assertEquals(QualityProbe(81, 1000), bestUnderBudget(1000, probes(95 to 2000, 67 to 900, 81 to 1000)))
        assertNull(bestUnderBudget(1000, probes(95 to 2000)))
    }

    @Test
    fun longEdgeShrinksByQuartersUntilTheFloorOrStepLimit() {
        // 1280 loses a quarter to give 960; 400 and a step count of MAX_SHRINK_STEPS both end the
        // shrinking.
        assertEquals(960, nextLongEdge(1280, 0))
        assertNull(nextLongEdge(400, 0))
        assertNull(nextLongEdge(2048, MAX_SHRINK_STEPS))
    }
}
