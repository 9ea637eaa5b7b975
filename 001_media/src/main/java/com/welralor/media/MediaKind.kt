package com.welralor.media

/**
 * What a piece of media is. Unknown means: not safely supported.
 */
public enum class MediaKind { Image, Video, Unknown }
