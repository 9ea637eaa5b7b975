/*
 * Turns a content URI into an identified MediaItem. probeUri reads the provider's MIME type and
 * its OpenableColumns name and size, then routes on kindOf to an image probe (bounds-only
 * BitmapFactory decode plus EXIF orientation) or a video probe (MediaMetadataRetriever). For an
 * Unknown kind it tries the video probe first and falls back to the image probe. Both probes
 * report display dimensions, swapping width and height for quarter-turn sources, and return null
 * when the content does not parse.
 */
package com.welralor.media

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** LogCat tag for all media logging. */
const val TAG = "WelralorMedia"

/** MIME types that may carry animation. */
private val ANIMATABLE_MIME = setOf("image/gif", "image/webp")

// region Probe

/**
 * Probes [uri] into an identified [MediaItem]: [BitmapFactory] bounds-only
 * decode + EXIF for images, [MediaMetadataRetriever] for videos. Runs on
 * [Dispatchers.IO]; returns `null` for content that is not processable media.
 */
suspend fun probeUri(context: Context, uri: Uri): MediaItem? = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    // A failing getType gives a null MIME type, and the probes then receive "" so that they can
    // fill in a type from the decoder or the retriever.
    val mime = runCatching { resolver.getType(uri) }.getOrNull()
    // Name and size are read once and passed unchanged to whichever probe runs.
    val (name, size) = openableColumns(context, uri)
    when (kindOf(mime)) {
        MediaKind.Image -> probeImage(context, uri, mime ?: "", name, size)
        MediaKind.Video -> probeVideo(context, uri, mime ?: "", name, size)
        MediaKind.Unknown ->
            // The provider reported no usable type — try the retriever
            // first, then fall back to the bitmap decoder.
            probeVideo(context, uri, mime ?: "", name, size)
                ?: probeImage(context, uri, mime ?: "", name, size)
    }
}

/** Bounds-only image probe; `null` when the stream does not decode as an image. */
private fun probeImage(
    context: Context,
    uri: Uri,
    mime: String,
    name: String,
    size: Long,
): MediaItem.Image? {
    // Bounds-only decoding fills outWidth, outHeight and outMimeType without allocating pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val input = runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()
    if (input == null) {
        Log.w(TAG, "no stream for $uri")
        return null
    }
    // Decode errors are swallowed, so failure shows up only as non-positive bounds on the next
    // line.
    runCatching { input.use { BitmapFactory.decodeStream(it, null, options) } }
    // For example, a text file leaves the bounds unset, so the probe returns null.
    if (options.outWidth <= 0 || options.outHeight <= 0) return null

    // EXIF is read through a second stream, because use has already closed the first one.
    val orientation = readOrientation(context, uri)
    // When the orientation swaps dimensions, a frame stored as 4000x3000 is reported as 3000x4000.
    val swap = orientation.swapsDimensions()
    // The provider's type wins, and the decoder's detected type fills it only when it is blank.
    val effectiveMime = mime.ifBlank { options.outMimeType ?: "" }
    return MediaItem.Image(
        uri = uri,
        mimeType = effectiveMime,
        displayName = name,
        sizeBytes = size,
        width = if (swap) options.outHeight else options.outWidth,
        height = if (swap) options.outWidth else options.outHeight,
        orientation = orientation,
        isAnimated = effectiveMime.lowercase(Locale.ROOT) in ANIMATABLE_MIME,
    )
}

/** Metadata-only video probe; `null` when the stream does not parse as video. */
private fun probeVideo(
    context: Context,
    uri: Uri,
    mime: String,
    name: String,
    size: Long,
): MediaItem.Video? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        // The retriever reports this flag as the string "yes", not as a boolean.
        val isVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
        val width = retriever.metaInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val height = retriever.metaInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull() ?: 0L
        // Missing keys read as 0, so audio-only files and still images fail this check and give
        // null.
        if (isVideo != "yes" || width <= 0 || height <= 0 || duration <= 0) {
            null
        } else {
            val rotation = retriever.metaInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            // Only exact quarter turns swap: 1920x1080 at rotation 90 becomes 1080x1920, while 180
            // keeps 1920x1080.
            val rotated = rotation == 90 || rotation == 270
            MediaItem.Video(
                uri = uri,
                mimeType = mime.ifBlank {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: ""
                },
                displayName = name,
                sizeBytes = size,
                width = if (rotated) height else width,
                height = if (rotated) width else height,
                durationMs = duration,
                hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes",
            )
        }
    } catch (e: Exception) {
        // setDataSource throws on non-media content, and catching it returns null so that the
        // Unknown path can try the image probe.
        Log.d(TAG, "not a video: $uri (${e.javaClass.simpleName})")
        null
    } finally {
        // The retriever is released on every path, and a failure while releasing is ignored.
        runCatching { retriever.release() }
    }
}

/**
 * A missing or non-numeric value becomes 0, which the callers treat as absent.
 */
private fun MediaMetadataRetriever.metaInt(key: Int): Int =
    extractMetadata(key)?.toIntOrNull() ?: 0

/** EXIF orientation of [uri] as a [SourceOrientation]. */
fun readOrientation(context: Context, uri: Uri): SourceOrientation {
    // Any failure, such as no stream or unreadable EXIF, falls back to ORIENTATION_NORMAL.
    val tag = runCatching {
        context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    return when (tag) {
        ExifInterface.ORIENTATION_ROTATE_90 -> SourceOrientation.Rotated(90)
        ExifInterface.ORIENTATION_ROTATE_180 -> SourceOrientation.Rotated(180)
        ExifInterface.ORIENTATION_ROTATE_270 -> SourceOrientation.Rotated(270)
        // All four mirroring tags collapse into Mirrored, which keeps no angle.
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
        ExifInterface.ORIENTATION_FLIP_VERTICAL,
        ExifInterface.ORIENTATION_TRANSPOSE,
        ExifInterface.ORIENTATION_TRANSVERSE,
        -> SourceOrientation.Mirrored
        else -> SourceOrientation.Upright
    }
}

/** Display name + byte size from the provider's OpenableColumns (best effort). */
fun openableColumns(context: Context, uri: Uri): Pair<String, Long> {
    val fromProvider = runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                // Columns are read by index in projection order: 0 is the name and 1 is the size.
                val name = if (cursor.isNull(0)) null else cursor.getString(0)
                // -1 marks an unknown size, the same value used when the query fails.
                val size = if (cursor.isNull(1)) -1L else cursor.getLong(1)
                name to size
            }
        }
    }.getOrNull()
    // A segment "docs/photo.jpg" yields "photo.jpg", and a null or blank segment yields "media".
    val fallbackName = (uri.lastPathSegment ?: "").substringAfterLast('/').ifBlank { "media" }
    // Name and size fall back separately, so a null provider name still keeps the provider's size.
    return (fromProvider?.first ?: fallbackName) to (fromProvider?.second ?: -1L)
}

// endregion
