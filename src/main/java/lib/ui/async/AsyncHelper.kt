package lib.ui.async

import android.content.Context
import android.os.Handler

/** Runs a block on the context's main thread. */
object AsyncHelper {
    fun runOnUiThread(context: Context, block: () -> Unit) {
        Handler(context.mainLooper).post(block)
    }
}
