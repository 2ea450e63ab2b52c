package com.rallavik.messenger

import android.content.Context
import android.content.Intent
import com.rallavik.messenger.application.ApplicationSingleton

/**
 * The unread count on the launcher icon: kept, and announced with the badge broadcast the launchers
 * that show counts listen to (0 clears it).
 */
object AppBadge {
    var count = 0
        private set

    @JvmStatic
    fun setCount(value: Int) {
        count = maxOf(0, value)
        val context: Context = ApplicationSingleton.instance
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        context.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.packageName)
                .putExtra("badge_count_class_name", launcher.className))
    }
}
