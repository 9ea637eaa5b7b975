package com.welralor.media.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.welralor.media.CropRect
import com.welralor.media.lockAspect
import com.welralor.media.sanitised
import kotlin.math.min
import kotlin.math.roundToInt

/** Radius around a corner handle within which a touch grabs it. */
private val HANDLE_TOUCH_TARGET = 48.dp

/** Length of each arm of the L displayed at a corner. */
private val HANDLE_ARM = 22.dp

/** Stroke widths for the overlay lines. */
private val HANDLE_STROKE = 3.dp
private val BORDER_STROKE = 1.dp

/**
 * Draws [bitmap] fit inside this composable at its original aspect and lets the user drag the
 * [rect] window. The supplied [rect] is never mutated here; [onRectChange] fires once per drag
 * step with the updated [CropRect].
 *
 * @param aspect if set, the window keeps this width:height ratio while resizing.
 */
@Composable
fun CropSurface(
    bitmap: Bitmap,
    rect: CropRect,
    onRectChange: (CropRect) -> Unit,
    modifier: Modifier = Modifier,
    aspect: Float? = null,
) {
    // Keyed on bitmap, so the conversion runs only when the bitmap changes.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    CropSurface(image, bitmap.width, bitmap.height, rect, onRectChange, modifier, aspect)
}

@Composable
private fun CropSurface(
    image: ImageBitmap,
    imageWidth: Int,
    imageHeight: Int,
    crop: CropRect,
    onCropChange: (CropRect) -> Unit,
    modifier: Modifier,
    aspect: Float?,
) {
    val touchTargetPx = with(LocalDensity.current) { HANDLE_TOUCH_TARGET.toPx() }
    val armPx = with(LocalDensity.current) { HANDLE_ARM.toPx() }
    val strokePx = with(LocalDensity.current) { HANDLE_STROKE.toPx() }
    val borderPx = with(LocalDensity.current) { BORDER_STROKE.toPx() }

    // The grip being dragged. Hit-tested once at gesture start and held thereafter, so the
    // grip does not flip from resize to move partway through a drag.
    var activeGrip by remember { mutableStateOf<Grip?>(null) }
    // Working crop for the current gesture. Gestures outlive recompositions, so they must not
    // capture [crop] directly: a second step arriving before recomposition would otherwise
    // start from the stale value and discard the first step.
    var workingCrop by remember { mutableStateOf(crop) }
    // The pointerInput block is not keyed on the crop, so it reads the latest value through this
    // state instead of restarting and cancelling a drag each time the caller passes a new rect.
    val currentCrop by rememberUpdatedState(crop)
    val currentOnCropChange by rememberUpdatedState(onCropChange)

    Canvas(
        modifier = modifier.pointerInput(imageWidth, imageHeight, aspect) {
            detectDragGestures(
                onDragStart = { start ->
                    val frame = imageFrame(size.width.toFloat(), size.height.toFloat(), imageWidth, imageHeight)
                    workingCrop = currentCrop.sanitised()
                    activeGrip = gripFor(start, workingCrop, frame, touchTargetPx)
                },
                onDragEnd = { activeGrip = null },
                onDragCancel = { activeGrip = null },
                onDrag = { change, dragAmount ->
                    change.consume()
                    val grip = activeGrip ?: return@detectDragGestures
                    val frame = imageFrame(size.width.toFloat(), size.height.toFloat(), imageWidth, imageHeight)
                    if (frame.width <= 0f || frame.height <= 0f) return@detectDragGestures

                    val delta = Offset(dragAmount.x / frame.width, dragAmount.y / frame.height)
                    workingCrop = grip.applyTo(workingCrop, delta, imageWidth, imageHeight, aspect)
                    currentOnCropChange(workingCrop)
                },
            )
        },
    ) {
        val frame = imageFrame(size.width, size.height, imageWidth, imageHeight)
        drawImage(
            image = image,
            dstOffset = IntOffset(frame.left.roundToInt(), frame.top.roundToInt()),
            dstSize = IntSize(frame.width.roundToInt(), frame.height.roundToInt()),
        )

        // This draws the caller's rect, not workingCrop, so the window moves only once the caller
        // passes the updated rect back.
        val window = crop.sanitised().toCanvas(frame)
        drawScrim(frame, window)
        drawThirdsAndBorder(window, borderPx)
        drawHandles(window, armPx, strokePx)
    }
}

/** The largest rect of the [imageWidth]x[imageHeight] image that fits the canvas, centred. */
private fun imageFrame(
    canvasWidth: Float,
    canvasHeight: Float,
    imageWidth: Int,
    imageHeight: Int,
): Rect {
    // A zero image dimension would divide by zero, so the whole canvas is used.
    if (imageWidth <= 0 || imageHeight <= 0) return Rect(0f, 0f, canvasWidth, canvasHeight)

    // The smaller scale fits both axes. A 1000x800 canvas with a 4000x3000 image gives scale 0.25,
    // a 1000x750 frame and top 25.
    val scale = min(canvasWidth / imageWidth, canvasHeight / imageHeight)
    val width = imageWidth * scale
    val height = imageHeight * scale
    val left = (canvasWidth - width) / 2f
    val top = (canvasHeight - height) / 2f
    return Rect(left, top, left + width, top + height)
}

