/*
 * Plays an encrypted local video by decrypting it into a temporary file and passing that file to
 * an ExoPlayer instance shown in a SimpleExoPlayerView. The companion start method builds the
 * launch intent with path, key, mask and exit-prompt extras. checkPasscodeLock reads those extras
 * to build the player, with optional DRM, and prepare the media, while lockPasscode saves the
 * playback position and releases the player. The two are paired across lifecycle callbacks by SDK
 * level: onStart and onStop above API 23, onResume and onPause at or below it. They share
 * playWhenReady, the resume fields and the temp file.
 */
package com.rallavik.messenger.presentation.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.privacy.ReadAndGoPresenter
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.events.SessionManager
import com.rallavik.messenger.media.TrackSelectionDialog
import com.rallavik.messenger.ui.components.RepeatableTextView
import com.rallavik.messenger.utils.EventLogger
import com.rallavik.messenger.utils2.makeGone
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID
import javax.crypto.BadPaddingException

/**
 * Activity hosting the player screen; the click and controller-visibility callbacks it registers
 * have empty bodies.
 */
class PlayerActivity:BaseActivity(), View.OnClickListener,
		PlaybackControlView.VisibilityListener {

	private lateinit var simpleExoPlayerView:SimpleExoPlayerView
	
	/**
	 * Built in onCreate with the bandwidth meter; buildMediaSource uses it for the media or chunk
	 * data of every source type.
	 */
	private var dataSourceFactory:DataSource.Factory? = null
	private var player:SimpleExoPlayer? = null
	private var trackSelector:DefaultTrackSelector? = null
	/**
	 * Set true after a new player is built and false after prepare, so media loads once per build.
	 * If decryption or the permission check returns early, it stays true, and a later call loads
	 * the media without rebuilding the player.
	 */
	private var initialized = false
	/**
	 * Reused by lockPasscode to ask whether the current window is seekable.
	 */
	private var window:Timeline.Window? = null
	private var eventLogger:EventLogger? = null
	
	/**
	 * Resume fields written by lockPasscode and applied when checkPasscodeLock builds the next
	 * player.
	 */
	private var playWhenReady = false
	private var haveResumePosition = false
	private var resumeWindowIndex = 0
	private var resumePosition:Long = 0
	
	/**
	 * Taken from the "show" extra; when true, back presses open the exit dialog instead of
	 * closing.
	 */
	private var askBeforeExit = false
	
	private lateinit var maskTextView:RepeatableTextView
	/**
	 * Holds the decrypted plaintext of the current video; replaced on each load and deleted in
	 * onStop.
	 */
	private var tempFile:File? = null
	
	private var handler:Handler? = null
	
	private fun showMessage(messageId:Int) {
		val message = getString(messageId)
		showToast(message)
	}
	
	private fun showToast(message:String) {
		Toast.makeText(applicationContext,
				message,
				Toast.LENGTH_LONG)
			.show()
	}
	
	/**
	 * The type comes from the override extension when it is non-empty, else from the last path
	 * segment. For example, ".mp4" from start becomes "..mp4", which matches no streaming suffix,
	 * infers TYPE_OTHER and builds an ExtractorMediaSource. SmoothStreaming and DASH load
	 * manifests through a second factory without the meter.
	 */
	private fun buildMediaSource(uri:Uri,overrideExtension:String?,handler:Handler?,listener:MediaSourceEventListener?):MediaSource {
		val type = Util.inferContentType(if (TextUtils.isEmpty(overrideExtension)) uri.lastPathSegment else "." + overrideExtension)
		return when(type) {
			C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri,handler,listener)
			C.TYPE_SS -> SsMediaSource.Factory(DefaultSsChunkSource.Factory(dataSourceFactory),
					buildDataSourceFactory(false)).createMediaSource(uri,handler,listener)
			C.TYPE_DASH -> DashMediaSource.Factory(DefaultDashChunkSource.Factory(dataSourceFactory),
					buildDataSourceFactory(false)).createMediaSource(uri,handler,listener)
			C.TYPE_OTHER -> ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri,handler,listener)
			else -> throw IllegalStateException("Unsupported type: $type")
		}
	}
	
	/**
	 * The meter is passed only on request, so only loads made through such factories feed the
	 * estimate used by adaptive track selection.
	 */
	private fun buildDataSourceFactory(useBandwidthMeter:Boolean):DataSource.Factory? {
		val application = application as ApplicationSingleton
		return application.createMediaSourceFactory(if (useBandwidthMeter) BANDWIDTH_METER else null)
	}
	
	/**
	 * Used only for DRM license requests.
	 */
	private fun buildHttpDataSourceFactory(useBandwidthMeter:Boolean):HttpDataSource.Factory? {
		val application = application as ApplicationSingleton
		return application.createDataSourceFactory(if (useBandwidthMeter) BANDWIDTH_METER else null)
	}
	
	
	override fun onVisibilityChange(visibility:Int) { }
	
	override fun onClick(view:View) { }
	
	public override fun onCreate(savedInstanceState:Bundle?) {
		super.onCreate(savedInstanceState)
		
		// The first player starts automatically; later builds use the value saved by lockPasscode.
		playWhenReady = true
		dataSourceFactory = buildDataSourceFactory(true)
		handler = Handler()
		window = Timeline.Window()
		// Installs the shared cookie manager process-wide, skipping the call when it is already
		// the default.
		if (CookieHandler.getDefault() !== cookieManager) { CookieHandler.setDefault(cookieManager) }
		
		setContentView(R.layout.activity_player)
		initActionBar()
		val rootView = findViewById<View>(R.id.root)
		rootView.setOnClickListener(this)
		
		simpleExoPlayerView = findViewById<View>(R.id.player_view) as SimpleExoPlayerView
		simpleExoPlayerView.setControllerVisibilityListener(this)
		simpleExoPlayerView.requestFocus()
		
		maskTextView = findViewById(R.id.mask_text_view)
		// The session display name is drawn over the video; checkPasscodeLock hides it when
		// showMask is false.
		maskTextView.setMaskText(SessionManager.getInstance().displayName)
	}
	
	override fun onStart() {
		super.onStart()
		
		// Above API 23 the player is built in onStart, so it also exists while the activity is
		// visible but paused.
		if (Util.SDK_INT > 23) { checkPasscodeLock() }
	}
	
	override fun onResume() {
		super.onResume()
		
		// The player == null check also covers newer APIs when onNewIntent released the player
		// while the activity stayed started, since only onResume follows.
		if (Util.SDK_INT <= 23 || player == null) { checkPasscodeLock() }
	}
	
	override fun onPause() {
		super.onPause()
		
		if (Util.SDK_INT <= 23) { lockPasscode() }
	}
	
	public override fun onStop() {
		super.onStop()
		
		if (Util.SDK_INT > 23) { lockPasscode() }
		// Runs after the player is released so the decrypted copy does not outlive the visible
		// activity.
		if (tempFile?.exists() != null) { tempFile?.delete() }
	}
	
	/**
	 * Confirmation dialog: the positive button dismisses, reports an error to ReadAndGoPresenter
	 * and finishes; cancel leaves playback as it is.
	 */
	private fun refreshSession() {
		val builder = AlertDialog.Builder(this)
		builder.run {
			setTitle(R.string.PlayerExitReadNGo)
			setMessage(R.string.PlayerSubtitleDialogAlertReadNGo)
			setPositiveButton(R.string.PlayerBtnExitReadNGo) { dialog, which ->
					dialog.dismiss()
					val privacy = ReadAndGoPresenter.instance
					privacy.notifyError()
					finish() }
			setNegativeButton(R.string.PlayerViewCancel) { _, _ -> }
			show()
		}
	}
	
	/**
	 * Releases the current player, drops the resume position and swaps the intent so the next
	 * checkPasscodeLock reads the new extras.
	 */
	public override fun onNewIntent(intent:Intent) {
		super.onNewIntent(intent)
		lockPasscode()
		haveResumePosition = false
		setIntent(intent)
	}
	
	public override fun onOptionsItemSelected(item:MenuItem):Boolean {
		return if (item.itemId == android.R.id.home) {
			onBackPressed()
			true
		} else {
			super.onOptionsItemSelected(item)
		}
	}
	
	override fun onBackPressed() {
		if (askBeforeExit) { refreshSession() } else { super.onBackPressed() }
	}
	
	/**
	 * Any key reveals the controls; the player view handles media keys only if the activity did
	 * not consume the event.
	 */
	public override fun dispatchKeyEvent(event:KeyEvent):Boolean {
		simpleExoPlayerView.showController()
		return super.dispatchKeyEvent(event) || simpleExoPlayerView.dispatchMediaKeyEvent(event)
	}
	
	/**
	 * Works in two phases: build a player if none exists, then decrypt and prepare the media while
	 * initialized is set.
	 */
	private fun checkPasscodeLock() {
		val intent = intent
		if (player == null) {
			val preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders",false)
			// The scheme extra is optional; UUID.fromString throws on a malformed value.
			val drmSchemeUuid = if (intent.hasExtra("drm_scheme_uuid")) UUID.fromString(intent.getStringExtra("drm_scheme_uuid")) else null
			var drmSessionManager:DrmSessionManager<FrameworkMediaCrypto>? = null
			
			if (drmSchemeUuid != null) {
				val drmLicenseUrl = intent.getStringExtra("drm_license_url")
				val keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties")
				// On an unsupported scheme a message is shown and the method returns with player
				// still null, so the next resume or start tries again.
				try { drmSessionManager = buildDrmSessionManager(drmSchemeUuid,drmLicenseUrl!!,keyRequestPropertiesArray,false) } catch (e:UnsupportedDrmException) { showMessage(if (e.reason == 1) R.string.PlayerErrorDrmUnsupportedScheme else R.string.PlayerErrorDrmUnknown)
					return }
			}
			
			val application = application as ApplicationSingleton
			// OFF when the application disables extensions; otherwise the extra picks PREFER over
			// ON.
			val extensionRendererMode = if (application.isExtensionsEnabled()) { if (preferExtensionDecoders) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON } else { DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF }
			
			val trackSelectionFactory = AdaptiveTrackSelection.Factory(BANDWIDTH_METER)
			trackSelector = DefaultTrackSelector(trackSelectionFactory)
			TrackSelectionDialog(trackSelector,trackSelectionFactory)
			player = ExoPlayerFactory.newSimpleInstance(this,trackSelector,DefaultLoadControl(),drmSessionManager,extensionRendererMode)
			eventLogger = EventLogger(trackSelector)
			player?.addListener(eventLogger)
			player?.addMetadataOutput(eventLogger)
			player?.addAudioDebugListener(eventLogger)
			player?.addVideoDebugListener(eventLogger)
			simpleExoPlayerView.player = player
			
			if (haveResumePosition) {
				// TIME_UNSET marks a window that was not seekable when saved, so playback goes to
				// its default position.
				if (resumePosition == C.TIME_UNSET) {
					player?.seekToDefaultPosition(resumeWindowIndex)
				} else {
					player?.seekTo(resumeWindowIndex,resumePosition)
				}
			}
			
			player?.setPlayWhenReady(playWhenReady)
			initialized = true
		}
		
		if (initialized) {
			val action = intent.action
			val password = intent.getStringExtra("file_key")
			val filePath = intent.getStringExtra("path")
			val viewTemp = intent.getBooleanExtra("showMask",false)
			
			// Only the action set by start is played; any other action just shows a toast.
			if ("com.google.android.exoplayer.demo.action.VIEW_VIDEO" == action) {
				val extensions = arrayOf(intent.getStringExtra("extension")!!)
				askBeforeExit = intent.getBooleanExtra("show",false)
				
				if (!viewTemp) { maskTextView.makeGone() }
				
				// The whole file is decrypted in memory and written to a new temp file named after
				// it, after deleting the previous one. On an IOException or BadPaddingException
				// the error is logged and the method returns, leaving the player unprepared.
				try {
					val encryptedFile = File(filePath)
					val encryptedMedia = CryptoHelper.decryptFile(encryptedFile,password!!)
					tempFile?.delete()
					tempFile = File.createTempFile(encryptedFile.name,null)
					FileOutputStream(tempFile?.absolutePath).use {
						it.write(encryptedMedia)
						it.close()
					}
				} catch (e:IOException) {
					e.printStackTrace()
					return
				} catch (e:BadPaddingException) {
					e.printStackTrace()
					return
				}
				
				val uri = Uri.parse(tempFile?.absolutePath)
				
				val uris = arrayOf(uri)
				
				// If a permission request was started, loading resumes from
				// onRequestPermissionsResult.
				if (Util.maybeRequestReadExternalStoragePermission(this,*uris)) { return }
				
				// Here there is exactly one URI; the loop and concatenation also handle longer
				// arrays.
				val mediaSources = arrayOfNulls<MediaSource>(uris.size)
				for (i in uris.indices) {
					mediaSources[i] = buildMediaSource(uris[i],extensions[i],handler,eventLogger)
				}
				
				val dataSpec = DataSpec(uris[0])
				val mediaSource = if (mediaSources.size == 1) { mediaSources[0] } else { ConcatenatingMediaSource(*mediaSources) }
				val fileDataSource = FileDataSource()
				try { fileDataSource.open(dataSpec) } catch (e:FileDataSource.FileDataSourceException) { e.printStackTrace() } finally { try { fileDataSource.close() } catch (e:FileDataSource.FileDataSourceException) { e.printStackTrace() } }
				
				player?.prepare(mediaSource)
				// Cleared so a later onResume with a live player does not reload the media.
				initialized = false
			} else {
				showToast(getString(R.string.PlayerUnexpectedIntentAction,action))
			}
		}
	}
	
	/**
	 * Saves play state and position, then releases the player and drops the selector and logger
	 * built with it.
	 */
	private fun lockPasscode() {
		if (player != null) {
			playWhenReady = player!!.playWhenReady
			resumeWindowIndex = player!!.currentWindowIndex
			resumePosition = C.TIME_UNSET
			haveResumePosition = true
			
			val timeline = player!!.currentTimeline
			// The position is kept only for a non-empty timeline with a seekable window; otherwise
			// TIME_UNSET stays and maps to the default position.
			if (!timeline.isEmpty && timeline.getWindow(resumeWindowIndex,window).isSeekable) { resumePosition = player!!.currentPosition }
			
			player?.release()
			player = null
			trackSelector = null
			eventLogger = null
		}
	}
	
	/**
	 * Key request properties arrive as a flat array of name and value pairs. For example,
	 * ["a","1","b","2"] sets a=1 and b=2, and in an odd-length array the trailing name is ignored
	 * because the loop stops at size - 1.
	 */
	@Throws(UnsupportedDrmException::class)
	private fun buildDrmSessionManager(uuid:UUID, licenseUrl:String, keyRequestPropertiesArray:Array<String>?, multiSession:Boolean):DrmSessionManager<FrameworkMediaCrypto> {
		val drmCallback = HttpMediaDrmCallback(licenseUrl, buildHttpDataSourceFactory(false))
		if (keyRequestPropertiesArray != null) {
			var i = 0
			while (i < keyRequestPropertiesArray.size - 1) {
				drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],keyRequestPropertiesArray[i + 1])
				i += 2
			}
		}
		return DefaultDrmSessionManager(uuid,
				FrameworkMediaDrm.newInstance(uuid),
				drmCallback,
			null, /* optionalKeyRequestParameters= */
				handler,
				eventLogger,
				multiSession)
	}
	
	private fun initActionBar() {
		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)
		val actionBar = supportActionBar
		if (actionBar != null) {
			actionBar.show()
			actionBar.setDisplayHomeAsUpEnabled(true)
			actionBar.setHomeButtonEnabled(true)
		}
	}

	/**
	 * Meter and cookie manager are shared by every instance of the activity.
	 */
	companion object {
		private val BANDWIDTH_METER = DefaultBandwidthMeter()
		private val cookieManager = CookieManager()
		
		init {
			// Cookies are accepted only from the server that served the request.
			cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
		}

		/**
		 * Builds the only intent shape checkPasscodeLock plays: the fixed action plus path, key,
		 * mask, ".mp4" extension and exit-prompt extras.
		 */
		fun start(context:Context,path:String,password:String,showMask:Boolean,askBeforeExit:Boolean) {
			val newIntent = Intent(context, PlayerActivity::class.java)
				.putExtra("path",path)
				.putExtra("file_key",password)
				.putExtra("showMask",showMask)
				.putExtra("extension",".mp4")
				.putExtra("show",askBeforeExit)
			newIntent.action = "com.google.android.exoplayer.demo.action.VIEW_VIDEO"
			context.startActivity(newIntent)
		}
	}
	
	override fun onRequestPermissionsResult(requestCode:Int,permissions:Array<String>,grantResults:IntArray) {
		// An empty result, such as an interrupted request, is treated as a denial: a message is
		// shown and the activity finishes; a grant retries the load.
		if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			showMessage(R.string.PlayerStoragePermissionDenied)
			finish()
		} else { checkPasscodeLock() }
	}
}
