/*
 * A serializable record of one media file: its timestamp, path and bucket name, plus mutable
 * selection flags that the adapters read and set.
 */
package app.media.model

import java.io.Serializable

class MediaItem(
    val timestamp: Long,
    pathFile: String,
    bucketFile: String
) : Serializable {

    var path: String = pathFile

    var isSelected: Boolean = false
    var isChecked: Boolean = false
    var alpha: Float = 0.7f

    var bucketName: String = bucketFile
    var title: String = ""

    fun setSilent(b: Boolean) {
        // Intentionally left empty.
    }

}
