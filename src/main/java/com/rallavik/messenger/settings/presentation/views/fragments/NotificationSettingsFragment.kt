/*
 * Shows the notification and chat settings screen from the pref_notification XML and keeps each
 * choice in step with GeneralPreferences. onCreate fills the list preferences with their labels
 * and numeric string values. It seeds any list that has no stored value from GeneralPreferences
 * and attaches change listeners that write the chosen number back and refresh the summary. Click
 * listeners on the action entries open activities, show confirmation dialogs or call a BackupView
 * presenter, which arrives through onResult and stays null until then. The BackupPresenterBase
 * overrides answer with activities and toasts.
 */
package com.rallavik.messenger.settings.presentation.views.fragments

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.RingtonePreference
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.call.notification.NotificationHelper
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.activities.PasscodeLockSettingsActivity
import com.rallavik.messenger.profile.presentation.activities.OfficeHoursActivity
import com.rallavik.messenger.settings.BackupPresenterBase
import com.rallavik.messenger.settings.BackupView
import com.rallavik.messenger.settings.presentation.views.activities.BackUpSettingsActivity

class NotificationSettingsFragment : PreferenceFragment(),BackupPresenterBase {

    private var ringtonePreference: RingtonePreference? = null
    private var dataUsePreference: ListPreference? = null
    private var wifiUsePreference: ListPreference? = null
    private var roamingUsePreference: ListPreference? = null
    private var audioRecordingTimePreference: ListPreference? = null
    private var videoQualityPreference: ListPreference? = null
    /**
     * Stays null until onResult supplies it; every use goes through a safe call, so clicks and
     * lifecycle calls before that reach no presenter.
     */
    private var presenter: BackupView? = null
    /**
     * SharedPreferences holds registered listeners weakly, so a strong reference is needed; the
     * singleton object held in this field provides one.
     */
    private val onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener = SharedPreferencesChangeListener

    /**
     * The BackupPresenterBase override here only opens PasscodeLockSettingsActivity.
     */
    override fun cancelBackup() {
        startActivity(Intent(activity, PasscodeLockSettingsActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.pref_notification)
        // Registration must follow addPreferencesFromResource, since preferenceScreen and its
        // SharedPreferences exist only after the XML is loaded.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        // Labels and values pair up by index; the data, Wi-Fi and roaming lists share these two
        // arrays, so editing them changes all three lists.
        val useEntries = arrayOf<CharSequence?>(
            getString(R.string.GeneralPreferenceUseImagesAndVideo),
            getString(R.string.GeneralPreferenceUseImages),
            getString(R.string.GeneralPreferenceUseVideo),
            getString(R.string.GeneralPreferenceUseDocuments),
            getString(R.string.GeneralPreferenceUseNoneMedia)
        )
        // Values are numeric strings because the change listeners pass them to Integer.parseInt;
        // "-1" parses to -1 and goes with the last label.
        val useValues = arrayOf<CharSequence?>(
            "1",
            "2",
            "3", "4", "-1"
        )
        val timeEntries = arrayOf<CharSequence?>(
            getString(R.string.GeneralPreferenceLabelOneMinute),
            getString(R.string.GeneralPreferenceLabelTwoMinute),
            getString(R.string.GeneralPreferenceLabelThreeMinute)
        )
        // Each value sits at the index of its label, so "120" goes with the two-minute label.
        val timeValues = arrayOf<CharSequence?>(
            "60",
            "120",
            "180"
        )
        val qualityEntries = arrayOf<CharSequence?>(
            getString(R.string.GeneralPreferenceLabelLow),
            getString(R.string.GeneralPreferenceLabelHigh)
        )
        val qualityValues = arrayOf<CharSequence?>(
            "0",
            "1"
        )


        // findPreference returns a platform type, so each key must exist in pref_notification for
        // the click-listener calls below to work.
        val wallpaperPreference = findPreference("wallpaper")
        val clearChatsPreference = findPreference("clear_chats")
        val deleteChatsPreference = findPreference("delete_chats")
        val passcodeLockPreference = findPreference("passcode_lock")
        val backupPreference = findPreference("backup")
        val officeSchedulePreference = findPreference("office_schedule_schedule")
        val notificationsTokenSyncPreference = findPreference("notifications_token_sync")
        // The cast requires this key to name a RingtonePreference in the XML.
        ringtonePreference = findPreference("notifications_new_message_ringtone") as RingtonePreference
        ringtonePreference?.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {

            // Runs when the user picks a ringtone. It stores the URI string, shows the ringtone
            // title as the summary and passes the same URI to NotificationHelper for the
            // notification channel. Returning true lets the preference persist newValue itself.
            override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                val stringValue = newValue as String
                val ringtone = RingtoneManager.getRingtone(this@NotificationSettingsFragment.activity, Uri.parse(stringValue))
                GeneralPreferences.setRingtonePath(stringValue)
                ringtonePreference?.summary = ringtone?.getTitle(this@NotificationSettingsFragment.activity)
                NotificationHelper.updateChannelRingtone(ApplicationSingleton.getInstance(), Uri.parse(stringValue))
                return true
            }
        })
        // The click is reported as handled, so the framework does no further dispatch for it.
        ringtonePreference?.setOnPreferenceClickListener(ReturnTrueClickListener)

