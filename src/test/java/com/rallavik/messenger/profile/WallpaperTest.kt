/*
 * Walks the wallpaper screens the way a user would, each built from the intent the previous one
 * started. Results are checked through ApplicationSingleton.getWallpaper() or through the window
 * background of a real ChatActivity. Colour choices are expected back as a ColorDrawable and a
 * picked photo as a BitmapDrawable. pickPhotoWallpaper() answers WallPaperActivity's pick request
 * with a FakeMediaStore image and is shared by the two photo tests. Those tests run with native
 * graphics so bitmap pixels can be read.
 */
package com.rallavik.messenger.profile

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.provider.MediaStore
import app.gallery.FakeMediaStore
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.presentation.activities.DefaultWallPaperActivity
import com.rallavik.messenger.presentation.activities.WallPaperActivity
import com.rallavik.messenger.presentation.activities.WallpaperPhotoPreviewActivity
import com.rallavik.messenger.xmpp.JidRallavik
import org.robolectric.annotation.GraphicsMode
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.contacts.ContactsTestKit
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.SignedIn.waitFor
import com.rallavik.messenger.presentation.activities.NoWallPaperActivity
import com.rallavik.messenger.presentation.activities.SolidWallPaperActivity
import com.rallavik.messenger.presentation.activities.WallpaperPreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A solid colour: SolidWallPaperActivity's grid opens WallpaperPreviewActivity on the tapped
 * colour, and Set makes that colour the wallpaper the chat screen draws; NoWallPaperActivity
 * goes back to the plain background. A photo picked in WallPaperActivity and set in
 * WallpaperPhotoPreviewActivity is what the chat screen draws, until DefaultWallPaperActivity
 * brings back the default.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    @Test
    fun aTappedColourBecomesTheWallpaper() {
        ContactsTestKit.signIn("alice", 5)
        val grid = Robolectric.buildActivity(SolidWallPaperActivity::class.java).setup().get()
        val colors = grid.findViewById<RecyclerView>(R.id.recyclerViewColors)
        // The grid fills after layout and loading, so the check waits for at least three children
        // before tapping the third.
        assertTrue(waitFor { colors.childCount > 2 })
        colors.getChildAt(2).performClick()
        val preview = shadowOf(grid).nextStartedActivity
        assertEquals(WallpaperPreviewActivity::class.java.name, preview.component!!.className)

        val activity = Robolectric.buildActivity(WallpaperPreviewActivity::class.java, preview).setup().get()
        activity.findViewById<View>(R.id.buttonSetWallpaper).performClick()
        // The tapped child and the expected colour share index 2, which holds while the grid shows
        // its first colour unscrolled.
        val expected = activity.resources.getIntArray(R.array.wallpaper_colors)[2]
        assertTrue(activity.isFinishing)
        // No onChatOpened() is called here: the colour must be in place as soon as Set is clicked.
        assertEquals(expected, (ApplicationSingleton.getWallpaper() as ColorDrawable).color)
    }

    @Test
    fun noWallpaperLeavesThePlainBackground() {
        ContactsTestKit.signIn("alice", 5)
        val none = Robolectric.buildActivity(NoWallPaperActivity::class.java).setup().get()
        // The screen does its work on creation and finishes without any tap.
        assertTrue(none.isFinishing)
        ApplicationSingleton.onChatOpened()
        // The plain background is the windowBackgroundShadow colour, read after onChatOpened() as
        // in the default-wallpaper test.
        assertEquals(none.getColor(R.color.windowBackgroundShadow), (ApplicationSingleton.getWallpaper() as ColorDrawable).color)
    }

    /** WallPaperActivity asks for a photo; the gallery's answer opens the preview, whose Set keeps it. */
    private fun pickPhotoWallpaper() {
        FakeMediaStore.install()
        FakeMediaStore.addImage("Camera", "beach", 64, 48, 1)
        val pick = Robolectric.buildActivity(WallPaperActivity::class.java).setup().get()
        val request = shadowOf(pick).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        // The answer points at image 1 of the external images table, the same number given to
        // addImage above; RESULT_OK with that uri is what a gallery returns for a pick.
        shadowOf(pick).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)))
        val preview = shadowOf(pick).nextStartedActivity
        assertEquals(WallpaperPhotoPreviewActivity::class.java.name, preview.component!!.className)
        val activity = Robolectric.buildActivity(WallpaperPhotoPreviewActivity::class.java, preview).setup().get()
        activity.findViewById<View>(R.id.buttonSetWallpaper).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPhotoIsWhatTheChatScreenDraws() {
        ContactsTestKit.signIn("alice", 5)
        pickPhotoWallpaper()
        // Reuses bob's chat if the manager already holds one and otherwise creates it, so the test
        // does not depend on earlier ones.
        val chat = ChatManager2.getInstance().run { getChat(JidRallavik("bob@xmpp-service")) ?: createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service")) }
        val screen = Robolectric.buildActivity(ChatActivity::class.java, Intent(ApplicationSingleton.getAppContext(), ChatActivity::class.java).putExtra("jid", chat)).setup()
        // Native graphics mode gives the drawable real pixels; a cast failure here means the chat
        // window did not draw a bitmap.
        val drawn = (screen.get().window.decorView.background as BitmapDrawable).bitmap
        val pixel = drawn.getPixel(drawn.width / 2, drawn.height / 2)
        // A strongly red centre is expected, with the hex value as the failure message; ffff0000
        // (opaque pure red) passes, while ff808080 (grey) fails.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60)
        screen.pause().stop().destroy()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDefaultWallpaperReplacesThePhoto() {
        ContactsTestKit.signIn("alice", 5)
        pickPhotoWallpaper()
        // Confirms the photo is set first, so the colour checked below really replaced it.
        assertTrue(ApplicationSingleton.getWallpaper() is BitmapDrawable)
        val default = Robolectric.buildActivity(DefaultWallPaperActivity::class.java).setup().get()
        assertTrue(default.isFinishing)
        ApplicationSingleton.onChatOpened()
        assertEquals(default.getColor(R.color.windowBackgroundShadow), (ApplicationSingleton.getWallpaper() as ColorDrawable).color)
    }
}
