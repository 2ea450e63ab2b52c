/*
 * Lets the user swipe an eligible message row to the right to reply, as an ItemTouchHelper
 * callback. getMovementFlags decides whether a row may swipe and caches its view and icons.
 * onChildDraw moves the row, stops it at 130 dp and installs a touch listener. On release past 75
 * dp, that listener calls swipeControllerActions.onSwiped and sets swipeBack, so
 * convertToAbsoluteDirection sends the row back instead of finishing the swipe. getMovementFlags
 * must run for an eligible row before onChildDraw, because swipedView is lateinit.
 */
package com.rallavik.messenger.swipe

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.chat.adapter.MessageListAdapter
import kotlin.math.ceil
import kotlin.math.min

/**
 * Swipe-to-reply controller with:
 *  - Haptic feedback at a snap threshold
 *  - Time-based icon scale animation (bubble pop effect)
 *  - Icon alpha ramp
 */
class SwipeController(
    private val swipeControllerActions: SwipeControllerActions
) : ItemTouchHelper.Callback() {

    /**
     * Read by onChildDraw, drawReplyIcon and the touch listener; reading it before any eligible
     * row had its flags computed throws UninitializedPropertyAccessException.
     */
    private lateinit var swipedView: View
    private var swipedViewHolder: RecyclerView.ViewHolder? = null
    private var replyIcon: Drawable? = null
    private var circleIcon: Drawable? = null
    /**
     * Set by the touch listener on ACTION_UP or ACTION_CANCEL and used up by the next call to
     * convertToAbsoluteDirection.
     */
    private var swipeBack = false

    // ── Animation state ───────────────────────────────────────────────────────
    private var swipeProgress     = 0f   // 0 = hidden, 1 = fully visible
    /**
     * Keeps the haptic pulse to one per gesture; it is cleared only when the row's translation is
     * back at 0 or less.
     */
    private var hapticFired       = false
    /**
     * Starts at 0, so the first frame's raw delta is huge, but drawReplyIcon clamps it to 17 ms.
     */
    private var lastFrameTime     = 0L
    /**
     * The value 1.0 also means "not yet read": dpToPx reloads it while it equals 1.0, so on a
     * density-1 screen it is re-read on every call.
     */
    private var density           = 1.0f
    private var lastDx = 0f
    private var isSwiping         = false

    /**
     * Returning 0 just after release reports no swipe direction, so ItemTouchHelper animates the
     * row back; the flag is reset so the next gesture works normally.
     */
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        if (swipeBack) {
            swipeBack = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    /**
     * Only the listed types may be swiped, and only to the right. Self-destructing messages are
     * never swipeable. The adapter must be a MessageListAdapter or the cast throws.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val position = viewHolder.adapterPosition
        val message = (recyclerView.adapter as MessageListAdapter).getChatMessage(position)
        val messageType = message.messageType
        val typeMatch = messageType == "image" || messageType == "video" || messageType == "audio" || messageType == "location" || messageType == "contact" || messageType == "text" || messageType == "file"
        val swipeFlag = if (typeMatch) ItemTouchHelper.RIGHT else 0
        Log.i("MessageSwipeController", "getMovementFlags")
        // A message with selfDestruction above 0, or of an unlisted type, gets no flags, so it
        // cannot be swiped.
        return if (message.selfDestruction > 0 || !typeMatch) {
            0
        } else {
            // The drawables are fetched again each time flags are requested, which also resets
            // their state.
            swipedView = viewHolder.itemView
            replyIcon = ContextCompat.getDrawable(
                ApplicationSingleton.instance, R.drawable.ic_reply)
            circleIcon = ContextCompat.getDrawable(
                ApplicationSingleton.instance, R.drawable.circle_reply)
            makeMovementFlags(0, swipeFlag)
        }
    }

    /**
     * Reordering is disabled: the drag flags are 0 and this refuses every move.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        Log.i("MessageSwipeController", "onMove")
        return false
    }

    /**
     * The reply action is fired by the touch listener instead, so this only logs.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        Log.i("MessageSwipeController", "onSwiped")
    }

    override fun onChildDraw(
        canvas: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // This runs on every swipe frame and replaces the RecyclerView's touch listener, so the
        // listener always captures the current viewHolder.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            setTouchListener(recyclerView, viewHolder)
        }

        val threshold = dpToPx(130).toFloat()
        // The row follows the finger only until translationX reaches 130 dp. After that, super is
        // skipped and the row stays put unless dX shrinks. Example at density 2: the limit is 260
        // px, dX 300 leaves the row at 260, and a later dX of 250 (below lastDx) moves it again.
        if (swipedView.translationX < threshold || dX < lastDx) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            lastDx = dX
            isSwiping = true
        }

        swipedViewHolder = viewHolder
        // The icon is drawn on every frame, even while the row is held at its limit.
        drawReplyIcon(canvas)
        Log.i("MessageSwipeController", "onChildDraw")
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        recyclerView.setOnTouchListener { _, event: MotionEvent ->
            swipeBack = (event.action == MotionEvent.ACTION_CANCEL
                    || event.action == MotionEvent.ACTION_UP)
            // Release threshold: 75 dp, which is 225 px at density 3. Returning false lets
            // ItemTouchHelper still handle the event.
            if (swipeBack && Math.abs(swipedView.translationX) >= dpToPx(75)) {
                Log.i("MessageSwipeController", "setTouchListener")
                swipeControllerActions.onSwiped(viewHolder.adapterPosition)
            }
            false
        }
    }

    /**
     * Draws the reply icon with:
     *  - Haptic feedback at 100 dp snap threshold
     *  - Bubble animation (scale + alpha)
     */
    private fun drawReplyIcon(canvas: Canvas) {
        if (swipedViewHolder == null) return

        val tx = swipedView.translationX
        val now = System.currentTimeMillis()
        val dtRaw = now - lastFrameTime
        // Clamp the frame delta to 17 ms
        val dt = min(17L, dtRaw)
        lastFrameTime = now

        // Progress — time-based delta so the animation speed does not depend on the frame rate
        val deltaProgress = dt / 180f
        val activating = tx >= dpToPx(30)

        if (activating) {
            if (swipeProgress < 1f) {
                swipeProgress = (swipeProgress + deltaProgress).let {
                    // invalidate asks for another frame while progress is still changing, so the
                    // animation keeps going even when the finger is still; there is no invalidate
                    // once it is capped.
                    if (it > 1f) { swipeProgress = 1f; 1f } else { swipedView.invalidate(); it }
                }
            }
        } else if (tx <= 0f) {
            // Reset immediately when fully back
            swipeProgress = 0f
            isSwiping = false
            hapticFired = false
        } else {
            if (swipeProgress > 0f) {
                swipeProgress = (swipeProgress - deltaProgress).let {
                    // While fading out, progress below 0.1 snaps to 0.
                    if (it < 0.1f) { swipeProgress = 0f; 0f } else { swipedView.invalidate(); it }
                }
            }
        }

        // Spring scale: bubble pops up then settles to 1.0 (peak at p≈0.8)
        val s: Float
        val alphaF: Float
        if (activating) {
            // Scale rises to 1.2 at p=0.8 and settles back to 1.0 at p=1, and p=0.4 gives 0.6.
            // Alpha reaches 255 at p=0.8; p=0.4 gives 127.5, truncated to 127.
            s = if (swipeProgress <= 0.8f) swipeProgress / 0.8f * 1.20f
                else 1.20f - ((swipeProgress - 0.8f) / 0.20f) * 0.20f
            alphaF = minOf(255f, 255f * (swipeProgress / 0.8f))
        } else {
            // Between 0 and 30 dp the scale and alpha shrink in step with progress.
            s = swipeProgress
            alphaF = minOf(255f, 255f * swipeProgress)
        }
        val alpha = alphaF.toInt()

        circleIcon?.alpha = alpha
        replyIcon?.alpha = alpha

        // Haptic feedback: fire once when dragging past the snap threshold
        val snapPx = dpToPx(100).toFloat()
        // The snap point is 100 dp, so the pulse comes after the 75 dp release threshold has
        // already been passed.
        if (isSwiping && !hapticFired && swipedView.translationX >= snapPx) {
            swipedView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            hapticFired = true
        }

        // Icon X position: half the swipe distance, capped at half of 130 dp (whole pixels)
        val trailLimit = dpToPx(130).toFloat()
        // Example: translationX 101 px gives 50. Past the 130 dp limit, the cap uses integer
        // division of the pixel value.
        val iconCx = if (swipedView.translationX > trailLimit) {
            (dpToPx(130) / 2).toFloat()
        } else {
            (swipedView.translationX / 2).toInt().toFloat()
        }
        // Uses the row's top, so cy is in RecyclerView coordinates, the same space as the canvas.
        val cy = (swipedView.top + swipedView.measuredHeight / 2).toFloat()

        // Bubble circle
        // ensure PorterDuff color filter is set to a multiply mode for proper tint behavior
        circleIcon?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(ApplicationSingleton.instance.applicationContext, R.color.textColorGrey), PorterDuff.Mode.MULTIPLY)
        // The circle's radius is 18 dp times s: 36 dp across at s=1 and 43.2 dp at the 1.2 peak.
        circleIcon?.setBounds(
            (iconCx - dpToPx(18) * s).toInt(),
            (cy    - dpToPx(18) * s).toInt(),
            (iconCx + dpToPx(18) * s).toInt(),
            (cy    + dpToPx(18) * s).toInt(),
        )
        circleIcon?.draw(canvas)

        // Arrow inside the bubble
        replyIcon?.setBounds(
            (iconCx - dpToPx(12) * s).toInt(),
            (cy    - dpToPx(11) * s).toInt(),
            (iconCx + dpToPx(12) * s).toInt(),
            (cy    + dpToPx(10) * s).toInt(),
        )
        // The arrow bounds set above are 24 dp wide and 21 dp tall at s=1, placed 11 dp above and
        // 10 dp below the centre.
        replyIcon?.draw(canvas)

        // Restore alpha so the drawables are clean for reuse
        circleIcon?.alpha = 255
        replyIcon?.alpha  = 255
    }

    // ── Density helpers ───────────────────────────────────────────────────────

    private fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat(), ApplicationSingleton.instance.applicationContext)

    /**
     * Rounds up, and 0 dp always gives 0. Example: 18 dp at density 2.625 is 47.25, which becomes
     * 48 px.
     */
    fun dpToPx(dp: Float, context: Context): Int {
        if (density == 1.0f) updateDensity(context)
        return if (dp == 0f) 0 else ceil((density * dp).toDouble()).toInt()
    }

    private fun updateDensity(context: Context) {
        // If the read fails, density stays 1.0 and the next dpToPx call tries again.
        try { density = context.resources.displayMetrics.density }
        catch (e: Exception) { e.printStackTrace() }
    }
}
