package com.seltaria.holidayrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Shared by the tests: the process-wide stand-ins start empty, the looper is run like the host.
fun resetCloud() {
    FirebaseAuth.getInstance().signOut()
    FirebaseDatabase.getInstance().reference.setValue(null)
    idle()
}

fun idle() = ShadowLooper.idleMainLooper()

// Lets shown snackbars time out, since their manager outlives a test.
fun settle() = ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)

fun goOffline(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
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
    assertEquals(type.name, intent.component?.className)
    return intent
}
