package com.welralor.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Crops [uri] to [rect] and writes the result into the app cache, returning a
 * [MediaFile] for it.
 *
 * [rect] is expressed in the upright frame; when region-decoding it is mapped
 * into the stored frame and the decoded region is turned upright again.
 *
 * [longEdge] caps the largest side of the result.
 * Non-image URIs are rejected.
 */
suspend fun cropToFile(
    context: Context,
    uri: Uri,
    rect: CropRect,
    longEdge: Int,
): MediaFile? = withContext(Dispatchers.IO) {
    val item = probeUri(context, uri)
    if (item !is MediaItem.Image) {
        Log.w(TAG, "cannot crop a non-image: $uri")
        return@withContext null
    }

    // 1) Decode the cropped region, falling back to cropping an in-memory
    //    bitmap when the region decode yields nothing.
    val cropped = decodeRegion(context, uri, rect, item, longEdge)
        ?: cropInMemory(context, uri, rect, longEdge)
        ?: return@withContext null

    // 2) Write to the cache.
    val enc = encodingFor(cropped, item.mimeType, qualityMatters = false)
    val out = Workspace.newCacheFile(context, "crop_", enc.extension)
    val ok = writeBitmap(cropped, out, enc, quality = 92)
    // Size is read before recycle(); the bitmap must not be used after it is recycled.
    val w = cropped.width
    val h = cropped.height
    cropped.recycle()
    if (!ok) return@withContext null

    MediaFile(out, Workspace.contentUri(context, out), enc.mimeType, w, h)
}

/**
 * Region-decodes the crop straight out of the source so the whole frame is
 * never held in memory. Returns null to let [cropInMemory] handle it
 * (mirrored sources, unknown dimensions, or sources the decoder rejects).
 */
private fun decodeRegion(
    context: Context,
    uri: Uri,
    rect: CropRect,
    item: MediaItem.Image,
    longEdge: Int,
): Bitmap? {
    // Mirrored sources are left to the in-memory path.
    if (item.orientation == SourceOrientation.Mirrored) return null
    val swap = item.orientation.swapsDimensions()
    // The item's width and height are upright, so a dimension-swapping orientation swaps them back
    // to the stored frame.
    val storedW = if (swap) item.height else item.width
    val storedH = if (swap) item.width else item.height
    if (storedW <= 0 || storedH <= 0) return null

    val storedRect = rect.toStoredOrientation(item.orientation)
    val px = storedRect.toPixels(storedW, storedH)

    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val decoder = BitmapRegionDecoder.newInstance(input, false) ?: return null
            try {
                val opts = BitmapFactory.Options().apply {
                    // Sampling is chosen from the region's size, not the full image, so only the
                    // crop is decoded at reduced resolution.
                    inSampleSize = sampleSizeFor(px.width, px.height, longEdge)
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                val region = decoder.decodeRegion(Rect(px.left, px.top, px.right, px.bottom), opts)
                    ?: return null
                val uprighted = region.uprighted(item.orientation)
                // Finish the downscale to the exact cap after sampled decoding.
                uprighted.scaledTo(longEdge)
            } finally {
                // The decoder is released on every exit, including the early null returns and
                // exceptions.
                decoder.recycle()
            }
        }
    }.onFailure { Log.d(TAG, "no region decode for $uri, falling back", it) }.getOrNull()
}

private suspend fun cropInMemory(
    context: Context,
    uri: Uri,
    rect: CropRect,
    longEdge: Int,
): Bitmap? {
    // Decode bound: twice the target long edge, at least 2048; 0 when longEdge is not positive.
    val decodeCap = if (longEdge <= 0) 0 else maxOf(longEdge * 2, 2048)
    // With longEdge 600 the bound is 2048; with 1500 it is 3000.
    val source = decodeBounded(context, uri, decodeCap) ?: return null
    // The crop is mapped against the decoded size, so it holds whatever bound the decode applied.
    val px = rect.toPixels(source.width, source.height)
    return runCatching {
        val cropped = Bitmap.createBitmap(source, px.left, px.top, px.width, px.height)
        // createBitmap may hand back the source itself when the crop covers the whole bitmap, so
        // recycling it then would free the result too.
        if (cropped != source) source.recycle()
        cropped.scaledTo(longEdge)
    }.onFailure {
        Log.w(TAG, "in-memory crop failed for $uri", it)
        source.recycle()
    }.getOrNull()
}
