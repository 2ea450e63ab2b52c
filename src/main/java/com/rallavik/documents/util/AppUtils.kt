/*
 * Holds stateless Android helpers in a companion object named Helpers, so callers can use
 * AppUtils.Helpers.x or AppUtils.x. They cover action bar and status bar setup, dp to pixel
 * conversion, bitmap to byte conversion, and private photo files that are created, compressed,
 * shown and overwritten before deletion. They also cover a combined date and time picker dialog
 * and hiding the keyboard. No state is shared between calls; the picker's mutable flag belongs to
 * each dialog's listeners.
 */
package com.rallavik.documents.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TimePicker
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import com.rallavik.documents.ColorIds
import com.rallavik.documents.DrawableIds
import com.rallavik.documents.LayoutRes
import com.rallavik.documents.Themes
import com.rallavik.documents.ViewIds
import com.orhanobut.logger.Logger
import id.zelory.compressor.Compressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.text.ParseException
import java.text.SimpleDateFormat

class AppUtils {
    companion object Helpers {
        // Set the action bar text an back button
        fun setupActionBar(actionBar: ActionBar, title: String) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.title = title
        }

        /**
         * Multiplies by the screen density and rounds up. At density 2.625, 72dp gives 189.0, so
         * 189, and 16dp gives 42. A dp of exactly 0 returns 0 without using the density.
         */
        fun dpToPx(dp: Float, context: Context): Int {
            val scale = context.resources.displayMetrics.density
            return (if (dp == 0f) 0 else Math.ceil((scale * dp).toDouble())).toInt()
        }

