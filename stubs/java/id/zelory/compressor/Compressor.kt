// Stand-in for id.zelory:compressor 1.0.x (not served by Maven): the called members of Compressor
// and Compressor.Builder. Scales a picture down to fit the maximum size and writes it as JPEG
// (quality 80) into the destination directory under the same file name.
package id.zelory.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

class Compressor private constructor(
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val destinationDirectoryPath: String
) {
    fun compressToFile(file: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("Not a picture: $file")
        val scale = minOf(1f, maxWidth / decoded.width, maxHeight / decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
        } else decoded
        val directory = File(destinationDirectoryPath)
        directory.mkdirs()
        val result = File(directory, file.name)
        FileOutputStream(result).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return result
    }

    class Builder(private val context: Context) {
        private var maxWidth = 612f
        private var maxHeight = 816f
        private var destinationDirectoryPath = context.cacheDir.path + File.separator + "images"

        fun setMaxWidth(maxWidth: Float) = apply { this.maxWidth = maxWidth }
        fun setMaxHeight(maxHeight: Float) = apply { this.maxHeight = maxHeight }
        fun setDestinationDirectoryPath(path: String) = apply { destinationDirectoryPath = path }
        fun build() = Compressor(maxWidth, maxHeight, destinationDirectoryPath)
    }
}
