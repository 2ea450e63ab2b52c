/*
 * Receives push messages and token refreshes and ties them to the messaging session. A new token
 * is registered for the signed-in user on a background IO scope whose supervisor job keeps one
 * failed launch from cancelling the others. Each incoming message first starts the push service.
 * Then, only while a session is active, it either handles a session action and stops, or reads a
 * chat id from the extra data and persists that chat. Finally it tests the connection and, when
 * not connected, posts a generic pending-messages notification.
 */
package com.rallavik.messenger.firebase

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.utils.LicenseExpirationService
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.JidRallavik
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager

import app.logging.core.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

class FirebaseService : FirebaseMessagingService() {

	private val job = SupervisorJob()
	private val scope = CoroutineScope(job + Dispatchers.IO)

	override fun onNewToken(token: String) {

		super.onNewToken(token)

		// Runs off the main thread; with no active session, no account or no jid, nothing is
		// registered.
		scope.launch {
			if (ApplicationSingleton.getInstance()
					.isSessionActive()) {
				val currentAccount = SessionManager.getInstance()
						.account
				currentAccount?.let { account ->
					val user = account.jid
					user?.let {
						ApiManager.getInstance()
								.let {
									it.registerDevice(user.getBareJidString(), token) {
										// The token is saved only from the registerDevice
										// callback, so preferences hold it only once that callback
										// runs.
										GeneralPreferences.setFirebaseToken(token)
									}
								}
					}
				}
			}
		}
	}

	override fun onMessageReceived(message: RemoteMessage) {

		// Runs for every push, before and regardless of the session check.
		ApplicationSingleton.getInstance()
				.startPushService()

		if (ApplicationSingleton.getInstance()
						.isSessionActive()) {

			val remoteAction = message.data["action_session"]

			Logger.log("Firebase Notification: ${message.data}")

			// Each recognized action returns early, skipping chat persistence and the connection
			// test; any other value falls through.
			when (remoteAction) {

				"qbitsapp.chat.logout" -> {
					ApplicationSingleton.getInstance()
							.disconnect(false)
					return
				}
				"qbitsapp.chat.renovation.license" -> {
					LicenseExpirationService.checkLicenseStatus()
					return
				}
				"qbitsapp.chat.validate.license" -> {
					LicenseExpirationService.checkLicense(true)
					return
				}
			}

			val extra = message.data["extraData"]
			extra?.let { extra_data ->
				if (extra_data.contains("dialog_id")) {
					val dialog_id = JSONObject(extra_data).getString("dialog_id")
					// The fixed chat domain is appended to form the jid; an unknown chat gives
					// null, and nothing is persisted.
					val jid = JidRallavik("$dialog_id@chat.qbitschat-cloud")
					val rallavikChat = ChatManager2.getInstance()
							.getChat(jid)
					rallavikChat?.let {
						GroupChatManager.getInstance()
								.persistChat(rallavikChat)
						GroupChatManager.getInstance()
								.persistChatStatic(rallavikChat)
					}
				} else if (extra_data.contains("roomJid")) {
					val roomJid = JSONObject(extra_data).getString("roomJid")
					// An empty roomJid is skipped, whereas dialog_id is used even when empty.
					if (roomJid.isNotEmpty()) {
						val jid = roomJid + "@chat.qbitschat-cloud"
						val rallavikChat = ChatManager2.getInstance()
								.getChat(JidRallavik(jid))

						rallavikChat?.let {
							GroupChatManager.getInstance()
									.persistChat(rallavikChat)
							GroupChatManager.getInstance()
									.persistChatStatic(rallavikChat)
						}
					}
				}
			}
			// The notification is shown only when the status is anything other than CONNECTED.
			ConnectionManager.getInstance()
					.testConnectionWithCallback(true) { connected ->
						if (connected != ConnectionManager.ConnectionStatus.CONNECTED) {
							showPendingMessagesNotification()
						}
					}
		}
	}


	private fun showPendingMessagesNotification() {

		val app = ApplicationSingleton.getInstance()

		val resources = app.resources

		val notificationText = resources.getString(R.string.RallavikFirebaseMessagingServiceMaybePendingMsgs)

		val notificationBuilder = NotificationCompat.Builder(app, "other")
		val notificationManager = app.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
		val contentIntent = Intent(app, HomeActivity::class.java)
		val app_title = resources.getString(R.string.app_name)

		notificationBuilder.setStyle(NotificationCompat.BigTextStyle()
				.bigText(notificationText))

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent that opens
		// HomeActivity, updating it on each post.
		val contentPendingIntent = PendingIntent.getActivity(app, 0, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT)

		val ringtoneUri = GeneralPreferences.getRingtoneUri()

		val bitmap = BitmapFactory.decodeResource(ApplicationSingleton.getInstance()
				.resources, R.drawable.icon_notification)

		notificationBuilder.setColor(ContextCompat.getColor(ApplicationSingleton.getInstance(),
				R.color.PrimaryVariant))
		notificationBuilder.setSmallIcon(R.drawable.icon_notification)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			notificationBuilder.setLargeIcon(bitmap)
					.setAutoCancel(true)
					.setSound(ringtoneUri)
					.setContentIntent(contentPendingIntent)
					.setContentTitle(app_title)
					.setContentText(notificationText)
					.priority = NotificationCompat.PRIORITY_MAX
		} else {
			notificationBuilder.setLargeIcon(bitmap)
					.setAutoCancel(true)
					.setSound(ringtoneUri)
					.setContentIntent(contentPendingIntent)
					.setContentTitle(app_title)
					.setContentText(notificationText)
					.priority = Notification.PRIORITY_MAX
		}

		val isVibrate = GeneralPreferences.isVibrate()

		if (isVibrate) {
			// Android reads this as wait 200 ms, vibrate 200 ms, pause 200 ms, vibrate 200 ms.
			val pattern = longArrayOf(200, 200, 200, 200)
			notificationBuilder.setVibrate(pattern)
		}

		// A fixed id means each new post replaces the previous one instead of stacking.
		notificationManager.notify(288, notificationBuilder.build())
	}
}