/** The crop window in canvas coordinates. */
private fun CropRect.toCanvas(frame: Rect): Rect = Rect(
    left = frame.left + left * frame.width,
    top = frame.top + top * frame.height,
    right = frame.left + right * frame.width,
    bottom = frame.top + bottom * frame.height,
)

/** Keeps the window's size, moving its origin by a normalised [delta], clamped to bounds. */
internal fun CropRect.translatedBy(delta: Offset): CropRect {
    // The delta is clamped so the window stays inside 0..1. With left 0.1 and delta -0.3, dx is
    // -0.1. coerceIn throws if -left exceeds 1 - right, which happens when the window is wider
    // than the image.
    val dx = delta.x.coerceIn(-left, 1f - right)
    val dy = delta.y.coerceIn(-top, 1f - bottom)
    return CropRect(left + dx, top + dy, right + dx, bottom + dy).sanitised()
}

/**
 * Re-cuts the window's height to make it land on [aspect] with its width unchanged, keeping the
 * edge opposite the held corner in place. If the result leaves the image vertically, the window
 * is fitted with [lockAspect] instead.
 */
fun CropRect.anchoredToAspect(
    grip: Grip,
    sourceWidth: Int,
    sourceHeight: Int,
    aspect: Float,
): CropRect {
    // Zero source sizes or a non-positive or non-finite aspect would produce infinite or NaN
    // heights, so the window is returned unchanged.
    if (sourceWidth <= 0 || sourceHeight <= 0 || aspect <= 0f || aspect.isInfinite() || aspect.isNaN()) {
        return this
    }
    val width = width * sourceWidth
    // Pixel width over the aspect gives pixel height, normalised by the source height. With a
    // 4000x3000 source, width 0.5 and aspect 16/9: 2000 px wide, 1125 px tall, so height 0.375.
    val height = (width / aspect) / sourceHeight
    val anchored = when (grip) {
        Grip.TopLeft, Grip.TopRight -> copy(top = bottom - height)
        Grip.BottomLeft, Grip.BottomRight -> copy(bottom = top + height)
        Grip.Body -> this
    }
    // The height depends only on the frozen width and the fixed aspect, so it can push the
    // window past the top or bottom of the image.
    return if (anchored.top < 0f || anchored.bottom > 1f) lockAspect(sourceWidth, sourceHeight, aspect) else anchored.sanitised()
}

/** The handle within [touchTargetPx] of [point], or the body if inside the window, else null. */
private fun gripFor(point: Offset, crop: CropRect, frame: Rect, touchTargetPx: Float): Grip? {
    val window = crop.toCanvas(frame)
    val corners = listOf(
        Grip.TopLeft to Offset(window.left, window.top),
        Grip.TopRight to Offset(window.right, window.top),
        Grip.BottomLeft to Offset(window.left, window.bottom),
        Grip.BottomRight to Offset(window.right, window.bottom),
    )
    // Only the nearest corner is tested, so when corners overlap on a small window the closest one
    // wins.
    corners.minByOrNull { (point - it.second).getDistance() }
        ?.takeIf { (point - it.second).getDistance() <= touchTargetPx }
        ?.let { return it.first }

    // Corners take precedence over the body.
    return Grip.Body.takeIf { window.contains(point) }
}

private fun DrawScope.drawScrim(frame: Rect, window: Rect) {
    val scrim = Color.Black.copy(alpha = 0.55f)
    // The top and bottom bands span the full width, and the side bands cover only the window's
    // height, so no area is darkened twice.
    drawRect(scrim, Offset(frame.left, frame.top), Size(frame.width, window.top - frame.top))
    drawRect(scrim, Offset(frame.left, window.bottom), Size(frame.width, frame.bottom - window.bottom))
    drawRect(scrim, Offset(frame.left, window.top), Size(window.left - frame.left, window.height))
    drawRect(scrim, Offset(window.right, window.top), Size(frame.right - window.right, window.height))
}

private fun DrawScope.drawThirdsAndBorder(window: Rect, strokePx: Float) {
    val grid = Color.White.copy(alpha = 0.35f)
    for (i in 1..2) {
        val x = window.left + window.width * i / 3f
        val y = window.top + window.height * i / 3f
        drawLine(grid, Offset(x, window.top), Offset(x, window.bottom), strokeWidth = strokePx)
        drawLine(grid, Offset(window.left, y), Offset(window.right, y), strokeWidth = strokePx)
    }
    drawRect(
        color = Color.White.copy(alpha = 0.9f),
        topLeft = Offset(window.left, window.top),
        size = Size(window.width, window.height),
        style = Stroke(width = strokePx),
    )
}

private fun DrawScope.drawHandles(window: Rect, armPx: Float, strokePx: Float) {
    val color = Color.White
    fun corner(at: Offset, dx: Float, dy: Float) {
        drawLine(color, at, Offset(at.x + dx * armPx, at.y), strokeWidth = strokePx)
        drawLine(color, at, Offset(at.x, at.y + dy * armPx), strokeWidth = strokePx)
    }
    corner(Offset(window.left, window.top), 1f, 1f)
    // Negative signs point the arms inward from the right and bottom edges.
    corner(Offset(window.right, window.top), -1f, 1f)
    corner(Offset(window.left, window.bottom), 1f, -1f)
    corner(Offset(window.right, window.bottom), -1f, -1f)
}