        // Convert bitmap to ByteArray
        fun bitmapToBytes(bitmap: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 0 does not reduce the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)
            return stream.toByteArray()
        }

        // Convert byte array to bitmap image
        fun bytesToBitmap(image: ByteArray): Bitmap {
            return BitmapFactory.decodeByteArray(image, 0, image.size)
        }

        // Load photo in ImageView
        fun loadPhoto(photo: File, img: ImageView, context: Context) {
            try {
                setPhotoImage(photo, img, context)
            } catch (error: Exception) {
                setPhotoImage(photo, img, context)
            }
        }

        // Create file to save new photo
        fun createPhotoFile(context: Context): File {
            // Context.getDir returns a private app directory, creating it if needed, so the exists
            // and mkdirs check below rarely picks the fallback.
            val picturesDir = context.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
            val fileName = InputValidator.generateUuid()
            // Falls back to filesDir only when the directory is non-null, does not exist and
            // cannot be created. In every other case picturesDir is used.
            val photosDir = if (picturesDir != null && !picturesDir.exists() && !picturesDir.mkdirs()) {
                context.filesDir
            } else {
                picturesDir
            }
            // The name is the random hex string from InputValidator.generateUuid plus ".jpg". Only
            // the path is built here; no file is written.
            return File(photosDir.toString() + File.separator + fileName + ".jpg")
        }

        // Load photo image in ImageView
        private fun setPhotoImage(file: File, img: ImageView, context: Context) {
            img.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
        }

        // Compress photo and save the result in a new photo file
        fun compressPhoto(context: Context, originalPhoto: File): File?{
            // Returns null when the source file is missing, without calling the compressor.
            if(originalPhoto.exists()) {

                // Get pictures directory or app files directory
                var picturesDir = context.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)
                // Falls back to filesDir, and returns null only when both directories are null.
                if (picturesDir == null) {
                    if (context.filesDir != null) {
                        picturesDir = context.filesDir
                    } else {
                        // No directory available to save the compressed photo
                        return null
                    }
                }

                // Create compressed photo
                val photoCompressed = context.run {
                    // Compressor works on a context, so run makes the context the receiver. The
                    // output limits are 1080 wide and 920 high. The result goes into a "sent"
                    // subfolder of the chosen directory rather than next to the original, and
                    // compressToFile returns the new file.
                    Compressor(this).apply {
                        setMaxWidth(1080)
                        setMaxHeight(920)
                        setDestinationDirectoryPath(picturesDir.absolutePath + "/" + "sent")
                    }.compressToFile(originalPhoto)
                }
                return photoCompressed
            }
            return null
        }

        // Securely delete file
        fun secureDelete(file: File): Boolean {

            return try {
                // The file is opened without truncating it, and its whole original length is
                // written over with blocks of 33 '0' characters before it is deleted.
                val length = file.length()
                // Mode "rws" makes each write reach storage synchronously, so the zeros are
                // written before delete runs.
                val writer = RandomAccessFile(file, "rws")
                try {
                    var i = 0L
                    // The loop writes whole 33-byte blocks until the count reaches the original
                    // length. A 40-byte file gets two blocks, so 66 bytes are written and the file
                    // grows before it is removed.
                    while (i < length) {
                        writer.write("000000000000000000000000000000000".toByteArray())
                        i += 33
                    }
                } finally {
                    writer.close()
                }
                Logger.d("File overwrited")

                file.delete()
                Logger.d("File deleted")
                true
            } catch (error: Exception) {
                error.message?.let { Logger.e(it) }
                false
            }
        }

        // Setups the status bar of the activities
        fun setupStatusBar(activity: Activity) {
            // Runs only on API 21 and above, where the window status bar and navigation bar colors
            // can be set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.window
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                )
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(activity, ColorIds.Primary)
                window.navigationBarColor = ContextCompat.getColor(activity, ColorIds.PrimaryLight)
            }
        }

        // Return timestamp in milliseconds
        fun now(): Long {
            return System.currentTimeMillis()
        }

        // Calendar y clock picker dialog
        fun showDateTimePicker(context: Context, showClockAsDefault: Boolean, responseCalendar: InputValidator.DateCallback) {
            val dialog = Dialog(context, Themes.datepicker)

            dialog.setContentView(LayoutRes.date_time_picker_normal)
            val time_picker = dialog.findViewById(ViewIds.time_picker) as TimePicker
            val date_picker = dialog.findViewById(ViewIds.date_picker) as DatePicker

            val show = dialog.findViewById(ViewIds.show) as ImageView
            show.background = context.getDrawable(DrawableIds.ic_clock_green)
            // The flag starts true to match the clock icon. The first tap shows the time picker,
            // hides the date picker and switches the icon to the calendar; the next tap reverses
            // all three.
            var showClock = true
            show.setOnClickListener {
                if(showClock){
                    showClock = false
                    time_picker.visibility = View.VISIBLE
                    date_picker.visibility = View.GONE
                    show.background = context.getDrawable(DrawableIds.calendar_range_darkblue)
                }else{
                    showClock = true
                    time_picker.visibility = View.GONE
                    date_picker.visibility = View.VISIBLE
                    show.background = context.getDrawable(DrawableIds.ic_clock_green)
                }
            }
            // When showClockAsDefault is false the toggle is hidden, so only the date picker can
            // be used.
            if(showClockAsDefault){
                show.visibility = View.VISIBLE
            }else{
                show.visibility = View.GONE
            }

            val dateTimeCalcel = dialog.findViewById(ViewIds.date_time_calcel) as Button
            dateTimeCalcel.setOnClickListener {
                dialog.dismiss()
            }
            val dateTimeSet = dialog.findViewById(ViewIds.date_time_set) as Button
            dateTimeSet.setOnClickListener {
                if (Build.VERSION.SDK_INT >= 21) {
                    date_picker.calendarViewShown = true
                    date_picker.spinnersShown = false
                }
                val format = SimpleDateFormat("yyyy-MM-dd")
                val year = date_picker.year.toString()
                // DatePicker months are zero-based, so index 0 becomes "1". The string is then
                // "year-month-day" without zero padding, which the parser still accepts.
                val month = (date_picker.month+ 1).toString()
                val day = date_picker.dayOfMonth.toString()
                try {
                    // Parsing gives midnight of the picked day, then the picker's hour and minute
                    // are applied. On ParseException the callback is not called, but the dialog is
                    // still dismissed below.
                    val date = format.parse(year +"-" + month + "-" + day)
                    date.hours = time_picker.currentHour
                    date.minutes = time_picker.currentMinute
                    responseCalendar.onDateSelected(date)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                dialog.dismiss()
            }
            val lp = WindowManager.LayoutParams()
            lp.copyFrom(dialog.window!!.attributes)
            // The dialog spans the full screen width and sizes its height to its content, copying
            // the other window attributes unchanged.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.window!!.attributes = lp
            dialog.window!!.attributes.windowAnimations = Themes.CustomAnimations_slide
            dialog.show()
        }

        fun hideKeyboard(context : Context, currentFocus: View){
            val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly. The token comes
            // from the view passed in, so it must be attached to a window.
            inputMethodManager?.hideSoftInputFromWindow(
                    currentFocus.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }
}
