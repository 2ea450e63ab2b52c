/*
 * Registers itself under MediaStore.AUTHORITY so the app's content-resolver calls in Robolectric
 * tests reach one in-memory SQLite table, files. addImage and addVideo write a real file and
 * insert its row, and query narrows images-uri requests to media_type 1. Writes other than insert
 * change nothing.
 */
package app.gallery

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The device's MediaStore for tests: one files table; the images uri sees the images only. */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // create(null) makes an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, mime_type TEXT, media_type INTEGER, date_added INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // For the images uri with selection "bucket_display_name=?", the where clause is
        // "(bucket_display_name=?) AND media_type=1"; the brackets keep an OR in the caller's
        // selection inside the filter. No selection on another uri gives null, meaning every row.
        val where = listOfNotNull(selection?.let { "($it)" }, "media_type=1".takeIf { "images" in uri.pathSegments })
        return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null }, args, null, null, sort)
    }

    /**
     * Every uri inserts into the same table and gets back the uri with the new row id appended.
     */
    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert("files", null, values))
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun install() = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)

        /** Writes a real JPEG of the given size and lists it in the MediaStore under the album. */
        fun addImage(album: String, name: String, width: Int, height: Int, added: Long): File {
            val context = RuntimeEnvironment.getApplication()
            val file = File(context.filesDir, "$album-$name.jpg")
            // A real encoded JPEG, so code that decodes it sees the given width and height.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put("_data", file.path); put("bucket_display_name", album); put("mime_type", "image/jpeg")
                put("media_type", 1); put("date_added", added)
            })
            return file
        }

        fun addVideo(album: String, name: String, added: Long): File {
            val context = RuntimeEnvironment.getApplication()
            val file = File(context.filesDir, "$album-$name.mp4").apply { writeBytes(ByteArray(64)) }
            // media_type 3 keeps this row out of images-uri queries but not out of the files uri.
            context.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put("_data", file.path); put("bucket_display_name", album); put("mime_type", "video/mp4")
                put("media_type", 3); put("date_added", added)
            })
            return file
        }
    }
}
