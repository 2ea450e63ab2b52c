package com.rallavik.messenger

import android.content.Intent
import com.rallavik.messenger.application.ApplicationSingleton

/**
 * The unread count on the launcher icon: kept here and broadcast the way badge-aware launchers
 * read it (BADGE_COUNT_UPDATE with the package and launcher activity). 0 clears the badge.
 */
object AppBadge {
    var count = 0
        private set

    fun setCount(count: Int) {
        this.count = count
        val app = ApplicationSingleton.getInstance()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)?.component ?: return
        app.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", count)
            .putExtra("badge_count_package_name", launcher.packageName)
            .putExtra("badge_count_class_name", launcher.className))
    }
}
