// The view accessors kotlin-android-extensions generated for layout activity_add_contacts (the plugin
// is gone from Kotlin 2): each id of the layout as a property of the Activity, looked up by id.
package kotlinx.android.synthetic.main.activity_add_contacts

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.rallavik.messenger.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.recyclerSelectedContacts: RecyclerView get() = findViewById(R.id.recyclerSelectedContacts)
