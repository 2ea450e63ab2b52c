/*
 * Lets the user create a 4- or 6-digit passcode, or check one already stored, and reports the
 * result to the host activity through OnSetPasscodeListener. When setting a passcode, stage 0
 * takes the first entry and stage 1 asks for it again; when both match, a random salt and a
 * SHA-256 hash are written to GeneralPreferences together with the chosen length. In check mode,
 * the fragment starts at stage 1 and passes the entry to PasscodeVerifier. Entries are submitted
 * automatically once they reach passcodeLength, or through the keyboard's editor action.
 */
package com.rallavik.messenger.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.rallavik.messenger.R
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.events.SessionManager.SessionHolder as PasscodeVerifier
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils.BackupUtils as Crypto
import com.rallavik.messenger.utils2.makeGone

import app.logging.core.Logger

import java.nio.charset.Charset

class PasscodeSetFragment : Fragment() {

    /**
     * True when verifying an existing passcode instead of setting a new one; read from the "check"
     * argument in onCreateView.
     */
    private var checkMode = false
    /**
     * 0 means the first entry is expected and 1 means confirmation or verification; both input
     * listeners dispatch on this value.
     */
    private var stage = 0
    /**
     * Holds the first entry until the confirmation matches it; it is not cleared when the
     * confirmation fails, so the user can retry.
     */
    private var firstPasscode: String? = null
    private var listener: OnSetPasscodeListener? = null
    /**
     * Set only by the spinner listener; handleSubmit turns 0 into a stored length of 4 and 1 into
     * 6.
     */
    private var spinnerPosition: Int = 0
    /**
     * Expected entry length, used by the input filter and by the auto-submit check in
     * afterTextChanged.
     */
    private var passcodeLength: Int = 0

    private lateinit var spinnerPasscode: Spinner
    private lateinit var titleTextView: TextView
    private lateinit var passwordEditText: EditText

    interface OnSetPasscodeListener {
        fun onPasscodeSet()

        fun onPasscodeVerified()
    }

    companion object {
        val TAG: String = "PasscodeSetFragment"

        /**
         * The flag is stored under "check" and read back with !! in onCreateView, so an instance
         * needs these arguments before its view is created.
         */
        fun newInstance(checkMode: Boolean): PasscodeSetFragment {
            val result = PasscodeSetFragment()
            val bundle = Bundle()

            bundle.putBoolean("check", checkMode)

            result.arguments = bundle
            return result
        }
    }

    private fun clearPasswordText() {
        passwordEditText.setText("")
    }

    /**
     * Vibrates for 200 ms and shakes the title; this is the shared feedback for empty, short and
     * wrong entries.
     */
    private fun vibrateAndShake() {
        val v = activity
            ?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.vibrate(200)
        ChatUtils.helpers.animateSlide(titleTextView, 2f, 0)
    }

