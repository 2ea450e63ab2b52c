/*
 * Shows a swipeable pager of media items with a thumbnail strip, a description field and watermark
 * controls, acting as the ViewerView that GalleryPresenter drives. The presenter is attached and
 * asked to load media in onResume and detached in onDestroy. Through the view interface it calls
 * back to fill slides and thumbnails, toggle menu items and switch the watermark state. The state
 * shared across callbacks is position, the current page index, which the text watcher, menu
 * handlers, delete and edit-result paths all read. It also shares slideAdapter, which exists only
 * after showSlides has run. Editing launches EditImageActivity with request code 545, and the
 * returned file path is passed back to the presenter.
 */
package com.rallavik.multimedia.presentation.activities

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.app.gallery.R
import app.media.model.MediaItem
import app.media.adapter.MediaPagerAdapter
import com.app.gallery.ui.event.PageChangedEvent
import app.presenter.GalleryPresenter
import com.app.gallery.ui.view.ViewerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.multimedia.presentation.editor.EditImageActivity
import org.greenrobot.eventbus.EventBus
import lib.async.core.runAsync as doAsync
import java.util.ArrayList

class ViewerActivity : BaseActivity(), ViewerView {

  private var editItem: MenuItem? = null
  private var watermarkItem: MenuItem? = null
  private var deleteItem: MenuItem? = null
  private var sendToProfileItem: MenuItem? = null
  /**
   * Index of the page that description edits and menu actions apply to; updated while scrolling
   * and in showCurrentItem.
   */
  private var position: Int = 0

  private lateinit var viewPager: ViewPager
  private lateinit var toolbar: Toolbar
  private lateinit var sendFile: FloatingActionButton
  private lateinit var footerLayout: ConstraintLayout
  private lateinit var addImage: ImageView
  private lateinit var thumbnailContainer: LinearLayout
  private lateinit var watermarkSample: TextView
  private lateinit var watermarkLevel: SeekBar
  private lateinit var watermarkConfigs: LinearLayout
  private lateinit var editPhotoDescription: EditText
  private lateinit var slideAdapter: MediaPagerAdapter
  private val presenter = GalleryPresenter()

