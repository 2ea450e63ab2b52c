// The view accessors kotlin-android-extensions generated for layout activity_call (the plugin is gone
// from Kotlin 2): each id of the layout as a property of the Activity, looked up by id.
package kotlinx.android.synthetic.main.activity_call

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.webrtc.SurfaceViewRenderer
import com.rallavik.messenger.R

/**
 * Every property calls findViewById on each read, so nothing is cached; keep a local when one view
 * is used several times. Read on an Activity whose layout lacks the id, the getter fails, because
 * the platform-typed result is checked against the non-null type. A view of another class fails
 * with ClassCastException.
 */
val Activity.status_call: TextView get() = findViewById(R.id.status_call)
/**
 * Property names match the layout ids exactly, mixed cases included. Renaming an id means renaming
 * its property here, since the R.id reference no longer compiles otherwise. Each read returns
 * whatever view holds the id at that moment, so a new setContentView yields new renderer views.
 */
val Activity.surface_view_local: SurfaceViewRenderer get() = findViewById(R.id.surface_view_local)
val Activity.surface_view_remote: SurfaceViewRenderer get() = findViewById(R.id.surface_view_remote)
val Activity.button_speaker: ImageView get() = findViewById(R.id.button_speaker)
val Activity.button_switch_camera: ImageView get() = findViewById(R.id.button_switch_camera)
val Activity.cancel_call: ImageView get() = findViewById(R.id.cancel_call)
val Activity.button_call_back: ImageView get() = findViewById(R.id.button_call_back)
val Activity.button_write_messages: ImageView get() = findViewById(R.id.button_write_messages)
val Activity.button_video: ImageView get() = findViewById(R.id.button_video)
val Activity.button_end_call: ImageView get() = findViewById(R.id.button_end_call)
val Activity.button_silence: ImageView get() = findViewById(R.id.button_silence)
val Activity.progress_call: TextView get() = findViewById(R.id.progress_call)
val Activity.nameOfContact: TextView get() = findViewById(R.id.nameOfContact)
val Activity.callOfRallavik: TextView get() = findViewById(R.id.callOfRallavik)
val Activity.icon: ImageView get() = findViewById(R.id.icon)
val Activity.layout_try_again: LinearLayout get() = findViewById(R.id.layout_try_again)
val Activity.panel_in_call: LinearLayout get() = findViewById(R.id.panel_in_call)
val Activity.button_denied_call: ImageView get() = findViewById(R.id.button_denied_call)
val Activity.button_answer_call: ImageView get() = findViewById(R.id.button_answer_call)
val Activity.button_write_message: ImageView get() = findViewById(R.id.button_write_message)
val Activity.txt_swipe_decline: TextView get() = findViewById(R.id.txt_swipe_decline)
val Activity.txt_swipe_answer: TextView get() = findViewById(R.id.txt_swipe_answer)
val Activity.txt_swipe_reply: TextView get() = findViewById(R.id.txt_swipe_reply)
