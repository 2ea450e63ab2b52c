/*
 * Shows the passcode settings screen and reacts to taps on its rows: turning the passcode on or
 * off, changing it, choosing the auto-lock delay and toggling the fingerprint option. The host
 * activity must implement OnSetPassCodeListener, checked in onAttach, because enabling and
 * changing the passcode are handed to it. A passcode counts as set when the hash in
 * GeneralPreferences is non-empty. onCreateView uses this to set the switch, enable the change row
 * and show the auto-lock row, and turning the passcode off in onClick resets the same views by
 * hand. LifetimeFormatter supplies the labels for the auto-lock picker.
 */
package com.rallavik.messenger.settings.presentation.views.fragments

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.rallavik.messenger.R
import com.rallavik.messenger.ViewIds
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.preferences.GeneralPreferences
import android.widget.NumberPicker
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.FingerprintHelper
import com.rallavik.messenger.utils2.makeGone

class PasscodePreferenceFragment : Fragment(), View.OnClickListener {

    private lateinit var passCodeSwitch: Switch
    private lateinit var autoLockRow: View
    private lateinit var autoLockValue: TextView
    private lateinit var changePasswordTitle: TextView
    private lateinit var  fingerprintSwitch:Switch
    private lateinit var  fingerprintRow:View
    /**
     * Set in onAttach to the host activity; onClick calls it without checks, so the row listeners
     * rely on onAttach having run.
     */
    private lateinit var callback: OnSetPassCodeListener

