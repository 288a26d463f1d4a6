/*
 * Walks the app's screens in order, building one Activity at a time and taking the Intent that
 * each screen starts as the next one to build. For each screen it pumps the main looper while
 * waiting for a started Activity. It then prints every visible text and saves a PNG of the decor
 * view under target.
 */
package com.zendevio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the host's part only. It starts the stand-in, points the app at it and
 * launches LoginActivity; each Activity the app starts is launched in turn, as Android would,
 * and its screen's text is printed and drawn to target/screen-N-Name.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television")
class AppRunner {
    @Test
    fun start() {
        Stub.use()
        println("stand-in: ${Stub.base}/api")
        // next starts as the login screen; each pass turns it into a built Activity and replaces
        // it with whatever that Activity started, or with null, which ends the walk.
        var next: Intent? = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
        var n = 0
        // n caps the walk at six screens, so screens that keep starting one another cannot loop
        // forever.
        while (next != null && n < 6) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<out Activity>
            val a = Robolectric.buildActivity(cls, next).setup().get()
            val fim = System.currentTimeMillis() + 4000
            // Loops until the screen starts something or 4 s pass; the 50 ms sleep lets background
            // threads answer between idles.
            while (System.currentTimeMillis() < fim && shadowOf(a).peekNextStartedActivity() == null) {
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
            }
            // One more idle settles posted work before the view tree is read.
            shadowOf(Looper.getMainLooper()).idle()
            val root = a.window.decorView
            println("== ${cls.simpleName}")
            texto(root).forEach { println("   $it") }
            // The bitmap takes the decor view's laid-out size, which the television qualifier on
            // the class sets.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val f = File("target/screen-$n-${cls.simpleName}.png")
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (${f.path})")
            // nextStartedActivity also consumes the Intent, so each started screen is followed
            // once.
            next = shadowOf(a).nextStartedActivity
            n++
        }
    }

    /**
     * Hidden views and their children are skipped, and line breaks become " / " so each text
     * prints on one line.
     */
    private fun texto(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texto(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString().replace("\n", " / "))
        else -> emptyList()
    }
}
