package com.welralor.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picks the encoder for a bitmap and the container that goes with it.
 */
fun encodingFor(bitmap: Bitmap, sourceMimeType: String, qualityMatters: Boolean): Encoding =
    if (keepsTransparency(sourceMimeType) && bitmap.hasAlpha()) {
        // Quality changes WEBP's size, which the byte-budget search depends on. PNG ignores
        // quality, so it suits only the fixed-quality path.
        if (qualityMatters) Encoding(Bitmap.CompressFormat.WEBP, "image/webp", "webp")
        else Encoding(Bitmap.CompressFormat.PNG, "image/png", "png")
    } else {
        // Without transparency to keep, JPEG is used.
        Encoding(Bitmap.CompressFormat.JPEG, "image/jpeg", "jpg")
    }

/**
 * Writes a bitmap to a file, returning whether a usable file was produced.
 *
 * Any failure is logged, the partial file is deleted and false is returned.
 */
fun writeBitmap(bitmap: Bitmap, file: File, encoding: Encoding, quality: Int): Boolean =
    try {
        // use closes the stream even if compress throws. compress's own result becomes the return
        // value.
        file.outputStream().use { bitmap.compress(encoding.format, quality, it) }
    } catch (error: Throwable) {
        Log.w(TAG, "could not write ${file.name}", error)
        runCatching { file.delete() }
        false
    }

/**
 * Re-encodes the image at [uri] to fit [budget] on the IO dispatcher, returning null when it
 * cannot be decoded or written.
 */
suspend fun compressToFile(context: Context, uri: Uri, budget: SizeBudget): MediaFile? =
    withContext(Dispatchers.IO) {
        // A failed probe does not stop compression, because the type only steers the format
        // choice.
        val sourceMimeType = probeUri(context, uri)?.mimeType ?: ""
        when (budget) {
            is SizeBudget.LongEdge -> encodeOnce(context, uri, sourceMimeType, budget)
            is SizeBudget.MaxBytes -> searchForBudget(context, uri, sourceMimeType, budget)
        }
    }

/**
 * Re-encodes an image once at [SizeBudget.LongEdge.pixels] and the fixed quality it names.
 *
 * This is a single attempt with no retry.
 */
private suspend fun encodeOnce(
    context: Context,
    uri: Uri,
    sourceMimeType: String,
    budget: SizeBudget.LongEdge,
): MediaFile? {
    val bitmap = decodeBounded(context, uri, budget.pixels) ?: return null
    val encoding = encodingFor(bitmap, sourceMimeType, qualityMatters = false)
    val target = Workspace.newCacheFile(context, "shrink_", encoding.extension)
    val written = writeBitmap(bitmap, target, encoding, budget.quality)
    val width = bitmap.width
    val height = bitmap.height
    // Recycled before the write result is checked, so the memory is freed on failure as well.
    bitmap.recycle()
    if (!written) return null
    return MediaFile(target, Workspace.contentUri(context, target), encoding.mimeType, width, height)
}

/**
 * Searches long edges from [SizeBudget.MaxBytes.startLongEdge] down, and at each one the
 * highest quality whose file fits [SizeBudget.MaxBytes.bytes].
 */
private suspend fun searchForBudget(
    context: Context,
    uri: Uri,
    sourceMimeType: String,
    budget: SizeBudget.MaxBytes,
): MediaFile? {
    // Only moves to the next long edge when no quality at this one fits the budget.
    var longEdge: Int? = budget.startLongEdge
    var step = 0
    while (longEdge != null) {
        // A decode failure at any size ends the whole search instead of trying a smaller edge.
        val bitmap = decodeBounded(context, uri, longEdge) ?: return null

        val encoding = encodingFor(bitmap, sourceMimeType, qualityMatters = true)

        // Each attempt is written to a scratch file first; only a fitting result is copied
        // to its own file, so the best quality is kept without encoding it a second time.
        val scratch = Workspace.newCacheFile(context, "attempt_", encoding.extension)
        // A new fit file is created for each long edge and deleted if nothing at that edge fits.
        val saved = Workspace.newCacheFile(context, "fit_", encoding.extension)

        val measured = mutableListOf<QualityProbe>()
        var bestQuality: Int? = null
        while (true) {
            // Every probe so far is passed in to choose the next quality. The loop ends only when
            // this returns null or a write fails.
            val quality = nextQuality(budget.bytes, measured) ?: break
            // A failed write stops this edge's search but keeps any fit already saved.
            if (!writeBitmap(bitmap, scratch, encoding, quality)) break
            val bytes = scratch.length()
            measured += QualityProbe(quality, bytes)
            // With a 200000 B budget, q80 at 190000 B is kept, and a later q90 at 230000 B is not.
            if (bytes <= budget.bytes && (bestQuality == null || quality > bestQuality)) {
                // bestQuality advances only when the copy succeeds.
                if (runCatching { scratch.copyTo(saved, overwrite = true) }.isSuccess) {
                    bestQuality = quality
                }
            }
        }

        // Read before recycle, since the bitmap is not touched after it.
        val width = bitmap.width
        val height = bitmap.height
        bitmap.recycle()
        // The scratch file is only needed during the search, never after it.
        runCatching { scratch.delete() }

        val quality = bestQuality
        if (quality != null) {
            Log.d(
                TAG,
                "met ${budget.bytes} B at quality $quality, ${width}x$height, ${measured.size} encodes"
            )
            return MediaFile(saved, Workspace.contentUri(context, saved), encoding.mimeType, width, height)
        }

        // Nothing at this size fit the budget, so its result is not worth keeping.
        runCatching { saved.delete() }
        // A null edge from nextLongEdge ends the search and gives the null result below.
        longEdge = nextLongEdge(longEdge, step)
        step++
    }

    Log.w(TAG, "could not get $uri under ${budget.bytes} B at any usable size")
    return null
}
