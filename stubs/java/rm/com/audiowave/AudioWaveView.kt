// Stand-in for rm.com.audiowave.AudioWaveView (alxrm audiowave-progressbar, not served by Maven):
// a View drawing the given raw audio bytes as bars, the part before `progress` (0..100) highlighted.
package rm.com.audiowave

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

class AudioWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var data: ByteArray = ByteArray(0)
    private val played = Paint().apply { color = Color.DKGRAY }
    private val rest = Paint().apply { color = Color.LTGRAY }

    var isTouchable: Boolean = true

    /** Played share in percent; ObjectAnimator drives it by name. */
    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 100f)
            invalidate()
        }

    fun setRawData(raw: ByteArray) {
        data = raw
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.isEmpty() || width == 0) return
        val bars = width / 4
        val step = maxOf(1, data.size / maxOf(1, bars))
        for (i in 0 until bars) {
            val start = i * step
            if (start >= data.size) break
            var peak = 0
            for (j in start until minOf(data.size, start + step)) peak = maxOf(peak, abs(data[j].toInt()))
            val h = height * peak / 128f
            val x = i * 4f
            canvas.drawRect(x, (height - h) / 2, x + 3, (height + h) / 2, if (i * 100f / bars < progress) played else rest)
        }
    }
}
