/*
 * Sets up every screen built on it: during onCreate it applies a theme, inflates the subclass
 * layout, lets the subclass bind its views, then requests storage read permission, in that order.
 * The system's permission result is passed to the helper created during that request. The helper
 * then calls onPermissionGranted, or opens app settings and finishes, or only logs the denied
 * names. Subclasses also get helpers for a blocking spinner dialog, a long snackbar on the content
 * view, and a toolbar whose up arrow acts as back.
 */
package com.rallavik.multimedia.presentation.activities

import android.Manifest
import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.media.permission.PermissionHelper
import com.google.android.material.snackbar.Snackbar
import app.logging.core.Logger
import io.reactivex.disposables.CompositeDisposable

abstract class BaseActivity : AppCompatActivity() {

  /**
   * Disposed once in onDestroy through cleanUp; nothing in this class adds to it.
   */
  private val cleaner = CompositeDisposable()
  /**
   * Set only by showProgressDialog, so calling dismissProgressDialog before any show throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var mProgressDialog: ProgressDialog
  /**
   * Assigned during onCreate; onRequestPermissionsResult depends on it already being set.
   */
  private lateinit var permissionHelper: PermissionHelper

  protected abstract fun getLayoutId(): Int

  protected abstract fun initViews()

  protected abstract fun onPermissionGranted()

  private fun requestStoragePermission() {
    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    permissionHelper = PermissionHelper(this, permissions)
    permissionHelper.requestPermissions(object : PermissionHelper.PermissionCallback {
      override fun onGranted() {
        onPermissionGranted()
      }

      // When the system denies the permission, the user is sent to app settings and this screen is
      // closed.
      override fun onDeniedBySystem() {
        permissionHelper.openAppSettings()
        this@BaseActivity.finish()
      }

      // Only logs, so the activity stays open and onPermissionGranted is never called.
      override fun onDenied(deniedPermissions: Array<String>) {
        Logger.log("deniedPermissions = [" + TextUtils.join(",", deniedPermissions) + "]")
      }

      override fun onFinished() {
      }
    })
  }

  private fun cleanUp() {
    // The guard makes repeated calls do nothing once the container is disposed.
    if (!cleaner.isDisposed) {
      cleaner.dispose()
      cleaner.clear()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Applied after super.onCreate but before setContentView, so the inflated layout uses this
    // theme unless getLayoutId overrides it.
    setTheme(com.app.gallery.R.style.Multimedia_Dracula)
    setContentView(getLayoutId())
    // Views are bound before the permission request, so they exist when onPermissionGranted runs.
    initViews()
    requestStoragePermission()
  }

  override fun onDestroy() {
    super.onDestroy()
    cleanUp()
  }

  override fun onRequestPermissionsResult(
          requestCode: Int, permissions: Array<String>, grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  protected fun dismissProgressDialog() {
    mProgressDialog.dismiss()
  }

  protected fun showProgressDialog(message: String) {
    // Each call builds a new dialog and replaces the reference, so dismissProgressDialog only
    // reaches the most recent one.
    mProgressDialog = ProgressDialog(this, 3)
    mProgressDialog.setMessage(message)
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    // Back and outside touches cannot close it; only dismissProgressDialog does.
    mProgressDialog.setCancelable(false)
    mProgressDialog.show()
  }

  protected fun showSnackbar(message: String) {
    val view = findViewById<View>(android.R.id.content)
    // If there is no content view, no snackbar is shown.
    if (view != null) {
      Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }
  }

  protected fun setupToolbar(toolBar: Toolbar, title: String) {
    toolBar.title = title
    setSupportActionBar(toolBar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    // A tap on the navigation icon behaves like the back key.
    toolBar.setNavigationOnClickListener { v -> onBackPressed() }
  }
}
