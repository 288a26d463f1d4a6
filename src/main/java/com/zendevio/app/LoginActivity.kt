/*
 * Starts the app by sending the device key and model to the server and routing on the returned
 * state. An expired state opens ActivationActivity. Any other state loads the config and opens
 * HomeActivity; a config failure is ignored, and a trial state also shows the days left. Both
 * routes call finish, so login is left off the back stack. A network error shows the error text
 * and a focused retry button that runs enter again.
 */
package com.zendevio.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

// Entrada automática: o aparelho manda a chave dele; se o acesso expirou vai para a
// ativação, senão cai direto na home.
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.iniciar(this)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.btnRetry).setOnClickListener { enter() }
        enter()
    }

    private fun enter() {
        val status = findViewById<TextView>(R.id.loading)
        val retry = findViewById<Button>(R.id.btnRetry)
        status.text = "Conectando…"; retry.visibility = View.GONE
        val key = ActivationActivity.deviceKey(this)
        Api.iniciar(this)
        thread {
            try {
                val st = Api.device(key, ActivationActivity.model)
                if (st.state == "expired") {
                    runOnUiThread { startActivity(Intent(this, ActivationActivity::class.java)); finish() }
                    return@thread
                }
                // Config junto com o login; falha é ignorada
                try { Api.loadConfig() } catch (_: Exception) {}
                runOnUiThread {
                    if (st.state == "trial")
                        // Uses the singular form for exactly one day left and the plural for any
                        // other count.
                        Toast.makeText(this, "Teste grátis: ${if (st.daysLeft == 1) "falta 1 dia" else "faltam ${st.daysLeft} dias"}", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, HomeActivity::class.java)); finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    status.text = "Sem conexão com o servidor.\n${Api.errorText(e)}"
                    // Focus moves to retry so a remote can press it directly.
                    retry.visibility = View.VISIBLE; retry.requestFocus()
                }
            }
        }
    }
}
