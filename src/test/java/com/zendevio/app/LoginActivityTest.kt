/*
 * Covers LoginActivity's two outcomes. With the stub up, an expired device is sent to
 * ActivationActivity and the login screen finishes. With the server unreachable, the screen shows
 * the no-connection text and a retry button, which goes on once the server is back.
 */
package com.zendevio.app

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun aparelhoVencidoVaiParaAAtivacao() {
        Stub.use()
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(esperar { shadowOf(a).peekNextStartedActivity() != null })
        assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        // The key the login used must equal the one ActivationActivity derives for this context.
        assertEquals(ActivationActivity.deviceKey(a), Api.deviceKey)
    }

    @Test
    fun semServidorMostraOErroETentarDeNovoRepete() {
        // Nothing answers on port 9 of the local host, so the login fails with a connection error.
        Config.baseUrl = "http://127.0.0.1:9/api"
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val status = a.findViewById<TextView>(R.id.loading)
        val retry = a.findViewById<Button>(R.id.btnRetry)
        assertTrue(esperar { retry.visibility == View.VISIBLE })
        assertTrue(status.text.toString(), status.text.startsWith("Sem conexão com o servidor."))
        // Retrying with the server back goes on to activation.
        Stub.use()
        retry.performClick()
        // The button hides as soon as it is clicked, before the new attempt finishes.
        assertEquals(View.GONE, retry.visibility)
        assertTrue(esperar { shadowOf(a).peekNextStartedActivity() != null })
    }
}
