package com.rallavik.messenger.profile

import android.graphics.drawable.ColorDrawable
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
 * goes back to the plain background.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    @Test
    fun aTappedColourBecomesTheWallpaper() {
        ContactsTestKit.signIn("alice", 5)
        val grid = Robolectric.buildActivity(SolidWallPaperActivity::class.java).setup().get()
        val colors = grid.findViewById<RecyclerView>(R.id.recyclerViewColors)
        assertTrue(waitFor { colors.childCount > 2 })
        colors.getChildAt(2).performClick()
        val preview = shadowOf(grid).nextStartedActivity
        assertEquals(WallpaperPreviewActivity::class.java.name, preview.component!!.className)

        val activity = Robolectric.buildActivity(WallpaperPreviewActivity::class.java, preview).setup().get()
        activity.findViewById<View>(R.id.buttonSetWallpaper).performClick()
        val expected = activity.resources.getIntArray(R.array.wallpaper_colors)[2]
        assertTrue(activity.isFinishing)
        assertEquals(expected, (ApplicationSingleton.getWallpaper() as ColorDrawable).color)
    }

    @Test
    fun noWallpaperLeavesThePlainBackground() {
        ContactsTestKit.signIn("alice", 5)
        val none = Robolectric.buildActivity(NoWallPaperActivity::class.java).setup().get()
        assertTrue(none.isFinishing)
        ApplicationSingleton.onChatOpened()
        assertEquals(none.getColor(R.color.windowBackgroundShadow), (ApplicationSingleton.getWallpaper() as ColorDrawable).color)
    }
}
