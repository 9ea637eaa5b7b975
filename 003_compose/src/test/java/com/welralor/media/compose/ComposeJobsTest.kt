/*
 * Drives the Compose side of the media kit inside a Robolectric ComponentActivity by setting
 * content and then acting on the resulting view. CropSurface is checked by drawing it and by
 * sending synthetic touch drags, with each rect it reports recorded in order. The picker and
 * capture launchers are grabbed from composition with SideEffect, invoked, and answered through
 * the shadow activity's result queue. The main looper is idled after each event so that
 * recomposition and layout run before the next assertion.
 */
package com.welralor.media.compose

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import com.welralor.media.CropRect
import com.welralor.media.MediaKit
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeJobsTest {
    /**
     * Created and set up on first use; JUnit gives each test a new instance and so a new activity.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    /**
     * The view that setContent placed under the content frame; it exists only after setContent has
     * run.
     */
    private val view: View get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Before
    fun dropFileProviderCache() {
        // Clears FileProvider's static root cache before each test so that capture URIs resolve
        // against this test's directories.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Runs queued main-thread work, so touches are handled and recomposition and layout finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The view point of a normalised image point; the 400x300 image is fitted and centred. */
    private fun at(x: Float, y: Float): Offset {
        // The fit scale keeps the whole image inside the view: a 1000x600 view gives min(2.5, 2) =
        // 2, an 800x600 image, and a 100-pixel horizontal margin on each side.
        val scale = min(view.width / 400f, view.height / 300f)
        return Offset((view.width - 400 * scale) / 2 + x * 400 * scale, (view.height - 300 * scale) / 2 + y * 300 * scale)
    }

    /**
     * A press, then evenly spaced moves, then a release, with times 16 ms apart so the gesture
     * reads as a drag.
     */
    private fun drag(from: Offset, by: Offset, steps: Int = 10) {
        val t0 = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int, p: Offset) {
            MotionEvent.obtain(t0, t0 + i * 16L, action, p.x, p.y, 0).also { view.dispatchTouchEvent(it) }.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN, 0, from)
        // Move i of n goes i/n of the way, so the last move lands exactly at from + by.
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, i, from + by * (i / steps.toFloat()))
        send(MotionEvent.ACTION_UP, steps + 1, from + by)
    }

    /**
     * A white 400x300 image starts with the centred half window; each reported change updates the
     * state, so the surface redraws from it, and is also appended to the returned list.
     */
    private fun cropSurface(aspect: Float? = null): MutableList<CropRect> {
        val changes = mutableListOf<CropRect>()
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        activity.setContent {
            var rect by remember { mutableStateOf(CropRect(0.25f, 0.25f, 0.75f, 0.75f)) }
            CropSurface(bitmap, rect, { rect = it; changes += it }, Modifier.fillMaxSize(), aspect)
        }
        idle()
        return changes
    }

    /**
     * A tolerance of 0.002 absorbs rounding from the view-to-image conversion.
     */
    private fun near(expected: Float, actual: Float) = assertEquals(expected, actual, 0.002f)

    @Test
    fun cropSurfaceDrawsScrimAndMovesOrResizesTheWindow() {
        val changes = cropSurface()
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(shot))
        val inside = at(0.5f, 0.5f)
        val outside = at(0.1f, 0.1f)
        assertEquals(Color.WHITE, shot.getPixel(inside.x.toInt(), inside.y.toInt()))
        // Outside the window, the white image is darkened by the scrim, so its red channel falls
        // below 150.
        assertTrue(Color.red(shot.getPixel(outside.x.toInt(), outside.y.toInt())) < 150)

        drag(at(0.5f, 0.5f), Offset(60f, 30f))
        val moved = changes.last()
        assertTrue(moved.left > 0.3f && moved.top > 0.3f)
        // Moving keeps the window at its 0.5 x 0.5 size.
        near(0.5f, moved.width)
        near(0.5f, moved.height)

        drag(at(moved.left, moved.top), Offset(-30f, -20f))
        val grown = changes.last()
        // Dragging the top-left corner grows the window up and to the left while the right and
        // bottom edges stay put.
        assertTrue(grown.left < moved.left && grown.top < moved.top)
        near(moved.right, grown.right)
        near(moved.bottom, grown.bottom)

        // Past the opposite corner and the image's edge: still an ordered rect inside the image.
        drag(at(grown.right, grown.bottom), Offset(-500f, -500f), steps = 20)
        val flipped = changes.last()
        // Even after a drag past the opposite corner and the image border, the result stays
        // ordered and within 0..1.
        assertTrue(0f <= flipped.left && flipped.left < flipped.right && flipped.right <= 1f)
        assertTrue(0f <= flipped.top && flipped.top < flipped.bottom && flipped.bottom <= 1f)
    }

    @Test
    fun cropSurfaceKeepsTheAspectInSourcePixels() {
        val changes = cropSurface(aspect = 1f)
        drag(at(0.75f, 0.75f), Offset(-40f, 0f))
        val square = changes.last()
        near(0.25f, square.left)
        near(0.25f, square.top)
        // Square means equal in source pixels, width*400 = height*300, not equal as fractions.
        near(square.width * 400, square.height * 300)
        // Dragging the bottom-right corner left 40 px keeps the top-left at 0.25 and shrinks the
        // window.
        assertTrue(square.width < 0.5f)
    }

    @Test
    fun mediaPickerLaunchesThePickerAndDeliversUris() {
        var picked: List<Uri>? = null
        var picker: MediaPicker? = null
        activity.setContent {
            val p = rememberMediaPicker(MediaKit(activity)) { picked = it }
            // SideEffect runs after composition, handing the remembered picker out to the test.
            SideEffect { picker = p }
        }
        idle()
        picker!!.video()
        assertEquals("video/*", shadowOf(activity).nextStartedActivityForResult.intent.type)
        picker!!.any(max = 3)
        // Each launch is taken from the shadow activity's queue in order, so the video launch is
        // consumed first.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
        assertEquals(3, started.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        val uri = Uri.parse("content://media/picker/0/7")
        // Answering the queued launch with a data URI delivers a single-item list to the callback.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertEquals(listOf(uri), picked)
    }

    @Test
    fun imageCaptureDeliversTheFilledFileOrNull() {
        val captured = mutableListOf<Uri?>()
        var capture: (() -> Unit)? = null
        activity.setContent {
            val c = rememberImageCapture(MediaKit(activity)) { captured += it }
            SideEffect { capture = c }
        }
        idle()
        capture!!()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Acts as the camera app, filling the output URI before the OK result.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        capture!!()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        // The filled capture arrives as its URI, and the cancelled second launch arrives as null.
        assertEquals(listOf(output, null), captured)
    }
}
