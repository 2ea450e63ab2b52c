/*
 * Builds the backup settings screen from the pref_backup resource. It has a manual backup button,
 * a list for the automatic backup interval and a list for which network may be used. onCreate sets
 * up the three preferences in turn. Each list copies its stored value from GeneralPreferences when
 * the preference has none, and writes user changes back there itself. A manual backup must first
 * pass checkBackupConditions before BackupUtils.uploadDatabase starts. Upload progress then comes
 * back as UploadProgressEvent through EventBus and rewrites the button's summary, but only between
 * onStart and onStop.
 */
package com.rallavik.messenger.settings.presentation.views.fragments

import android.net.ConnectivityManager
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.Toast

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.settings.event.UploadProgressEvent
import com.rallavik.messenger.utils.BackupUtils
import com.rallavik.messenger.utils.ChatUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BackupPreferenceFragment : PreferenceFragment() {

    /**
     * Its summary shows either the last backup time or the live upload status. It is set up in
     * onCreate, which runs before onStart registers for UploadProgressEvent, so the field is ready
     * before any event arrives.
     */
    private lateinit var backupNowPreference: Preference
    private lateinit var autoBackupPreference: ListPreference
    private lateinit var backupDataUsagePreference: ListPreference


    private fun setupBackupNowPreference() {
        backupNowPreference = findPreference("backupNowPreference") as Preference
        backupNowPreference.summary = getBackupSummary()

        backupNowPreference.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // A nonzero result is a string resource id giving the reason a backup can't start,
                // and it is shown as a toast instead of uploading.
                val error = checkBackupConditions()
                if (error == 0) {
                    // Passing the conditions is not enough on its own; FileUtils may still refuse
                    // the backup, and that case gets the generic backup error toast.
                    if (ChatUtils.FileUtils.isBackupAllowed())
                        BackupUtils.uploadDatabase()
                    else
                        Toast.makeText(ApplicationSingleton.context, R.string.SettingsChatBackupError, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(ApplicationSingleton.context, error, Toast.LENGTH_LONG).show()
                }
                // Returning false leaves the click unconsumed, so the framework's default handling
                // for the preference still runs.
                return false
            }
        }
    }

    private fun setupAutoBackupPreference() {
        autoBackupPreference = findPreference("autoBackupPreference") as ListPreference
        autoBackupPreference.entries = arrayOf(getString(R.string.BackupPreferenceUseNever), getString(R.string.BackupPreferenceUseDaily), getString(R.string.BackupPreferenceUseWeekly), getString(R.string.BackupPreferenceUseMonthly))
        // Stored values are the list positions as strings, so "0" means never and "3" means
        // monthly, while GeneralPreferences keeps the same number as an Int.
        autoBackupPreference.entryValues = arrayOf("0", "1", "2", "3")

        // The list is seeded from GeneralPreferences only when it holds no value yet. For example,
        // a stored 2 gives findIndexOfValue("2") = 2, which selects the weekly entry.
        if (autoBackupPreference.value == null)
            autoBackupPreference.setValueIndex(autoBackupPreference.findIndexOfValue(GeneralPreferences.instance.getAutoBackup().toString()))
        autoBackupPreference.summary = autoBackupPreference.entry
        autoBackupPreference.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                val stringValue = newValue.toString()
                val value = stringValue.toInt()
                autoBackupPreference.value = value.toString()
                // The schedule is rebuilt only when the interval really changes, so picking the
                // current entry again does nothing more.
                if (GeneralPreferences.instance.getAutoBackup() != value) {
                    GeneralPreferences.instance.setAutoBackup(value)
                    preference.summary = autoBackupPreference.entry
                    ChatUtils.FileUtils.rescheduleAutoBackup()
                }
                // Returning false stops the framework from applying newValue itself. The value was
                // already set above, so the list, its summary and GeneralPreferences stay in step.
                return false
            }
        }
    }

    private fun setupDataUsagePreference() {
        backupDataUsagePreference = findPreference("backupDataUsagePreference") as ListPreference

        backupDataUsagePreference.entries = arrayOf(getString(R.string.BackupPreferenceUseWifiOnly), getString(R.string.BackupPreferenceUseWifiOrCellular))
        // As with the auto backup list, "0" is Wi-Fi only and "1" is Wi-Fi or cellular;
        // checkBackupConditions compares against these same strings.
        backupDataUsagePreference.entryValues = arrayOf("0", "1")

        if (backupDataUsagePreference.value == null)
            backupDataUsagePreference.setValueIndex(backupDataUsagePreference.findIndexOfValue(GeneralPreferences.instance.getBackupDataUsage().toString()))
        backupDataUsagePreference.summary = backupDataUsagePreference.entry
        backupDataUsagePreference.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                val stringValue = newValue.toString()
                val value = stringValue.toInt()
                backupDataUsagePreference.value = value.toString()
                if (GeneralPreferences.instance.getBackupDataUsage() != value) {
                    GeneralPreferences.instance.setBackupDataUsage(value)
                    preference.summary = backupDataUsagePreference.entry
                }
                return false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.pref_backup)

        setupBackupNowPreference()
        setupAutoBackupPreference()
        setupDataUsagePreference()
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws when an object registers twice, so this check guards against a second
        // onStart arriving without a matching unregister.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Events are delivered on the main thread so the preference summary can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadBackupStatus(uploadEvent: UploadProgressEvent) {
        updateBackupStatus(uploadEvent)
    }

    private fun updateBackupStatus(uploadEvent: UploadProgressEvent) {
        // For example, an IN_PROGRESS event at 42 shows "42%", COMPLETED restores the last backup
        // time, and any other state shows the message FileUtils maps it to.
        val summary = when (uploadEvent.state) {
            TransferState.IN_PROGRESS -> uploadEvent.percentage.toString() + "%"
            TransferState.COMPLETED -> getBackupSummary()
            else -> getString(ChatUtils.FileUtils.getStatusMessage(uploadEvent.state))
        }
        backupNowPreference.summary = summary
    }

    private fun getBackupSummary(): String {
        return getString(R.string.SettingsChatBackupLastBackupLabel) + ": " + ChatUtils.FileUtils.getLastBackupTime()
    }

    // Returns the string resource of the reason a backup cannot start, or 0 if it can.
    private fun checkBackupConditions(): Int {
        // The data usage setting as a string, "0" for Wi-Fi only and "1" for Wi-Fi or cellular.
        val grantMobileBackup = GeneralPreferences.instance.getBackupDataUsage().toString()

        // Checks run in this order, so airplane mode is reported before network type, and the
        // general internet check runs only after the network type has passed.
        if (ChatUtils.FileUtils.isAirplaneModeOn())
            return R.string.DialogsFragmentNoConnectionModeAirPlane

        if (grantMobileBackup == "0" && GeneralPreferences.instance.getNetworkType(activity) != ConnectivityManager.TYPE_WIFI)
            return R.string.SettingsChatBackupNoWiFi

        // With "1", any network type other than Wi-Fi or mobile is rejected.
        if (grantMobileBackup == "1" && GeneralPreferences.instance.getNetworkType(activity) != ConnectivityManager.TYPE_WIFI
                && GeneralPreferences.instance.getNetworkType(activity) != ConnectivityManager.TYPE_MOBILE)
            return R.string.SettingsChatBackupNoWiFiAndCellular

        if (!ChatUtils.FileUtils.isInternetAvailable())
            return R.string.DialogsFragmentNoConnectionModeInternet

        return 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
