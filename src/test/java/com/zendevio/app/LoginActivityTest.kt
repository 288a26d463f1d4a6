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
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun semServidorMostraOErroEOBotaoDeTentarDeNovo() {
        Config.baseUrl = "http://127.0.0.1:9/api"
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val status = a.findViewById<TextView>(R.id.loading)
        val retry = a.findViewById<Button>(R.id.btnRetry)
        val fim = System.currentTimeMillis() + 5000
        while (retry.visibility != View.VISIBLE && System.currentTimeMillis() < fim) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(View.VISIBLE, retry.visibility)
        assertTrue(status.text.toString(), status.text.startsWith("Sem conexão com o servidor."))
    }
}
