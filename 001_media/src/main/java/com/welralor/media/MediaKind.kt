package com.welralor.media

import java.util.Locale

/**
 * What a piece of media is. Unknown means: not safely supported.
 */
public enum class MediaKind { Image, Video, Unknown }

/** Classifies by MIME type. */
public fun kindOf(mimeType: String?): MediaKind {
    // Null and blank become "", which matches neither prefix and gives Unknown. Trimming and
    // lowercasing make " Image/PNG" an Image.
    val type = mimeType?.trim()?.lowercase(Locale.ROOT).orEmpty()
    return when {
        type.startsWith("image/") -> MediaKind.Image
        type.startsWith("video/") -> MediaKind.Video
        else -> MediaKind.Unknown
    }
}

/** Formats that can represent transparency, where a flat matte is an
 *  export decision rather than an automatic one. */
public fun keepsTransparency(mimeType: String?): Boolean =
    when (mimeType?.trim()?.lowercase(Locale.ROOT)) {
        "image/png", "image/webp", "image/gif" -> true
        else -> false
    }
