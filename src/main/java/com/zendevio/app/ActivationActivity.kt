/*
 * Activates the device either from a 16-digit code typed on the on-screen keypad or the remote, or
 * from a PIX payment, and polls the server every five seconds while the screen is open. Digits
 * collect in a buffer that is drawn as four blocks. ativar sends the code on a worker thread and
 * handles the reply back on the UI thread. The consulta runnable rechecks payment and device state
 * until one of them succeeds. concluir, guarded by the fim flag, clears every posted callback,
 * reloads config and opens the home screen unless the screen was opened for renewal.
 */
package com.zendevio.app

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread

// Ativação do aparelho: o código de 16 números do revendedor, ou o pagamento por PIX.
// Enquanto a tela está aberta, pergunta ao servidor se o aparelho já foi ativado.
class ActivationActivity : AppCompatActivity() {

    companion object {
        /** Chave do aparelho: o ANDROID_ID, ou uma gerada na primeira vez; guardada nas preferências. */
        fun deviceKey(ctx: Context): String {
            // A stored key is returned before anything else, so once saved it stays the same for
            // every later call.
            val p = ctx.applicationContext.getSharedPreferences("aparelho", Context.MODE_PRIVATE)
            p.getString("deviceKey", null)?.let { return it }
            // ANDROID_ID is lowercased and reduced to letters and digits. If it is null or shorter
            // than 8 characters, the key becomes the first 16 hex characters of a random UUID with
            // the dashes removed.
            val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                ?.lowercase(Locale.ROOT)?.filter { it.isLetterOrDigit() }?.takeIf { it.length >= 8 }
                ?: UUID.randomUUID().toString().replace("-", "").take(16)
            // apply updates the in-memory preferences at once, so a second call in the same
            // process reads this key back even before the disk write ends.
            p.edit().putString("deviceKey", id).apply()
            return id
        }

        val model: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    /**
     * Main-thread handler that carries the consulta poll; onDestroy and concluir clear everything
     * posted to it.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val digitos = StringBuilder()
    /**
     * Set from the "renew" extra; when true, a successful activation only finishes this screen
     * instead of opening HomeActivity.
     */
    private var renovar = false
    /**
     * Blocks a second activation request while one is in flight; it is reset on the UI thread when
     * the reply arrives.
     */
    private var enviando = false
    /**
     * Set once activation succeeds; it stops the poll from rescheduling itself and makes concluir
     * run only once.
     */
    private var fim = false
    /**
     * Reference of the PIX charge created by pagar; while it is null, the poll skips the payment
     * check.
     */
    private var cobranca: String? = null
    private lateinit var blocos: List<TextView>
    private lateinit var msg: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.iniciar(this)
        setContentView(R.layout.activity_activation)
        renovar = intent.getBooleanExtra("renew", false)
        blocos = listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4).map { findViewById(it) }
        msg = findViewById(R.id.codeMsg)
        findViewById<TextView>(R.id.actDevice).text = Api.codigoAparelho()
        val teclas = listOf(R.id.k0, R.id.k1, R.id.k2, R.id.k3, R.id.k4, R.id.k5, R.id.k6, R.id.k7, R.id.k8, R.id.k9)
        // The list runs from k0 to k9, so each key's index is the digit it types.
        teclas.forEachIndexed { d, id -> findViewById<View>(id).setOnClickListener { digito(d) } }
        findViewById<View>(R.id.kApagar).setOnClickListener { apagar() }
        findViewById<View>(R.id.kOk).setOnClickListener { ativar() }
        findViewById<View>(R.id.btnActivate).setOnClickListener { ativar() }
        val st = Api.devState
        val pagar = findViewById<TextView>(R.id.btnPay)
        // The payment step is shown only when the cached device state enables it; otherwise the
        // whole step is hidden and pagar can't be reached.
        if (st?.payEnabled == true) {
            findViewById<TextView>(R.id.payHint).text =
                "Ou pague por PIX: ${reais(st.payPriceCents)} por ${st.payDays} dias"
            pagar.setOnClickListener { pagar() }
        } else {
            findViewById<View>(R.id.passoPagar).visibility = View.GONE
        }
        mostrarCodigo()
        findViewById<View>(R.id.k1).requestFocus()
        // The first poll runs five seconds after opening; after that, consulta reposts itself.
        ui.postDelayed(consulta, 5_000)
    }

    override fun onDestroy() {
        // Drops the pending poll so it can't run after the activity is gone.
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> digito(keyCode - KeyEvent.KEYCODE_0)
            KeyEvent.KEYCODE_DEL -> apagar()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    private fun digito(d: Int) {
        // A 17th digit is ignored, but any key press still clears the message.
        if (digitos.length < 16) digitos.append(d)
        msg.text = ""
        mostrarCodigo()
    }

    private fun apagar() {
        // Deleting from an empty code only redraws.
        if (digitos.isNotEmpty()) digitos.setLength(digitos.length - 1)
        mostrarCodigo()
    }

    /** Os 16 números em 4 blocos de 4; o que falta aparece como "·". */
    private fun mostrarCodigo() {
        // Block i shows digits i*4 to i*4+3. After typing 123456, the blocks read "1234", "56··",
        // "····" and "····".
        blocos.forEachIndexed { i, t -> t.text = digitos.drop(i * 4).take(4).toString().padEnd(4, '·') }
    }

    private fun ativar() {
        if (enviando) return
        if (digitos.length < 16) { msg.text = "Digite os 16 números do código (faltam ${16 - digitos.length})."; return }
        enviando = true
        msg.text = "Ativando…"
        // The code is copied before leaving the UI thread, because key presses can keep changing
        // the buffer.
        val code = digitos.toString()
        thread {
            // A failure is kept as a value so the UI thread can tell it apart; any other result is
            // treated as a DevState.
            val r = try { Api.activate(deviceKey(this), code, model) } catch (e: Exception) { e }
            runOnUiThread {
                enviando = false
                // A reply whose state is "expired" means the code was refused; any other state
                // completes activation.
                when {
                    r is Exception -> msg.text = Api.errorText(r)
                    (r as Api.DevState).state == "expired" -> msg.text = "Código não aceito para este aparelho."
                    else -> concluir()
                }
            }
        }
    }

    /** Pergunta de tempos em tempos se o aparelho foi ativado por fora (revenda ou PIX). */
    private val consulta: Runnable = object : Runnable {
        override fun run() {
            findViewById<View>(R.id.actWaiting).visibility = View.VISIBLE
            thread {
                // cobranca is read once, so the check uses a single reference even if pagar
                // replaces it meanwhile.
                val ref = cobranca
                // Counts as paid only if a charge exists and its status is exactly "paid"; a
                // network error counts as unpaid.
                val pago = ref != null && try { Api.appPayStatus(ref) == "paid" } catch (_: Exception) { false }
                val state = try { Api.deviceStatus(deviceKey(this@ActivationActivity)) } catch (_: Exception) { null }
                // Even when payment or status looks good, the device call must also return a state
                // other than "expired"; any failure there keeps ok false.
                val ok = (pago || (state != null && state != "expired")) && try {
                    Api.device(deviceKey(this@ActivationActivity), model).state != "expired"
                } catch (_: Exception) { false }
                // Reschedules only while fim is false; concluir sets fim and clears the handler.
                runOnUiThread { if (ok) concluir() else if (!fim) ui.postDelayed(this, 5_000) }
            }
        }
    }

    private fun pagar() {
        findViewById<TextView>(R.id.pixInfo).text = "Gerando cobrança…"
        findViewById<View>(R.id.pixArea).visibility = View.VISIBLE
        thread {
            val r = try { Api.createAppPay(deviceKey(this)) } catch (e: Exception) { e }
            runOnUiThread {
                val info = findViewById<TextView>(R.id.pixInfo)
                if (r is Exception) { info.text = Api.errorText(r); return@runOnUiThread }
                val pix = r as Api.AppPix
                // Storing the reference turns on the payment check in the next polls.
                cobranca = pix.reference
                pix.qrBase64?.let { q ->
                    val b = Base64.decode(q.substringAfter(","), Base64.DEFAULT)
                    findViewById<ImageView>(R.id.pixQr).setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.size))
                }
                info.text = "${reais(pix.amountCents)} · ${pix.days} dias\n${pix.brcode ?: ""}\nAguardando o pagamento…"
            }
        }
    }

    private fun concluir() {
        // The poll and a code activation can both reach here; the flag lets only the first one
        // proceed.
        if (fim) return
        fim = true
        ui.removeCallbacksAndMessages(null)
        findViewById<View>(R.id.actOk).visibility = View.VISIBLE
        findViewById<TextView>(R.id.actOkSub).text = "Aparelho ativado. Entrando…"
        thread {
            // A config load failure is ignored; the screen still moves on.
            try { Api.loadConfig() } catch (_: Exception) {}
            runOnUiThread {
                if (!renovar) startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Cents to reais: 1990 gives "R$ 19,90" and 5 gives "R$ 0,05".
     */
    private fun reais(c: Int) = "R$ %d,%02d".format(c / 100, c % 100)
}
