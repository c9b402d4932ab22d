package com.seltaria.holidayrecipes

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start, as the host does it (run by the README's start command, not by the test run):
 * starts an activity of the manifest (-Dactivity, HomeActivity by default) with the extras of
 * -Dextras (key=text or key:int=number, comma-separated) and -Daction, takes it through its
 * lifecycle, prints the texts on screen and writes a PNG of the window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {

    @Test
    fun start() {
        // With no -Dactivity, HomeActivity starts.
        val name = System.getProperty("activity", "").ifEmpty { "HomeActivity" }
        val intent = Intent().setComponent(
            ComponentName(RuntimeEnvironment.getApplication(), "com.seltaria.holidayrecipes.$name"))
        // An empty -Daction sets no action.
        System.getProperty("action", "").ifEmpty { null }?.let { intent.action = it }
        // Entries without "=" are skipped. "numCategory=101,count:int=3" gives the string extra
        // numCategory "101" and the int extra count 3.
        for (extra in System.getProperty("extras", "").split(",").filter { it.contains("=") }) {
            // limit = 2 keeps any further "=" inside the value.
            val (key, value) = extra.split("=", limit = 2)
            // A ":int" value that is not a number throws NumberFormatException.
            if (key.endsWith(":int")) intent.putExtra(key.removeSuffix(":int"), value.toInt())
            else intent.putExtra(key, value)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Runs work posted to the main thread before the window is measured.
        ShadowLooper.idleMainLooper()

        val root = activity.window.decorView
        // Measured and laid out at the window's size, fixed by the qualifiers, so draw has real
        // bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        println("== $name: texts on screen")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "target/screen.png")).absoluteFile
        // PNG is lossless, so the quality of 100 does not change the image.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $file")
    }

    private fun printTexts(view: View) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
