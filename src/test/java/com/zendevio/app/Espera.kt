package com.zendevio.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, its clock following the real one, until [ok] holds (background threads
 * answer meanwhile), at most [ms].
 */
fun esperar(ms: Long = 8000, ok: () -> Boolean): Boolean {
    val fim = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < fim) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (ok()) return true
        Thread.sleep(20)
    }
    return false
}

/** Frames every 16 ms of the looper's clock, as on a device, for code that re-posts a frame callback each frame. */
fun quadrosComoNoAparelho() {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
}

/**
 * A press of the remote's [k] on [a], as on a TV: out of touch mode, with currentFocus on the
 * window's focus, and an arrow the screen leaves unused moving the focus as the framework does.
 */
fun controle(a: Activity, k: Int) {
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    shadowOf(a).setCurrentFocus(a.window.decorView.findFocus())
    val usada = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
    val dir = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[k]
    if (!usada && dir != null) a.window.decorView.findFocus()?.let { f -> f.focusSearch(dir)?.requestFocus(dir) }
    a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k))
    esperar(300) { false }
    shadowOf(a).setCurrentFocus(a.window.decorView.findFocus())
}

/** Every shown text under [v], in layout order. */
fun textos(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
    v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
    else -> emptyList()
}

/** Draws [v] into target/[nome].png. */
fun desenhar(v: View, nome: String) {
    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bmp))
    File("target/$nome.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
