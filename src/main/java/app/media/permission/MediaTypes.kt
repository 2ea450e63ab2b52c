/*
 * Classifies a MediaItem's path as GIF, image or video by its extension, and builds new .jpg file
 * paths for pictures. All three checks share getExtension, which takes MimeTypeMap's parse of the
 * path and otherwise falls back to the text after the last dot. The image and video checks then
 * map that extension to a MIME type, or guess from the whole path when no extension was found.
 * createPictureFile names its file with generateUuid, which joins random four-character hex parts.
 */
package app.media.permission

import android.os.Environment
import android.text.TextUtils
import android.webkit.MimeTypeMap
import app.gallery.Gallery
import app.media.model.MediaItem
import java.io.File
import java.net.URLConnection

object MediaTypes {

    fun isGif(multimediaEntity: MediaItem): Boolean {
        val extension = getExtension(multimediaEntity.path)
        // The comparison ignores case, so a path ending in ".GIF" also matches.
        return extension.equals("gif", true)
    }

    fun isImage(multimediaEntity: MediaItem): Boolean {
        val extension = getExtension(multimediaEntity.path)
        // Only an empty extension falls back to guessing from the full path; an extension
        // MimeTypeMap does not know gives a null type and so false.
        val mimeType = if (TextUtils.isEmpty(extension))
            URLConnection.guessContentTypeFromName(multimediaEntity.path)
        else
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        // The prefix test accepts any image subtype, so a GIF also counts as an image.
        return mimeType != null && mimeType.startsWith("image")
    }

    fun isVideo(multimediaEntity: MediaItem): Boolean {
        val extension = getExtension(multimediaEntity.path)
        val mimeType = if (TextUtils.isEmpty(extension))
            URLConnection.guessContentTypeFromName(multimediaEntity.path)
        else
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        return mimeType != null && mimeType.startsWith("video")
    }

    private fun getExtension(path: String): String {
        val ext = MimeTypeMap.getFileExtensionFromUrl(path)
        if (!TextUtils.isEmpty(ext))
            return ext
        // Everything after the last dot is kept, e.g. "/a/b.c/photo" gives "c/photo".
        return if (path.contains(".")) path.substring(path.lastIndexOf(".") + 1) else ""
    }

    @JvmStatic
    fun createPictureFile(): File {
        val uuid = generateUuid()
        // The app's external pictures directory is preferred; internal filesDir is used when it is
        // null or cannot be created.
        var pictureDirectory = Gallery.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (pictureDirectory != null) {
            if (!pictureDirectory.exists())
                if (!pictureDirectory.mkdirs())
                    pictureDirectory = Gallery.context.filesDir
        } else
            pictureDirectory = Gallery.context.filesDir
        // Only the File object is built here; nothing is written to disk.
        return File("${pictureDirectory!!}${File.separator}$uuid.jpg")
    }

    private fun randomHexPart(): String {
        // A value in 0..0xFFFF, zero-padded, so each part is always 4 characters, e.g.
        // 0x00AB gives "00AB".
        var randomHexPart = Integer.toHexString(
            Math.floor(
                Math.random() * 0x10000
            ).toInt()
        )
        randomHexPart = randomHexPart.uppercase().padStart(4, '0')
        return randomHexPart
    }

    // Random, dash-separated upper-case hex id, used for file names
    fun generateUuid(): String {
        // The parts are grouped 2-1-1-1-3-1-4, giving 13 parts of 4 digits: 52 hex digits plus 6
        // dashes, 58 characters in all.
        return randomHexPart() + randomHexPart() + "-" + randomHexPart() + "-" + randomHexPart() + "-" + randomHexPart() + "-" + randomHexPart() + randomHexPart() + randomHexPart() + "-" + randomHexPart() + "-" + randomHexPart() + randomHexPart() + randomHexPart() + randomHexPart()
    }
}
