package com.seltaria.holidayrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Shared by the tests: the process-wide stand-ins start empty, the looper is run like the host.
fun resetCloud() {
    FirebaseAuth.getInstance().signOut()
    // Null at the root removes every node, so no data carries over from one test to the next.
    FirebaseDatabase.getInstance().reference.setValue(null)
    // Both calls answer their listeners on the main looper, and idling here delivers them before
    // the test body runs.
    idle()
}

fun idle() = ShadowLooper.idleMainLooper()

// Lets shown snackbars time out, since their manager outlives a test.
fun settle() = ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)

/** The value stored at [path] in the database, read as the app reads it. */
fun cloudValue(path: String): Any? {
    var value: Any? = null
    FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
        override fun onCancelled(error: DatabaseError) {}
    })
    // The answer is posted to the main looper, so value stays null until this runs. It also stays
    // null for a missing node.
    idle()
    return value
}

fun goOffline(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, code that checks getActiveNetworkInfo treats the device as offline.
    shadowOf(manager).setActiveNetworkInfo(null)
}

fun snackbarText(activity: Activity): String? {
    idle()
    return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}

fun click(view: View) {
    view.performClick()
    idle()
}

/** The activity that [activity] started last, checked to be of [type]. */
fun started(activity: Activity, type: Class<*>): Intent {
    val intent = shadowOf(activity).nextStartedActivity
    // When nothing was started, this fails with a NullPointerException rather than an assertion.
    assertEquals(type.name, intent.component?.className)
    return intent
}

/** Launches activities as the host does and closes them after each test. */
@Config(qualifiers = "w411dp-h2000dp")
abstract class AppTest {
    private val launched = ArrayList<ActivityController<out Activity>>()

    @Before
    fun setUp() = resetCloud()

    // Stopped activities leave the process-wide sign-in listeners, as on a device.
    @After
    fun tearDown() {
        // Lets pending snackbar timeouts run while the activities still exist.
        settle()
        launched.forEach { it.pause().stop().destroy() }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T {
        // setClass points the intent at type, so callers pass only extras.
        val controller = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup()
        launched.add(controller)
        idle()
        return controller.get()
    }
}
