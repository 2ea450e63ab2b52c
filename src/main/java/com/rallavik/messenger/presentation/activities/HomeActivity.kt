/*
 * Runs the app's main screen: a ViewPager with a tab strip, a navigation drawer, an options menu
 * with search and a chat-filter submenu, and a banner for an expired license. Most user actions go
 * to a single HomePresenter. The presenter observes the lifecycle from onCreate, is attached as
 * the view in onResume and onNewIntent, and is detached in onPause. It answers through the
 * ChatScreenView overrides, which open other screens, show toasts or yes/no dialogs, or update the
 * drawer header and menu items. EventBus registration lasts from onResume to onPause, so license,
 * payment and call-end events are handled only while the screen is in the foreground. The push
 * token is sent to the server on create and on every start.
 */
package com.rallavik.messenger.presentation.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.rallavik.documents.DocumentsActivity
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.cache.ChatManager2
import com.rallavik.messenger.cache.settings.Config
import com.rallavik.messenger.chat.model.RallavikChat
import com.rallavik.messenger.chat.presentation.activities.ChatActivity
import com.rallavik.messenger.chat.presentation.fragments.DialogsFragment
import com.rallavik.messenger.contacts.ContactsFragment
import com.rallavik.messenger.contacts.scanner.view.activities.ReadCodeQRActivity
import com.rallavik.messenger.contacts.scanner.view.activities.ShareCodeQrActivity
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.account.AccountInfo
import com.rallavik.messenger.eventbus.ExpiredLicense
import com.rallavik.messenger.eventbus.PaymentAttempt
import com.rallavik.messenger.login.presentation.activities.LoginActivity
import com.rallavik.messenger.chat.adapter.MainPagerAdapter
import com.rallavik.messenger.network.api.ApiManager
import com.rallavik.messenger.preferences.GeneralPreferences
import com.rallavik.messenger.presentation.presenters.HomePresenter
import com.rallavik.messenger.profile.presentation.activities.ProfileActivity
import com.rallavik.messenger.chat.view.ChatScreenView
import com.rallavik.messenger.settings.presentation.views.activities.SettingsActivity
import com.rallavik.messenger.ui.components.HomeTabLayout
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.utils2.makeGone
import com.rallavik.messenger.utils2.makeVisible
import com.rallavik.messenger.voip.ListCallActivity
import com.rallavik.messenger.voip.VoiceCallOutgoingActivity
import com.rallavik.messenger.voip.VoiceIncomingCallActivity
import com.rallavik.messenger.voip.utils.CallAudioRouter
import com.rallavik.messenger.voip.webrtc.CallState
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the view for the presenter and as the callback target of the contacts and dialogs
 * fragments, which hand themselves over so the presenter can drive them.
 */
class HomeActivity : BaseActivity(), ContactsFragment.OnPrivateContentStatusListener, DialogsFragment.OnFragmentInteractionListener, ChatScreenView {

    /**
     * Created in onCreate; the floating button uses it to find the fragment behind the current
     * page.
     */
    private var pagerAdapter: MainPagerAdapter? = null
    private var searchView: SearchView? = null
    /**
     * Header views (name, avatar, encryption icon) are looked up through header 0 of this view
     * each time they are needed.
     */
    private lateinit var navigationView: NavigationView
    /**
     * This and the other MenuItem fields stay null until onCreateOptionsMenu runs; every use goes
     * through a safe call, so updates before then do nothing.
     */
    private var documentsItem: MenuItem? = null
    private var filterItem: MenuItem? = null
    /**
     * Gates the permission request in onStart; it turns false once a permission result arrives
     * with an empty permission list, and nothing sets it back.
     */
    private var drawerUnlocked: Boolean =true
    private var allChatsItem: MenuItem? = null
    private var individualChatsItem: MenuItem? = null
    private var groupChatsItem: MenuItem? = null
    private var unreadChatsItem: MenuItem? = null
    private var chatSubMenu: SubMenu? = null
    /**
     * One presenter for the activity's lifetime. It is added as a lifecycle observer before the
     * session check in onCreate.
     */
    private val presenter = HomePresenter()

