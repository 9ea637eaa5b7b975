/*
 * Subclasses FileProvider without adding any behaviour; all sharing logic is inherited.
 */
package com.welralor.media

import androidx.core.content.FileProvider

class MediaFileProvider : FileProvider()
