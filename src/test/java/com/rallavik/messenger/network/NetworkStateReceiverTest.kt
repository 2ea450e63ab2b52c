package com.rallavik.messenger.network

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.preferences.GeneralPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The app registers NetworkStateReceiver as it starts: a connectivity change mirrors roaming into the preferences. */
@RunWith(RobolectricTestRunner::class)
class NetworkStateReceiverTest {
    @Test
    fun aConnectivityBroadcastWhileRoamingIsMirroredIntoThePreferences() {
        val app = ApplicationSingleton.instance
        assertFalse(GeneralPreferences.isNetworkRoaming())
        val roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED).apply { setRoaming(true) }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(roaming)
        // the change as Android broadcasts it, to the receiver the app registered (the manifest's entry has no filter)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(GeneralPreferences.isNetworkRoaming())
    }
}
