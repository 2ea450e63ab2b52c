/*
 * Reacts to CONNECTIVITY_ACTION broadcasts by reading the active network and recording its status,
 * roaming, type and subtype in GeneralPreferences. A missing or disconnected network posts
 * NetworkDisconnected and marks the app disconnected. A connected one enables NetworkSingleton and
 * starts a connection test with ConnectionTestListener; for WiFi or mobile it also sets a retry
 * count and posts NetworkSingleton. On WiFi it also stores the access point BSSID when it changed.
 */
package com.rallavik.messenger.network.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.rallavik.messenger.eventbus.NetworkDisconnected
import com.rallavik.messenger.network.NetworkSingleton
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.xmpp.ConnectionManager
import org.greenrobot.eventbus.EventBus

class NetworkStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
            handleConnectivityChange(intent, context)
        }
    }

    private fun handleConnectivityChange(intent: Intent, context: Context) {
        // Broadcasts without extras are ignored, so no preference or event is updated for them.
        if (intent.extras != null) {
            val networkSingleton = NetworkSingleton.create()

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when no default network is active; that case goes to the
            // else branch at the end.
            val netInfo = connectivityManager.activeNetworkInfo

            if (netInfo != null) {
                GeneralPreferences.instance.setNetworkStatus(netInfo.isConnected)
                GeneralPreferences.instance.setNetworkRoaming(netInfo.isRoaming)

                val isWiFi = netInfo.type == ConnectivityManager.TYPE_WIFI
                val isMobile = netInfo.type == ConnectivityManager.TYPE_MOBILE

                val isConnected = netInfo.isConnected
                val isNetworkRoaming = netInfo.isRoaming

                val dataNetworkTypeId = netInfo.subtype
                // Writes the type pair only when it differs from the stored one, so an unchanged
                // network causes no preference write.
                if (GeneralPreferences.instance.isNetworkTypeChanged(netInfo.type, netInfo.subtype)) {
                    GeneralPreferences.instance.setNetworkTypeAndSubtype(netInfo.type, netInfo.subtype)
                }
                // netInfo can be non-null but not connected, for example while connecting. Both
                // that and a null netInfo post NetworkDisconnected, but only this branch also
                // disables NetworkSingleton.
                if (!isConnected) {
                    networkSingleton.setEnabled(false)
                    EventBus.getDefault().post(NetworkDisconnected())
                    GeneralPreferences.instance.setConnected(false)
                } else {
                    networkSingleton.setEnabled(true)
                    GeneralPreferences.instance.setConnected(true)
                    // If the result is IN_THRESHOLD, ConnectionTestListener runs the test again
                    // after the remaining wait.
                    ConnectionManager.getInstance().testConnectionWithCallback(true, ConnectionTestListener)

                    // Only WiFi and mobile post NetworkSingleton; other connected types are
                    // enabled and tested but not posted.
                    if (isWiFi) {
                        networkSingleton.setRetryCount(3)
                        EventBus.getDefault().post(networkSingleton)
                        //WiFi BSSID tracking
                        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        val connectionInfo = wifiManager.connectionInfo
                        if (connectionInfo != null) {
                            // bssid can be null, so it is checked before it is compared and
                            // stored.
                            val wifiBSSID = connectionInfo.bssid
                            if (wifiBSSID != null) {
                                if (GeneralPreferences.instance.isWifiBssidChanged(wifiBSSID)) {
                                    GeneralPreferences.instance.setWifiBssid(wifiBSSID)
                                }
                            }
                        }
                    } else if (isMobile) {
                        // GPRS, EDGE, UMTS and CDMA get 0 retries; EVDO 0, A and B, HSDPA and HSPA
                        // get 2; LTE, EHRPD and HSPAP get 3; any other subtype falls back to 2.
                        when (dataNetworkTypeId) {
                            TelephonyManager.NETWORK_TYPE_GPRS,
                            TelephonyManager.NETWORK_TYPE_EDGE,
                            TelephonyManager.NETWORK_TYPE_UMTS,
                            TelephonyManager.NETWORK_TYPE_CDMA -> networkSingleton.setRetryCount(0)
                            TelephonyManager.NETWORK_TYPE_EVDO_0,
                            TelephonyManager.NETWORK_TYPE_EVDO_A,
                            TelephonyManager.NETWORK_TYPE_HSDPA,
                            TelephonyManager.NETWORK_TYPE_HSPA,
                            TelephonyManager.NETWORK_TYPE_EVDO_B -> networkSingleton.setRetryCount(2)
                            TelephonyManager.NETWORK_TYPE_LTE,
                            TelephonyManager.NETWORK_TYPE_EHRPD,
                            TelephonyManager.NETWORK_TYPE_HSPAP -> networkSingleton.setRetryCount(3)

                            else -> networkSingleton.setRetryCount(2)
                        }
                        EventBus.getDefault().post(networkSingleton)
                    }

                }
            } else {
                // With no active network, NetworkSingleton is left as it was and only the
                // disconnected flag and event are set.
                GeneralPreferences.instance.setConnected(false)
                EventBus.getDefault().post(NetworkDisconnected())
            }
        }
    }
}
