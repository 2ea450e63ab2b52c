/*
 * Draws a horizontal strip of video frames that fills the view's width. Once setVideo has stored
 * the Uri, a change in laid-out width makes onSizeChanged start extractFrames on BackgroundWorker.
 * That job samples evenly spaced frames with MediaMetadataRetriever, scales them into squares of
 * frameHeight pixels and hands the finished map to postFrames. postFrames swaps the map in through
 * TaskRunner and requests a redraw, and onDraw then lays the bitmaps side by side from the left
 * edge.
 */
package com.rallavik.messenger.videocompress.trimmervideo.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.View
import androidx.annotation.RequiresApi
import com.rallavik.messenger.R
import com.rallavik.messenger.videocompress.trimmervideo.utils.BackgroundWorker
import com.rallavik.messenger.videocompress.trimmervideo.utils.TaskRunner

/**
 * Cette classe est responsable de la génération des images de miniatures pour le traitement de la vidéo
 */
class TimeLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    /**
     * Height in pixels of each frame, read from a dimension resource at construction; extraction
     * also uses it as the frame width.
     */
    private var frameHeight: Int = 0

    private var frames: LongSparseArray<Bitmap>? = null
    private var videoUri: Uri? = null

    init {
        loadFrameHeight()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until the first extraction has been posted. Keys run from 0 to size - 1
        // in the order they were put, so each bitmap is placed right after the previous one; a
        // null bitmap is skipped without leaving a gap.
        if (frames != null) {
            canvas.save()
            var startPosition = 0
            val size = frames!!.size()
            for (i in 0 until size) {
                val bitmap = frames!!.get(i.toLong())
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, startPosition.toFloat(), 0f, null)
                    startPosition += bitmap.width
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = resolveSizeAndState(paddingLeft + paddingRight + suggestedMinimumWidth, widthMeasureSpec, 1)
        // Requested height is the frame height plus vertical padding, so the strip fits exactly
        // one row of frames.
        val h = resolveSizeAndState(paddingBottom + paddingTop + frameHeight, heightMeasureSpec, 1)
        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Only width changes start a new extraction, because the frame count depends on width
        // alone; videoUri must already be set by then.
        if (w != oldw) {
            extractFrames(w)
        }

    }

    /**
     * This sets the video Uri
     *
     * @param data the video uri
     */
    fun setVideo(data: Uri) {
        videoUri = data
    }

    private fun loadFrameHeight() {
        frameHeight = context.resources.getDimensionPixelOffset(R.dimen.frames_video_height)
    }

    /**
     * Cette méthode est censée obtenir quelques images vidéo qui pourraient être affichées dans la chronologie
     *
     * @param timelineWidth largeur de la ligne chronologique
     */
    private fun extractFrames(timelineWidth: Int) {
        BackgroundWorker.execute(object : BackgroundWorker.WorkItem("", 0L, "") {
            @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
            override fun run() {
                var mediaMetadataRetriever: MediaMetadataRetriever? = null
                try {
                    val thumbnailList = LongSparseArray<Bitmap>()

                    mediaMetadataRetriever = MediaMetadataRetriever()
                    mediaMetadataRetriever.setDataSource(context, videoUri)

                    // Obtenir la durée de la vidéo en microsecondes
                    val videoLengthInMs =
                        mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            .toLong() * 1000
                    // Frames are square. Example: a 1000 px timeline with 120 px frames gives
                    // ceil(8.33) = 9 thumbnails; for a 90 s video (90,000,000 µs after the ×1000
                    // conversion from the millisecond metadata) the interval is 10,000,000 µs, so
                    // frames are taken at 0 s, 10 s, up to 80 s.
                    val frameWidth = frameHeight
                    val frameHeight = frameHeight
                    val numThumbs = Math.ceil((timelineWidth.toFloat() / frameWidth).toDouble()).toInt()
                    val interval = videoLengthInMs / numThumbs

                    for (i in 0 until numThumbs) {
                        // getFrameAtTime takes microseconds, and OPTION_CLOSEST_SYNC picks the
                        // nearest sync frame, so neighbouring thumbnails can show the same image.
                        var bitmap = mediaMetadataRetriever.getFrameAtTime(
                            i * interval.toLong(),
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                        )

                        // If scaling throws, the unscaled frame is stored instead, so its width
                        // can differ from frameWidth and shift every later frame in onDraw.
                        try {
                            bitmap = Bitmap.createScaledBitmap(bitmap, frameWidth, frameHeight, false)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        thumbnailList.put(i.toLong(), bitmap)
                    }

                    postFrames(thumbnailList)
                } catch (e: Throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
                } finally {
                    mediaMetadataRetriever?.release()
                }

            }
        })
    }

    /**
     * The map is complete before it is posted; the posted task replaces any previous map and
     * requests a redraw.
     */
    private fun postFrames(frames: LongSparseArray<Bitmap>) {
        TaskRunner.post("", {
            this@TimeLineView.frames = frames
            invalidate()
        }, 0)
    }
}
