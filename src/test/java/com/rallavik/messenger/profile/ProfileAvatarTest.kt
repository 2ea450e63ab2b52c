/*
 * Exercises the three entries of ProfileActivity's avatar menu and checks each outcome from the
 * other side. choose() taps the avatar and a menu entry. The test then plays the camera or walks
 * the gallery screens by building them from the intents the profile starts. avatarColour() fetches
 * alice's vCard over a second connection as bob and samples its middle pixel, and near() compares
 * that pixel with a tolerance because JPEG encoding shifts colours. Every test starts from a
 * freshly built, signed-in profile with the storage flag cleared, and the bob connection made
 * lazily by avatarColour() is closed after it.
 */
package com.rallavik.messenger.profile

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.gallery.FakeMediaStore
import app.gallery.Ids
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.FullStorageActivity
import com.rallavik.messenger.profile.presentation.activities.ProfileActivity
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.multimedia.presentation.activities.AlbumDetailsActivity
import com.rallavik.multimedia.presentation.activities.AlbumsActivity
import com.rallavik.multimedia.presentation.activities.ViewerActivity
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The avatar menu of ProfileActivity: a camera photo (confirmed in the gallery viewer), a photo
 * picked in the gallery, or the plain placeholder goes into alice's vCard on prosody, where bob
 * reads it; a photo the server did not take is reported as failed. FullStorageActivity, once closed, turns the camera off: taking a photo then shows the storage notice, whose OK opens the gallery.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileAvatarTest {
    private lateinit var profile: ProfileActivity
    /**
     * Null until avatarColour() first needs it; one connection then serves every later call in the
     * same test.
     */
    private var bob: XMPPTCPConnection? = null

    @Before
    fun open() {
        ContactsTestKit.signIn("alice", 5)
        // Clears the storage flag before the profile is built, so the camera entry starts out
        // offered; the last test turns the camera off through FullStorageActivity and clears the
        // flag again at its end.
        GeneralPreferences.setStorage(false)
        profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    }

    @After
    fun close() {
        // Tests that never sampled the vCard leave bob null, so nothing is closed.
        bob?.disconnect()
    }

    /** Taps the avatar and picks entry [which] of its menu (0 take, 1 pick, 2 remove). */
    private fun choose(which: Int) {
        // After the tap, the menu is the newest dialog; clicking its list item by position and id
        // is what a user's pick does.
        profile.findViewById<View>(R.id.profileAvatarView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
    }

    /** The middle pixel of the avatar in alice's vCard, as bob loads it from prosody. */
    private fun avatarColour(): Int? {
        val connection = bob ?: SignedIn.smack("bob").also { bob = it }
        // A vCard without an avatar yields null, as do bytes that do not decode, so waitFor can
        // keep polling until a picture arrives.
        val bytes = VCardManager.getInstanceFor(connection).loadVCard(JidCreate.entityBareFrom("alice@xmpp-service")).avatar ?: return null
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Sampling the centre keeps edges out of the check; for a 64x48 image the pixel at (32,
        // 24) is read.
        return image.getPixel(image.width / 2, image.height / 2)
    }

    /**
     * True only when every channel is less than 24 away, and never for null. For example, a JPEG
     * blue read back as (3, 2, 250) differs from (0, 0, 255) by 3, 2 and 5 and passes.
     */
    private fun near(colour: Int?, expected: Int) = colour != null &&
            Math.abs(Color.red(colour) - Color.red(expected)) < 24 && Math.abs(Color.green(colour) - Color.green(expected)) < 24 &&
            Math.abs(Color.blue(colour) - Color.blue(expected)) < 24

    private fun RecyclerView.row(position: Int): View {
        // Waits for the adapter to hold the row, then gives the list a size and a layout pass;
        // without one the list binds no view holders and findViewHolderForAdapterPosition returns
        // null.
        assertTrue(waitFor { adapter != null && adapter!!.itemCount > position })
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun aCameraPhotoBecomesTheAvatar() {
        // The camera permission, plus an activity answering ACTION_IMAGE_CAPTURE in the default
        // category, let the profile resolve a camera and start it for a result.
        shadowOf(profile.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(profile.packageManager).addActivityIfNotPresent(camera)
        shadowOf(profile.packageManager).addIntentFilterForActivity(camera,
                IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        choose(0)
        val capture = shadowOf(profile).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The camera writes its photo to the content uri it was given.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes a 64x48 solid blue JPEG to that uri, as the camera would.
        profile.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result carries no data intent, so the profile has to take the photo from the uri it
        // handed out and open the viewer on it.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val viewer = shadowOf(profile).nextStartedActivity
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        // The viewer's floating button confirms the photo; only after that is the photo expected
        // in the vCard.
        Robolectric.buildActivity(ViewerActivity::class.java, viewer).setup().get().findViewById<View>(com.app.gallery.R.id.fab).performClick()
        // The upload reaches the server asynchronously, so bob's copy is polled until it is near
        // blue.
        assertTrue(waitFor { near(avatarColour(), Color.BLUE) })
    }

    @Test
    fun aPickedPhotoBecomesTheAvatar() {
        // The fake media store is installed before the image is added and before the gallery
        // screens query it.
        FakeMediaStore.install()
        shadowOf(profile.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        FakeMediaStore.addImage("Camera", "me", 40, 30, 1)
        choose(1)
        // The gallery is walked screen by screen: albums, then the album's photos, then the
        // viewer, each built from the intent the previous one started.
        val albums = Robolectric.buildActivity(AlbumsActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        albums.findViewById<RecyclerView>(Ids.recyclerView).row(0).performClick()
        val details = Robolectric.buildActivity(AlbumDetailsActivity::class.java, shadowOf(albums).nextStartedActivity).setup().get()
        details.findViewById<RecyclerView>(Ids.recyclerView).row(0).performClick()
        Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
                .findViewById<View>(com.app.gallery.R.id.fab).performClick()
        // The only image added is expected back near red in the vCard.
        assertTrue(waitFor { near(avatarColour(), Color.RED) })
    }

    @Test
    fun removingPutsThePlaceholderInTheVCard() {
        choose(2)
        // 0xBDBDBD is the light grey the placeholder is expected to have once removal uploads it.
        assertTrue(waitFor { near(avatarColour(), Color.rgb(0xBD, 0xBD, 0xBD)) })
    }

    @Test
    fun anAvatarTheServerDidNotTakeIsReportedAsFailed() {
        // Sampled before the connection drops; this may be null if alice has no avatar yet, which
        // the final equality still compares.
        val before = avatarColour()
        // Dropping alice's own connection makes the removal fail, while bob's separate connection
        // can still read the vCard.
        ConnectionManager.getInstance().disconnect()
        choose(2)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.ProfilePhotoFailed) })
        // The vCard bob reads must be unchanged by the failed attempt.
        assertEquals(before, avatarColour())
    }

    @Test
    fun afterTheStorageFullNoticeTheCameraIsNotOffered() {
        val notice = Robolectric.buildActivity(FullStorageActivity::class.java).setup()
        notice.get().findViewById<View>(R.id.buttonOk).performClick()
        assertTrue(notice.get().isFinishing)
        // The notice is taken through its whole close, so whatever it does on the way out has
        // happened before the camera entry is tried.
        notice.pause().stop().destroy()
        shadowOf(profile.application).grantPermissions(Manifest.permission.CAMERA)
        choose(0)
        // No camera is started for a result even with the permission granted; the storage notice
        // dialog appears instead.
        assertNull(shadowOf(profile).nextStartedActivityForResult)
        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(profile.getString(R.string.ProfileMessageAlertDialog), shadowOf(error).message.toString())
        // OK offers a picture already there: the gallery, whose choice becomes the avatar
        shadowOf(profile.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Reading storage is granted first so that OK leads straight to the gallery; idling the
        // main looper runs the work the click posts.
        error.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AlbumsActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)
        // Clears the storage flag again so the camera stays offered for tests that follow.
        GeneralPreferences.setStorage(false)
    }
}
