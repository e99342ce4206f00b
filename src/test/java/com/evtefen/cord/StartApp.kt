/*
 * Drives the app's first launch end to end in one test, with CordServer running. SplashActivity is
 * created and resumed, then the main looper's clock is advanced so the splash's delayed work can
 * show the privacy dialog. The dialog's checkbox and agree button are used, and the activity the
 * splash then asked to start is built from that very Intent. Before each step moves on, show()
 * prints the visible texts that texts() gathers and renders the same view tree to a PNG, so each
 * screen must already be on screen when show() is called.
 */
package com.evtefen.cord

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.evtefen.cord.server.CordServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (`mvn -B -q test -Dtest=StartApp`), not a test of the default run:
 * starts the server stand-in, launches SplashActivity as the launcher would, advances the clock
 * through the splash, agrees to the privacy dialog and prints what each screen shows, writing
 * target/start-*.png (drawn where pom.xml's start-png profile gives native graphics).
 */
@RunWith(CordTestRunner::class)
class StartApp {
    @Test
    fun start() {
        CordServer.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show("splash", "SplashActivity", splash.window.decorView)
        // The privacy dialog is read only after these four seconds of looper time. A dialog shown
        // later than that would not yet be the latest one below.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)

        val dialog = ShadowDialog.getLatestDialog()
        show("privacy", "privacy dialog over SplashActivity", dialog.window!!.decorView)
        // The box is ticked before the click so the app sees it checked at the moment it handles
        // the agree button.
        dialog.findViewById<CheckBox>(R.id.cbAgreement).isChecked = true
        dialog.findViewById<Button>(R.id.btnAgree).performClick()

        // nextStartedActivity pops the Intent the splash recorded after agreement. Its component
        // names the class to build, so this follows whichever screen the app picks.
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val home = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        // One second of looper time lets work the home screen posted run before its texts are
        // printed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        show("home", home.javaClass.simpleName, home.window.decorView)
    }

    private fun show(file: String, screen: String, view: View) {
        println("== $screen")
        texts(view).forEach { println("   $it") }
        // A dialog's decor view can be unlaid-out here, and Bitmap.createBitmap rejects a zero
        // width. It is measured at most 1080x1920 and laid out at its measured size.
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-$file.png")
        // The quality argument has no effect for lossless PNG. The path is relative to the working
        // directory, so target/ must already exist there.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   -> ${png.path} (${view.width}x${view.height})")
    }

    /**
     * Walks the tree depth first in child order, so lines print in layout order. A non-visible
     * group hides its whole subtree. Buttons, CheckBoxes and EditTexts count as TextViews here,
     * each non-blank one giving a line with newlines flattened and cut at 90 characters.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace("\n", " ").take(90))
        else -> emptyList()
    }
}
