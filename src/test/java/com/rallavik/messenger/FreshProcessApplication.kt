package com.rallavik.messenger

import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatRepository
import com.datatheorem.android.trustkit.TrustKit
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder
import com.squareup.picasso.Picasso
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * The manifest's ApplicationSingleton, started as Android starts it in a new process. Robolectric
 * keeps library singletons between tests in one JVM, so the ones that refuse a second
 * initialisation (TrustKit and its trust manager, Picasso) are cleared before each start, and so
 * is the S3 transfer utility's state (its transfer database of the previous start, its listeners)
 * and WorkManager's with androidx.startup's (its startup provider initialises it at each start).
 */
class FreshProcessApplication : ApplicationSingleton() {
    override fun onCreate() {
        clear(TrustKit::class.java, "trustKitInstance")
        clear(TrustManagerBuilder::class.java, "baselineTrustManager")
        clear(Picasso::class.java, "singleton")
        val transfers = "com.amazonaws.mobileconnectors.s3.transferutility."
        clear(Class.forName(transfers + "TransferStatusUpdater"), "transferStatusUpdater")
        clear(Class.forName(transfers + "TransferStatusUpdater"), "dbUtil")
        clear(Class.forName(transfers + "TransferDBUtil"), "transferDBBase")
        (Class.forName(transfers + "TransferStatusUpdater").getDeclaredField("LISTENERS").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        clear(com.rallavik.messenger.database.ChatDatabase::class.java, "shared")   // its helper holds the last test's files
        // a new process has a new event bus: the screens of earlier tests (never destroyed) hear none of this test's events
        clear(org.greenrobot.eventbus.EventBus::class.java, "defaultInstance")
        // nor do the chats tabs of earlier tests (never paused) observe this test's messages
        (ChatRepository::class.java.getDeclaredField("observers").apply { isAccessible = true }.get(ChatRepository.getInstance()) as MutableMap<*, *>).clear()
        // Android starts the manifest's providers before onCreate; Robolectric starts none, so the
        // startup provider (which initialises WorkManager from its meta-data) and the process
        // lifecycle's (the app's foreground and background events) are started here.
        clear(AppInitializer::class.java, "sInstance")
        clear(WorkManagerImpl::class.java, "sDelegatedInstance")
        clear(WorkManagerImpl::class.java, "sDefaultInstance")
        Robolectric.buildContentProvider(InitializationProvider::class.java)
                .create(packageManager.getProviderInfo(ComponentName(this, InitializationProvider::class.java), PackageManager.GET_META_DATA))
        // A new process has a new process lifecycle: no activity started, no observer.
        val owner = ProcessLifecycleOwner.get()
        listOf("mStartedCounter", "mResumedCounter").forEach { lifecycleField(it).setInt(owner, 0) }
        listOf("mPauseSent", "mStopSent").forEach { lifecycleField(it).setBoolean(owner, true) }
        lifecycleField("mRegistry").set(owner, LifecycleRegistry(owner))
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer::class.java).create("com.rallavik.messenger.lifecycle-process")
        super.onCreate()
    }

    private fun clear(type: Class<*>, field: String) = type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    private fun lifecycleField(name: String) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }
}
