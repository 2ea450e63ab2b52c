/*
 * Serves as the process-wide Application. onCreate opens the SQLCipher databases, runs
 * version-gated reset, migration and rekey steps, and then starts XMPP, push, crash reporting,
 * logging, image loading and network monitoring. The reset and migration steps compare against the
 * app version stored by the previous launch. updateVersion then overwrites that value with the
 * installed version code, so those steps must run before it. The companion object holds shared
 * state reached through instance and its aliases: the main-thread handler, the cached chat
 * wallpaper, the current chat, the current key and the call state. disconnect tears all of this
 * down by closing and deleting the databases, then kills the process.
 */
package com.rallavik.messenger.application

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.rallavik.documents.database.AppDatabase
import com.rallavik.messenger.R
import com.rallavik.messenger.cache.ChatDependencies
import com.rallavik.messenger.call.notification.NotificationHelper
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.database.ChatDatabase
import com.rallavik.messenger.database.ConfigDatabaseHelper
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.login.presentation.activities.LoginActivity
import com.rallavik.messenger.network.receivers.NetworkStateReceiver
import com.rallavik.messenger.preferences.manager.SharedPreferencesManager
import com.rallavik.messenger.security.DatabaseKeyManager
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.JobSchedulerHelper
import com.rallavik.messenger.utils.LogcatLogger
import com.rallavik.messenger.utils.VideoSender
import com.rallavik.messenger.xmpp.ConnectionManager
import com.rallavik.messenger.xmpp.MessageSender
import com.rallavik.messenger.xmpp.XmppService
import com.rallavik.messenger.xmpp.xep0045.GroupChatManager
import com.squareup.picasso.Picasso
import app.gallery.Gallery
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger as i_2
import com.orhanobut.logger.PrettyFormatStrategy
import com.datatheorem.android.trustkit.TrustKit
import com.jakewharton.picasso.OkHttp3Downloader
import io.fabric.sdk.android.Fabric
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.sqlcipher.database.SQLiteDatabase
import okhttp3.OkHttpClient
import okhttp3.Protocol
import java.io.File

open class ApplicationSingleton : Application() {
    /**
     * Set in onCreate from ExoPlayer's Util.getUserAgent. createDataSourceFactory passes it to
     * every HTTP data source, so a factory built before onCreate gets null.
     */
    private var userAgent: String? = null
    /**
     * Registered with the process lifecycle in onCreate, so it receives app-wide foreground and
     * background events rather than per-activity ones.
     */
    private var lifecycleObserver = AppLifecycleObserver()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install must run here, before onCreate, so that classes in secondary dex files
        // can load on platforms without native multidex.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // SQLCipher's native libraries have to be loaded before any encrypted database is opened,
        // so this call precedes open() and every later database step.
        SQLiteDatabase.loadLibs(this)
        // Replaces the companion's initial object. Until this line, instance refers to an
        // ApplicationSingleton that was constructed directly and never attached to a context, so
        // any helper that goes through instance must run after it.
        instance = this
        NotificationHelper.migrateChannels(this)
        TrustKit.initializeWithNetworkSecurityConfiguration(this)
        open()
        // Removes the awss3transfertable.db file through secure delete on every launch; when the
        // file is missing, this only logs a warning.
        deleteDatabaseFile("awss3transfertable.db")
        // resetApp, resetDialogs and migratePreferences read the version saved by the previous
        // launch, and updateVersion right after them replaces it with the installed one. Moving
        // any of them below updateVersion would make it see the new version instead.
        resetApp()
        resetDialogs()
        migratePreferences()
        updateVersion()
        // Runs after the version steps and before initXmppServices, which only creates the XMPP
        // singletons once DatabaseKeyManager reports the databases as keyed.
        reKeyDatabases()

        initXmppServices()
        VideoSender()
        initMonitoring()


        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(lifecycleObserver)

        lifecycle.addObserver(ConnectionManager.getInstance())

        // Runs before initNetworkState and scheduleLicenseJob schedule their jobs later in this
        // method, so the jobs scheduled on this launch are not affected by it.
        JobSchedulerHelper.cancelAllJobs(this)


