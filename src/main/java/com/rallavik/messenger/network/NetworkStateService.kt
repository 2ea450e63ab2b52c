package com.rallavik.messenger.network

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.rallavik.messenger.chat.events.NetworkConnected
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.xmpp.ConnectionManager
import com.orhanobut.logger.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Network state monitoring service
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NetworkStateService : JobService() {

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The request matches Wi-Fi or cellular networks, and onAvailable fires for each one that
        // appears, so the checks below may run more than once while the device stays online.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        val callback = object : ConnectivityManager.NetworkCallback() {
            /**
             * When a network becomes available, it may be a Wi-Fi or a cellular data network.
             * We detect network roaming via network capabilities. Further, we attempt connection with the server.
             * If the connection test result is within the threshold, the test is repeated after the remaining threshold time.
             * @param network the network that became available
             */
            override fun onAvailable(network: Network) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        // A roaming cellular network sets the roaming flag instead of the network
                        // type, so the stored type keeps its previous value.
                        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)) {
                            GeneralPreferences.setNetworkType(applicationContext, ConnectivityManager.TYPE_MOBILE)
                            GeneralPreferences.setNetworkRoaming(false)
                        } else GeneralPreferences.setNetworkRoaming(true)
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        GeneralPreferences.setNetworkType(applicationContext, ConnectivityManager.TYPE_WIFI)
                        GeneralPreferences.setNetworkRoaming(false)
                    }

                    val activeNetworkInfo = connectivityManager.activeNetworkInfo
                    // With no active network, no connected event is posted and no connection test
                    // runs.
                    if (activeNetworkInfo == null) {
                        Logger.d("No active network.")
                        return
                    } else Logger.d("Active network :" + activeNetworkInfo.typeName)
                    EventBus.getDefault().post(NetworkConnected(true)) // post network connected event
                    // Only an IN_THRESHOLD result schedules another test, after thresholdRemaining
                    // milliseconds. Any other status ends the checks here.
                    ConnectionManager.getInstance().testConnectionWithCallback(true) { connectionStatus ->
                        if (connectionStatus == ConnectionManager.ConnectionStatus.IN_THRESHOLD) launchConnectionCheck(ConnectionManager.getInstance().getThresholdRemaining())
                    }
                }
            }

            /**
             * When a network is lost and no other network is connected, the server connection is closed and a disconnected event is posted.
             * @param network the lost network
             */
            override fun onLost(network: Network) {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected) return
                ConnectionManager.getInstance().disconnect()
                EventBus.getDefault().post(NetworkConnected(false))
                Logger.i("NetworkStateService: Cellular data lost")
            }
        }
        networkCallback = callback
        connectivityManager.registerNetworkCallback(builder.build(), callback)
        // Returning true marks the job as still running after this method returns. The registered
        // callback keeps receiving network changes.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Returning false asks JobScheduler not to reschedule the job when it is stopped.
        return false
    }

    /**
     * Repeats the connection test after the given delay.
     * @param remaining milliseconds
     */
    private fun launchConnectionCheck(remaining: Long) {
        // GlobalScope ties the delayed test to no lifecycle, so it still runs after the job stops.
        GlobalScope.launch {
            delay(remaining)
            ConnectionManager.getInstance().testConnection(true)
        }
    }
}
