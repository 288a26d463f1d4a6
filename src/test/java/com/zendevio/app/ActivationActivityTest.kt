/*
 * Tests the activation screen under Robolectric, with the stubbed Api set up before each test:
 * entering a 16-digit code by key events and on-screen keys, how partial codes are shown and
 * refused, and the server's refusal in renew mode. It also checks that a Pix charge shows its
 * price, payload and QR image, and that polling leaves the screen open and pending.
 */
package com.zendevio.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Stub.use(); Api.iniciar(app)
        Api.device(ActivationActivity.deviceKey(app), ActivationActivity.model)
    }

    /**
     * Opens the screen with the "renew" extra set to renovar; it defaults to false.
     */
    private fun abrir(renovar: Boolean = false) = Robolectric.buildActivity(ActivationActivity::class.java,
        Intent(app, ActivationActivity::class.java).putExtra("renew", renovar)).setup().get()

    @Test
    fun codigoCompletoEnviadoERecusadoCurtoNaoEnviado() {
        val a = abrir(renovar = true)
        // The device code is shown as three groups of four digits.
        assertTrue(a.findViewById<TextView>(R.id.actDevice).text.matches(Regex("\\d{4} \\d{4} \\d{4}")))
        // Two calls return the same key.
        assertEquals(ActivationActivity.deviceKey(app), ActivationActivity.deviceKey(app))
        val msg = a.findViewById<TextView>(R.id.codeMsg)
        "123456".forEach { a.onKeyDown(KeyEvent.KEYCODE_0 + (it - '0'), KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)) }
        // Only six digits are entered, so nothing is sent and the message says 16 − 6 = 10 are
        // missing.
        a.findViewById<View>(R.id.btnActivate).performClick()
        assertEquals("Digite os 16 números do código (faltam 10).", msg.text)
        // Digits fill groups of four, and dots mark the empty places.
        assertEquals("1234", a.findViewById<TextView>(R.id.code1).text)
        assertEquals("56··", a.findViewById<TextView>(R.id.code2).text)
        // Deleting removes the last digit, the 6.
        a.findViewById<View>(R.id.kApagar).performClick()
        assertEquals("5···", a.findViewById<TextView>(R.id.code2).text)
        // Five digits plus eleven sevens make sixteen, so OK sends the code.
        repeat(11) { a.findViewById<View>(R.id.k7).performClick() }
        a.findViewById<View>(R.id.kOk).performClick()
        assertTrue(esperar { msg.text == "Código inválido ou já utilizado." })
        // With renew=true the refusal keeps the screen open.
        assertFalse(a.isFinishing)
        // The success view stays hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.actOk).visibility)
    }

    @Test
    fun pixMostraACobrancaQueFicaPendente() {
        val a = abrir()
        assertTrue(a.findViewById<TextView>(R.id.payHint).text.contains("R$ 19,90 por 30 dias"))
        a.findViewById<View>(R.id.btnPay).performClick()
        val info = a.findViewById<TextView>(R.id.pixInfo)
        assertTrue(esperar { info.text.contains("Aguardando o pagamento") })
        // The text begins with the price and period, followed by the charge's payload on the next
        // line.
        assertTrue(info.text.toString(), info.text.startsWith("R$ 19,90 · 30 dias\n00020126"))
        assertNotNull(a.findViewById<ImageView>(R.id.pixQr).drawable)
        // The poll asks the device and the charge again and nothing goes on: still expired and pending.
        assertTrue(esperar(7000) { a.findViewById<View>(R.id.actWaiting).visibility == View.VISIBLE })
        // The condition never holds, so this gives further polls another second to run before the
        // final checks.
        esperar(1000) { false }
        assertFalse(a.isFinishing)
        assertEquals(View.GONE, a.findViewById<View>(R.id.actOk).visibility)
    }
}