        val preferences = ringtonePreference?.sharedPreferences
        // A missing key yields "defValue", and a null SharedPreferences yields "". The result is
        // mirrored into GeneralPreferences on each screen creation, so GeneralPreferences tracks
        // the stored ringtone.
        val value = preferences?.getString(ringtonePreference?.key, "defValue") ?: ""
        GeneralPreferences.setRingtonePath(value)
        val ringtone = RingtoneManager.getRingtone(activity, Uri.parse(value))
        // getRingtone can return null; the safe call then leaves the summary null.
        ringtonePreference?.summary = ringtone?.getTitle(activity)

        dataUsePreference = findPreference("data_use") as ListPreference
        dataUsePreference?.entries = useEntries
        dataUsePreference?.entryValues = useValues
        wifiUsePreference = findPreference("wifi_use") as ListPreference
        wifiUsePreference?.entries = useEntries
        wifiUsePreference?.entryValues = useValues
        roamingUsePreference = findPreference("roaming_use") as ListPreference
        roamingUsePreference?.entries = useEntries
        roamingUsePreference?.entryValues = useValues

        // Seeds an unset list from GeneralPreferences. Example: getDataUse() returns 3, the string
        // "3" is found at index 2, and setValueIndex(2) selects "3" with the video label.
        if (dataUsePreference?.value == null) {
            val index = GeneralPreferences.getDataUse().toString()
            dataUsePreference?.setValueIndex(dataUsePreference!!.findIndexOfValue(index))
        }
        // entry is the label for the current value, so the summary shows the chosen text rather
        // than the number.
        dataUsePreference?.summary = dataUsePreference?.entry

