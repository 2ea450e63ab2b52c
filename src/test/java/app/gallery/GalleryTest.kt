/*
 * Runs the gallery end to end under Robolectric. Each test fills FakeMediaStore, opens a screen
 * through Gallery.Builder from a plain caller activity, builds every next activity from the intent
 * the previous one started, drives the views with clicks and checks what the Builder's listener
 * received. Started activities are never launched on their own, so startNext is the step that
 * moves between screens, and waitUntil polls for work finished off the main thread. Gallery.config
 * and the current album are shared between tests, so setUp and builder reset them first.
 */
package app.gallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.gallery.local.CachedMediaSource
import app.media.model.MediaItem
import app.media.permission.PermissionHelper
import com.rallavik.multimedia.presentation.activities.AlbumDetailsActivity
import com.rallavik.multimedia.presentation.activities.AlbumsActivity
import com.rallavik.multimedia.presentation.activities.ViewerActivity
import com.rallavik.multimedia.presentation.editor.EditImageActivity
import com.rallavik.multimedia.presentation.fragments.FragmentPhoto
import com.rallavik.multimedia.presentation.ui.TouchImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import java.io.File

/**
 * NATIVE graphics gives real bitmap encoding and decoding, which the thumbnail and crop size
 * checks need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {

    /**
     * One entry per listener call, holding the list delivered.
     */
    private val received = ArrayList<ArrayList<MediaItem>>()
    private lateinit var caller: Activity

    @Before
    fun setUp() {
        FakeMediaStore.install()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        caller = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Gallery.config is shared state, so every field a test may change is set back here.
        Gallery.config.apply { type = -1; showVideos = true; enableWatermark = false; selectedPhotos = ArrayList() }
    }

    /** The caller's Builder, as the messenger screens make it; the previous test's album is forgotten. */
    private fun builder(type: Int) = Gallery.Builder(caller).setType(type).setTitle("Multimedia")
        .setListener { received.add(it) }.also { CachedMediaSource.instance.clearCurrentAlbum() }

    /**
     * Up to 300 rounds of draining the main looper and sleeping 20 ms, about six seconds, before
     * failing; the sleep lets background loads finish.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * nextStartedActivity removes the intent it returns, so successive calls walk the started
     * screens in order; the class name check fails at once when the wrong screen opened.
     */
    private inline fun <reified A : Activity> startNext(from: Activity): A {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    /**
     * Laying out at an exact 480 by 2000 px creates the view holders that row() then looks up; for
     * a row outside that area the holder is null and row() throws.
     */
    private fun RecyclerView.rowsShown(): Int {
        waitUntil { adapter != null && adapter!!.itemCount > 0 }
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
        return adapter!!.itemCount
    }

    private fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun albumsFromTheMediaStoreAreListedWithTheirCounts() {
        FakeMediaStore.addImage("Camera", "a", 40, 30, 1)
        FakeMediaStore.addImage("Camera", "b", 40, 30, 2)
        FakeMediaStore.addImage("Screenshots", "c", 40, 30, 3)

        builder(1).openAlbums()
        val albums = startNext<AlbumsActivity>(caller)
        val grid = albums.findViewById<RecyclerView>(Ids.recyclerView)

        assertEquals(2, grid.rowsShown())
        // Read as a map so that the order of the albums does not matter.
        val shown = (0..1).associate { grid.row(it).findViewById<TextView>(Ids.tv_name).text.toString() to grid.row(it).findViewById<TextView>(Ids.tv_number).text.toString() }
        assertEquals(mapOf("Camera" to "2", "Screenshots" to "1"), shown)
        assertEquals(View.GONE, albums.findViewById<View>(Ids.placeholderTextView).visibility)
    }

    @Test
    fun anEmptyMediaStoreShowsThePlaceholder() {
        // With no rows at all, openImages still reaches AlbumsActivity, whose placeholder turns
        // visible once loading ends.
        builder(0).openImages()
        val albums = startNext<AlbumsActivity>(caller)
        waitUntil { albums.findViewById<View>(Ids.placeholderTextView).visibility == View.VISIBLE }
    }

    @Test
    fun thePickedItemsReachTheCallersListener() {
        // Added with date_added 1, 2 and 3, so the album lists c, b, a.
        val first = FakeMediaStore.addImage("Camera", "a", 40, 30, 1)
        val second = FakeMediaStore.addImage("Camera", "b", 40, 30, 2)
        FakeMediaStore.addImage("Camera", "c", 40, 30, 3)

        builder(1).openAlbums()
        val albums = startNext<AlbumsActivity>(caller)
        albums.findViewById<RecyclerView>(Ids.recyclerView).apply { rowsShown(); row(0).performClick() }
        val details = startNext<AlbumDetailsActivity>(albums)
        val grid = details.findViewById<RecyclerView>(Ids.recyclerView)
        assertEquals(3, grid.rowsShown())
        // newest first: row 1 is "b", row 2 is "a"; a long press starts the multi-select, a tap adds
        grid.row(1).performLongClick()
        grid.row(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The long-pressed row shows its check mark only after the posted updates run.
        assertEquals(View.VISIBLE, grid.row(1).findViewById<View>(Ids.checkSelect).visibility)
        // the action mode's Ok confirms the selection and opens the viewer
        details.findViewById<View>(Ids.forward_multimedia).performClick()
        val viewer = startNext<ViewerActivity>(details)
        // the strip beside Add shows both pictures at their 64 dp
        shadowOf(Looper.getMainLooper()).idle()
        val thumbs = viewer.findViewById<ViewGroup>(com.app.gallery.R.id.container)
        // 64 dp in pixels at this test's display density.
        val side = (64 * viewer.resources.displayMetrics.density).toInt()
        assertEquals(listOf(side to side, side to side), (0 until thumbs.childCount).map { thumbs.getChildAt(it).run { width to height } })

        viewer.findViewById<View>(com.app.gallery.R.id.fab).performClick()

        // Compared as a set, since the order of the two picks is not checked; the outer list shows
        // a single delivery.
        assertEquals(listOf(setOf(second.path, first.path)), received.map { list -> list.map { it.path }.toSet() })
        assertEquals(listOf("image", "image"), received[0].map { it.title })
        assertTrue(viewer.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).resultCode)
    }

    @Test
    fun openImagesPicksOnePhotoWithAPlainTapAndLeavesVideosOut() {
        // Three rows with the video added first; the deleted picture keeps its row but loses its
        // file.
        FakeMediaStore.addVideo("Camera", "clip", 1)
        val photo = FakeMediaStore.addImage("Camera", "a", 40, 30, 2)
        val gone = FakeMediaStore.addImage("Camera", "deleted", 40, 30, 3)
        gone.delete()

        // showVideos is true, yet openImages leaves the video out, so the grid shows the deleted
        // picture (newest) and then the photo.
        builder(0).setShowVideos(true).openImages()
        val albums = startNext<AlbumsActivity>(caller)
        albums.findViewById<RecyclerView>(Ids.recyclerView).apply { rowsShown(); row(0).performClick() }
        val details = startNext<AlbumDetailsActivity>(albums)
        val grid = details.findViewById<RecyclerView>(Ids.recyclerView)
        assertEquals(2, grid.rowsShown())
        grid.row(0).performClick()  // the deleted file is refused
        // peekNextStartedActivity leaves the queue as it was.
        assertEquals(null, shadowOf(details).peekNextStartedActivity())
        grid.row(1).performClick()
        startNext<ViewerActivity>(details).findViewById<View>(com.app.gallery.R.id.fab).performClick()

        assertEquals(listOf(photo.path), received.single().map { it.path })
    }

    @Test
    fun aRefusedStoragePermissionIsReportedAsDenied() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A rationale to show is the case this test expects onDenied for, not onDeniedBySystem.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        val denied = ArrayList<String>()
        val helper = PermissionHelper(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        helper.requestPermissions(object : PermissionHelper.PermissionCallback {
            override fun onGranted() = fail("not granted")
            override fun onDenied(deniedPermissions: Array<String>) { denied += deniedPermissions }
            override fun onFinished() {}
            override fun onDeniedBySystem() = fail("the user was asked")
        })
        // The result is fed straight in, with request code 100 and a denial.
        helper.onRequestPermissionsResult(100, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), denied)
    }

    @Test
    fun theViewerShowsThePhotoAndTheCropComesBackSquare() {
        // A 60x40 picture, whose centred square crop is 40x40.
        val photo = FakeMediaStore.addImage("Camera", "wide", 60, 40, 1)
        builder(2).setSelectedPhotos(arrayListOf(MediaItem(1, photo.path, ""))).openViewer()
        val viewer = startNext<ViewerActivity>(caller)

        val page = viewer.supportFragmentManager.fragments.filterIsInstance<FragmentPhoto>().single()
        val image = page.requireView().findViewById<TouchImageView>(Ids.imgDisplay)
        assertEquals(View.VISIBLE, image.visibility)
        waitUntil { image.drawable != null }
        assertEquals(1, viewer.findViewById<ViewPager>(com.app.gallery.R.id.image_view_pager).adapter!!.count)

        viewer.onOptionsItemSelected(RoboMenuItem(com.app.gallery.R.id.edit_file_multimedia))
        val request = shadowOf(viewer).nextStartedActivityForResult
        // The viewer opens the editor for a result with request code 545.
        assertEquals(545, request.requestCode)
        val editor = Robolectric.buildActivity(EditImageActivity::class.java, request.intent).setup().get()
        // The crop runs inside the click, so the editor has finished and set its result when the
        // click returns.
        editor.findViewById<View>(Ids.buttonDone).performClick()

        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        val cropped = shadowOf(editor).resultIntent.getStringExtra("file_path")!!
        // inJustDecodeBounds reads only the size from the file.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { File(cropped).inputStream().use { s -> BitmapFactory.decodeStream(s, null, it) } }
        assertEquals(40 to 40, size.outWidth to size.outHeight)

        // The editor's result is handed back to the viewer, and the crop's path is what the
        // listener then gets.
        shadowOf(viewer).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("file_path", cropped))
        viewer.findViewById<View>(com.app.gallery.R.id.fab).performClick()
        assertEquals(cropped, received.single().single().path)
        assertTrue(File(cropped).exists())
    }
}
