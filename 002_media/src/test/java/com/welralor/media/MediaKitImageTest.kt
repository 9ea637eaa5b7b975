/*
 * Exercises MediaKit's image and video calls on real encoded pixels. Every input is written into
 * the workspace cache directory and passed to MediaKit through its FileProvider content URI. Test
 * images are four coloured quadrants, optionally given an EXIF orientation. Crop and load results
 * are checked by sampling colours, while compression results are checked by size and mime type.
 * Videos are faked by registering metadata and a frame with Robolectric's MediaMetadataRetriever
 * shadow for the URI's data source.
 */
package com.welralor.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * Native graphics mode gives real bitmap encoding, decoding and getPixel results, which the colour
 * checks depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaKitImageTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val kit by lazy { MediaKit(context) }

    @Before
    fun setUp() = dropFileProviderCache()

    /** Red top-left, green top-right, blue bottom-left, white bottom-right. */
    private fun quadrants(w: Int, h: Int, alpha: Int = 255): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            val colours = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)
            colours.forEachIndexed { i, c ->
                val x = (i % 2) * w / 2f
                val y = (i / 2) * h / 2f
                // The alpha is applied to every quadrant, so alpha 128 gives a half-transparent
                // image for the format checks.
                canvas.drawRect(x, y, x + w / 2f, y + h / 2f, Paint().apply { color = c; this.alpha = alpha })
            }
        }

    /**
     * Quality 90 and JPEG by default; the PNG and WEBP_LOSSY formats are passed in explicitly
     * where needed.
     */
    private fun Bitmap.encoded(format: CompressFormat = CompressFormat.JPEG): ByteArray =
        ByteArrayOutputStream().also { compress(format, 90, it) }.toByteArray()

    /**
     * The file goes under the given name in the cache directory, replacing any earlier file with
     * that name.
     */
    private fun share(name: String, bytes: ByteArray, orientation: Int? = null): Uri {
        val file = File(Workspace.cacheDir(context), name).apply { writeBytes(bytes) }
        if (orientation != null) {
            // The orientation tag is written into the already encoded file, so the pixels stay in
            // stored order and only the tag changes.
            ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        }
        return Workspace.contentUri(context, file)
    }

    /**
     * Every call writes to "p.jpg", so an earlier URI from this helper now reads the newest bytes.
     */
    private fun jpeg(w: Int, h: Int, orientation: Int? = null) = share("p.jpg", quadrants(w, h).encoded(), orientation)

    private fun video(): Uri {
        // These four bytes are not a playable video; everything MediaKit reads comes from the
        // shadow metadata and frame.
        val uri = share("clip.mp4", byteArrayOf(0, 0, 0, 24))
        val source = DataSource.toDataSource(context, uri)
        mapOf(
            METADATA_KEY_HAS_VIDEO to "yes", METADATA_KEY_VIDEO_WIDTH to "640", METADATA_KEY_VIDEO_HEIGHT to "480",
            METADATA_KEY_DURATION to "3000", METADATA_KEY_HAS_AUDIO to "yes", METADATA_KEY_VIDEO_ROTATION to "90",
        ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        // The frame is registered at time 1 for the same data source as the metadata.
        ShadowMediaMetadataRetriever.addFrame(source, 1, quadrants(640, 480))
        return uri
    }

    private fun colourAt(bitmap: Bitmap, fx: Float, fy: Float) =
        bitmap.getPixel((bitmap.width * fx).toInt(), (bitmap.height * fy).toInt())

    /**
     * Each colour channel may differ by less than 40 to allow for JPEG artefacts; alpha is not
     * compared.
     */
    private fun assertColour(expected: Int, actual: Int) =
        assertTrue("expected ${Integer.toHexString(expected)}, was ${Integer.toHexString(actual)}",
            listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) < 40 })

    /**
     * Decoding the output file directly checks the stored pixels independently of MediaKit.
     */
    private fun decode(file: MediaFile) = android.graphics.BitmapFactory.decodeFile(file.file.path)

    @Test
    fun probeReadsImagesVideosAndRejectsOtherBytes() = runBlocking {
        val plain = kit.probe(jpeg(300, 200)) as MediaItem.Image
        assertEquals("image/jpeg", plain.mimeType)
        // The display name and size come from the shared file itself.
        assertEquals("p.jpg", plain.displayName)
        assertEquals(File(Workspace.cacheDir(context), "p.jpg").length(), plain.sizeBytes)
        assertEquals(300 to 200, plain.width to plain.height)
        assertEquals(SourceOrientation.Upright to false, plain.orientation to plain.isAnimated)

        val turned = kit.probe(jpeg(300, 200, ExifInterface.ORIENTATION_ROTATE_90)) as MediaItem.Image
        // A ROTATE_90 tag on a 300x200 file is expected to report an upright size of 200x300.
        assertEquals(200 to 300, turned.width to turned.height)
        assertEquals(SourceOrientation.Rotated(90), turned.orientation)

        val webp = kit.probe(share("a.webp", quadrants(8, 8).encoded(CompressFormat.WEBP_LOSSY))) as MediaItem.Image
        assertTrue(webp.isAnimated)

        val clip = kit.probe(video()) as MediaItem.Video
        // With rotation metadata of 90, the 640x480 video is expected as 480 wide and 640 high.
        assertEquals(listOf<Any>("video/mp4", 480, 640, 3000L, true), listOf(clip.mimeType, clip.width, clip.height, clip.durationMs, clip.hasAudio))

        // Bytes that are neither an image nor a video give null rather than an item.
        assertNull(kit.probe(share("junk.bin", "not media".toByteArray())))
    }

    @Test
    fun loadBoundsTheLongEdgeOnBothDecoders() = runBlocking {
        val big = jpeg(4000, 3000)
        val loaded = kit.load(big, longEdge = 1000)!!
        assertEquals(1000 to 750, loaded.width to loaded.height)
        // An image already inside the bound is returned at its own size, not enlarged.
        assertEquals(120 to 90, kit.load(jpeg(120, 90), longEdge = 1000)!!.let { it.width to it.height })

        // Below API 28 the BitmapFactory path samples, scales and applies EXIF itself.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try {
            val old = kit.load(jpeg(400, 300, ExifInterface.ORIENTATION_ROTATE_90), longEdge = 100)!!
            // Upright, the image is 300x400; scaling its long edge to 100 gives 75x100, and the
            // stored top-left red quadrant now sits at the top right.
            assertEquals(75 to 100, old.width to old.height)
            assertColour(Color.RED, colourAt(old, 0.75f, 0.25f))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun thumbnailOfImageAndVideoFrame() = runBlocking {
        val image = kit.thumbnail(jpeg(1024, 768))!!
        // With no longEdge given, the expected image long edge is 512.
        assertEquals(512 to 384, image.width to image.height)
        val frame = kit.thumbnail(video(), longEdge = 320)!!
        assertEquals(320 to 240, frame.width to frame.height)
        // Sixteen zero bytes decode as neither kind, so there is no thumbnail.
        assertNull(kit.thumbnail(share("junk.bin", ByteArray(16))))
    }

    @Test
    fun cropCutsTheUprightRegionOnBothPaths() = runBlocking {
        val topRight = CropRect(0.5f, 0f, 1f, 0.5f)
        val upright = kit.crop(jpeg(400, 300), topRight)!!
        // The top-right quarter of 400x300 is 200x150 and is green.
        assertEquals(listOf<Any>("image/jpeg", 200, 150), listOf(upright.mimeType, upright.width, upright.height))
        // The output is shared through the workspace FileProvider, like the inputs.
        assertEquals(upright.uri, Workspace.contentUri(context, upright.file))
        assertColour(Color.GREEN, colourAt(decode(upright), 0.5f, 0.5f))

        // Stored top-left (red) is upright top-right after a quarter turn (region decode) or a mirror (in memory).
        val turned = kit.crop(jpeg(400, 300, ExifInterface.ORIENTATION_ROTATE_90), topRight)!!
        // The upright frame is 300x400, so the top-right quarter is 150x200.
        assertEquals(150 to 200, turned.width to turned.height)
        assertColour(Color.RED, colourAt(decode(turned), 0.5f, 0.5f))
        val mirrored = kit.crop(jpeg(400, 300, ExifInterface.ORIENTATION_FLIP_HORIZONTAL), topRight, longEdge = 100)!!
        // The 200x150 region is scaled to a long edge of 100, giving 100x75.
        assertEquals(100 to 75, mirrored.width to mirrored.height)
        assertColour(Color.RED, colourAt(decode(mirrored), 0.5f, 0.5f))

        // Cropping is for images only, so a video gives null.
        assertNull(kit.crop(video(), topRight))
    }

    private fun workspaceNames() = Workspace.cacheDir(context).list()!!.toSet()

    @Test
    fun compressMeetsLongEdgeAndByteBudgets() = runBlocking {
        val photo = jpeg(1600, 1200)
        val shrunk = kit.compress(photo, SizeBudget.LongEdge(800))!!
        assertEquals(listOf<Any>("image/jpeg", 800, 600), listOf(shrunk.mimeType, shrunk.width, shrunk.height))
        // Decoding the written file confirms that the reported width matches the stored pixels.
        assertEquals(800, decode(shrunk).width)

        val loose = kit.compress(photo, SizeBudget.MaxBytes(1_000_000))!!
        // A budget that the full-size encode already meets keeps all 1600 pixels.
        assertEquals(1600, loose.width)
        // No quality fits 8 KB at 1600 or 1536 pixels; the third long edge, 1152, does.
        val tight = kit.compress(photo, SizeBudget.MaxBytes(8_000))!!
        assertEquals(1152 to 864, tight.width to tight.height)
        assertTrue(tight.sizeBytes in 1..8_000)

        val before = workspaceNames()
        assertNull(kit.compress(photo, SizeBudget.MaxBytes(10)))
        // An unreachable budget returns null and adds no files to the cache directory.
        assertEquals(before, workspaceNames())

        val clear = share("a.png", quadrants(64, 48, alpha = 128).encoded(CompressFormat.PNG))
        // Both expected outputs keep alpha: a long-edge budget keeps PNG, while a byte budget
        // gives WebP.
        assertEquals("image/png", kit.compress(clear, SizeBudget.LongEdge(32))!!.mimeType)
        assertEquals("image/webp", kit.compress(clear, SizeBudget.MaxBytes(100_000))!!.mimeType)
    }

    @Test
    fun keepCopiesExactBytesUnderTheProvider() = runBlocking {
        val photo = jpeg(64, 48)
        val kept = kit.keep(photo)!!
        assertArrayEquals(File(Workspace.cacheDir(context), "p.jpg").readBytes(), kept.file.readBytes())
        assertEquals(Workspace.keptDir(context), kept.file.parentFile)
        // The kept name is a run of digits, an underscore, and the source's display name.
        assertTrue(kept.file.name.matches(Regex("\\d+_p\\.jpg")))
        // The mime type is matched without regard to case, heif maps to heic, and an unknown type
        // falls back to jpg.
        assertEquals(listOf("png", "heic", "mp4", "jpg"), listOf("IMAGE/PNG", "image/heif", "video/quicktime", "text/plain").map(::extensionFor))
        assertEquals("content", kept.uri.scheme)
        assertEquals(Workspace.authority(context), kept.uri.authority)
        // Reading through the content URI returns the same bytes, so the kept file is reachable
        // under the workspace authority.
        assertArrayEquals(kept.file.readBytes(), context.contentResolver.openInputStream(kept.uri)!!.readBytes())

        val missing = Workspace.contentUri(context, File(Workspace.cacheDir(context), "gone.jpg"))
        assertNull(kit.keep(missing))
        // The failed keep for a missing file leaves only the earlier kept copy.
        assertEquals(1, Workspace.keptDir(context).list()!!.size)
    }
}
