package com.rallavik.messenger.call.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.presentation.activities.HomeActivity
import com.rallavik.messenger.voip.VoiceCallService
import com.rallavik.messenger.voip.utils.ActionCallReceiver

/**
 * Builds and posts the one call notification, whose content depends on
 * ApplicationSingleton.callStatus. Every variant is posted under id 290, so a new post replaces
 * the previous one.
 */
class VoiceCallNotifier {
    /**
     * Set through setChat. Only showCallNotificationWithTimer reads it; showCallNotification takes
     * the chat from VoiceCallService instead.
     */
    private var currentChat: RallavikChat? = null
    fun setChat(rallavikChat: RallavikChat) {
        this.currentChat=rallavikChat
    }

    companion object {
        /**
         * Created eagerly and shared, so a chat set through setChat is seen by every caller of
         * getInstance.
         */
        private val instance = VoiceCallNotifier()

        /**
         * Returns singleton class instance
         */
        fun getInstance(): VoiceCallNotifier {
            return instance
        }
    }

    /**
     * Posts the call notification for the current callStatus, without a timer. Statuses other than
     * 4, 2, 3 and 7 still post it, with the default small icon and no actions.
     */
    fun showCallNotification() {
        var bmImg: Bitmap? = null
        val photo = VoiceCallService.getCurrentChat()?.photo
        if(photo == null) {
            bmImg = BitmapFactory.decodeResource(ApplicationSingleton.instance.resources, R.drawable.icon_notification)
        } else {
            // decodeByteArray returns null for bytes it cannot decode. The null check below then
            // skips the circle crop, and setLargeIcon gets null, so no large icon is shown.
            bmImg = BitmapFactory.decodeByteArray(photo,0 ,
                    photo.size)
        }



        if (bmImg != null) {
            bmImg = instance.toCircleBitmap(bmImg)
        }

        val action_channel1Intent = Intent (ApplicationSingleton.instance, ActionCallReceiver::class.java)
        action_channel1Intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val contentIntent = PendingIntent.getActivity(ApplicationSingleton.instance, 0, action_channel1Intent, 0)
        val inboxStyle = NotificationCompat.InboxStyle()

        val builder = NotificationCompat.Builder(ApplicationSingleton.instance,  "other")
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(VoiceCallService.getCurrentChat()?.name)
                .setStyle(NotificationCompat.BigTextStyle())
                .setLargeIcon(bmImg)
                .setColor(ContextCompat.getColor(ApplicationSingleton.instance, R.color.answervoicecall))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setOngoing(true)

        //adding the voice icon
        when {
            // incoming call
            ApplicationSingleton.callStatus == 4 -> {
                // The style set in this block is replaced by setStyle(inboxStyle) further down.
                // Only the small icon chosen here reaches the notification.
                builder.setSmallIcon(R.drawable.phone_voice_call_incoming).setStyle(NotificationCompat.BigTextStyle()).priority = NotificationCompat.PRIORITY_DEFAULT
            }

            // ongoing or outgoing call
            ApplicationSingleton.callStatus == 2 ||
                    ApplicationSingleton.callStatus == 3 -> {
                builder.setSmallIcon(R.drawable.phone_voice_waiting_answer).setStyle(NotificationCompat.DecoratedCustomViewStyle()).priority = NotificationCompat.PRIORITY_DEFAULT
            }
            // connecting call
            ApplicationSingleton.callStatus == 7 -> {
                builder.setSmallIcon(R.drawable.phone_voice_call_connecting).setStyle(NotificationCompat.DecoratedCustomViewStyle()).priority = NotificationCompat.PRIORITY_DEFAULT
            }
        }

        when {
            ApplicationSingleton.callStatus == 4 -> {
                with(builder) {
                    setContentText(ApplicationSingleton.instance.getString(R.string.incoming_voice_call).trim())
                    inboxStyle.addLine(ApplicationSingleton.instance.getString(R.string.incoming_voice_call))
                    action_channel1Intent.putExtra("action", "declined_call")
                    // Request codes 1 and 2 keep decline and answer as separate PendingIntents.
                    // Intents that differ only in extras count as equal. With a single code,
                    // FLAG_UPDATE_CURRENT would rewrite the first action's extra to the second
                    // one's.
                    var actionDecline = PendingIntent.getBroadcast(ApplicationSingleton.instance, 1, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_voice_call, ApplicationSingleton.instance.getString(R.string.voice_call_decline), actionDecline)
                    action_channel1Intent.putExtra("action", "answer_call")
                    var actionAnswer = PendingIntent.getBroadcast(ApplicationSingleton.instance, 2, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_answer_call, ApplicationSingleton.instance.getString(R.string.voice_call_answer), actionAnswer)
                }
            }
            ApplicationSingleton.callStatus == 3 -> {
                with(builder) {
                    setContentText(ApplicationSingleton.instance.getString(R.string.calling))
                    inboxStyle.addLine(ApplicationSingleton.instance.getString(R.string.calling))
                    action_channel1Intent.putExtra("action", "end_call")
                    // Statuses 3, 2 and 7 use request code 3 with the same "end_call" extra, so
                    // they resolve to one hang-up PendingIntent.
                    var actionAnswer = PendingIntent.getBroadcast(ApplicationSingleton.instance, 3, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_voice_call, ApplicationSingleton.instance.getString(R.string.voice_call_hang_up), actionAnswer)

                }
            }
            ApplicationSingleton.callStatus == 2 -> {
                with(builder) {
                    setContentText(ApplicationSingleton.instance.getString(R.string.voice_call_ongoing).trim())
                    inboxStyle.addLine(ApplicationSingleton.instance.getString(R.string.voice_call_ongoing))
                    action_channel1Intent.putExtra("action", "end_call")
                    var actionAnswer = PendingIntent.getBroadcast(ApplicationSingleton.instance, 3, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_voice_call, ApplicationSingleton.instance.getString(R.string.voice_call_hang_up), actionAnswer)
                }
            }
            ApplicationSingleton.callStatus == 7 -> {
                with(builder) {
                    setContentText(ApplicationSingleton.instance.getString(R.string.connecting_call).trim())
                    inboxStyle.addLine(ApplicationSingleton.instance.getString(R.string.connecting_call))
                    action_channel1Intent.putExtra("action", "end_call")
                    var actionAnswer = PendingIntent.getBroadcast(ApplicationSingleton.instance, 3, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_voice_call, ApplicationSingleton.instance.getString(R.string.voice_call_hang_up), actionAnswer)
                }
            }
        }
        // Applied last, so the expanded notification shows the inbox lines, and in the timer
        // variant the summary text.
        builder.setStyle(inboxStyle)
        builder.setCategory(Notification.CATEGORY_CALL)
        val notificationManager = NotificationManagerCompat.from(ApplicationSingleton.instance)
        // The same id is used by showCallNotificationWithTimer and cancelCallNotification.
        // Changing it in one place leaves a notification the others can neither replace nor
        // cancel.
        notificationManager.notify(290,builder.build())
    }