  /**
   * Every edit sends the whole field text to the presenter as the description for the current
   * position.
   */
  private val textWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
      presenter.setDescription(position, editPhotoDescription.text.toString())
    }
  }

  override fun getLayoutId(): Int {
    // BaseActivity calls this after applying its own theme, so this preview theme replaces it
    // before the layout is inflated.
    setTheme(com.app.gallery.R.style.Multimedia_DraculaPreview)
    return R.layout.activity_photo_viewer
  }

  override fun initViews() {
    toolbar = findViewById(R.id.toolbar)
    editPhotoDescription = findViewById(R.id.photoDescription)
    // Registered before any text is set, so the setText in onPageScrolled also reaches
    // presenter.setDescription.
    editPhotoDescription.addTextChangedListener(textWatcher)
    thumbnailContainer = findViewById(R.id.container)
    watermarkConfigs = findViewById(R.id.watermark_configs)
    watermarkLevel = findViewById(R.id.seekBar)
    viewPager = findViewById(R.id.image_view_pager)
    footerLayout = findViewById(R.id.layoutElement)
    watermarkSample = findViewById(R.id.watermark_sample)
    addImage = findViewById(R.id.addImage)
    sendFile = findViewById(R.id.fab)
    // The floating button and the send-to-profile menu item both call presenter.onResume.
    sendFile.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        presenter.onResume()
      }
    })
    addImage.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        this@ViewerActivity.onBackPressed()
      }
    })
    // The starting progress of 70 out of 100 matches the starting sample alpha of 0.7.
    watermarkLevel.max = 100
    watermarkLevel.progress = 70
    watermarkSample.alpha = 0.7f

    watermarkLevel.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Watermark opacity never goes below 20%
        if (progress <= 20) {
          // Setting progress calls this listener again with 20, so dragging to 12 snaps back and
          // ends at alpha 0.2.
          watermarkLevel.progress = 20
        }

        // Reads the seek bar after clamping instead of the argument; a progress of 45 gives 0.45
        // for both the sample alpha and the presenter.
        val value = watermarkLevel.progress / 100.toDouble()
        watermarkSample.alpha = value.toFloat()
        presenter.setThumbnailScale(value.toFloat())
      }

      override fun onStartTrackingTouch(seekBar: SeekBar?) {}

      override fun onStopTrackingTouch(seekBar: SeekBar?) {

      }

    })
  }

  override fun onPermissionGranted() {
    // NO-OP
  }

  override fun openEditor(currentMultimediaEntity: MediaItem) {
    // The strip is cleared before the editor opens; onResume calls loadMedia again on return.
    thumbnailContainer.removeAllViews()
    // The code 545 is the one checked in onActivityResult.
    EditImageActivity.launch(this, currentMultimediaEntity, 545)
  }

  override fun updateSlide(multimediaEntity: MediaItem) = slideAdapter.removeEntity(
      multimediaEntity
  )

  override fun showSlides(multimediaEntities: ArrayList<MediaItem>, nameUser: String) {
    setupToolbar(toolbar, nameUser)
    // The first assignment of slideAdapter; menu creation and page callbacks before this point
    // would throw.
    slideAdapter = MediaPagerAdapter(supportFragmentManager, multimediaEntities)
    viewPager.adapter = slideAdapter
    viewPager.addOnPageChangeListener(onPageChangeListener)
  }

  /**
   * Each thumbnail keeps its own position, so tapping it jumps the pager to that page.
   */
  override fun addThumbnail(multimediaEntity: MediaItem, position: Int) {
    val imageView = layoutInflater.inflate(R.layout.item_thumbnails_multimedia, null)
    imageView.findViewById<ImageView>(R.id.img_thumb).let {
      it.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          viewPager.currentItem = position
        }
      })
      var bitmapOptions = BitmapFactory.Options()
      bitmapOptions.inSampleSize = 3
      bitmapOptions.inDither = false

      // Caches on disk and skips the memory cache; onDestroy clears both caches.
      Glide.with(this)
              .load(multimediaEntity.path)
              .apply(
                      RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                              .skipMemoryCache(true)
              )
              .into(it)
      // Inflated without a parent, then appended, so the strip follows the order of calls.
      thumbnailContainer.addView(imageView)
    }
  }

  override fun updateMenuVisibility(
          editVisible: Boolean,
          deleteVisible: Boolean,
          sendToProfileVisible: Boolean,
          watermarkVisible: Boolean
  ) {
    editItem?.isVisible = editVisible
    deleteItem?.isVisible = deleteVisible
    sendToProfileItem?.isVisible = sendToProfileVisible
    watermarkItem?.isVisible = watermarkVisible

    if (watermarkVisible) {
      // The icon reflects whether the item at the current position is checked; slideAdapter must
      // already exist.
      if (slideAdapter.getMultimediaEntity(position).isChecked) {
        watermarkItem?.setIcon(R.drawable.on_watermark)
      } else {
        watermarkItem?.setIcon(R.drawable.off_watermark)

      }
    }
  }

  override fun updateWatermarkState(state: Boolean) {
    // When on, the opacity controls are shown; when off, they are removed from layout.
    if (state) {
      watermarkItem?.setIcon(R.drawable.on_watermark)
      watermarkConfigs.visibility = View.VISIBLE
    } else {
      watermarkItem?.setIcon(R.drawable.off_watermark)
      watermarkConfigs.visibility = View.GONE

    }
  }

  override fun returnToAlbum() = AlbumDetailsActivity.launch(this)

  override fun closeWithResult() {
    setResult(Activity.RESULT_OK)
    finish()
  }

  override fun hideFooter() {
    footerLayout.visibility = View.GONE
  }

  override fun hideAddImage() {
    addImage.visibility = View.GONE
  }

  override fun hideEditDescription() {
    editPhotoDescription.visibility = View.GONE
  }

  /**
   * Takes the pager's current page as position, clears the thumbnails and asks the presenter to
   * delete that item.
   */
  override fun showCurrentItem() {
    position = viewPager.currentItem
    val multimediaEntity = slideAdapter.getMultimediaEntity(position)
    thumbnailContainer.removeAllViews()
    presenter.deleteMedia(multimediaEntity)
  }

  private fun handleEditResult(data: Intent) {
    // If the editor returns no path, nothing is updated.
    val newFilePath = data.getStringExtra("file_path") ?: return
    presenter.updatePath(newFilePath, position)
    slideAdapter.refresh()
  }

  override fun onResume() {
    super.onResume()
    // Attached before loadMedia so presenter callbacks have a view to reach.
    presenter.attachView(this)
    presenter.loadMedia()
  }

  override fun onStop() {
    super.onStop()
    // The strip stays empty until thumbnails are added again.
    thumbnailContainer.removeAllViews()
  }

  override fun onDestroy() {
    super.onDestroy()
    presenter.detachView()
    // Glide requires clearDiskCache off the main thread and clearMemory on it, hence the split.
    doAsync {
      Glide.get(this@ViewerActivity).clearDiskCache()
    }
    Glide.get(this).clearMemory()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    menuInflater.inflate(R.menu.photo_view_menu, menu)
    editItem = menu.findItem(R.id.edit_file_multimedia)
    sendToProfileItem = menu.findItem(R.id.send_file_multimedia_profile)
    deleteItem = menu.findItem(R.id.delete_file_multimedia)
    watermarkItem = menu.findItem(R.id.watermark_gallery)
    // Needs slideAdapter from showSlides; otherwise the lateinit access throws.
    presenter.updateToolbar(slideAdapter.getMultimediaEntity(position))
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    if (id == android.R.id.home) {
      onBackPressed()
      return true
    } else if (id == R.id.edit_file_multimedia) {
      presenter.onMediaSelected(slideAdapter.getMultimediaEntity(position))
      return true
    } else if (id == R.id.delete_file_multimedia) {
      presenter.onMediaClicked()
      return true
    } else if (id == R.id.send_file_multimedia_profile) {
      presenter.onResume()
      return true
    } else if (id == R.id.watermark_gallery) {
      // Watermark toggling falls through to the superclass result instead of returning true.
      presenter.toggleMultiSelect()
    }
    return super.onOptionsItemSelected(item)

  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only successful editor results that carry data are handled; anything else is ignored.
    if (requestCode == 545 && resultCode == Activity.RESULT_OK && data != null) {
      handleEditResult(data)
    }
  }

  companion object Launcher {
    /**
     * The caller receives request code 101; closeWithResult answers it with RESULT_OK.
     */
    fun launch(activity: Activity) = activity.startActivityForResult(
        Intent(activity, ViewerActivity::class.java), 101
    )
  }

  private val onPageChangeListener = object : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(
            position: Int, positionOffset: Float, positionOffsetPixels: Int
    ) {
      // Runs on every scroll callback: non-empty field text is first saved as bucketName of the
      // item at the old position.
      val value = editPhotoDescription.text.toString()
      if (value.isNotEmpty()) {
        try {
          slideAdapter.getMultimediaEntity(this@ViewerActivity.position).bucketName = value
        } catch (e: IndexOutOfBoundsException) {
          e.printStackTrace()
        } catch (e: NullPointerException) {
          e.printStackTrace()
        }
      }
      // The position argument is the leftmost visible page. The field is then loaded from its
      // bucketName, and the watcher forwards that text to the presenter.
      this@ViewerActivity.position = position
      editPhotoDescription.setText(slideAdapter.getMultimediaEntity(this@ViewerActivity.position).bucketName)
    }

    override fun onPageSelected(position: Int) {
      // Only posts an event; position itself is tracked in onPageScrolled.
      EventBus.getDefault().post(PageChangedEvent())
    }

    override fun onPageScrollStateChanged(state: Int) {
      // NO-OP
    }
  }

}
