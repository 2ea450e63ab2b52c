/*
 * Stores the app's general settings as key-value pairs in Android SharedPreferences, with one
 * typed getter or setter per key. Most members reach the file named Pref_generales through
 * ApplicationSingleton.getAppContext(). The module id and the restore-backup flag live in their
 * own files, and the network-type and channels-version methods take a caller-supplied Context
 * instead. Getters return a hard-coded default when a key is absent, so reads before any setter
 * runs come from those defaults. Setters batch their puts in one Editor and call apply(), which
 * updates the in-memory values at once and writes to disk in the background without reporting
 * failure; clearBackupSettings, resetToDefaults and migrateFromVersion rewrite several keys
 * together.
 */
package com.rallavik.messenger.preferences

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton

/**
 * Holds no state of its own besides the self references below; all values live in
 * SharedPreferences. Android caches one instance per file name inside the process, so fetching the
 * handle again in every call returns the same shared object, and a read right after apply()
 * already sees the new value.
 */
object GeneralPreferences {
    /** The object itself, under the accessor names callers use. */
    @JvmField
    val instance: GeneralPreferences = this

    @JvmStatic
    fun getInstance(): GeneralPreferences = this

    /** This object under the name Java callers use (GeneralPreferences.Companion). */
    @JvmField
    val Companion: GeneralPreferences = this

    /**
     * Returns 1 when never set; setWifiUse writes it.
     */
    fun getWifiUse(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("wifi_use", 1)
    }

    /**
     * False until setAgreedTerms runs. No method in this object writes false back, and
     * resetToDefaults leaves this key untouched.
     */
    fun isAgreedTerms(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("agreed_terms", false)
    }

    /**
     * False when never set; resetToDefaults does not change this key, so only setSqlcipher does.
     */
    fun isSqlcipherEnabled(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("sqlcipher", false)
    }

    fun isStorageEnabled(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("storage", false)
    }

    /**
     * Defaults to true, so it stays on until setAutoBackupAtWorkerStartup(false) is called;
     * resetToDefaults sets it back to true.
     */
    fun isAutoBackupAtWorkerStartup(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
            .getBoolean("is_auto_backup_at_worker_startup", true)
    }

    fun isBiometricsEnabled(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("biometrics", false)
    }

    /**
     * True until resetMucsFirstSync stores false; resetToDefaults stores true again, so the
     * first-sync state can recur after a reset.
     */
    fun isMucsFirstSync(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
            .getBoolean("is_mucs_first_sync", true)
    }

    fun isNetworkStatus(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("network_status", false)
    }

    fun isOutdated(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("is_outdated", false)
    }

    /**
     * Reads its own file, also named restore_backup_allowed, so edits to Pref_generales never
     * touch this flag; false when absent.
     */
    fun isRestoreBackupAllowed(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("restore_backup_allowed", Context.MODE_PRIVATE)
                .getBoolean("restore_backup_allowed", false)
    }

    fun isNetworkRoaming(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("network_roaming", false)
    }

    /**
     * False when never set; resetToDefaults also writes false.
     */
    fun isSilenced(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("silenced", false)
    }

    /**
     * Removes five backup keys so their getters fall back to defaults, but writes two keys
     * explicitly. Integer.parseInt on the literals yields 1 and 0, so afterwards getAutoBackup()
     * returns 1 and getBackupDataUsage() returns 0, whereas a plain removal would give 1 for both.
     * last_backup and backup_worker_uuid are left as they are. All changes go out in one apply().
     */
    fun clearBackupSettings(){
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.remove("backup_local")
        editor.remove("backup_server")
        editor.remove("server_backup")
        editor.remove("server_backup_over")
        editor.remove("first_backup")
        editor.putInt("auto_backup", Integer.parseInt("1"))
        editor.putInt("backup_data_usage", Integer.parseInt("0"))
        editor.apply()
    }

