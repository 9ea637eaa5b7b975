package com.welralor.media

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun defaultGalleryName(album: String): String {
    // Locale.US keeps ASCII digits on any device locale; two saves in the same second get the same
    // name.
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    return "${safeAlbumName(album, "Welralor")} $stamp"
}

/**
 * Unlisted types fall back by kind: video to mp4, everything else to jpg.
 */
internal fun extensionFor(mimeType: String): String = when (mimeType.lowercase()) {
    "image/png" -> "png"
    "image/webp" -> "webp"
    "image/heic", "image/heif" -> "heic"
    "image/gif" -> "gif"
    "video/mp4" -> "mp4"
    "video/webm" -> "webm"
    "video/3gpp" -> "3gp"
    else -> if (kindOf(mimeType) == MediaKind.Video) "mp4" else "jpg"
}