    /**
     * Same layout as showCallNotification, plus countTimer as the summary text. Each call replaces
     * the previous notification under id 290, so repeated calls update the shown time in place.
     */
    fun showCallNotificationWithTimer(countTimer: String) {
        // nothing to show while waiting
        if (ApplicationSingleton.callStatus == 1)
            // Returns without posting or cancelling, so any notification already under id 290
            // stays as it was.
            return

        var bmImg: Bitmap? = null
        val photo = currentChat?.photo
        if(photo == null) {
            bmImg = BitmapFactory.decodeResource(ApplicationSingleton.instance.resources, R.drawable.icon_notification)
        } else {
            bmImg = BitmapFactory.decodeByteArray(photo,0 ,photo.size)
        }



        if (bmImg != null) {
            bmImg = toCircleBitmap(bmImg)
        }

        val action_channel1Intent = Intent (ApplicationSingleton.instance, ActionCallReceiver::class.java)
        action_channel1Intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val action_HomeIntent = Intent (ApplicationSingleton.instance, HomeActivity::class.java)
        // Tapping the notification opens HomeActivity. FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for request code 0 and refreshes its extras.
        val contentIntent = PendingIntent.getActivity(ApplicationSingleton.instance, 0, action_HomeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val inboxStyle = NotificationCompat.InboxStyle()

        val builder = NotificationCompat.Builder(ApplicationSingleton.instance,  "other")
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(currentChat?.name)
                .setStyle(NotificationCompat.BigTextStyle())
                .setLargeIcon(bmImg)
                .setColor(ContextCompat.getColor(ApplicationSingleton.instance, R.color.answervoicecall))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setOngoing(true)

        //adding the voice icon
        when {
            // incoming call
            ApplicationSingleton.callStatus == 4 -> {
                builder.setSmallIcon(R.drawable.phone_voice_call_incoming).setStyle(NotificationCompat.BigTextStyle()).priority = NotificationCompat.PRIORITY_DEFAULT
            }

            // ongoing or outgoing call
            ApplicationSingleton.callStatus == 2 ||
                    ApplicationSingleton.callStatus == 3 -> {
                builder.setSmallIcon(R.drawable.phone_voice_waiting_answer).setStyle(NotificationCompat.DecoratedCustomViewStyle()).priority = NotificationCompat.PRIORITY_DEFAULT
            }
            // connecting call
            ApplicationSingleton.callStatus == 7 -> {
                builder.setSmallIcon(R.drawable.phone_voice_call_connecting).setStyle(NotificationCompat.DecoratedCustomViewStyle()).priority = NotificationCompat.PRIORITY_DEFAULT
            }
        }

        when {
            ApplicationSingleton.callStatus == 4 -> {
                with(builder) {
                    setContentText(ApplicationSingleton.instance.getString(R.string.incoming_voice_call).trim())
                    inboxStyle.addLine(ApplicationSingleton.instance.getString(R.string.incoming_voice_call))
                    action_channel1Intent.putExtra("action", "declined_call")
                    var actionDecline = PendingIntent.getBroadcast(ApplicationSingleton.instance, 1, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_voice_call, ApplicationSingleton.instance.getString(R.string.voice_call_decline), actionDecline)
                    action_channel1Intent.putExtra("action", "answer_call")
                    var actionAnswer = PendingIntent.getBroadcast(ApplicationSingleton.instance, 2, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_answer_call, ApplicationSingleton.instance.getString(R.string.voice_call_answer), actionAnswer)
                }
            }
            ApplicationSingleton.callStatus == 3 -> {
                with(builder) {
                    setContentText(ApplicationSingleton.instance.getString(R.string.calling))
                    inboxStyle.addLine(ApplicationSingleton.instance.getString(R.string.calling))
                    action_channel1Intent.putExtra("action", "end_call")
                    var actionAnswer = PendingIntent.getBroadcast(ApplicationSingleton.instance, 3, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_voice_call, ApplicationSingleton.instance.getString(R.string.voice_call_hang_up), actionAnswer)

                }
            }
            ApplicationSingleton.callStatus == 2 -> {
                with(builder) {
                    setContentText(ApplicationSingleton.instance.getString(R.string.voice_call_ongoing).trim())
                    inboxStyle.addLine(ApplicationSingleton.instance.getString(R.string.voice_call_ongoing))
                    action_channel1Intent.putExtra("action", "end_call")
                    var actionAnswer = PendingIntent.getBroadcast(ApplicationSingleton.instance, 3, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_voice_call, ApplicationSingleton.instance.getString(R.string.voice_call_hang_up), actionAnswer)
                }
            }
            ApplicationSingleton.callStatus == 7 -> {
                with(builder) {
                    setContentText(ApplicationSingleton.instance.getString(R.string.connecting_call).trim())
                    inboxStyle.addLine(ApplicationSingleton.instance.getString(R.string.connecting_call))
                    action_channel1Intent.putExtra("action", "end_call")
                    var actionAnswer = PendingIntent.getBroadcast(ApplicationSingleton.instance, 3, action_channel1Intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    addAction(R.drawable.phone_voice_call, ApplicationSingleton.instance.getString(R.string.voice_call_hang_up), actionAnswer)
                }
            }
        }
        // Shown below the inbox line once inboxStyle is applied.
        inboxStyle.setSummaryText(countTimer)
        builder.setStyle(inboxStyle)
        builder.setCategory(Notification.CATEGORY_CALL)
        val notificationManager = NotificationManagerCompat.from(ApplicationSingleton.instance)
        notificationManager.notify(290,builder.build())
    }

    /**
     * Crops the largest centred square and masks it to a circle. For example, a 300x200 input
     * gives a 200x200 output with src (50, 0, 250, 200) and radius 100. With an odd difference
     * such as 301x200, integer division puts left at 50, and the extra column on the right is
     * dropped. The input bitmap is recycled, so callers must not use it afterwards.
     */
    fun toCircleBitmap(bitmap: Bitmap): Bitmap {
        val output: Bitmap
        val width: Int = bitmap.width
        val height: Int = bitmap.height
        if (width > height) {
            output = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888)
            val left =(width - height) / 2
            val right = left + height
            val src = Rect(left, 0, right, height)
            val dst = Rect(0, 0, height, height)
            val r = height / 2f
            val canvas = Canvas(output)
            val paint = Paint()
            paint.isAntiAlias = true
            // Starts from a fully transparent output, so pixels outside the circle stay
            // see-through.
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = -0xbdbdbe
            canvas.drawCircle(r, r, r, paint)
            // SRC_IN keeps the photo only where the circle was drawn. The circle's colour never
            // shows; only its coverage and anti-aliased edge matter.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, src, dst, paint)
            bitmap.recycle()
        } else {
            output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
            // Portrait or square input. For example, 120x180 gives top 30, bottom 150 and a
            // 120x120 output. A square input uses the whole bitmap with top 0.
            val top =(height - width) / 2
            val bottom = top + width
            val src = Rect(0, top, width, bottom)
            val dst = Rect(0, 0, width, width)
            val r = width / 2f
            val canvas = Canvas(output)
            val paint = Paint()
            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = -0xbdbdbe
            canvas.drawCircle(r, r, r, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, src, dst, paint)
            bitmap.recycle()
        }
        return output
    }

    fun cancelCallNotification() {
        val notificationManager = ApplicationSingleton.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes the notification that both show methods post under id 290.
        notificationManager.cancel(290)
    }


}