    /**
     * Shows a one-entry list dialog; `which` is the index of the tapped entry, so only index 0 can
     * occur.
     */
    fun openNewGroup() {
        val builder = AlertDialog.Builder(this)

        builder.setItems(arrayOf(ApplicationSingleton.instance.getString(R.string.HomeDelete))) { dialog, which ->
            when (which) {
                0 ->{
                    presenter.hideDialogsLoader()
                }
            }
        }
        builder.create()
            .show()
    }

    /**
     * Without a network connection, shows a centred long toast instead of opening the QR reader.
     */
    override fun hideTyping() {
        if(!ChatUtils.helpers.isNetworkConnected()){
            val toast = Toast.makeText(this, R.string.HomeInternetConnectionRequired, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }else{
            ReadCodeQRActivity.start(this)
        }
    }

    override fun showLoading() {
        Toast.makeText(this, getString(R.string.ReadCodeQRNoValidDialog),Toast.LENGTH_SHORT).show()
    }


    /**
     * Shows the same expired-license state as the flag-set branch of showExpiredView: the banner
     * becomes visible and the drawer is locked closed.
     */
    override fun hideLoading() {
        val expiredLicenseLayout = findViewById<View>(R.id.licenseExpiredView)
        expiredLicenseLayout.makeVisible()
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    override fun showEmptyState() {
        Toast.makeText(this, getString(R.string.ReadCodeQRExistingContact),Toast.LENGTH_LONG).show()
    }

    override fun clearMessages() {
        ShareCodeQrActivity.start(this)
    }

    override fun showNewMessages() {
        SettingsActivity.start(this)
    }

    /**
     * Finishes after starting the next screen, so Back does not return here.
     */
    override fun enableInput() {
        SetUserBasicInfoActivity.start(this)
        finish()
    }

    /**
     * True only when Config.value is non-empty and differs from one fixed literal. An empty value
     * gives false, and handleChatEvent then hides the encryption status icon.
     */
    private fun refreshSession(): Boolean{
        val cachedFlag = Config.value
        return cachedFlag.isNotEmpty() && (cachedFlag != "mySecretDB")
    }

    override fun disableInput() {
        ListCallActivity.Launcher.start(this)
    }

    override fun showKeyboard() {
        AboutActivity.start(this)
    }

    /**
     * Yes/no confirmation: only "yes" reaches the presenter (showDialogs); "no" just dismisses
     * through a stateless shared listener. The two dialogs that follow use the same pattern with
     * other messages and presenter calls.
     */
    override fun onSearchCleared() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(R.string.HomeAreYouSureClearDialogHistory)
        builder.setPositiveButton(
            ApplicationSingleton.instance.getString(
                android.R.string.yes
            )
        ) { _, _ ->
            presenter.showDialogs()
        }
        builder.setNegativeButton(
            ApplicationSingleton.instance.getString(
                android.R.string.no
            ),
            ClearHistoryCancelListener
        )
        val alert = builder.create()
        alert.show()
    }

    /**
     * Yes/no confirmation whose positive button calls presenter.showDialogsEmpty.
     */
    override fun onNoInternetShown() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(R.string.HomeAreYouSureExitGroup)
        builder.setPositiveButton(
            ApplicationSingleton.instance.getString(
                android.R.string.yes
            )
        ) { _, _ ->
            presenter.showDialogsEmpty()
        }
        builder.setNegativeButton(
            ApplicationSingleton.instance.getString(
                android.R.string.no
            ),
            ExitGroupCancelListener
        )
        val alert = builder.create()
        alert.show()
    }

