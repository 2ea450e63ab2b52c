/*
 * Screen for editing the user's nickname. It is prefilled from the extra_nickname intent extra,
 * which start always supplies and which is required. Tapping done validates the text, and a
 * changed value goes to SessionManager.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.rallavik.messenger.R
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.textAsString

class ChangeNickNameActivity : BaseActivity() {
    companion object {
        fun start(context: Context, nickUser: String) {
            val intent = Intent(context, ChangeNickNameActivity::class.java)

            intent.putExtra("extra_nickname", nickUser)
            context.startActivity(intent)
        }
    }
    private lateinit var editTextNickName: EditText
    private lateinit var toolbar: Toolbar
    private lateinit var userNick: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_nick_name)
        refreshSession()

    }

    private fun refreshSession() {
        // Must follow setContentView in onCreate, since it looks up views and reads the extras.
        editTextNickName = findViewById(R.id.changeNickName)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        // The title is a fixed string, not a resource.
        actionbar?.title = "Apodo"

        val extras = intent.extras
        // Both !! operators throw if the activity is opened without the nickname extra.
        userNick = extras!!.getString("extra_nickname")!!
        if(userNick.isNotEmpty()) {
            editTextNickName.setText(userNick)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val doneItem = menu.add(Menu.NONE, R.id.done, 0, R.string.ChangeGroupSubjectDone)
        doneItem.setIcon(R.drawable.ic_check_white_18dp)
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Done runs the validation and save path, despite its name.
            R.id.done ->  {
                checkPasscodeLock()
                true
            }
            android.R.id.home ->  {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    private fun checkPasscodeLock() {
        // Offline, nothing is validated or saved; only a toast is shown.
        if (ChatUtils.isNetworkConnected()) {
            // Rejects empty or whitespace-only input and keeps the screen open.
            if("".equals(editTextNickName.textAsString().trim())){
                Toast.makeText(this, R.string.RequiredNickname, Toast.LENGTH_SHORT).show()
                return
            }
            // The comparison uses untrimmed text, while the save uses trimmed text. For example,
            // "bob " against original "bob" counts as changed and saves "bob".
            if(editTextNickName.textAsString() == userNick) {
                onBackPressed()
            } else {
                SessionManager.SessionHolder.getInstance().updateNickname(editTextNickName.textAsString().trim())
                finish()
            }
        } else {
            Toast.makeText(this, R.string.ProfileInternetConnectionRequired, Toast.LENGTH_SHORT).show()
        }
    }
}
