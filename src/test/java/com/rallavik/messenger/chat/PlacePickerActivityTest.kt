/*
 * Tests the place picker from two ends. The first test signs in as alice with XMPP, opens a chat
 * with bob and goes through the attachments sheet to the picker. It then feeds back a Place as the
 * picker's result and waits until the location row in the chat shows an image; @After disconnects
 * the shared ConnectionManager after every test. The other tests start PlacePickerActivity on its
 * own, after setting which location providers the shadow LocationManager reports as enabled. They
 * check the pin-mode toggle, the dialog shown when GPS is off, and which row of the place list is
 * checked.
 */
package com.rallavik.messenger.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import com.google.android.gms.maps.model.LatLng
import com.rallavik.messenger.xmpp.ConnectionManager
import org.junit.After
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.rallavik.messenger.R
import com.rallavik.messenger.SignedIn
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.fragments.AttachmentsBottomSheetFragment
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.chat.adapter.PlaceLikelihoodAdapter
import com.rallavik.messenger.chat.presentation.activities.PlacePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlacePickerActivityTest {

    /**
     * This has to be called before the activity is built, because the picker already shows its GPS
     * dialog during setup, as gpsOffAsksForLocationSettingsAndCloses shows.
     */
    private fun providers(gps: Boolean, network: Boolean) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
    }

    @After
    fun disconnect() = ConnectionManager.getInstance().disconnect()

    /** The place picked there is sent, and its row shows the map tile of the REST service. */
    @Test
    fun theChatsLocationButtonOpensThePickerAndThePickedPlaceShowsItsMapTile() {
        SignedIn.asUser("alice", xmpp = true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The chat created for alice and bob is passed to ChatActivity as its jid extra.
        val chat = ChatManager2.getInstance().createChat(JidRallavik("alice@xmpp-service"), JidRallavik("bob@xmpp-service"))
        val activity = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("jid", chat)).setup().get()
        activity.findViewById<View>(R.id.attachmentsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one attachments sheet is among the activity's fragments.
        activity.supportFragmentManager.fragments.filterIsInstance<AttachmentsBottomSheetFragment>().single()
                .dialog!!.findViewById<View>(R.id.locationButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow records the request made with startActivityForResult, and receiveResult uses
        // that intent to find the request code it answers.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PlacePickerActivity::class.java.name, pick.intent.component!!.className)

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().putExtra("place", Place.builder().setAddress("Puerta del Sol").setLatLng(LatLng(40.4168, -3.7038)).build()))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerChatMessages)
        // Each poll measures and lays out the list again at 1000 by 2000 px, so rows for newly
        // arrived messages get view holders. The wait ends once a row of type location has a
        // drawable in imageView2.
        assertTrue("the location row got no map tile", SignedIn.waitFor {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 2000)
            val adapter = list.adapter as MessageListAdapter
            val row = (0 until adapter.itemCount).firstOrNull { adapter.getChatMessage(it).messageType == "location" }
            row != null && list.findViewHolderForAdapterPosition(row)?.itemView?.findViewById<ImageView>(R.id.imageView2)?.drawable != null
        })
    }

    @Test
    fun fullscreenButtonTogglesPinMode() {
        providers(gps = true, network = true)
        val activity = Robolectric.buildActivity(PlacePickerActivity::class.java).setup().get()
        // With both providers enabled, no dialog has been shown after setup.
        assertEquals(null, ShadowDialog.getLatestDialog())

        // The first click switches to pin mode: the selection panel and the marker appear, and the
        // place list is hidden.
        activity.findViewById<View>(ViewIds.my_location_fullscreen).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.info_layout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.marker_image_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.placesRecyclerView).visibility)

        // No address has been geocoded yet: tapping the selection panel returns nothing.
        activity.findViewById<View>(ViewIds.info_layout).performClick()
        // The activity is not finishing, so that click did not close the picker with a result.
        assertFalse(activity.isFinishing)

        // A second click switches back: the selection panel is hidden, and the current-location
        // panel and the list are shown.
        activity.findViewById<View>(ViewIds.my_location_fullscreen).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.info_layout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.info_layout_current).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.placesRecyclerView).visibility)
    }

    @Test
    fun gpsOffAsksForLocationSettingsAndCloses() {
        providers(gps = false, network = true)
        val activity = Robolectric.buildActivity(PlacePickerActivity::class.java).setup().get()

        // The cast fails unless the latest dialog is an AppCompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The positive button opens the system location settings; the picker then finishes with
        // RESULT_CANCELED, because no place was returned.
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.action)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun selectingAPlaceChecksOnlyItsRowAndTapReturnsIt() {
        providers(gps = true, network = true)
        val activity = Robolectric.buildActivity(PlacePickerActivity::class.java).setup().get()
        // Two fixed likelihoods that carry only an address. The adapter below replaces the one on
        // the activity's list, so the test controls the rows.
        val places = listOf(
            PlaceLikelihood(Place.builder().setAddress("1 Main St").build(), 0.7),
            PlaceLikelihood(Place.builder().setAddress("2 High St").build(), 0.3)
        )
        var picked: PlaceLikelihood? = null
        // The callback records the PlaceLikelihood that the adapter reports for a tapped row.
        val adapter = PlaceLikelihoodAdapter(places) { picked = it }
        val list = activity.findViewById<RecyclerView>(ViewIds.placesRecyclerView)
        list.adapter = adapter
        shadowOf(Looper.getMainLooper()).idle()
        // The list is measured and laid out at 1000 by 1000 px before each read, so pending
        // adapter changes are bound and the view holder exists.
        fun icon(row: Int): Int {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 1000)
            return list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.icon).visibility
        }

        // Nothing is selected at first, so row 0 has no check icon.
        assertEquals(View.GONE, icon(0))
        // Selecting places[1] shows only row 1's icon; selecting places[0] afterwards moves the
        // icon to row 0, so at most one row is checked.
        adapter.selectPlace(places[1])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, icon(0))
        assertEquals(View.VISIBLE, icon(1))
        adapter.selectPlace(places[0])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, icon(0))
        assertEquals(View.GONE, icon(1))

        // Tapping row 1 must hand places[1] to the callback, whatever row is currently checked.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("2 High St", picked?.place?.address)
    }
}