    /**
     * Yes/no confirmation whose positive button calls presenter.hideDialogs.
     */
    override fun onNewChatRequested() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.app_name)
        builder.setMessage(R.string.HomeAreYouSureDeleteGroup)
        builder.setPositiveButton(
            ApplicationSingleton.instance.getString(
                android.R.string.yes
            )
        ) { _, _ ->
            presenter.hideDialogs()
        }
        builder.setNegativeButton(
            ApplicationSingleton.instance.getString(
                android.R.string.no
            ),
            DeleteGroupCancelListener
        )
        val alert = builder.create()
        alert.show()
    }

    override fun refreshMessages() {
        Toast.makeText(this,getString(R.string.license_not_support), Toast.LENGTH_SHORT).show()
    }

    /**
     * Only a result for request code 15 that came back RESULT_OK records the current time as the
     * last pause time; every other result is ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            GeneralPreferences.setLastPauseTime(ChatUtils.helpers.getCurrentTimeMillis())
        }
    }

    /**
     * The content view must be set before any findViewById call. If no session is active, the
     * login screen opens and the activity finishes and returns early, so the toolbar, pager,
     * drawer and listeners are never set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        lateinit var toggle: ActionBarDrawerToggle

        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_home)
        navigationView = findViewById(R.id.nav_view)
        lifecycle.addObserver(presenter)

        if (!ApplicationSingleton.instance.isSessionActive()) {
            LoginActivity.start(this)
            finish()
            return
        }

        // This listener sends the token to the server only when it differs from the stored one.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(DeviceTokenCreateListener)

        setSupportActionBar(findViewById(R.id.toolbar))

        // The home/up button is enabled so the drawer toggle's icon shows in the toolbar; the
        // title is hidden.
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Opening and closing the drawer both hide the soft keyboard, using the token of whichever
        // view has focus; the safe call passes null when nothing is focused.
        toggle = object : ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            findViewById(R.id.toolbar),
            R.string.HomeNavigationDrawerOpen,
            R.string.HomeNavigationDrawerClose
        ) {

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                val inputMethodManager =
                    this@HomeActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    this@HomeActivity.currentFocus?.windowToken,
                    0
                )
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                val inputMethodManager =
                    this@HomeActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    this@HomeActivity.currentFocus?.windowToken,
                    0
                )
            }
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState()


        pagerAdapter = MainPagerAdapter(this.supportFragmentManager)

        findViewById<HomeTabLayout>(R.id.sliding_tabs).setupWithViewPager(findViewById(R.id.viewPager))

        // Keeps one page on each side in memory and starts on page 1. The page listener is added
        // afterwards, so this first selection does not trigger onPageSelected.
        findViewById<ViewPager>(R.id.viewPager)?.offscreenPageLimit = 1
        findViewById<ViewPager>(R.id.viewPager)?.adapter = pagerAdapter
        findViewById<ViewPager>(R.id.viewPager)?.currentItem = 1
        findViewById<ViewPager>(R.id.viewPager)?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Menu and search state are reset only when the page differs from
            // presenter.currentTab. Example: moving from page 1 to page 0 with search open hides
            // the filter item, clears and collapses the search, shows the logo again and stores 0.
            // Hiding the keyboard and updating the floating button happen on every call.
            override fun onPageSelected(position: Int) {
                if(presenter.currentTab != position){
                    // The filter item is visible on every page except page 0.
                    filterItem?.isVisible = (position != 0)
                    searchView?.let {
                        if(!it.isIconified){
                            // The filter is reset before the query is cleared; setQuery with
                            // submit=false does not send a search.
                            presenter.resetFilter()
                            searchView?.setQuery("", false)
                            searchView?.isIconified = true
                            findViewById<ImageView>(R.id.home_logo).makeVisible()
                        }
                    }
                    documentsItem?.isVisible = true
                    presenter.currentTab = position
                }

                ChatUtils.helpers.hideKeyboardFromActivity(this@HomeActivity)

                // Page 0 has no floating button. Any other page refreshes contacts and shows the
                // button with the plus icon.
                if(position == 0){
                    findViewById<FloatingActionButton>(R.id.dialog_fab).hide()
                } else {
                    presenter.refreshContacts()
                    findViewById<FloatingActionButton>(R.id.dialog_fab).setImageResource(R.drawable.plus)
                    findViewById<FloatingActionButton>(R.id.dialog_fab).show()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        // The button acts by the type of fragment the adapter returns for the current page:
        // dialogs stop through the presenter, contacts do nothing, and any other type only prints
        // a message.
        findViewById<FloatingActionButton>(R.id.dialog_fab).setOnClickListener {

            val pager = findViewById<ViewPager>(R.id.viewPager)
            if (pager != null) {
                val currentFragment = pagerAdapter?.getItem(pager.currentItem)
                if (currentFragment is ContactsFragment) {
                    // The contacts tab has no action for the button
                } else if (currentFragment is DialogsFragment) {
                    presenter.stopDialogs()
                } else {
                    System.out.print("Invalid state!")
                }
            }
        }


        // From Lollipop on, the profile screen opens with a shared-element transition that pairs
        // the header avatar with the transition name "avatar"; older versions open it plainly. The
        // drawer closes in both cases.
        navigationView.getHeaderView(0).findViewById<LinearLayout>(R.id.header_drawer).setOnClickListener {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                val p1 = Pair.create(findViewById<CircleImageView>(R.id.profileAvatarView) as View?, "avatar")
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, p1)
                ProfileActivity.startWithExtras(this, options.toBundle())
            }else{
                ProfileActivity.start(this)
            }

            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        }

        // Clears the check on the tapped item, sends the action either to the presenter or
        // straight to a screen, and closes the drawer. Returning false means the item is not shown
        // as selected.
        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                menuItem.isChecked = false
                when (menuItem.itemId) {
                    R.id.feedback_item -> {
                        presenter.openProfile()
                    }
                    R.id.navigation_rallavik -> {
                        RallavikActivity.start(this@HomeActivity)
                    }
                    R.id.rallavik_faq -> {
                        FaqActivity.start(this@HomeActivity)
                    }
                    R.id.navigation_item_about -> {
                        presenter.openSearch()
                    }
                    R.id.navigation_item_settings -> {
                        presenter.showSearchHint()
                    }
                    R.id.nav_send -> {
                        presenter.showEmptyState()
                    }
                    R.id.nav_read_qr_code -> {
                        presenter.hideEmptyState()
                    }
                    R.id.nav_write_token -> {
                        presenter.showErrorState()
                    }
                    R.id.nav_calls -> {
                        presenter.checkContactLimit()
                    }
                }
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                return false
            }
        })

        // The button on the expired-license banner is the way out of that state while the drawer
        // is locked.
        findViewById<Button>(R.id.expiredLicenseButton).setOnClickListener {
            RallavikActivity.start(this)
        }
    }

    private fun openRemoteChat(remoteJid: String) {
        presenter.openChat(remoteJid)
    }

    /**
     * Keeps references to the items that later code updates. The filter submenu is fetched by
     * position (index 2), so it must stay the third item in the menu resource. The search item
     * must have a SearchView as its action view, or the cast throws.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.dialogs, menu)

        val searchItem = menu.findItem(R.id.search_chat)
        documentsItem = menu.findItem(R.id.documents)
        filterItem = menu.findItem(R.id.filter)
        allChatsItem = menu.findItem(R.id.all_chats)
        individualChatsItem = menu.findItem(R.id.filter_chat_individual)
        groupChatsItem = menu.findItem(R.id.filter_chat_grupal)
        unreadChatsItem = menu.findItem(R.id.unread_chat)
        val filterChatsSubmenu = menu.getItem(2)
        chatSubMenu= filterChatsSubmenu.subMenu
        searchView = searchItem?.actionView as SearchView
        // The text listener is attached only while the search field has focus, so query changes
        // without focus do not reach the presenter.
        searchView?.setOnQueryTextFocusChangeListener { _, isVisible ->
            if (isVisible) {
                //search has been expanded
                searchView?.setOnQueryTextListener(searchQueryListener)
            } else {
                searchView?.setOnQueryTextListener(null)
            }
        }
        searchView?.setOnSearchClickListener {
            findViewById<ImageView>(R.id.home_logo).makeGone()
        }
        // Returning false lets the SearchView carry out its own default close after the filter is
        // reset and the logo is shown again.
        searchView?.setOnCloseListener {
            presenter.resetFilter()
            findViewById<ImageView>(R.id.home_logo).makeVisible()
            false
        }
        return true
    }

    /**
     * Each text change is sent to presenter.search. Submit returns false, so the SearchView
     * handles it in its default way.
     */
    private val searchQueryListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }

        override fun onQueryTextChange(query: String): Boolean {
            presenter.search(query)
            return true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Replacing the activity's intent lets the next onResume read the new remoteJid extra rather
     * than the one it was launched with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        presenter.attachView(this)
        setIntent(intent)
    }

    /**
     * The four filter items act like radio buttons: the chosen one gets the marked icon and the
     * others the blank one. Each passes a code to the presenter: 1 all, 2 individual, 3 groups, 4
     * unread. The documents item opens with Config.value and consumes the event. Anything else
     * falls through to the superclass.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            R.id.filter_chat_individual -> {
                allChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                individualChatsItem?.setIcon(R.drawable.ic_radiobox_marked)
                groupChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                unreadChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                presenter.updateDialogs(2)
            }
            R.id.filter_chat_grupal -> {
                allChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                individualChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                groupChatsItem?.setIcon(R.drawable.ic_radiobox_marked)
                unreadChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                presenter.updateDialogs(3)
            }
            R.id.unread_chat -> {
                allChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                individualChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                groupChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                unreadChatsItem?.setIcon(R.drawable.ic_radiobox_marked)
                presenter.updateDialogs(4)
            }
            R.id.all_chats -> {
                allChatsItem?.setIcon(R.drawable.ic_radiobox_marked)
                individualChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                groupChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                unreadChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
                presenter.updateDialogs(1)
            }
            R.id.documents -> {
                DocumentsActivity.launchWithPassword(this, Config.value)
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Undoes what onResume sets up. The remoteJid extra is removed so a later resume does not
     * reopen the same chat.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        presenter.detachView()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        intent.removeExtra("remoteJid")
    }

    /**
     * An empty permission list turns drawerUnlocked false, which stops onStart from requesting
     * permissions again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (permissions.isEmpty()) {
            drawerUnlocked = false
        }
    }


    /**
     * The EventBus registration here is paired with the unregister in onPause. The remote chat
     * from the launch intent opens only when the session's cached flag is clear. The banner check
     * is run directly because events sent while paused were never received.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        presenter.attachView(this)
        presenter.loadInitialState()
        val extras = intent.extras
        if (extras != null) {
            val remoteJid = extras.getString("remoteJid")
            if (remoteJid != null && !SessionManager.SessionHolder.getInstance().isCachedFlagSet) {
                openRemoteChat(remoteJid)
            }
        }
        ChatManager2.ChatDependencies.getInstance().refreshDialogs()

        showExpiredView(ExpiredLicense())
    }

    /**
     * Unlike the listener used in onCreate, the start listener re-registers the token on every
     * start. A backup is scheduled only while no backup worker id is stored, which is when the
     * stored id is empty.
     */
    override fun onStart() {
        super.onStart()
        if(drawerUnlocked)
            ChatUtils.helpers.requestMissingPermissions(this)

        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(DeviceTokenStartListener)

        if (GeneralPreferences.getBackupWorkerUuid().isEmpty()) {
            ChatUtils.helpers.scheduleBackup()
        }
    }

    companion object {

        /**
         * Plain explicit intent with no flags or extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, HomeActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Token entry dialog with a single Done button that passes the typed text to the presenter as
     * a QR token.
     */
    override fun showAttachments() {

        val tokenAdd = AlertDialog.Builder(this)
        val view =  this.layoutInflater.inflate(R.layout.token_dialog, null)
        val tokenInput = view.findViewById<View>(R.id.tokenEditText) as EditText
        tokenAdd.setView(view)
        tokenAdd.setTitle(R.string.AddContactsTitleActivity)
        tokenAdd.setMessage(R.string.AddContactTokenMessage)
            .setPositiveButton(ApplicationSingleton.instance.getString(R.string.LoginDone)) {
                    dialog, _ -> presenter.handleQrToken(tokenInput.text.toString())
                dialog.dismiss()
            }.create().show()

    }

    /**
     * The event's contents are ignored; the banner and drawer lock follow the session's cached
     * flag alone. Flag set: banner shown, drawer locked closed. Flag clear: banner gone, drawer
     * unlocked. onResume calls it directly with a new event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showExpiredView(expiredLicense:ExpiredLicense){
        if(SessionManager.SessionHolder.getInstance().isCachedFlagSet){
            val expiredLicenseLayout = findViewById<View>(R.id.licenseExpiredView)
            expiredLicenseLayout.makeVisible()
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }else{
            val expiredLicenseLayout = findViewById<View>(R.id.licenseExpiredView)
            expiredLicenseLayout.makeGone()
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }


    /**
     * Both values come from the license's first order addon, and either can be null if the license
     * or the addon list is null. String.format fills the message's placeholders in order: payment
     * message first, then attempt count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showPaymentAttemptMessage(paymentAttempt: PaymentAttempt){
        val maxAttemptCount = paymentAttempt.licenseResponse.license?.orderAddons?.get(0)?.currentAttemptCount

        val nextPaymentData = paymentAttempt.licenseResponse.license?.orderAddons?.get(0)?.paymentMessage

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.paymentFailedTittle)
        var mgs = getString(R.string.paymentFailedMessage)
        mgs = String.format(mgs, nextPaymentData, maxAttemptCount)
        builder.setMessage(mgs)
        builder.setNegativeButton(getString(android.R.string.cancel), PaymentCancelListener)
        builder.create().show()
    }

    /**
     * Shown when reading a QR code fails.
     */
    override fun hideAttachments() {
        Toast.makeText(this,getString(R.string.ReadCodeQRError),Toast.LENGTH_SHORT).show()
    }

    override fun showBlocked() {
        // Finishes after opening the terms screen, so this screen is not left on the back stack.
        TermsActivity.start(this)
        finish()
    }

    override fun showMenu() {
        FeedbackActivity.start(this)
    }

    /**
     * Called by the contacts fragment so the presenter can drive it.
     */
    override fun openContacts(view: ContactsFragment) {
        presenter.attachContactsView(view)
    }

    /**
     * Called by the dialogs fragment so the presenter can drive it; openDialogs routes here too.
     */
    override fun onDialogsFragmentAttached(view: DialogsFragment) {
        presenter.attachDialogsView(view)
    }

    override fun openDialogs(fragment: DialogsFragment) = onDialogsFragmentAttached(fragment)

    override fun close() = finish()

    /**
     * Two-entry list: index 0 calls showDialogsLoader and index 1 calls hideDialogsLoader.
     * onDialogsPaused does the same with a different second label.
     */
    override fun onSyncStarted() {
        val builder = AlertDialog.Builder(this)
        builder.setItems(arrayOf(ApplicationSingleton.instance.getString(R.string.HomeClearHistory),ApplicationSingleton.instance.getString(R.string.HomeDelete))) { dialog, which ->
            when (which) {
                0 ->{
                    presenter.showDialogsLoader()
                }
                1 ->{
                    presenter.hideDialogsLoader()
                }
            }
        }
        builder.create()
            .show()
    }

    /**
     * Refreshes the dialogs and sets the radio icons to "all", the same icon state as picking the
     * all-chats menu item.
     */
    override fun onAllChatsSelected() {
        presenter.refreshDialogs()
        allChatsItem?.setIcon(R.drawable.ic_radiobox_marked)
        individualChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
        groupChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
        unreadChatsItem?.setIcon(R.drawable.ic_radiobox_blank)
    }

    /**
     * Same two actions as onSyncStarted, with the second entry labelled for leaving a group.
     */
    override fun onDialogsPaused() {
        val builder = AlertDialog.Builder(this)
        builder.setItems(arrayOf(ApplicationSingleton.instance.getString(R.string.HomeClearHistory), ApplicationSingleton.instance.getString(R.string.HomeActionExitGroup))) { dialog, which ->
            when (which) {
                0 ->{
                    presenter.showDialogsLoader()
                }
                1 ->{
                    presenter.hideDialogsLoader()
                }
            }
        }
        builder.create()
            .show()
    }

    /**
     * Fills the drawer header. The avatar is loaded only when the user has one, so a missing
     * avatar leaves whatever image was there. The encryption icon follows refreshSession.
     */
    override fun handleChatEvent(user: AccountInfo) {

        val usernameView = navigationView.getHeaderView(0).findViewById<TextView>(R.id.textView_username)
        val profileAvatarView = navigationView.getHeaderView(0).findViewById<CircleImageView>(R.id.profileAvatarView)
        val encryptionUserUniqueKeyStatusView = navigationView.getHeaderView(0).findViewById<ImageView>(R.id.encryptionUserUniqueKeyStatusView)

        usernameView?.text = user.fullName
        user.avatar?.let {
            Glide.with(this)
                .load(it)
                .into(profileAvatarView)
        }
        encryptionUserUniqueKeyStatusView.visibility = if(!refreshSession()) View.GONE else View.VISIBLE
    }

    override fun showChat(rallavikChat: RallavikChat) {
        ChatActivity.start(this, rallavikChat)
    }

    override fun showStatus(jid: String, avatar: Int) {
        AddContactActivity.start(this, jid, avatar)
    }

    /**
     * Posted to the UI thread, so callers may run on any thread. The filter item follows the
     * loading flag only while page 1 is showing.
     */
    override fun onLoadingChanged(loading: Boolean) {
        runOnUiThread {
            val pager = findViewById<ViewPager>(R.id.viewPager)

            if (pager.currentItem == 1) {
                filterItem?.isVisible = loading
            }

        }
    }

    /**
     * Puts the counts into the titles of the filter submenu, assuming its items are in the order
     * all, individual, groups, unread. Example: all=12 gives the all-chats string followed by " (
     * 12 )".
     */
    override fun onContentPaddingChanged(all: Int, individual: Int, group: Int, unread: Int) {
        runOnUiThread {
            chatSubMenu?.getItem(0)?.title =  getString(R.string.all_chats)+" ( "+all+" )"
            chatSubMenu?.getItem(1)?.title = getString(R.string.chats_individual)+" ( "+individual+" )"
            chatSubMenu?.getItem(2)?.title = getString(R.string.chats_groups)+" ( "+group+" )"
            chatSubMenu?.getItem(3)?.title = getString(R.string.unReadMessage)+" ( "+unread+" )"
        }
    }

    /**
     * Shows or hides the return-to-call banner. Each call replaces the click listener with one
     * that holds the latest chat and call direction. An outgoing call reopens with CallState's
     * video flag; an incoming call reopens with its call id.
     */
    override fun updateChat(inProgress: Boolean, qbitChat: RallavikChat, outcomingCall: Boolean) {
          if(inProgress){
              findViewById<TextView>(R.id.tapToReturnCall).makeVisible()
          }else{
              findViewById<TextView>(R.id.tapToReturnCall).makeGone()
          }

        findViewById<TextView>(R.id.tapToReturnCall).setOnClickListener {
            if (outcomingCall) {
                VoiceCallOutgoingActivity.start(this@HomeActivity, qbitChat, CallState.getInstance().isVideoEnabled)
            } else {
                VoiceIncomingCallActivity.start(this@HomeActivity, qbitChat, CallState.getInstance().callId)
            }
        }
    }

    /**
     * A CallAudioRouter event hides the return-to-call banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun callFinished(callFinished:CallAudioRouter){
        findViewById<TextView>(R.id.tapToReturnCall).makeGone()
    }

    /**
     * This and the other cancel listeners hold no state, so one shared object can serve every
     * dialog of its kind.
     */
    private object ClearHistoryCancelListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object PaymentCancelListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
           dialog.dismiss()
        }
    }

    /**
     * Used at creation. Nothing is sent when the new token equals the stored one or when no
     * account jid is known. The new token is stored only from inside the callback given to
     * registerDevice.
     */
    object DeviceTokenCreateListener: OnSuccessListener<InstanceIdResult> {

        override fun onSuccess(result: InstanceIdResult) {
            val old = GeneralPreferences.getFirebaseToken()
            if (old != result.token) {
                SessionManager.SessionHolder.getInstance().account?.jid?.let { userJid ->
                    ApiManager.instance.registerDevice(userJid.bareJidString, result.token) {
                        GeneralPreferences.setFirebaseToken(
                                result.token
                        )
                    }
                }
            }
        }

    }

    /**
     * Used on every start. It registers the token without comparing it to the stored one; the
     * stored token is still updated only inside the registerDevice callback.
     */
    object DeviceTokenStartListener: OnSuccessListener<InstanceIdResult> {

        override fun onSuccess(result: InstanceIdResult) {
            SessionManager.SessionHolder.getInstance().account?.jid?.let { userJid ->
                ApiManager.instance.registerDevice(userJid.bareJidString, result.token) {
                    GeneralPreferences.setFirebaseToken(
                            result.token
                    )
                }
            }

        }
    }

    override fun scrollToBottom() {
    }


    private object ExitGroupCancelListener: DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object DeleteGroupCancelListener: DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
