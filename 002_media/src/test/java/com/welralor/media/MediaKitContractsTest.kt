/*
 * Runs MediaKit's picker, camera, gallery and workspace calls against Robolectric, with
 * FakeMediaStore registered under the MediaStore authority in place of the device's media
 * provider. FakeMediaStore keeps rows in memory and their bytes in files named after each row id.
 * Its two refuse flags let a test make the next insert or file open fail. Before each test,
 * FileProvider's static cache is cleared so that content URIs resolve inside that test's
 * directories.
 */
package com.welralor.media

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** FileProvider caches its roots per authority; every Robolectric test gets a new data dir. */
fun dropFileProviderCache() = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    .let { (it.get(null) as MutableMap<*, *>).clear() }

/** The device's MediaStore for the tests: keeps rows and their bytes; can refuse an insert or a write. */
class FakeMediaStore : ContentProvider() {
    /**
     * Rows are keyed by the id handed out at insert; update merges new values into a row and
     * delete removes it.
     */
    val rows = mutableMapOf<Long, ContentValues>()
    /**
     * The IS_PENDING value as first inserted, kept apart from the row so that later updates can be
     * compared with it.
     */
    val pendingAtInsert = mutableMapOf<Long, Int?>()
    var refuseInsert = false
    var refuseWrite = false
    /**
     * Ids start at 1 and only increase, so a deleted row's id is never handed out again.
     */
    private var lastId = 0L

    /**
     * A row's bytes live in the app's filesDir and are keyed only by the id parsed from the URI.
     */
    private fun fileOf(uri: Uri) = File(context!!.filesDir, "media_${ContentUris.parseId(uri)}")

    fun bytes(uri: Uri) = fileOf(uri).readBytes()

    override fun onCreate() = true

    /**
     * Returning null is how a refused insert is reported to the resolver's caller; the values are
     * copied, so the row does not follow later changes to the caller's object.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (refuseInsert) return null
        val id = ++lastId
        rows[id] = ContentValues(values)
        pendingAtInsert[id] = values?.getAsInteger(Media.IS_PENDING)
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * An unknown id returns 0 rows updated instead of creating a row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[ContentUris.parseId(uri)]?.putAll(values) ?: return 0
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    /**
     * refuseWrite fails before any file is opened, which simulates an insert that succeeds and a
     * write that then fails.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (refuseWrite) throw FileNotFoundException("no space")
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Lookups are not supported, so any query from MediaKit gets no cursor.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class MediaKitContractsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own MediaKit, built on first
     * use after setUp.
     */
    private val kit by lazy { MediaKit(context) }

    @Before
    fun setUp() = dropFileProviderCache()

