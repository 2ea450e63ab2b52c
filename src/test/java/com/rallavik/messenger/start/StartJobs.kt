package com.rallavik.messenger.start

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers for the start jobs: open a screen as Android does, see what it opened, wait for the hosts. */
object StartJobs {
    fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The screens of this app opened since the last call, by class name (requests such as permissions have none). */
    fun opened(): List<String> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedActivity }.mapNotNull { it.component?.className }.toList()
    }

    fun dialogText(): String? = (ShadowDialog.getLatestDialog() as Dialog?)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