        dataUsePreference?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {

            // Setting value here stores the choice and updates entry before the summary is read.
            // Returning false keeps the framework from applying newValue a second time. Example:
            // picking the documents label gives "4", which parses to 4 for setDataUse.
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                dataUsePreference?.value = newValue.toString()
                val index = Integer.parseInt(newValue.toString())
                GeneralPreferences.setDataUse(index)
                preference.summary = dataUsePreference?.entry
                return false
            }
        }

        // Follows the data list's seeding and listener pattern, with the Wi-Fi getter and setter.
        if (wifiUsePreference?.value == null) {
            val index = GeneralPreferences.getWifiUse().toString()
            wifiUsePreference?.setValueIndex(wifiUsePreference!!.findIndexOfValue(index))
        }
        wifiUsePreference?.summary = wifiUsePreference?.entry
        wifiUsePreference?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {

            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                wifiUsePreference?.value = newValue.toString()
                val index = Integer.parseInt(newValue.toString())
                GeneralPreferences.setWifiUse(index)
                preference.summary = wifiUsePreference?.entry
                return false
            }
        }

        // Follows the data list's pattern again, with the roaming getter and setter; this listener
        // also logs each change under TAG.
        if (roamingUsePreference?.value == null) {
            val index = GeneralPreferences.getRoamingUse().toString()
            roamingUsePreference?.setValueIndex(roamingUsePreference!!.findIndexOfValue(index))
        }
        roamingUsePreference?.summary = roamingUsePreference?.entry
        roamingUsePreference?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {

            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                Log.d(TAG, "onPreferenceChange() called with: preference = [$preference], newValue = [$newValue]")
                roamingUsePreference?.value = newValue.toString()
                val index = Integer.parseInt(newValue.toString())
                GeneralPreferences.setRoamingUse(index)
                preference.summary = roamingUsePreference?.entry
                return false
            }
        }
        audioRecordingTimePreference = findPreference("audio_recording_time") as ListPreference
        audioRecordingTimePreference?.entries = timeEntries
        audioRecordingTimePreference?.entryValues = timeValues
        videoQualityPreference = findPreference("video_quality") as ListPreference
        videoQualityPreference?.entries = qualityEntries
        videoQualityPreference?.entryValues = qualityValues

        // Example: getAudioPreference() returning 180 gives "180", found at index 2, which selects
        // the three-minute label.
        if (audioRecordingTimePreference?.value == null) {
            val index = GeneralPreferences.getAudioPreference().toString()
            audioRecordingTimePreference?.setValueIndex(audioRecordingTimePreference!!.findIndexOfValue(index))
        }
        audioRecordingTimePreference?.summary = audioRecordingTimePreference?.entry
        audioRecordingTimePreference?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {

            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                Log.d(TAG, "onPreferenceChange() called with: preference = [$preference], newValue = [$newValue]")
                audioRecordingTimePreference?.value = newValue.toString()
                val index = Integer.parseInt(newValue.toString())
                GeneralPreferences.setAudioPreference(index)
                preference.summary = audioRecordingTimePreference?.entry
                return false
            }
        }

        // A stored 0 selects the low label and 1 selects the high label.
        if (videoQualityPreference?.value == null) {
            val index = GeneralPreferences.getVideoQualityPreference().toString()
            videoQualityPreference?.setValueIndex(videoQualityPreference!!.findIndexOfValue(index))
        }
        videoQualityPreference?.summary = videoQualityPreference?.entry
        videoQualityPreference?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {

            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                Log.d(TAG, "onPreferenceChange() called with: preference = [$preference], newValue = [$newValue]")
                videoQualityPreference?.value = newValue.toString()
                val index = Integer.parseInt(newValue.toString())
                GeneralPreferences.setVideoQualityPreference(index)
                preference.summary = videoQualityPreference?.entry
                return false
            }
        }


        // The SEND intent's action is replaced by the custom wallpaper action before it is wrapped
        // in a chooser. The check runs on the inner intent, so the chooser opens only when some
        // activity handles that action.
        wallpaperPreference.setOnPreferenceClickListener {
            val newIntent = Intent(Intent.ACTION_SEND)
            newIntent.action="com.rallavik.messenger.wallpaper"
            val intent = Intent.createChooser(newIntent, "Wallpaper")
            if (newIntent.resolveActivity(activity.packageManager) != null) {
                startActivity(intent)
            }
            true
        }

        clearChatsPreference.setOnPreferenceClickListener {
            clearAllChats()
            true
        }

        deleteChatsPreference.setOnPreferenceClickListener {
            deleteAllChats()
            true
        }

        // Each presenter-backed entry from here on forwards to one presenter method and does
        // nothing while presenter is null.
        passcodeLockPreference.setOnPreferenceClickListener {
            presenter?.showRestoreProgress()
            true
        }

        backupPreference.setOnPreferenceClickListener {
            val intent = Intent(activity, BackUpSettingsActivity::class.java)
            startActivity(intent)
            true
        }

        officeSchedulePreference.setOnPreferenceClickListener {
            presenter?.showSuccess()
            true
        }

        notificationsTokenSyncPreference.setOnPreferenceClickListener {
            presenter?.hideRestoreProgress()
            true
        }

        // Has effect only if onResult ran before onCreate; otherwise presenter is still null here.
        presenter?.showLoading()
    }

    override fun onResume() {
        super.onResume()
        // Once a presenter is set, start runs on every resume, including returns from the
        // activities opened above.
        presenter?.start()
    }

    override fun refreshStatus() {
        // BackupPresenterBase callback that confirms with a short toast.
        Toast.makeText(activity, getString(R.string.PrefNotificationSynchronizedToken), Toast.LENGTH_SHORT).show()
    }

    /**
     * Asks for confirmation first; only the positive button reaches the presenter.
     */
    fun clearAllChats() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.GeneralPreferenceMessageClearAllChats)
        // The positive handler dismisses the dialog before calling the presenter. AlertDialog
        // closes on any button press, so the no-op negative listener still closes it.
        builder.setPositiveButton(R.string.GeneralPreferenceYes) { dialogInterface, _ ->
            dialogInterface.dismiss()
            presenter?.showError()
        }.setNegativeButton(R.string.GeneralPreferenceCancel, NoOpClickListener)
        builder.show()
    }

    /**
     * Same confirmation flow as clearAllChats, with its own message and presenter call.
     */
    fun deleteAllChats() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.GeneralPreferenceMessageDeleteAllChats)
        builder.setPositiveButton(R.string.GeneralPreferenceYes) { dialogInterface, _ ->
            dialogInterface.dismiss()
            presenter?.showEmpty()
        }.setNegativeButton(R.string.GeneralPreferenceCancel, NoOpClickListener2)
        builder.show()
    }

    /**
     * true opens OfficeHoursActivity through its launch helper; false shows a short toast instead.
     */
    override fun setAutoBackupEnabled(status: Boolean) {
        if (status){
         OfficeHoursActivity.launch(activity)
        }else{
            Toast.makeText(activity, getString(R.string.level_license), Toast.LENGTH_SHORT).show()
        }
    }

    override fun setWifiOnly(status: Boolean) {

    }

    override fun startBackup() {
    }

    /**
     * The only place presenter is assigned; a later call replaces the earlier presenter.
     */
    override fun onResult(presenter: BackupView) {
        this.presenter = presenter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Stateless, so one shared instance serves the ringtone preference.
     */
    private object ReturnTrueClickListener : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference?): Boolean {
            return true
        }
    }

    // Stores the state of the notification switches in the general preferences; the new-message switch is stored inverted.
    private object SharedPreferencesChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {


        /**
         * The key can be null, which matches neither branch. The default booleans apply only when
         * the key is absent from the file.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, s: String?) {
            when (s) {
                "notifications_new_message_vibrate" -> GeneralPreferences.setVibrate(sharedPreferences.getBoolean(s, true))
                "notifications_new_message" -> GeneralPreferences.setSilenced(!sharedPreferences.getBoolean(s, false))
            }
        }

    }

    /**
     * Dialog buttons close the dialog on their own, so an empty handler just cancels.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    /**
     * Same behavior as NoOpClickListener; this separate object serves the delete dialog.
     */
    private object NoOpClickListener2 : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    companion object {

        /**
         * Used as the log tag for the Log.d calls in the change listeners.
         */
        private val TAG = NotificationSettingsFragment::class.java.simpleName
    }

}