    /**
     * Stores false, so isMucsFirstSync() returns false afterwards; resetToDefaults is the only
     * method here that sets it back to true.
     */
    fun resetMucsFirstSync() {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("is_mucs_first_sync", false)
        editor.apply()
    }

    /**
     * True when never set; resetToDefaults also writes true.
     */
    fun isVibrate(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("vibrate", true)
    }

    /**
     * moduleId!! throws NullPointerException for a null argument before anything is put or
     * applied, so null never reaches storage. Writes to the separate rallavik_module_id file that
     * getModuleId reads.
     */
    fun setModuleId(moduleId: Int?) {
        val editor = ApplicationSingleton.getAppContext().getSharedPreferences("rallavik_module_id", Context.MODE_PRIVATE).edit()
        editor.putInt("rallavik_module_id", moduleId!!)
        editor.apply()
    }

    fun setAudioPreference(audioPreference: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("audio_preference", audioPreference)
        editor.apply()
    }

    fun setAutoBackup(selectedOption: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("auto_backup", selectedOption)
        editor.apply()
    }

    /**
     * Returns 60 when never set; resetToDefaults writes the same 60.
     */
    fun getAudioPreference(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("audio_preference", 60)
    }

    /**
     * Stores the string as given; clearBackupSettings does not touch this key, while
     * resetToDefaults empties it.
     */
    fun setLastBackup(dateBackup: String) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putString("last_backup", dateBackup)
        editor.apply()
    }

    /**
     * Returns 30 when never set, but resetToDefaults writes 0, so after a reset this returns 0
     * rather than 30.
     */
    fun getAutoLock(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("auto_lock", 30)
    }

    /**
     * Returns 1 when absent, but clearBackupSettings and resetToDefaults both store 0 explicitly.
     */
    fun getBackupDataUsage(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("backup_data_usage", 1)
    }

    /**
     * A missing key returns the supplied default, so the !! does not throw for a key that was
     * never set.
     */
    fun getBackupWorkerUuid(): String {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getString("backup_worker_uuid", "")!!
    }

    /**
     * Uses its own editor and apply() on the separate restore_backup_allowed file, independent of
     * any Pref_generales edit in progress.
     */
    fun setRestoreBackupAllowed(restoreBackupAllowed: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("restore_backup_allowed",
                Context.MODE_PRIVATE).edit()
        editor.putBoolean("restore_backup_allowed", restoreBackupAllowed)
        editor.apply()
    }

    fun setPasscodeLength(passcodeLength: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("passcode_length", passcodeLength)
        editor.apply()
    }

    /**
     * Returns -1 when never set, unlike getWifiUse's default of 1; resetToDefaults does not write
     * this key.
     */
    fun getDataUse(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("data_use", -1)
    }

    fun setSelectedBackground(selectedBackground: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("selected_background", selectedBackground)
        editor.apply()
    }

    /**
     * Empty until setLastBackup runs, and empty again after resetToDefaults.
     */
    fun getLastBackup(): String {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getString("last_backup", "")!!

    }

    fun setVideoQualityPreference(videoQuality: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("video_quality_preference", videoQuality)
        editor.apply()
    }

    fun setWifiUse(wifiUse: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("wifi_use", wifiUse)
        editor.apply()
    }

    fun isOfficeScheduleEnabled(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
            .getBoolean("office_schedule_enabled", false)
    }

    /**
     * Returns the stored text exactly as setPasscodeHash wrote it, or an empty string when absent
     * or after resetToDefaults; no hashing or comparison happens in this object.
     */
    fun getPasscodeHash(): String {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getString("passcode_hash", "")!!
    }

    /**
     * Returns 4 when never set; resetToDefaults also ends with 4.
     */
    fun getPasscodeLength(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("passcode_length", 4)
    }

    fun getPasscodeSalt(): String {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getString("passcode_salt", "")!!

    }

    /**
     * Declared Int? but never returns null: a missing key in the rallavik_module_id file reads as
     * 0.
     */
    fun getModuleId(): Int? {
        return ApplicationSingleton.getAppContext().getSharedPreferences("rallavik_module_id", Context.MODE_PRIVATE)
                .getInt("rallavik_module_id", 0)
    }

    /**
     * Starts from the system default notification sound URI and replaces it only when
     * ringtone_path has been stored. The stored string goes to Uri.parse as-is, with no check that
     * it names an existing sound.
     */
    fun getRingtoneUri(): Uri {
        val prefs = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
        var ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val ringtonePath = prefs.getString("ringtone_path", null)
        if (ringtonePath != null) {
            ringtoneUri = Uri.parse(ringtonePath)
        }
        return ringtoneUri
    }

    /**
     * Returns -1 when never set.
     */
    fun getRoamingUse(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("roaming_use", -1)
    }

    /**
     * When nothing is saved, the result is the resource identifier R.integer.default_wallpaper
     * itself, not a value loaded from resources.
     */
    fun getSelectedBackground(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("selected_background", R.integer.default_wallpaper)
    }

    fun getSelectedColor(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("selected_color", 0)
    }

    /**
     * No setter in this object writes status; a missing key yields an empty string.
     */
    fun getStatus(): String {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
            .getString("status", "")!!
    }

    /**
     * Returns 1 when never set; resetToDefaults also writes 1.
     */
    fun getVideoQualityPreference(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("video_quality_preference", 1)
    }

    fun setAutoLock(selectedOption: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("auto_lock", selectedOption)
        editor.apply()
    }

    /**
     * Saved under the key mobileUUID, which getMobileUuid reads; resetToDefaults clears it to an
     * empty string.
     */
    fun setMobileUuid(mobileUuid: String) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putString("mobileUUID", mobileUuid)
        editor.apply()
    }

    /**
     * Hash and salt are separate keys, each saved by its own setter and apply(), so the pair is
     * not written as one batch.
     */
    fun setPasscodeHash(passcodeHash: String) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putString("passcode_hash", passcodeHash)
        editor.apply()
    }

    fun setPasscodeSalt(passcodeSalt: String) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putString("passcode_salt", passcodeSalt)
        editor.apply()
    }

    fun setRoamingUse(roamingUse: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("roaming_use", roamingUse)
        editor.apply()
    }

    fun setSelectedColor(selectedColor: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("selected_color", selectedColor)
        editor.apply()
    }

    /**
     * Uses the caller's Context rather than ApplicationSingleton but writes the same
     * Pref_generales file. Leaves network_subtype unchanged, unlike setNetworkTypeAndSubtype.
     */
    fun setNetworkType(context: Context, networkType: Int) {
        val editor: SharedPreferences.Editor = context.getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("network_type", networkType)
        editor.apply()
    }

    /**
     * Returns 0 when never set, while isNetworkTypeChanged treats a missing network_type as -1.
     */
    fun getNetworkType(context: Context): Int {
        return context.getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("network_type", 0)

    }

    fun setBackupWorkerUuid(selectedOption: String) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putString("backup_worker_uuid", selectedOption)
        editor.apply()
    }

    /**
     * Returns 1 when never set, the same value clearBackupSettings and resetToDefaults store.
     */
    fun getAutoBackup(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("auto_backup", 1)
    }

    fun setDataUse(dataUse: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("data_use", dataUse)
        editor.apply()
    }

    /**
     * Returns 0 when never set.
     */
    fun getAppVersion(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("app_version", 0)

    }

    fun setSilenced(silenced: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("silenced", silenced)
        editor.apply()
    }

    /**
     * Returns 0 when never set; setLastPauseTime stores whatever Long the caller passes.
     */
    fun getLastPauseTime(): Long {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getLong("last_pause_time", 0)
    }

    /**
     * Returns an empty string when never set or after resetToDefaults.
     */
    fun getMobileUuid(): String {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getString("mobileUUID", "")!!

    }

    /**
     * Puts both values in one editor, so a single apply() updates them together;
     * isNetworkTypeChanged reads these keys back.
     */
    fun setNetworkTypeAndSubtype(networkType: Int, networkSubtype: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("network_type", networkType)
        editor.putInt("network_subtype", networkSubtype)
        editor.apply()
    }

    fun setBiometrics(biometrics: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("biometrics", biometrics)
        editor.apply()
    }

    /**
     * Written as given and read by isAppLocked; resetToDefaults does not change it.
     */
    fun setAppLocked(appLocked: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("app_locked", appLocked)
        editor.apply()
    }

    fun setAutoBackupAtWorkerStartup(isAutoBackupAtWorkerStartup: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("is_auto_backup_at_worker_startup", isAutoBackupAtWorkerStartup)
        editor.apply()
    }

    /**
     * getDbKeyVersion reads this back and returns 0 when it was never set.
     */
    fun setDbKeyVersion(dbKeyVersion: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("db_key_version", dbKeyVersion)
        editor.apply()
    }

    fun setAppVersion(appVersion: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putInt("app_version", appVersion)
        editor.apply()
    }

    fun setRosterFirstLoad(rosterFirstLoad: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("roster_first_load", rosterFirstLoad)
        editor.apply()
    }

    fun setStorage(storage: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("storage", storage)
        editor.apply()
    }

    fun setVibrate(vibrate: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("vibrate", vibrate)
        editor.apply()
    }

    fun setLastPauseTime(currentTimeMillis: Long) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putLong("last_pause_time", currentTimeMillis)
        editor.apply()
    }

    /**
     * False when never set.
     */
    fun isAppLocked(): Boolean {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getBoolean("app_locked", false)
    }

    fun getDbKeyVersion(): Int {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("db_key_version", 0)
    }

    /**
     * Falls back to an empty string through ?: rather than asserting with !!, so this getter
     * always yields a non-null String.
     */
    fun getFirebaseToken(): String {
        return ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
            .getString("firebaseToken", "") ?: ""
    }

    /**
     * getChannelsVersion reads this back through a caller-supplied Context and returns 1 when it
     * was never set.
     */
    fun setChannelsVersion(channelsVersion: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales",
                Context.MODE_PRIVATE).edit()
        editor.putInt("channels_version", channelsVersion)
        editor.apply()
    }

    fun setNetworkStatus(networkStatus: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales",
                Context.MODE_PRIVATE).edit()
        editor.putBoolean("network_status", networkStatus)
        editor.apply()
    }

    fun setNetworkRoaming(roaming: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales",
                Context.MODE_PRIVATE).edit()
        editor.putBoolean("network_roaming", roaming)
        editor.apply()
    }

    /**
     * Saves the value that isWifiBssidChanged compares against.
     */
    fun setWifiBssid(wifiBssid: String){
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales",
                Context.MODE_PRIVATE).edit()
        editor.putString("wifi_bssid", wifiBssid)
        editor.apply()
    }

    fun setBackupDataUsage(backupDataUsage: Int) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales",
                Context.MODE_PRIVATE).edit()
        editor.putInt("backup_data_usage", backupDataUsage)
        editor.apply()
    }

    fun setSqlcipher(sqlcipher: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales",
                Context.MODE_PRIVATE).edit()
        editor.putBoolean("sqlcipher", sqlcipher)
        editor.apply()
    }

    fun setOfficeScheduleEnabled(enabled: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales",
            Context.MODE_PRIVATE).edit()
        editor.putBoolean("office_schedule_enabled", enabled)
        editor.apply()
    }

    /**
     * putString returns the same editor, so apply() on its result commits this write.
     */
    fun setRingtonePath(ringtonePath: String) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales",
            Context.MODE_PRIVATE).edit()
        editor.putString("ringtone_path", ringtonePath).apply()
    }

    /**
     * Reads both stored values with -1 as the missing-key default, but the result depends only on
     * network_type: true when it differs from networkType. Example: stored 1 and argument 0 give
     * true; stored 1 and argument 1 give false, whatever networkSubtype is. With nothing stored,
     * any networkType other than -1 gives true. Nothing is saved here; setNetworkTypeAndSubtype
     * stores new values.
     */
    fun isNetworkTypeChanged(networkType: Int, networkSubtype: Int): Boolean {
        val sharedPreferences = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
        val lastNetworkType = sharedPreferences.getInt("network_type", -1)
        val lastNetworkSubtype = sharedPreferences.getInt("network_subtype", -1)
        return (lastNetworkType != networkType)

    }

    fun setConnected(connected: Boolean) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("connected", connected)
        editor.apply()
    }

    fun setFirebaseToken(firebaseToken: String) {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putString("firebaseToken", firebaseToken)
        editor.apply()
    }

    /**
     * Returns true when wifiBssid's text differs from the stored wifi_bssid. Kotlin == compares
     * content and accepts the nullable savedBssid. Nothing is written here; setWifiBssid saves the
     * new value.
     */
    fun isWifiBssidChanged(wifiBssid: String): Boolean {
        val savedBssid = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getString("wifi_bssid", "")

        return !(wifiBssid == savedBssid)
    }

    /**
     * Puts every default into one editor and applies it at the end. The restore flag is the
     * exception: setRestoreBackupAllowed(true) writes it to its own file with a separate apply()
     * during this call. passcode_length is put twice, and the later 4 replaces the 0, so
     * getPasscodeLength() returns 4. auto_lock becomes 0, not 30, and backup_data_usage becomes 0,
     * not 1. Keys such as agreed_terms, sqlcipher, storage, app_locked and the network keys are
     * kept.
     */
    fun resetToDefaults() {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("is_mucs_first_sync", true)
        editor.putInt("auto_lock", 0)
        editor.putInt("passcode_length", 0)
        editor.putString("passcode_salt", "")
        editor.putString("passcode_hash", "")
        editor.putString("firebaseToken", "")
        editor.putString("mobileUUID", "")
        editor.putInt("passcode_length", 4)
        editor.putInt("audio_preference", 60)
        editor.putInt("video_preference", 60)
        editor.putInt("video_quality_preference", 1)
        editor.putBoolean("vibrate", true)
        editor.putBoolean("silenced", false)
        editor.putBoolean("biometrics", false)
        editor.putInt("auto_backup", Integer.parseInt("1"))
        editor.putInt("backup_data_usage", Integer.parseInt("0"))
        editor.putString("last_backup", "")
        editor.putString("backup_worker_uuid", "")
        setRestoreBackupAllowed(true)
        editor.putBoolean("is_auto_backup_at_worker_startup", true)
        editor.putBoolean("office_schedule_pause_notifications", false)
        editor.putBoolean("office_schedule_enabled", false)
        editor.apply()
    }

    /**
     * Only ever stores true; isAgreedTerms reads it.
     */
    fun setAgreedTerms() {
        val editor: SharedPreferences.Editor = ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE).edit()
        editor.putBoolean("agreed_terms", true)
        editor.apply()
    }

    /**
     * Takes a caller Context like getNetworkType and reads the same Pref_generales file; returns 1
     * when never set.
     */
    fun getChannelsVersion(context: Context): Int {
        return context.getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
                .getInt("channels_version", 1)
    }

    /**
     * Acts only when oldVersion is 455, calling clearBackupSettings; any other value falls through
     * the when with no change. It does not update app_version; setAppVersion does that separately.
     */
    fun migrateFromVersion(oldVersion: Int) {
        when (oldVersion) {
            455 -> {
                clearBackupSettings()
            }
        }
    }

}