    @Test
    fun pickIntentsAndResults() {
        val pick = kit.pickContract()
        val images = pick.createIntent(context, PickRequest(PickKind.Images))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, images.action)
        assertEquals("image/*", images.type)
        // A single-item image request carries no maximum extra.
        assertFalse(images.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
        assertEquals("video/*", pick.createIntent(context, PickRequest(PickKind.Video)).type)
        val any = pick.createIntent(context, PickRequest(PickKind.ImagesAndVideo))
        // Mixed images and video use the picker action with no mime type set.
        assertEquals(MediaStore.ACTION_PICK_IMAGES to null, any.action to any.type)
        val many = pick.createIntent(context, PickRequest(PickKind.Images, maxItems = 5))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, many.action)
        assertEquals(5, many.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))

        val a = Uri.parse("content://media/picker/0/1")
        val b = Uri.parse("content://media/picker/0/2")
        // One result arrives through the intent's data, and several arrive through clipData in
        // clip order.
        assertEquals(listOf(a), pick.parseResult(Activity.RESULT_OK, Intent().setData(a)))
        val clip = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) }
        assertEquals(listOf(a, b), pick.parseResult(Activity.RESULT_OK, Intent().apply { clipData = clip }))
        // A cancelled result yields an empty list even when data is present, and so does a missing
        // intent.
        assertEquals(emptyList<Uri>(), pick.parseResult(Activity.RESULT_CANCELED, Intent().setData(a)))
        assertEquals(emptyList<Uri>(), pick.parseResult(Activity.RESULT_OK, null))
    }

    /**
     * The file names in the cache directory that carry the `capture_` prefix.
     */
    private fun captures() = Workspace.cacheDir(context).list()!!.filter { it.startsWith("capture_") }

    @Test
    fun captureHandsOutTheFilledFileOnce() {
        val capture = kit.captureContract()
        fun Intent.output() = getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val intent = capture.createIntent(context, Unit)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        val output = intent.output()
        assertEquals(Workspace.authority(context), output.authority)
        val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Both read and write grants must be set on the intent for the camera app to write into
        // the URI.
        assertEquals(grants, intent.flags and grants)
        // The camera app writes through the granted URI.
        context.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        assertEquals(output, capture.parseResult(Activity.RESULT_OK, null))
        // The filled capture is handed out once; asking again returns null.
        assertNull(capture.parseResult(Activity.RESULT_OK, null))
        val kept = captures()

        val cancelled = capture.createIntent(context, Unit).output()
        context.contentResolver.openOutputStream(cancelled)!!.use { it.write(1) }
        assertNull(capture.parseResult(Activity.RESULT_CANCELED, null))
        val empty = capture.createIntent(context, Unit).output()
        context.contentResolver.openOutputStream(empty)!!.close()
        assertNull(capture.parseResult(Activity.RESULT_OK, null))
        // The cancelled capture and the empty capture leave no extra `capture_` files behind.
        assertEquals(kept, captures())
    }

    /**
     * The three bytes are not a real JPEG; they only matter for the byte-for-byte copy checks.
     */
    private fun shot(): MediaFile {
        val file = Workspace.newCacheFile(context, "shot_", "jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        return MediaFile(file, Workspace.contentUri(context, file), "image/jpeg", 1, 1)
    }

    @Test
    fun saveToGalleryPublishesAPendingRowThenItsBytes() = runBlocking {
        // Registering under MediaStore.AUTHORITY routes MediaKit's resolver calls to this fake.
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val file = shot()
        val uri = kit.saveToGallery(file, album = "Trips/2024", displayName = "Beach: day 1")!!
        val row = store.rows[ContentUris.parseId(uri)]!!
        // The colon in the display name becomes an underscore, and ".jpg" is added from the
        // image/jpeg mime type.
        assertEquals("Beach_ day 1.jpg", row.getAsString(Media.DISPLAY_NAME))
        assertEquals("image/jpeg", row.getAsString(Media.MIME_TYPE))
        assertEquals("Pictures/Trips_2024", row.getAsString(Media.RELATIVE_PATH))
        // The row is inserted with IS_PENDING 1 and ends at 0 once its bytes are written.
        assertEquals(1 to 0, store.pendingAtInsert[ContentUris.parseId(uri)] to row.getAsInteger(Media.IS_PENDING))
        assertArrayEquals(file.file.readBytes(), store.bytes(uri))

        val named = kit.saveToGallery(file, album = "Trips")!!
        // Without a display name, the expected name is the album, a space, 8 digits, an underscore
        // and 6 digits.
        assertTrue(store.rows[ContentUris.parseId(named)]!!.getAsString(Media.DISPLAY_NAME).matches(Regex("Trips \\d{8}_\\d{6}\\.jpg")))

        store.refuseWrite = true
        val before = store.rows.keys.toSet()
        assertNull(kit.saveToGallery(file, album = "Trips"))
        // The row inserted before the failed write does not remain in the store.
        assertEquals(before, store.rows.keys)
        store.refuseInsert = true
        assertNull(kit.saveToGallery(file, album = "Trips"))
    }

    @Test
    fun saveToGalleryBelowQCopiesIntoPictures() = runBlocking {
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // SDK 28 is below Q, where the expected save is a file copy into the public Pictures
        // directory plus a row whose DATA points at it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            assertTrue(kit.needsLegacyStoragePermission())
            val uri = kit.saveToGallery(shot(), album = "Trips", displayName = "beach")!!
            @Suppress("DEPRECATION")
            val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trips/beach.jpg")
            assertArrayEquals(byteArrayOf(9, 8, 7), target.readBytes())
            @Suppress("DEPRECATION")
            assertEquals(target.absolutePath, store.rows[ContentUris.parseId(uri)]!!.getAsString(Media.DATA))
        } finally {
            // Restored in finally so that a failed assertion cannot leave the lowered level in
            // place for the rest of this test.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun clearWorkspaceDropsCacheAndKeepsKeptFiles() = runBlocking {
        shot()
        val kept = Workspace.newKeptFile(context, "kept.jpg").apply { writeText("keep") }
        kit.clearWorkspace()
        // Clearing removes everything in the cache directory, including the shot file, while files
        // made with newKeptFile stay.
        assertEquals(0, Workspace.cacheDir(context).list()!!.size)
        assertTrue(kept.exists())
        assertFalse(kit.needsLegacyStoragePermission())
    }
}
