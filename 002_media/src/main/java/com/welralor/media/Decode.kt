package com.welralor.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decode a still image at [uri] to a sized [Bitmap], using at most
 * [longEdge] on its longest side. Null when the bytes are not an image
 * or cannot be read. Suspend and main-safe.
 */
suspend fun decodeBounded(context: Context, uri: Uri, longEdge: Int): Bitmap? =
    withContext(Dispatchers.IO) {
        // ImageDecoder exists only from API 28; older devices use the two-pass factory path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            decodeWithImageDecoder(context, uri, longEdge)
        } else {
            decodeWithBitmapFactory(context, uri, longEdge)
        }
    }

private fun decodeWithImageDecoder(context: Context, uri: Uri, longEdge: Int): Bitmap? =
    runCatching {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            // Decode into a software buffer; mutability is not requested.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = false

            val (w, h) = boundedSize(info.size.width, info.size.height, longEdge)
            // Only set a target size when it differs from the source size.
            if (w != info.size.width || h != info.size.height) {
                decoder.setTargetSize(w, h)
            }
        }
    }.onFailure { Log.w(TAG, "ImageDecoder could not read $uri", it) }.getOrNull()

private fun decodeWithBitmapFactory(context: Context, uri: Uri, longEdge: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Bounds and pixels are decoded from two separate streams, because the first is consumed and
    // closed by the bounds pass and cannot be rewound.
    val stream = runCatching { context.contentResolver.openInputStream(uri) }.getOrNull() ?: return null
    runCatching {
        stream.use { BitmapFactory.decodeStream(it, null, bounds) }
    }
    // A failed or non-image bounds pass leaves the sizes at zero or below, so this covers
    // unreadable input as well.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, longEdge)
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    val sampled = runCatching {
        // Opens a fresh stream for the pixel pass; a null stream or failed decode yields null.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull() ?: return null

    // The factory only decodes in power-of-two steps, so it usually
    // overshoots the requested size; finish the job exactly, then honour
    // the EXIF orientation this path never reads on its own.
    val resized = sampled.scaledTo(longEdge)
    return resized.uprighted(readOrientation(context, uri))
}

/** Scale this bitmap so its longest edge is at most [longEdge], keeping aspect. */
fun Bitmap.scaledTo(longEdge: Int): Bitmap {
    val current = maxOf(width, height)
    // A limit of zero or less means no limit, and a bitmap already within the limit is returned
    // untouched.
    if (longEdge <= 0 || current <= longEdge) return this
    val (w, h) = boundedSize(width, height, longEdge)
    val scaled = Bitmap.createScaledBitmap(this, w, h, true)
    // The scaler can hand back the same instance, so recycle only a distinct result.
    if (scaled !== this) recycle()
    return scaled
}

/** Apply an EXIF [orientation], recycling the original if it changes. */
fun Bitmap.uprighted(orientation: SourceOrientation): Bitmap {
    val matrix = when (orientation) {
        SourceOrientation.Upright -> return this
        is SourceOrientation.Rotated -> Matrix().apply { postRotate(orientation.degrees.toFloat()) }
        SourceOrientation.Mirrored -> Matrix().apply { postScale(-1f, 1f) }
    }
    // If the transform fails, the unrotated original is returned rather than losing the image.
    return runCatching {
        Bitmap.createBitmap(this, 0, 0, width, height, matrix, true).also {
            if (it !== this) recycle()
        }
    }.getOrDefault(this)
}

/**
 * A small, single-frame preview of the media at [uri]. Null when there is
 * nothing renderable. Suspend and main-safe.
 */
suspend fun decodeThumbnail(context: Context, uri: Uri, longEdge: Int): Bitmap? =
    withContext(Dispatchers.IO) {
        when (probeUri(context, uri)) {
            is MediaItem.Image -> decodeBounded(context, uri, longEdge)
            is MediaItem.Video -> videoFrame(context, uri, longEdge)
            null -> null
        }
    }

private fun videoFrame(context: Context, uri: Uri, longEdge: Int): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        // Take the default frame and scale it down.
        retriever.frameAtTime?.scaledTo(longEdge)
    } catch (error: Exception) {
        Log.w(TAG, "no frame from $uri", error)
        null
    } finally {
        // A failing release is ignored so it cannot replace the frame or the null being returned.
        runCatching { retriever.release() }
    }
}