        // The handler that was in place before this point is handed to CrashHandler together with
        // this application.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(
            CrashHandler(
                defaultHandler,
                this
            )
        )

        val core = CrashlyticsCore.Builder()
            .disabled(false)
            .build()
        Fabric.with(this, Crashlytics.Builder().core(core).build())

        // ContactsAdapter(this): no class of this name takes a context, and nothing reads the object made here.
        mainHandler = Handler(mainLooper)
        userAgent = Util.getUserAgent(this, "ExoPlayerRallavik")

        initImageLoader()
        initLogger()
        startPushService()
        initNetworkState()
        LogFileScheduler.scheduleAlarm(this)
        // Debug builds only: log the pending upload transfers
        if ("release" == "debug") {
            GlobalScope.launch {
                val observers = ChatUtils.helpers.createTransferUtility(getInstance())
                    .getTransfersWithType(TransferType.UPLOAD)
                observers.forEach {
                    i_2.d("aws transfer  observer id : ${it.id}, observer key : ${it.key}, state:  ${it.state} ")
                }
            }
        }
        JobSchedulerHelper.scheduleLicenseJob(this)
    }

    private fun initNetworkState() {
        val connectivityManager = getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // activeNetworkInfo is null when no network is active; in that case the stored network
        // type, status and roaming values keep whatever they held before.
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null) {
            SharedPreferencesManager.setNetworkType(this, networkInfo.type)
            SharedPreferencesManager.setNetworkStatus(networkInfo.isConnected)
            SharedPreferencesManager.setNetworkRoaming(networkInfo.isRoaming)
        }
        // The preference values above only describe the state at launch; the receiver registered
        // here gets CONNECTIVITY_ACTION broadcasts for later changes.
        registerReceiver(NetworkStateReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        JobSchedulerHelper.scheduleNetworkJob(this)
    }

    /**
     * Returns the installed version code, or 0 when the package lookup fails. On API 28 and up,
     * longVersionCode is truncated to Int, which keeps its low 32 bits; older releases read the
     * int versionCode.
     */
    private fun getAppVersionCode(): Int {
        var pInfo: PackageInfo? = null
        try {
            pInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        var version = 0
        //Backward compatible for old phones
        version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (pInfo != null) pInfo.longVersionCode.toInt() else 0
        } else {
            if (pInfo != null) pInfo.versionCode else 0
        }
        return version
    }

    /**
     * Opens the config database with its own key and the chat database with the key from
     * DatabaseKeyManager. The sqlcipher preference is set to true only when both opens succeed.
     * Any exception is logged by its message, and nothing is logged when the message is null.
     */
    private fun open() {
        try {
            val config = ConfigDatabaseHelper.getInstance()
            config.getWritableDatabase(ConfigDatabaseHelper.databaseKey)

            ChatDatabase.getInstance()
                .getWritableDatabase(DatabaseKeyManager.getDatabaseKey())
            SharedPreferencesManager.setSqlcipher(true)

        } catch (e: Exception) {
            if (e.message != null) {
                i_2.e(e.message!!)
            }
        }

    }


    /**
     * Verifies the given private key, then rekeys the chat database and sets the key version to 1.
     * Returns the result of markKeyed. If verification fails, it returns false without running the
     * rekey steps. If any step throws, it also returns false, and steps already completed are not
     * rolled back.
     */
    fun unlockDatabases(privateKey: String): Boolean {
        i_2.d("ApplicationSingleton:keyDataBases")
        var unlocked = false
        try {
            if (DatabaseKeyManager.verifyKey(privateKey)) {
                keyAppDatabase()
                keyDocumentsDatabase()
                SharedPreferencesManager.setDbKeyVersion(1)
                unlocked = DatabaseKeyManager.markKeyed(true)
                i_2.d("ApplicationSingleton:keyDataBases:completed")
            }
        } catch (e: Exception) {
            if (e.message != null) {
                i_2.e(e.message!!)
            }
        }

        return unlocked
    }


    /**
     * Opens the chat database with the stored old password, stores the key from DatabaseKeyManager
     * as the new password, and then rekeys the open handle. The old password is read into a local
     * before setDatabasePassword overwrites the stored one, so both the open and the rekey still
     * use it.
     */
    private fun keyAppDatabase() {
        i_2.d("ApplicationSingleton:keyAppDatabase")
        val oldKey = ChatDatabase.getDatabasePassword()
        val db = ChatDatabase.getInstance().getWritableDatabase(oldKey)
        ChatDatabase.setDatabasePassword(DatabaseKeyManager.getDatabaseKey())
        ChatDatabase.rekey(db, oldKey)
        ChatDatabase.getInstance()
    }


    private fun keyDocumentsDatabase() {
        i_2.d("ApplicationSingleton:keyDocumentsDatabase")

    }

    private fun initMonitoring() {
        Gallery.context = this
    }

    /**
     * A stored version below 455 triggers a one-off preference migration and schedules backups.
     * For example, a stored 450 migrates, while 455 or higher skips both. Because updateVersion
     * later stores the installed code, this only repeats if that code is itself below 455.
     */
    private fun migratePreferences() {
        val currentVersion = SharedPreferencesManager.getAppVersion()
        i_2.d("ApplicationSingleton:migratePreferences:currentVersion:$currentVersion")
        i_2.d("ApplicationSingleton:migratePreferences:Constants.BACKUP_PREFERENCES_RESET_VERSION:455")
        if (currentVersion < 455) {
            i_2.i("ApplicationSingleton:SharedPreferencesManager.migrate")
            SharedPreferencesManager.migrateFromVersion(455)
            i_2.d("ApplicationSingleton:AndroidUtilities.setupBackupWorker")
            ChatUtils.helpers.scheduleBackup()
        }
    }

    /**
     * Runs only for an authenticated session whose stored key version is below 1. The hashed JID
     * serves as the candidate key. If verifyKey accepts it, the chat database is rekeyed and the
     * key version is set to 1, so later launches skip this. If verification fails or a step before
     * setDbKeyVersion throws, the version stays below 1 and the attempt repeats on the next
     * launch.
     */
    private fun reKeyDatabases() {
        if (SessionManager.getInstance().isAuthenticated) {
            val currentVersion = SharedPreferencesManager.getDbKeyVersion()
            i_2.d("ApplicationSingleton:reKeyDatabases:appDatabaseNeedsRekey:$currentVersion")
            i_2.d("ApplicationSingleton:reKeyDatabases:Constants.RESET_VERSION:1")
            if (currentVersion < 1) {
                try {
                    i_2.d("ApplicationSingleton:reKeyDatabases:rekey")
                    val password = SessionManager.getInstance().hashedJid
                    if (DatabaseKeyManager.verifyKey(password)) {
                        keyAppDatabase()
                        keyDocumentsDatabase()
                        SharedPreferencesManager.setDbKeyVersion(1)
                        DatabaseKeyManager.markKeyed(true)
                        i_2.d("ApplicationSingleton:reKeyDatabases:rekey:completed")
                    }
                } catch (e: Exception) {
                    if (e.message != null) {
                        i_2.e(e.message!!)
                    }
                }

            }
        }
    }

    /**
     * Compares the version from the previous launch with the reset threshold; when the stored
     * version is 0, the session must also be authenticated. A reset calls disconnect(true), which
     * wipes the databases, relaunches the login screen and ends the process.
     */
    private fun resetApp() {
        val version = SharedPreferencesManager.getAppVersion()
        i_2.d("ApplicationSingleton:resetApp:currentVersion:$version")
        i_2.d("ApplicationSingleton:resetApp:Constants.APP_RESET_VERSION:-1")
        val reset = if (version != 0) {
            version < -1
        } else {
            (SessionManager.getInstance().isAuthenticated
                    && version < -1)
        }
        if (reset) {
            i_2.d("ApplicationSingleton:resetApp:reset")
            disconnect(true)
        }
    }


    /**
     * A stored version of 420 or more counts as up to date, and a stored 0 also counts unless a
     * session is authenticated. Otherwise clearAll2 runs on ChatDependencies: for example, a
     * stored 410 gives 410 >= 420 false, so the data is cleared.
     */
    private fun resetDialogs() {
        val currentVersion = SharedPreferencesManager.getAppVersion()
        i_2.d("ApplicationSingleton:resetDialogs:currentVersion:$currentVersion")
        i_2.d("ApplicationSingleton:resetDialogs:Constants.DIALOGS_RESET_VERSION:-1")
        val versionUpToDate = if (currentVersion != 0) {
            currentVersion >= 420
        } else {
            (!SessionManager.getInstance().isAuthenticated
                    || currentVersion >= 420)
        }
        if (!versionUpToDate) {
            i_2.d("ApplicationSingleton:resetDialogs:reset")
            ChatDependencies.getInstance().clearAll2()
        }
    }


    /**
     * Stops the service only when isServiceRunning finds it, so calling this while the service is
     * not running does nothing.
     */
    fun stopTransferService() {
        if (isServiceRunning(TransferService::class.java)) {
            instance.stopService(Intent(instance, TransferService::class.java))
        }
    }


    /**
     * Below Android O, a plain started service is used. From O on, the service is started in the
     * foreground, which requires it to call startForeground shortly after it starts. The transfer
     * notification, notification id 20 and remove-notification set to true are passed to it as
     * extras.
     */
    fun startTransferService(missingStoragePermission: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(Intent(this, TransferService::class.java))
        } else {
            val intent = Intent(this, TransferService::class.java)
            intent.putExtra(
                "notification",
                NotificationHelper.buildTransferNotification(missingStoragePermission)
            )
            intent.putExtra(
                "ongoing-notification-id",
                20
            )
            intent.putExtra("remove-notification", true)
            startForegroundService(intent)
        }
    }


    fun initXmppServices() {
        // Creates the message sender and group chat singletons only when DatabaseKeyManager
        // reports the databases as keyed; otherwise it does nothing.
        if (DatabaseKeyManager.isKeyed()) {
            MessageSender.getSingleton()
            GroupChatManager.getInstance()
        }
    }

    /**
     * Resolves the name inside the app's database directory and securely deletes the file. Returns
     * false with a warning when the file is absent, and otherwise whatever secureDelete reports.
     */
    private fun deleteDatabaseFile(path: String): Boolean {
        val file = getDatabasePath(path)
        var result = false
        if (file.exists()) {
            result = ChatUtils.helpers.secureDelete(file)
        } else {
            i_2.w("Database $path doesn't exists. Cannot be deleted")
        }

        return result
    }


    /**
     * Wraps the HTTP factory in ExoPlayer's DefaultDataSourceFactory, which serves local file,
     * asset and content URIs itself and hands other URIs to the HTTP source. The same listener is
     * passed to both levels.
     */
    fun createMediaSourceFactory(transferListener: TransferListener?): DataSource.Factory {
        return DefaultDataSourceFactory(this, transferListener, createDataSourceFactory(transferListener))
    }

    fun createDataSourceFactory(transferListener: TransferListener?): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory(userAgent, transferListener)
    }

    /**
     * A session counts as active only when the databases are keyed and SessionManager reports
     * authentication. When the databases are not keyed, it returns false without consulting
     * SessionManager.
     */
    fun isSessionActive(): Boolean {
        return if (!DatabaseKeyManager.isKeyed()) {
            false
        } else SessionManager.getInstance().isAuthenticated

    }


    /**
     * Reads the pushService flag from the Notifications preferences, defaulting to true when it is
     * unset. With the flag on and an active session, the XMPP service starts, in the foreground
     * from Android O on. In every other case, stopXmppService stops the service and cancels its
     * alarm.
     */
    fun startPushService() {
        val preferences =
            instance.getSharedPreferences("Notifications", Context.MODE_PRIVATE)
        val enabled = preferences.getBoolean("pushService", true)
        if (enabled && isSessionActive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this, XmppService::class.java))
            } else {
                startService(Intent(this, XmppService::class.java))
            }
        } else {
            stopXmppService()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }


    /**
     * Gives Picasso an OkHttp client limited to HTTP/1.1. Picasso.setSingletonInstance throws if a
     * singleton already exists, so this must run once per process and before anything calls
     * Picasso.get().
     */
    private fun initImageLoader() {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.protocols(listOf(Protocol.HTTP_1_1))
        val client = clientBuilder.build()

        val picasso = Picasso.Builder(this)
        picasso.downloader(OkHttp3Downloader(client))
        Picasso.setSingletonInstance(picasso.build())
    }

    fun isExtensionsEnabled(): Boolean {
        return "cloud" == "withExtensions"
    }

    /** The same flag under the name RallavikProvider calls. */
    fun isEnabled(): Boolean = isExtensionsEnabled()

    /**
     * Every adapter added here receives each Logger call, so messages go to logcat in pretty
     * format, to the disk log and to LogcatLogger. The strategy prints thread info and 15 stack
     * frames after skipping the first 15.
     */
    private fun initLogger() {

        val strategy = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(true)
            .methodCount(15)
            .methodOffset(15)
            .build()


        i_2.addLogAdapter(AndroidLogAdapter(strategy))
        i_2.addLogAdapter(DiskLogAdapter())
        i_2.addLogAdapter(LogcatLogger())
    }

    /**
     * Overwrites the stored version that resetApp, resetDialogs and migratePreferences compared
     * against, using the installed code from getAppVersionCode.
     */
    private fun updateVersion() {
        val toVersion = getAppVersionCode()
        SharedPreferencesManager.setAppVersion(toVersion)
        i_2.d("ApplicationSingleton:updateVersion:toVersion:$toVersion")
    }

    /**
     * Scans every running service the ActivityManager reports and matches by fully qualified class
     * name. Since Android O, getRunningServices lists only the caller's own services, which
     * includes the services checked here.
     */
    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }


    /**
     * Holds the application's monitor for the whole teardown, so two calls cannot interleave. The
     * connection is dropped, backup work cancelled and preferences reset first. The databases are
     * closed before their files are deleted, and the current version is stored again after
     * resetToDefaults. After a 5000 ms pause and an optional login relaunch with a cleared task,
     * the process is killed, so no in-memory state survives.
     */
    fun disconnect(restartSplash: Boolean) {
        synchronized(this) {
            val connectionManager = ConnectionManager.getInstance()
            connectionManager.disconnect()
            ChatUtils.helpers.cancelBackupWork()
            SharedPreferencesManager.resetToDefaults()
            ChatDatabase.getInstance().close()
            val database = AppDatabase.getInstance()
            database?.close()
            deleteDatabaseFile("RallavikChatEncrypt.db")
            deleteDatabaseFile(ConfigDatabaseHelper.databaseName)
            deleteDatabaseFile(AppDatabase.getDatabaseName())
            updateVersion()
            Thread.sleep(5000)

            if (restartSplash) {
                LoginActivity.navigator.launchClearTask(applicationContext)
            }
            android.os.Process.killProcess(android.os.Process.myPid())
        }


        i_2.d("ApplicationSingleton:disconnect")
    }

    companion object {
        @get:JvmName("instance")
        var instance = ApplicationSingleton()
            private set

        @Volatile
        var mainHandler: Handler? = null
            private set
        /**
         * Cached wallpaper drawable: loadWallpaper fills it once, and resetWallpaper clears it.
         */
        private var wallpaper: Drawable? = null
        @get:JvmName("currentChatValue")
        var currentChat: RallavikChat? = null
            private set

        private var currentKey = ""

        /**
         * The call state (1 when no call is going on); the code also names it callStatus and
         * callState.
         */
        @get:JvmName("sessionVersionValue") @set:JvmName("sessionVersionValue")
        var sessionVersion = 1

        fun getWallpaper(): Drawable? {
            return wallpaper
        }

        fun setWallpaper(wallpaper: Drawable?) {
            this.wallpaper = wallpaper
        }

        /**
         * Returns at once when a wallpaper is cached. With a selected colour of -1, the image path
         * is tried: the default background id gives the placeholder colour; otherwise
         * wallpaper.jpg from the external pictures folder is used, with the placeholder when that
         * file is missing. If that leaves nothing, a colour is used: 0 maps to
         * windowBackgroundShadow, and any other value is taken as the colour itself.
         */
        fun loadWallpaper() {
            if (getWallpaper() != null) {
                return
            }
            val selectedBackground = SharedPreferencesManager.getSelectedBackground()
            val selectedColor = SharedPreferencesManager.getSelectedColor()

            if (selectedColor == -1) {
                try {
                    var drawable: Drawable?
                    if (selectedBackground == R.integer.default_wallpaper) {
                        drawable = getPlaceholderDrawable()
                    } else {
                        val toFile = File(
                            getInstance().getExternalFilesDir(
                                Environment.DIRECTORY_PICTURES
                            ),
                            "wallpaper.jpg"
                        )
                        if (toFile.exists()) {
                            // createFromPath returns null when the file cannot be decoded, which
                            // also leads to the colour fallback below.
                            drawable = Drawable.createFromPath(toFile.absolutePath)
                        } else {
                            drawable = getPlaceholderDrawable()
                        }
                    }

                    setWallpaper(drawable)
                } catch (throwable: Throwable) {
                    // falls back to a plain colour below
                }

            }
            // When the image path was tried but produced no drawable, selectedColor is still -1
            // here. The fallback is therefore ColorDrawable(-1), which is opaque white
            // (0xFFFFFFFF), not the shadow colour.
            if (getWallpaper() == null) {
                val toColor = if (selectedColor == 0) {
                    ContextCompat.getColor(getInstance(), R.color.windowBackgroundShadow)
                } else {
                    selectedColor
                }
                setWallpaper(ColorDrawable(toColor))
            }
        }


        /**
         * Clears the cache first because loadWallpaper returns early while a wallpaper is cached;
         * the reload then reads the current preferences.
         */
        fun resetWallpaper() {
            setWallpaper(null)
            loadWallpaper()
        }


        private fun getPlaceholderDrawable(): ColorDrawable {
            return ColorDrawable(
                ContextCompat.getColor(
                    getInstance(),
                    R.color.windowBackgroundShadow
                )
            )
        }

        fun getCurrentChat(): RallavikChat? {
            return currentChat
        }

        fun setCurrentChat(currentChat: RallavikChat?) {
            Companion.currentChat = currentChat
        }


        fun getCurrentKey(): String {
            return currentKey
        }

        fun setCurrentKey(currentKey: String) {
            Companion.currentKey = currentKey
        }

        fun getSessionVersion(): Int {
            return sessionVersion
        }

        fun setSessionVersion(sessionVersion: Int) {
            Companion.sessionVersion = sessionVersion
        }

        fun getInstance(): ApplicationSingleton {
            return instance
        }

        // The same instance under the other names its callers use.
        @JvmStatic fun getAppContext(): ApplicationSingleton = instance
        fun getContext(): ApplicationSingleton = instance
        @get:JvmName("contextValue") val context: ApplicationSingleton get() = instance
        val application: ApplicationSingleton get() = instance
        fun appContext(): ApplicationSingleton = instance
        fun applicationContext(): ApplicationSingleton = instance
        fun isExtensionsEnabled(): ApplicationSingleton = instance
        @get:JvmName("extensionsEnabledValue") val isExtensionsEnabled: ApplicationSingleton get() = instance
        fun getResource(): android.content.res.Resources = instance.resources

        /**
         * callStatus, callState and getCallStatus all read or write sessionVersion, so a change
         * made through any one of them is seen by the others.
         */
        @get:JvmName("callStatusValue") @set:JvmName("callStatusValue")
        var callStatus: Int
            get() = sessionVersion
            set(value) { sessionVersion = value }
        var callState: Int
            get() = sessionVersion
            set(value) { sessionVersion = value }
        fun getCallStatus(): Int = sessionVersion

        /** The id of the chat of the ongoing call. */
        val callChatId: String get() = currentKey
        /**
         * callChatId and getCurrentChatId both return currentKey, the value set through
         * setCurrentKey.
         */
        fun getCurrentChatId(): String = currentKey

        /**
         * refreshWallpaper and notifyWallpaperChanged force a reload from preferences, while
         * onChatOpened only loads when nothing is cached.
         */
        fun refreshWallpaper() = resetWallpaper()
        fun notifyWallpaperChanged() = resetWallpaper()
        fun onChatOpened() = loadWallpaper()

        /**
         * Stops the XMPP service and cancels any alarm registered with an equal PendingIntent for
         * XmppService with request code 0. AlarmManager.cancel matches by intent equality, and
         * flag 0 creates the PendingIntent if none exists.
         */
        private fun stopXmppService() {
            instance.stopService(Intent(instance, XmppService::class.java))
            val pintencrypt =
                PendingIntent.getService(instance, 0, Intent(instance, XmppService::class.java), 0)
            val alarmManagerencrypt =
                instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManagerencrypt.cancel(pintencrypt)
        }
    }
}
