/*
 * Builds and posts the app's Android notifications and keeps its notification channels in order on
 * API 26 and up. migrateChannels removes old channel ids and registers the current set of
 * channels. The message channel's id carries a version number stored in GeneralPreferences, so
 * updateMessageChannel can replace that channel with a copy under the next id when its sound
 * changes. notifyNewMessage and showMessageNotification both post under id 288, so each post
 * replaces the previous message notification, and clearMessageNotification removes it; transfer
 * notifications use id 289. Both message paths share lastNotificationTime, which throttles posting
 * in one path and sound and vibration in the other.
 */
package com.rallavik.messenger.call.notification

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.rallavik.messenger.AppBadge
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.ChatRepository
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.database.DatabaseManager
import com.rallavik.messenger.chat.model.ChatMessage
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.HomeActivity

/**
 * A Kotlin object, so lastNotificationTime is one value shared by every caller in the process.
 */
object NotificationHelper
{
    // Attributes used when a ringtone is put on the message channel; createContactChannel builds
    // the same attributes inline for contact channels.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun buildAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .build()
    }
    // Epoch milliseconds of the last message notification. It starts at 0, so the first time check
    // in either posting path always passes, because now minus 0 is far above 3000 or 5000.
    private var lastNotificationTime = 0L


    // Every lookup of or post to the message channel goes through this, so all of them follow the
    // version bumps made by updateMessageChannel; a stored version of 9 gives "messages_9".
    private fun getMessageChannelId(context: Context): String    = channelIdForVersion(GeneralPreferences.getChannelsVersion(context))
    // Notification channels exist only from Android 8.0 (API 26). Below that, the channel methods
    // return early, and NotificationCompat ignores the channel id passed to its builder.
    private fun supportsChannels() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O






    // Does nothing below API 26. Otherwise it registers every channel again on each call; for ids
    // that already exist, Android keeps the user's own settings.
    fun migrateChannels(context: Context) {
        if (supportsChannels()) {
            val notificationManager = getNotificationManager(context)

            val oldChannelVersion = GeneralPreferences.getChannelsVersion(context)
            // A stored version below 9 deletes the legacy ids and stores 9. The current
            // channels are then created on every call.
            if(oldChannelVersion < 9)
            {
                // "other" is among the deleted ids, so a device with a stored version below 9
                // loses its "other" channel here and gets it back with default settings from
                // createChannels on the next line.
                deleteLegacyChannels(notificationManager, oldChannelVersion, 9)
                GeneralPreferences.setChannelsVersion(9)
            }

            createChannels(context, notificationManager)
        }
    }



    // Cancels the id that both message paths post under and sets the launcher badge back to 0.
    fun clearMessageNotification()
    {
        val notificationManager = ApplicationSingleton.instance
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(288)

        AppBadge.setCount(0)

    }




    // A NotificationManager from the given context; the callers shown reach it only on API 26 and
    // up.
    @TargetApi(Build.VERSION_CODES.O)
    private fun getNotificationManager(context: Context): NotificationManager
    {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }




    @TargetApi(26)
    private fun deleteLegacyChannels(manager: NotificationManager, oldChannelVersion: Int, channelsVersion: Int)
    {

            // These ids are removed without checking whether they exist on the device.
            manager.deleteNotificationChannel("rallavik_chat_channel")
            manager.deleteNotificationChannel("messages")
            manager.deleteNotificationChannel("rallavik_compressor_channel")
            manager.deleteNotificationChannel("rallavik_audio_channel")
            manager.deleteNotificationChannel("other")


    }



    // Registers the "messages" group and seven channels in one batch. migrateChannels calls it on
    // every run, and updateMessageChannel calls it when the versioned message channel is missing.
    @TargetApi(Build.VERSION_CODES.O)
    private fun createChannels(context: Context, manager: NotificationManager)
    {
        // The group has to exist before the message channel below names "messages" as its group.
        manager.createNotificationChannelGroup(NotificationChannelGroup("messages", context.resources.getString(R.string.NotificationChannel_group_messages)))



        // The id comes from the stored version, so after a bump by updateMessageChannel this
        // creates messages_N under the new N.
        val messageChannelBuilder = NotificationChannel(
            getMessageChannelId(context),
            "Messages Notifications",
            NotificationManager.IMPORTANCE_HIGH
        )

        // This and the four channels after it use low importance, so their notifications make no
        // sound and do not pop up.
        val otherChannelBuilder = NotificationChannel(
            "other",
            context.getString(R.string.NotificationChannel_other),
            NotificationManager.IMPORTANCE_LOW
        )


        val videoCompression =NotificationChannel(
            "video_compression",
            "Sending Media",
            NotificationManager.IMPORTANCE_LOW
        )
        val audiosChannel =NotificationChannel(
            "audios",
            "Media Playback",
            NotificationManager.IMPORTANCE_LOW
        )

        // notifyNewMessage posts here when vibration is turned off in the preferences.
        val notificationSilenceChannel =NotificationChannel(
            "notification_silence",
            "Notification Silence",
            NotificationManager.IMPORTANCE_LOW
        )

        // buildTransferNotification builds its notification for this channel.
        val notificationServiceChannel =NotificationChannel(
            "notification_service",
            "Notification Service",
            NotificationManager.IMPORTANCE_LOW
        )

        // The one channel besides the message channel that gets high importance, with lights,
        // vibration and a badge set below.
        val notificationVoiceCall =NotificationChannel(
            "notification_voice_call",
            "Notification Voice Call",
            NotificationManager.IMPORTANCE_HIGH
        )

        // setSound is never called on the message channel here, so it keeps the system's default
        // notification sound until updateMessageChannel copies it with a new one.
        messageChannelBuilder.description = ""
        messageChannelBuilder.enableLights(true)
        messageChannelBuilder.lightColor = Color.BLUE
        messageChannelBuilder.enableVibration(true)
        messageChannelBuilder.setShowBadge(true)
        messageChannelBuilder.group = "messages"


        otherChannelBuilder.setShowBadge(false)

        // A null sound and no vibration make these four channels fully silent, on top of their low
        // importance.
        videoCompression.setSound(null,null)
        videoCompression.enableVibration(false)
        videoCompression.setShowBadge(false)

        audiosChannel.setSound(null,null)
        audiosChannel.enableVibration(false)
        audiosChannel.setShowBadge(false)

        notificationSilenceChannel.setSound(null,null)
        notificationSilenceChannel.enableVibration(false)
        notificationSilenceChannel.setShowBadge(false)

        notificationServiceChannel.setSound(null,null)
        notificationServiceChannel.enableVibration(false)
        notificationServiceChannel.setShowBadge(false)

        notificationVoiceCall.description = ""
        notificationVoiceCall.enableLights(true)
        notificationVoiceCall.lightColor = Color.BLUE
        notificationVoiceCall.enableVibration(true)
        notificationVoiceCall.setShowBadge(true)



        // One batch call. Channels that already exist keep the user's settings, and missing ones
        // are created.
        manager.createNotificationChannels(
            arrayListOf(
                messageChannelBuilder,
                otherChannelBuilder,
                videoCompression,
                audiosChannel,
                notificationSilenceChannel,
                notificationServiceChannel,
                notificationVoiceCall
            )
        )

    }



    // Removes the channel with the given id, for example one returned by createContactChannel.
    // Does nothing below API 26.
    fun deleteChannel(context: Context, channel:String) {

        if (!supportsChannels())
            return

        val notificationManager = getNotificationManager(context)
        notificationManager.deleteNotificationChannel(channel)
    }

    // Creates a high-importance channel in the "messages" group for one contact and returns its
    // id, or null below API 26. The id contains a timestamp, so the caller has to keep it; it
    // can't be built again from the jid.
    fun createContactChannel(context: Context, jid: String, displayName: String, sound: android.net.Uri?, vibrate: Boolean): String? {

        if (!supportsChannels())
            return null

        // Each call makes a new id, so new sound and vibration settings come with a new channel
        // rather than landing on an existing channel, whose settings the app can no longer change.
        val channelId = contactChannelId(jid)
        val notificationMessageChannel =NotificationChannel(
            channelId,
            displayName,
            NotificationManager.IMPORTANCE_HIGH
        )

        notificationMessageChannel.group = "messages"
        notificationMessageChannel.enableLights(true)
        notificationMessageChannel.lightColor = Color.BLUE
        notificationMessageChannel.enableVibration(true)
        // The second call overrides the first, so the vibrate argument decides whether this
        // channel vibrates.
        notificationMessageChannel.enableVibration(vibrate)

        // With a null sound, setSound is skipped and the channel keeps the system default sound.
        if(sound !=null) {
            val audioAttrib =
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build()


            notificationMessageChannel.setSound(sound, audioAttrib)
        }

        val manager = getNotificationManager(context)
        manager.createNotificationChannel(notificationMessageChannel)


        return channelId
    }



    // The id has the form contact_<hash of the jid>_<current millis>. A negative hashCode keeps
    // its minus sign in the id.
    private fun contactChannelId(jid: String): String {
        return "contact_${jid.hashCode()}_${System.currentTimeMillis()}"
    }


    // Below API 26 nothing happens. Otherwise the message channel is replaced by a copy that
    // carries the given sound.
    fun updateChannelRingtone(context: Context, ringtone: Uri) {
        if (!supportsChannels())
            return
        updateMessageChannel(context) {
            it.setSound(ringtone ?: Settings.System.DEFAULT_NOTIFICATION_URI, buildAudioAttributes())
        }
    }



    // Channel settings can't be changed once created, so the message channel is recreated under the next version id
    @TargetApi(26)
    private fun updateMessageChannel(context: Context, updateFn: (NotificationChannel) -> Unit) {


        // The manager comes from the application context, while the version and channel id are
        // read through the context argument.
        val notificationManager = getNotificationManager(ApplicationSingleton.instance)
        // The version is raised by one: a stored version of 9 gives 10, and the new channel
        // becomes "messages_10".
        val nextVersion = GeneralPreferences.getChannelsVersion(context) + 1
        val oldChannel = notificationManager.getNotificationChannel(getMessageChannelId(context))

        // If the current versioned channel is missing, createChannels rebuilds it under the
        // current id. updateFn isn't applied on this branch, and the version stays unchanged.
        if (oldChannel == null) {
            createChannels(context, notificationManager)
        } else {
            // The old channel is deleted first. The new version is then stored before the new
            // channel is created, so from here on getMessageChannelId returns the new id.
            notificationManager.deleteNotificationChannel(oldChannel.id)

            val newChannel = copyChannel(oldChannel, channelIdForVersion(nextVersion))
            updateFn(newChannel)

            GeneralPreferences.setChannelsVersion(nextVersion)
            notificationManager.createNotificationChannel(newChannel)

        }

    }

    // The only place that turns a version number into a message channel id; migrateChannels,
    // createChannels and updateMessageChannel all rely on this format.
    private fun channelIdForVersion(version: Int): String {
        return "messages_$version"
    }

    // Builds a new channel under channelId that carries over the old channel's current values,
    // including ones the user may have edited. This way only the settings that updateFn changes
    // afterwards differ from the old channel.
    @TargetApi(26)
    private fun copyChannel(base: NotificationChannel, channelId: String): NotificationChannel
    {


        val channel = NotificationChannel(channelId, base.name, base.importance)
        channel.group = base.group
        channel.setSound(base.sound, base.audioAttributes)
        channel.setBypassDnd(base.canBypassDnd())
        channel.enableVibration(base.shouldVibrate())
        channel.vibrationPattern = base.vibrationPattern
        channel.lockscreenVisibility = base.lockscreenVisibility

        channel.setShowBadge(base.canShowBadge())


        channel.lightColor = base.lightColor
        channel.enableLights(base.shouldShowLights())


        return channel

    }



     // Checks the mute settings and the open chat, chooses a channel and applies the throttle.
     // Three nested callbacks then supply the unread messages, the unread count and the chat
     // count, and the title, text and inbox lines are chosen from notificationsPrivacy and
     // selfDestruction. The notification is posted under id 288 only from inside the innermost
     // callback.
     fun notifyNewMessage( rallavikChat: RallavikChat,  message: ChatMessage ){


             val chatJidStorePreference = ChatManager2.getInstance().getChatSettings(rallavikChat.remoteJid.bareJidString)

            // Any one of global silence, the chat's own isMuted flag or the muted flag in its chat
            // settings stops the notification.
            if(GeneralPreferences.isSilenced() || rallavikChat.isMuted || chatJidStorePreference.isMuted())
                return

            // No notification for the chat that is currently open
            val value = ApplicationSingleton.currentChat

            if(value != null && rallavikChat.id == value.id)
            {
                return
            }


            val context = ApplicationSingleton.instance

            // The value from getChatTitle for the chat's bare jid is used as the channel id. An
            // empty value falls back to the versioned message channel.
            var finalChannelId = ChatDatabase.getJidInfoDatabase().getChatTitle(rallavikChat.remoteJid.bareJidString)

            if(finalChannelId.isEmpty()) {
                finalChannelId = getMessageChannelId(context)
            }

            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.icon_notification)
            val mBuilder: NotificationCompat.Builder
            // When vibration is off, the silent notification_silence channel is used instead. On
            // API 26 and up the channel's sound and vibration override the builder's, so the sound
            // set further down is not heard there.
            if (GeneralPreferences.isVibrate())
            {
                mBuilder = NotificationCompat.Builder(context, finalChannelId)

            }
            else {
                mBuilder = NotificationCompat.Builder(context, "notification_silence")

            }


            mBuilder.color = ContextCompat.getColor(context, R.color.PrimaryVariant)
            mBuilder.setSmallIcon(R.drawable.icon_notification)

            mBuilder.setLargeIcon(bitmap)


            mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)

            // A non-empty value from getChatKey for this chat is parsed as a URI and replaces the
            // global ringtone.
            var soundUri = GeneralPreferences.getRingtoneUri()
            val ringtonePath = ChatManager2.getInstance().getChatKey(rallavikChat.remoteJid.bareJidString)

            if(ringtonePath.isNotEmpty())
                soundUri = Uri.parse(ringtonePath)

            // At most one notification every three seconds
            if(System.currentTimeMillis() - lastNotificationTime < 3000 )
                return
            // The time is stamped before the callbacks run, so a call that later stops at count ==
            // 0 still blocks the next three seconds. For example, calls at 0 ms and 2000 ms: the
            // second is dropped; a call at 3500 ms goes through.
            lastNotificationTime = System.currentTimeMillis()


            mBuilder.setSound(soundUri)

            if(GeneralPreferences.isVibrate())
                // The pattern alternates wait and vibrate times in milliseconds, starting with a
                // wait. An all-zero pattern gives no vibration; it only takes effect where the
                // channel doesn't decide.
                mBuilder.setVibrate(longArrayOf(200, 200, 200, 200))
            else
                mBuilder.setVibrate(longArrayOf(0, 0, 0, 0))


            val inboxStyle = NotificationCompat.InboxStyle()

            // messages holds the unread list captured from the outer callback. The inner callbacks
            // read it and also write the shared builder and inbox style, so the posted
            // notification reflects whatever values are current when the innermost callback runs.
            DatabaseManager.getMessageDatabase().getIncomingUnreadMessages{
                 observableValue2 ->

                    var messages = observableValue2

                    ChatRepository.getInstance().subscribeToCount{

                        observableValue3 ->

                        var count = observableValue3

                        // With zero unread messages nothing is posted and the badge is left as it
                        // is.
                        if(count == 0   )
                            return@subscribeToCount




                        // The unread count becomes both the notification number and the launcher
                        // badge.
                        mBuilder.setNumber(count)
                        AppBadge.setCount(count)


                        ChatRepository.getInstance().subscribeToProgress {
                                value4 ->

                            val chatCount = value4


                            val res = context.resources

                            // More than one chat gives a generic title and a summary. Otherwise, a
                            // self-destructing chat shows only a count. Otherwise
                            // notificationsPrivacy decides: with privacy 0, count 1 and chatCount
                            // 1, the chat name and message text are shown; with privacy 0 and
                            // count 3, the chat name and the messagesCountLabel plural for 3.
                            if(chatCount > 1) {
                                mBuilder.setContentTitle(context.resources.getString(R.string.app_name))
                                // The format string gets the unread count first and the chat count
                                // second, for example 5 messages across 2 chats.
                                val summary  = String.format(context.resources.getString(R.string.NotificationHelperYouHaveMessagesMultipleChats),
                                    count, chatCount)

                                inboxStyle.setSummaryText(summary)
                                mBuilder.setContentText(summary)

                            }
                            else if (rallavikChat.selfDestruction > 0)
                            {
                                mBuilder.setContentTitle(context.resources.getString(R.string.app_name))
                                mBuilder.setContentText(
                                    res.getQuantityString(
                                        R.plurals.messagesCount,
                                        count,
                                        count
                                    )
                                )
                            }
                            else {


                                if ((rallavikChat.notificationsPrivacy == 0) && count == 1) {
                                    mBuilder.setContentTitle(rallavikChat.name)

                                    // A self-destructing message shows the singular count label
                                    // instead of its text.
                                    if(message.selfDestruction > 0)
                                    {
                                        mBuilder.setContentText(
                                            ApplicationSingleton.instance.resources.getQuantityString(
                                                R.plurals.messagesCountLabel,
                                                1
                                            )
                                        )

                                    }
                                else if (rallavikChat.chatType == 2) {
                                        // For chatType 2 the text reads " sender@chat : content".
                                        // The message is trimmed and passed through
                                        // ChatMessage.contentMessage first, while the other branch
                                        // uses message.message unchanged.
                                        mBuilder.setContentText(" ${message.senderName}@${rallavikChat.name} : ${ChatMessage.contentMessage(
                                            message.message.trim()
                                        )}")

                                    } else {
                                        mBuilder.setContentText (message.message)
                                    }
                                } else if ((rallavikChat.notificationsPrivacy == 0) && count > 1) {

                                    mBuilder.setContentTitle(rallavikChat.name)


                                    mBuilder.setContentText(
                                        res.getQuantityString(
                                            R.plurals.messagesCountLabel,
                                            count,
                                            count
                                        )
                                    )


                                } else if (rallavikChat.notificationsPrivacy == 1) {
                                    mBuilder.setContentTitle(rallavikChat.name)
                                    mBuilder.setContentText(
                                        res.getQuantityString(
                                            R.plurals.messagesCountLabel,
                                            count,
                                            count
                                        )
                                    )
                                } else if (rallavikChat.notificationsPrivacy == 2) {
                                    mBuilder.setContentTitle(context.resources.getString(R.string.app_name))
                                    mBuilder.setContentText(
                                        res.getQuantityString(
                                            R.plurals.messagesCountLabel,
                                            count,
                                            count
                                        )
                                    )

                                }

                                // In the single-chat case the inbox summary always uses the
                                // messagesCount plural, whatever notificationsPrivacy is.
                                inboxStyle.setSummaryText(
                                    res.getQuantityString(
                                        R.plurals.messagesCount,
                                        count,
                                        count
                                    )
                                )

                            }



                            // One inbox line per unread message. Self-destructing messages show
                            // the singular count label, and messages whose chat findChat doesn't
                            // return are skipped. Privacy 1 and 2 hide the content, while 0 and
                            // any other value show it.
                            for (m in messages) {

                                if( m.selfDestruction > 0)
                                {
                                    inboxStyle.addLine(
                                        context.resources.getQuantityString(
                                            R.plurals.messagesCountLabel,
                                            1
                                        )
                                    )
                                    continue
                                }

                                val mChat = ChatManager2.getInstance().findChat(m.remoteJid)

                                if (mChat == null)
                                {
                                    continue
                                }

                                // Group chat
                                if (mChat.chatType == 2 ) {

                                    when (mChat.notificationsPrivacy) {
                                        0 -> inboxStyle.addLine("${m.senderName} @ ${mChat.name}: ${m.message}")
                                        1 -> inboxStyle.addLine(
                                            context.resources.getQuantityString(
                                                R.plurals.messagesCountLabel,
                                                1
                                            )
                                        )
                                        2 -> inboxStyle.addLine(
                                            context.resources.getQuantityString(
                                                R.plurals.messagesCountLabel,1
                                            )
                                        )
                                        else -> {
                                            inboxStyle.addLine("${m.senderName} @ ${mChat.name}: ${m.message}")
                                        }
                                    }
                                } else {
                                    when (mChat.notificationsPrivacy) {
                                        0 -> {
                                            // For chats that are not chatType 2, the sender's name
                                            // is added only when the unread messages span more
                                            // than one chat.
                                            if(chatCount > 1)
                                                inboxStyle.addLine("${m.senderName}: ${m.message}")
                                            else
                                                inboxStyle.addLine(m.message)

                                        }
                                        1 -> inboxStyle.addLine(
                                            context.resources.getQuantityString(
                                                R.plurals.messagesCountLabel,
                                                1
                                            )
                                        )
                                        2 -> inboxStyle.addLine(
                                            context.resources.getQuantityString(
                                                R.plurals.messagesCountLabel,1
                                            )
                                        )
                                        else -> {
                                            if(chatCount > 1)
                                                inboxStyle.addLine("${m.senderName}: ${m.message}")
                                            else
                                                inboxStyle.addLine(m.message)
                                        }
                                    }

                                }
                            }

                            // remoteJid goes into the intent only when a single chat has unread
                            // messages; the other extras are always taken from the chat and
                            // message passed to this call.
                            val intent = Intent(context, HomeActivity::class.java)

                            if(chatCount == 1)
                                intent.putExtra("remoteJid", rallavikChat.remoteJid.bareJidString)

                            intent.putExtra("chatType", rallavikChat.chatType)

                            intent.putExtra("messageReceived", message.message.trim())

                            intent.putExtra("notification", message.message.trim())

                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)


                            // Request code 0 with FLAG_UPDATE_CURRENT means every post reuses one
                            // PendingIntent, and its extras are replaced by the latest ones.
                            val contentIntent = PendingIntent.getActivity(
                                context, 0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            mBuilder.setContentIntent(contentIntent)
                            mBuilder.priority =  (NotificationCompat.PRIORITY_MAX)
                            mBuilder.setStyle(inboxStyle)
                            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Posting under id 288 replaces whatever message notification either path
                    // posted before.
                    manager.notify(288, mBuilder.build())

                        }}}

        }






  // Posts a notification for a single message on the versioned message channel. It checks only
  // global silence: chat mutes and the open chat are not checked, and no unread count is used. It
  // is marked as the summary of group_key_notifications and is dismissed when tapped.
  fun showMessageNotification( rallavikChat: RallavikChat,  message: String) {
      if(GeneralPreferences.isSilenced())
          return


            val context = ApplicationSingleton.instance


            val bitmap = android.graphics.BitmapFactory.decodeResource(context.resources, R.drawable.icon_notification)
            val mBuilder: NotificationCompat.Builder
       mBuilder = NotificationCompat.Builder(context, getMessageChannelId(ApplicationSingleton.instance))



            var soundUri = GeneralPreferences.getRingtoneUri()
            val pathRing = ChatManager2.getInstance().getChatKey(rallavikChat.remoteJid.bareJidString)

            mBuilder.setColor(ContextCompat.getColor(context, R.color.PrimaryVariant))
            mBuilder.setSmallIcon(R.drawable.icon_notification)

            mBuilder.setLargeIcon(bitmap)


        // buildTransferNotification uses the same group key and also marks its notification as a
        // group summary.
        mBuilder.setGroup("group_key_notifications")
        mBuilder.setGroupSummary(true)




            mBuilder.setAutoCancel(true)


            if(pathRing.isNotEmpty())
                soundUri = Uri.parse(pathRing)




            // Sound and vibration only if the last notification is more than five seconds old
            if(System.currentTimeMillis() -  lastNotificationTime > 5000) {

                // With the last post at 0 ms, a call at 4000 ms posts silently and one at 6000 ms
                // plays the sound. The post itself is never skipped in this path.
                mBuilder.setSound(soundUri)
                if(GeneralPreferences.isVibrate())
                    // Waits 50 ms, vibrates 20 ms, then pauses 50 ms.
                    mBuilder.setVibrate(longArrayOf(50, 20, 50))
            }


            val inboxStyle = NotificationCompat.InboxStyle()

            mBuilder.setContentTitle(rallavikChat.name)
                mBuilder.setContentText (message.trim())

                inboxStyle.addLine(message)


            val intent = Intent(context, HomeActivity::class.java)


                    // Unlike notifyNewMessage, the chat's jid is always added here.
                    intent.putExtra("remoteJid", rallavikChat.remoteJid.bareJidString)


            intent.putExtra("chatType", rallavikChat.chatType)

            intent.putExtra("messageReceived", message.trim())
            intent.putExtra("notification", message.trim())


            val contentIntent = PendingIntent.getActivity(
                context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            mBuilder.setContentIntent(contentIntent)
            mBuilder.priority =  (NotificationCompat.PRIORITY_MAX)
            mBuilder.setStyle(inboxStyle)

          val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(288, mBuilder.build())
          // The time is stamped after posting. The field is shared, so a post here also starts the
          // three-second window in notifyNewMessage.
          lastNotificationTime = System.currentTimeMillis()

}






   // Cancels id 289, the id used for transfer notifications.
   fun cancelTransferNotification()
    {
        val notificationManager = ApplicationSingleton.instance.getSystemService(
                Context.NOTIFICATION_SERVICE
        )
                as NotificationManager
        notificationManager.cancel(289)

    }

    // Returns a notification without posting it; the title depends on upload.
    // cancelTransferNotification removes id 289, so the caller has to post it under that id for
    // the cancel to reach it.
    fun buildTransferNotification(upload:Boolean): Notification{
        val title: String = if (upload) {
            ApplicationSingleton.instance.resources.getString(R.string.media_uploader)
        } else {
            ApplicationSingleton.instance.resources.getString(R.string.media_downloader)
        }


        val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(
            ApplicationSingleton.instance,
            "notification_service"


        )


        mBuilder.color = ContextCompat.getColor(
                ApplicationSingleton.instance,
                R.color.PrimaryVariant
        )
        mBuilder.setSmallIcon(R.drawable.icon_notification)

        mBuilder.setGroup("group_key_notifications")
        // This notification is marked as a group summary in the same group as
        // showMessageNotification's notification, and it is dismissed when tapped.
        mBuilder.setGroupSummary(true)

        mBuilder.setAutoCancel(true)
        mBuilder.setContentTitle(title)
        val notification = mBuilder.build()
        return notification
    }

}
