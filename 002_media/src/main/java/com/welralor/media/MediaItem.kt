/*
 * Describes a picked image or video as a URI plus metadata, split into two closed variants.
 */
package com.welralor.media

import android.net.Uri

/**
 * A handle to a picked file: a `content://` [uri] plus its metadata. Carries no bytes.
 */
sealed interface MediaItem {
    /**
     * Every variant supplies these six members, so callers can read them without checking the
     * type.
     */
    val uri: Uri
    val mimeType: String
    val displayName: String
    val sizeBytes: Long
    val width: Int
    val height: Int

    /**
     * Images add their source orientation and whether the picture is animated.
     */
    data class Image(
        override val uri: Uri,
        override val mimeType: String,
        override val displayName: String,
        override val sizeBytes: Long,
        override val width: Int,
        override val height: Int,
        val orientation: SourceOrientation,
        val isAnimated: Boolean,
    ) : MediaItem

    /**
     * Videos add duration in milliseconds and whether there is an audio track.
     */
    data class Video(
        override val uri: Uri,
        override val mimeType: String,
        override val displayName: String,
        override val sizeBytes: Long,
        override val width: Int,
        override val height: Int,
        val durationMs: Long,
        val hasAudio: Boolean,
    ) : MediaItem
}
