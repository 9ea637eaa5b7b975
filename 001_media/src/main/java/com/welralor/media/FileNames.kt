package com.welralor.media

import java.util.Locale

/** Extensions stripped from a foreign source name before it is reused. */
private val KNOWN_EXTENSIONS =
    setOf(
        "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif",
        "mp4", "3gp", "mkv", "webm", "mov", "avi",
    )

/** Characters illegal in at least one supported file backend, or unsafe as-is. */
private val FORBIDDEN_CHARS = charArrayOf('/', '\\', ':', '*', '?', '"', '<', '>', '|')

/**
 * Reduces a raw, potentially hostile name to a safe, single-component
 * file name ending in `.[extension]`.
 *
 * MINIMAL POLICY — deliberate:
 * - only the final path component is kept (`../../x` → `x`); no
 *   traversal, no absolute paths;
 * - characters `< > : " / \ | ? *` and ASCII control characters
 *   collapse to `_`;
 * - surrounding whitespace and dots are trimmed and the result is
 *   length-bounded — the fallback covers the empty case;
 * - a KNOWN foreign extension is stripped so the enforced one does not
 *   become `Foto.jpg.webp`. Unknown tails keep their bytes: a name like
 *   `Holiday.2024` stays `Holiday.2024`.
 *
 * Deliberately NOT normalized: case, Unicode, and transliteration.
 */
public fun safeFileName(
    raw: String?,
    fallback: String,
    extension: String,
): String {
    // Extension is normalised first: ".JPG" becomes "jpg".
    val ext = extension.removePrefix(".").lowercase(Locale.ROOT)
    // Path separators must be cut before forbidden characters are replaced, or "a/b" would become
    // "a_b" instead of "b". Dots are trimmed after extension stripping, so "x..jpg" ends as "x".
    val base =
        raw
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.let(::stripKnownExtension)
            ?.map { if (it.isForbiddenInName()) '_' else it }
            ?.joinToString("")
            ?.trim()
            ?.trim('.')
            ?.takeIf { it.isNotEmpty() }
            ?: fallback
    // Keep the whole name, dot and extension included, within 255 characters.
    val room = 255 - ext.length - 1
    // Leaves room for the dot and extension: with "webp" the base keeps at most 250 characters.
    val trimmed = if (base.length > room) base.take(room) else base
    return "$trimmed.$ext"
}

/** Drops a known media/image extension; unknown tails keep their bytes. */
private fun stripKnownExtension(name: String): String {
    val dot = name.lastIndexOf('.')
    // dot == 0 keeps names like ".jpg" whole, so they are not emptied here.
    if (dot <= 0) return name
    val tail = name.substring(dot + 1).lowercase(Locale.ROOT)
    return if (tail in KNOWN_EXTENSIONS) name.substring(0, dot) else name
}

/**
 * Code points below space are the ASCII control characters 0–31.
 */
private fun Char.isForbiddenInName(): Boolean = this < ' ' || this in FORBIDDEN_CHARS

/**
 * Sanitizes an album label for use as a single, safe directory name.
 * Path separators, control characters and filesystem-illegal characters
 * (`/ \ : * ? " < > |`) are replaced with `_`. Leading and trailing
 * spaces/dots are trimmed, the result is capped at 100 characters, and
 * an empty result falls back to [fallback].
 */
public fun safeAlbumName(
    raw: String?,
    fallback: String,
): String =
    raw
        ?.map { if (it.isForbiddenInName()) '_' else it }
        ?.joinToString("")
        ?.trim()
        ?.trim('.')
        ?.take(100)
        ?.takeIf { it.isNotEmpty() }
        ?: fallback
