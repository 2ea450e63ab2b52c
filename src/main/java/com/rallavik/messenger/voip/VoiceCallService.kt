package com.rallavik.messenger.voip

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.call.notification.VoiceCallNotifier
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.voip.params.NotificationParams
import com.rallavik.messenger.voip.utils.ActionCallReceiver

class VoiceCallService : JobService() {
    /**
     * Only shows the notification when the extras carry the parameters JSON and the chat is found.
     * As onStartJob, it passes the chat to VoiceCallNotifier, whose timer notification names it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var params : NotificationParams? = null
        val bundle = intent?.extras
        val json = bundle?.getString("parameters_notification")

        if (json != null) {
            params = Attachment.convertToExtrasVoiceCallParameters(json)
            val chat = ChatManager2.ChatDependencies.getInstance().findChat(params.remoteJid)
            if( chat != null ) {
                VoiceCallNotifier.getInstance().setChat(chat)
                showNotification(chat)
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent.
        return Service.START_NOT_STICKY
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        var paramsExtras : NotificationParams? = null
        val json = params?.extras?.getString("parameters_notification")
        if (json != null) {
            paramsExtras = Attachment.convertToExtrasVoiceCallParameters(json)
            //Save chat
            val chat = ChatManager2.ChatDependencies.getInstance().findChat(paramsExtras.remoteJid)
            if( chat != null ) {
                VoiceCallNotifier.getInstance().setChat(chat)
                showNotification(chat)
            }
        }
        // Returning true tells JobScheduler that work continues after this method returns.
        return true
    }

    private fun showNotification(chat: RallavikChat){
        currentChat = chat
        val photoBytes = chat.photo
        // A chat without a photo falls back to the app icon. If decoding fails, photo stays null
        // and no large icon is set.
        val BigPhoto = if (photoBytes != null) {
            BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size)
        }else{
            BitmapFactory.decodeResource(
                    ApplicationSingleton.getContext()!!.resources,
                    R.drawable.icon_notification)
        }
        var photo : Bitmap? = null


        if(BigPhoto != null){
            photo = VoiceCallNotifier.getInstance().toCircleBitmap(BigPhoto)
        }


        val notificationIntent = Intent(ApplicationSingleton.getContext(), ActionCallReceiver::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val intent = Intent(ApplicationSingleton.getContext(), HomeActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(ApplicationSingleton.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val inboxStyle = NotificationCompat.InboxStyle()
        val builder  = NotificationCompat.Builder(ApplicationSingleton.getContext()!!,"notification_voice_call")
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(chat.name)
                .setStyle(NotificationCompat.BigTextStyle())
                .setLargeIcon(photo)
                .setColor(ContextCompat.getColor(ApplicationSingleton.getContext()!!,R.color.answervoicecall))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setOngoing(true)

        // Only handler values 4, 2, 3 and 7 change the small icon. Any other value keeps the
        // default icon.
        when {
            ApplicationSingleton.getCallStatus() == 4 -> builder.setSmallIcon(R.drawable.phone_voice_call_incoming)
                    .setStyle(NotificationCompat.BigTextStyle())
                    .setPriority(Notification.PRIORITY_DEFAULT)
            ApplicationSingleton.getCallStatus() == 2 ||
                    ApplicationSingleton.getCallStatus() == 3 -> builder.setSmallIcon(R.drawable.phone_voice_waiting_answer)
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setPriority(Notification.PRIORITY_DEFAULT)
            ApplicationSingleton.getCallStatus() == 7 -> builder.setSmallIcon(R.drawable.phone_voice_call_connecting)
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setPriority(Notification.PRIORITY_DEFAULT)
        }

        // Value 4 gets answer and decline actions. Values 3, 2 and 7 get a single hang-up action.
        // Other values get no text and no action.
        when (ApplicationSingleton.getCallStatus()) {
            4 -> {
                val message = ApplicationSingleton.getContext()!!.getString(R.string.incoming_voice_call)
                builder.setContentText("$message".trim())
                inboxStyle.addLine(message)
                notificationIntent.putExtra("action","declined_call")
                // Every broadcast reuses the same notificationIntent, and extras do not make
                // PendingIntents distinct. Request codes 1 (decline), 2 (answer) and 3 (end) keep
                // them apart, so FLAG_UPDATE_CURRENT does not overwrite the decline extra with
                // "answer_call".
                val pendingIntentDeclined = PendingIntent.getBroadcast(ApplicationSingleton.getContext(),1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(R.drawable.phone_voice_call, ApplicationSingleton.getContext()!!.getString(R.string.voice_call_decline), pendingIntentDeclined)
                notificationIntent.putExtra("action","answer_call")
                val pendingIntentAnswer = PendingIntent.getBroadcast(ApplicationSingleton.getContext(),2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(R.drawable.phone_answer_call, ApplicationSingleton.getContext()!!.getString(R.string.voice_call_answer), pendingIntentAnswer)
            }
            3 -> {
                val ongoing = ApplicationSingleton.getContext()!!.getString(R.string.calling)
                builder.setContentText(ApplicationSingleton.getContext()!!.getString(R.string.calling))
                inboxStyle.addLine(ongoing)
                notificationIntent.putExtra("action","end_call")
                val pendingIntentAnswer = PendingIntent.getBroadcast(ApplicationSingleton.getContext(),3, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(R.drawable.phone_voice_call, ApplicationSingleton.getContext()!!.getString(R.string.voice_call_hang_up), pendingIntentAnswer)
            }
            2 -> {
                val ongoing = ApplicationSingleton.getContext()!!.getString(R.string.voice_call_ongoing)
                builder.setContentText("$ongoing".trim())
                inboxStyle.addLine(ongoing)
                notificationIntent.putExtra("action","end_call")
                val pendingIntentAnswer = PendingIntent.getBroadcast(ApplicationSingleton.getContext(),3, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(R.drawable.phone_voice_call, ApplicationSingleton.getContext()!!.getString(R.string.voice_call_hang_up), pendingIntentAnswer)
            }
            7 -> {
                val ongoing = ApplicationSingleton.getContext()!!.getString(R.string.connecting_call)
                builder.setContentText("$ongoing".trim())
                inboxStyle.addLine(ongoing)
                notificationIntent.putExtra("action","end_call")
                val pendingIntentAnswer = PendingIntent.getBroadcast(ApplicationSingleton.getContext(),3, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                builder.addAction(R.drawable.phone_voice_call, ApplicationSingleton.getContext()!!.getString(R.string.voice_call_hang_up), pendingIntentAnswer)
            }
        }

        val generalPreferences = GeneralPreferences.instance
        var soundPath = generalPreferences.getRingtoneUri()

        //If has custom Ringtone...
        val pathCustom = ChatManager2.ChatDependencies.getInstance().getChatKey(chat.remoteJid.getBareJidString())
        if(pathCustom.isNotEmpty()) soundPath = Uri.parse(pathCustom)

        builder.setSound(soundPath)

        // Vibrate
        if(generalPreferences.isVibrate()) {
            // Pattern is wait 50 ms, vibrate 20 ms, pause 50 ms: 120 ms in total, played once.
            val vibrationPattern = longArrayOf(50,20,50)
            builder.setVibrate(vibrationPattern)
        }

        builder.setStyle(inboxStyle)
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
        val notificationCall = builder.build()

        // The fixed id 290 means each call replaces the same foreground notification instead of
        // stacking a new one.
        startForeground(290, notificationCall)
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return true
    }

    companion object{
        private var currentChat: RallavikChat? = null

        fun getCurrentChat(): RallavikChat?{
            return this.currentChat
        }
    }
}