    override fun onAttach( context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails at attach time with a readable
            // message, rather than later on a click.
            callback = context as OnSetPassCodeListener;
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnSetPassCodeListener")
        }
    }

    /**
     * Implemented by the host activity to handle passcode setup requests.
     */
    interface OnSetPassCodeListener {
        fun onEnablePasscodeRequested()
        fun onChangePasscodeRequested()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.passcode_switch_row -> {
                // An empty hash means no passcode, so the request goes to the host; otherwise the
                // tap turns the passcode off here.
                if (GeneralPreferences.instance.getPasscodeHash().isEmpty()) {
                    callback.onEnablePasscodeRequested()
                } else {
                    // Clearing the hash turns the passcode off and the auto-lock delay goes back
                    // to 30. The view updates that follow match the no-passcode branch of
                    // onCreateView.
                    GeneralPreferences.instance.setPasscodeHash("")
                    GeneralPreferences.instance.setAutoLock(30)
                    passCodeSwitch.isChecked = false
                    requireView().findViewById<View>(R.id.change_passcode_row).isEnabled = false
                    changePasswordTitle.setTextColor(ContextCompat.getColor(ApplicationSingleton.context, R.color.textColorGreyDisabled))
                    autoLockRow.visibility = View.GONE
                }
            }
            R.id.change_passcode_row -> {
                callback.onChangePasscodeRequested()
            }
            R.id.autolock_row -> {
                val hostActivity = activity
                // Without an attached activity there is no builder, and the safe calls below then
                // show no dialog.
                val builder = if (hostActivity != null) AlertDialog.Builder(hostActivity) else null
                val picker = NumberPicker(activity)
                picker.minValue = 1
                picker.maxValue = 6

                // Maps the stored delay to a picker position, so a stored 120 selects position 3;
                // a delay not listed here leaves the picker where it starts.
                when (GeneralPreferences.instance.getAutoLock()) {
                    -1, 0 -> picker.value = 0
                    30 -> picker.value = 1
                    60 -> picker.value = 2
                    120 -> picker.value = 3
                    180 -> picker.value = 4
                    240 -> picker.value = 5
                    300 -> picker.value = 6
                }

                // The formatter labels positions with the same delays the positive button saves,
                // e.g. position 4 shows formatRelativeTime(180).
                picker.setFormatter(LifetimeFormatter)

                builder?.setView(picker)
                builder?.setPositiveButton(ApplicationSingleton.context.getString(R.string.PasscodePreferenceFragmentDone), DialogInterface.OnClickListener { dialogInterface, i ->
                    when (picker.value) {
                        0 -> {
                            GeneralPreferences.instance.setAutoLock(30)
                            autoLockValue.text = ChatUtils.formatRelativeTime(30)
                        }
                        1 -> {
                            GeneralPreferences.instance.setAutoLock(30)
                            autoLockValue.text = ChatUtils.formatRelativeTime(30)
                        }
                        2 -> {
                            GeneralPreferences.instance.setAutoLock(60)
                            autoLockValue.text = ChatUtils.formatRelativeTime(60)
                        }
                        3 -> {
                            GeneralPreferences.instance.setAutoLock(120)
                            autoLockValue.text = ChatUtils.formatRelativeTime(120)
                        }
                        4 -> {
                            GeneralPreferences.instance.setAutoLock(180)
                            autoLockValue.text = ChatUtils.formatRelativeTime(180)
                        }
                        5 -> {
                            GeneralPreferences.instance.setAutoLock(240)
                            autoLockValue.text = ChatUtils.formatRelativeTime(240)
                        }
                        6 -> {
                            GeneralPreferences.instance.setAutoLock(300)
                            autoLockValue.text = ChatUtils.formatRelativeTime(300)
                        }
                    }
                })

                val dialog: AlertDialog? = builder?.create()
                dialog?.show()
            }
            R.id.fingerprint_switch_row -> {
                // Flips the flag held by SessionManager and shows the new state on the switch,
                // which is not clickable itself.
                val s = requireView().findViewById<Switch>(ViewIds.fingerprint_switch)
                s.isChecked = !SessionManager.getInstance().isPasscodeSet
                SessionManager.getInstance().setPasscodeEnabled(!SessionManager.getInstance().isPasscodeSet)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_passcode_settings_layout, container, false)
        val passcodeSwitchRow = view.findViewById<View>(R.id.passcode_switch_row)
        passCodeSwitch = view.findViewById(R.id.passcode_switch)
        fingerprintSwitch = view.findViewById(R.id.fingerprint_switch)
        fingerprintRow = view.findViewById(R.id.fingerprint_switch_row)
        val changePasswordRow = view.findViewById<View>(R.id.change_passcode_row)
        changePasswordTitle = view.findViewById(R.id.change_passcode_title)
        autoLockRow = view.findViewById(R.id.autolock_row)
        autoLockValue = view.findViewById(R.id.autolock_value)

        // The fragment handles all four rows itself, and onClick tells them apart by view id.
        passcodeSwitchRow.setOnClickListener(this)
        changePasswordRow.setOnClickListener(this)
        autoLockRow.setOnClickListener(this)
        fingerprintRow.setOnClickListener(this)

        // Both switches are made non-clickable, so every tap goes through the row listeners and
        // onClick's logic.
        passCodeSwitch?.setClickable(false)
        passCodeSwitch?.setChecked(GeneralPreferences.instance.getPasscodeHash().isNotEmpty())
        fingerprintSwitch?.setChecked(SessionManager.getInstance().isPasscodeSet);
        fingerprintSwitch?.setClickable(false)

        // With a passcode set, the auto-lock row shows the stored delay through ChatUtils, e.g. 60
        // is shown as formatRelativeTime(60).
        if (GeneralPreferences.instance.getPasscodeHash().isEmpty()) {
            changePasswordRow.isEnabled = false
            changePasswordTitle.setTextColor(ContextCompat.getColor(ApplicationSingleton.context, R.color.textColorGreyDisabled))
            autoLockRow.visibility = View.GONE
        } else {
            changePasswordRow.isEnabled = true
            changePasswordTitle.setTextColor(ContextCompat.getColor(ApplicationSingleton.context, android.R.color.black))
            autoLockRow.visibility = View.VISIBLE
            autoLockValue.text = ChatUtils.formatRelativeTime(GeneralPreferences.instance.getAutoLock())
        }

        // Hide fingerprint row if fingerprint unsupported
        if(!FingerprintHelper.isFingerprintHardwareDetected(view.context))
            fingerprintRow.makeGone();

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }



    companion object
}