    /**
     * Empty input is rejected first. In check mode the entry goes to PasscodeVerifier. Otherwise a
     * match with firstPasscode saves a salted hash. A mismatch shows a toast and clears the field,
     * but stage stays 1.
     */
    private fun handleSubmit() {
        if (passwordEditText.text.isEmpty()) {
            vibrateAndShake()
            return
        }
        if (checkMode) {
            if (PasscodeVerifier.verifyPasscode(passwordEditText.text.toString())) {
                passwordEditText.clearFocus()
                ChatUtils.helpers.hideKeyboard(passwordEditText)
                listener?.onPasscodeVerified()
            } else {
                vibrateAndShake()
            }
        } else if (firstPasscode == passwordEditText.text.toString()) {
            var passcodeSalt = ""
            var passcodeHash = ""
            try {
                // The 16 fresh random bytes mean the same passcode gives a different stored hash
                // each time it is set.
                val salt = ByteArray(16)
                Crypto.secureRandom.nextBytes(salt)
                val passcode = firstPasscode
                if (passcode != null) {
                    val passcodeData = passcode.toByteArray(Charset.forName("UTF-8"))
                    // salt + passcode + salt
                    val temp = ByteArray(16 * 2 + passcodeData.size)
                    System.arraycopy(salt, 0, temp, 0, 16)
                    System.arraycopy(
                        passcodeData,
                        0,
                        temp,
                        16,
                        passcodeData.size
                    )
                    System.arraycopy(
                        salt,
                        0,
                        temp,
                        16 + passcodeData.size,
                        16
                    )
                    passcodeHash = Crypto.encodeBytes(Crypto.sha256(temp, 0, temp.size))
                    if (salt.isNotEmpty()) {
                        passcodeSalt = Base64.encodeToString(salt, Base64.DEFAULT)
                    }
                    GeneralPreferences.setPasscodeSalt(passcodeSalt)
                    GeneralPreferences.setPasscodeHash(passcodeHash)
                    // The length is stored only for positions 0 or 1; any other position leaves
                    // the saved length unchanged.
                    if (spinnerPosition == 0) {
                        GeneralPreferences.setPasscodeLength(4)
                    } else if (spinnerPosition == 1) {
                        GeneralPreferences.setPasscodeLength(6)
                    }
                    listener?.onPasscodeSet()
                } else throw NullPointerException()
            } catch (e: Exception) {
                Logger.e(e.toString())
            }

            passwordEditText.clearFocus()
            ChatUtils.helpers.hideKeyboard(passwordEditText)
        } else {
            try {
                Toast.makeText(
                    activity,
                    R.string.PasscodeSetFragmentPasscodeDoNotMatch,
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                Logger.e(e.toString())
            }
            ChatUtils.helpers.animateSlide(titleTextView, 2f, 0)
            passwordEditText.setText("")
        }
    }

    /**
     * The entry is accepted only when it has exactly passcodeLength characters. The spinner is
     * then hidden so the length cannot change between the two entries.
     */
    private fun handleFirstEntry() {
        if (passwordEditText.text.isNotEmpty() &&
            passwordEditText.text.length == passcodeLength
        ) {
            titleTextView.setText(R.string.PasscodeSetFragmentReEnterPasscode)
            firstPasscode = passwordEditText.text.toString()
            passwordEditText.setText("")
            spinnerPasscode.makeGone()
            stage = 1
        } else
            vibrateAndShake()
    }

    /*
     * Fragment Lifecycle Functions
     */

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context has to implement OnSetPasscodeListener; otherwise attaching fails with
        // a message naming the context.
        listener = try {
            context as OnSetPasscodeListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$context must implement OnSetPasscodeListener"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater.inflate(
            R.layout.fragment_set_passcode_layout, container, false
        )
        spinnerPasscode = rootView.findViewById(R.id.spinner_lock)
        titleTextView = rootView.findViewById(R.id.passcode_set_title)
        passwordEditText = rootView.findViewById(R.id.edit_passcode)
        checkMode = arguments!!.getBoolean("check")

        // Verification skips the first-entry stage and the length choice.
        if (checkMode) {
            spinnerPasscode.makeGone()
            stage = 1
        }

        // A stored length of 4 selects spinner position 0, and any other value selects position 1.
        passcodeLength = GeneralPreferences.getPasscodeLength()
        setPasscodeLengthFilter(passcodeLength)
        spinnerPasscode.setSelection(
            if (passcodeLength == 4) {
                0
            } else {
                1
            }
        )

        // With no stored hash the title asks for a first passcode; otherwise it asks for a new one
        // when setting, or the current one when checking.
        if (GeneralPreferences.getPasscodeHash().isEmpty()) {
            titleTextView.setText(R.string.PasscodeSetFragmentEnterAPasscode)
        } else {
            if (!checkMode) {
                titleTextView.setText(R.string.PasscodeSetFragmentEnterNewPasscode)
            } else if (checkMode) {
                titleTextView.setText(R.string.PasscodeSetFragmentEnterPasscode)
            }
        }

        spinnerPasscode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>,
                selectedItemView: View,
                position: Int,
                id: Long
            ) {
                // Changing the length clears any partial entry and replaces the filter, so text
                // typed for the old length is not carried over.
                spinnerPosition = position
                if (position == 0) {
                    passcodeLength = 4
                } else if (position == 1) {
                    passcodeLength = 6
                }
                clearPasswordText()
                setPasscodeLengthFilter(passcodeLength)
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {

            }

        }

        // Returning false leaves the action unconsumed, so the default editor handling still runs
        // after the dispatch.
        passwordEditText.setOnEditorActionListener { _, _, _ ->
            when (stage) {
                0 -> handleFirstEntry()
                1 -> handleSubmit()
            }
            false
        }

        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {

            }

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {

            }

            // Submits as soon as the text reaches passcodeLength. Clearing the field in the
            // handlers fires this again with length 0, which does nothing.
            override fun afterTextChanged(editable: Editable) {
                if (passwordEditText.length() == passcodeLength) {
                    if (checkMode)
                        handleSubmit()
                    else {
                        if (stage == 0) {
                            handleFirstEntry()
                        } else if (stage == 1) {
                            handleSubmit()
                        }
                    }
                }
            }

        })
        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Only the set flow focuses the field and shows the keyboard, after a 200 ms delay on the
        // main thread.
        if (!checkMode) {
            ChatUtils.helpers.postDelayedOnMainThread(object : Runnable {
                override fun run() {
                    passwordEditText.requestFocus()
                    ChatUtils.helpers.showKeyboard(passwordEditText)
                }
            }, 200)
        }
    }

    /**
     * Replaces every existing input filter with a single LengthFilter, so the field cannot hold
     * more than passcodeLength characters.
     */
    private fun setPasscodeLengthFilter(passcodeLength: Int) {
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(passcodeLength)
        passwordEditText.filters = filterArray
    }

}
