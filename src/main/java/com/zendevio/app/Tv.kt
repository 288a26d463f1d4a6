/*
 * Builds the app's remote-driven dialogs on top of one shared layout, and gates adult categories
 * behind a parental PIN. Every dialog comes from novo, which inflates R.layout.dialogo; each entry
 * point then shows or hides the same title, message, button, list and PIN views. The adult filter
 * is an in-memory flag, adultoLiberado, checked by oculto. It is turned on only through
 * alternarAdulto, which chains criarPin, pedirPin and esqueciPin. The PIN, the failure counter and
 * the lockout deadline live in the "pais" SharedPreferences, and conferePin keeps the counter and
 * deadline consistent across attempts. A diagnostics panel re-renders textoDiag once a second
 * while it is open.
 */
package com.zendevio.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.zendevio.app.p2p.P2PEngine

/**
 * Helpers "de TV": diálogos OSD, detecção de conteúdo adulto, PIN dos pais
 * e diagnóstico.
 */
object Tv {

    /**
     * Read once, on first access, through reflection on the hidden SystemProperties.get(key,
     * default) method. It is true only when debug.zenit.stats is exactly "1"; any reflection
     * failure yields false.
     */
    val stats: Boolean by lazy {
        try {
            val c = Class.forName("android.os.SystemProperties")
            c.getMethod("get", String::class.java, String::class.java)
                .invoke(null, "debug.zenit.stats", "0") as String == "1"
        } catch (e: Exception) { false }
    }

    /**
     * Same reflective lookup for an arbitrary property name; an unset property and any failure
     * both come back as an empty string.
     */
    fun prop(nome: String): String = try {
        val c = Class.forName("android.os.SystemProperties")
        c.getMethod("get", String::class.java, String::class.java)
            .invoke(null, nome, "") as String
    } catch (e: Exception) { "" }

    // ——— Generic OSD dialog (confirm / options) ———

    fun confirmar(
        a: Activity, titulo: String, msg: String?,
        sim: String, nao: String,
        foco: Int = 1 /* 0=sim 1=nao */,
        onSim: () -> Unit
    ): Dialog {
        // foco picks which button gets focus when the window appears, and defaults to the "não"
        // button. Both buttons dismiss the dialog, but only the "sim" button then runs onSim.
        val d = novo(a)
        val v = d.findViewById<View>(R.id.dlgRoot)
        v.findViewById<TextView>(R.id.dlgTitulo).text = titulo
        val m = v.findViewById<TextView>(R.id.dlgMsg)
        m.text = msg ?: ""
        m.visibility = if (msg.isNullOrEmpty()) View.GONE else View.VISIBLE
        val bs = v.findViewById<Button>(R.id.dlgSim)
        val bn = v.findViewById<Button>(R.id.dlgNao)
        bs.text = sim; bn.text = nao
        bs.setOnClickListener { d.dismiss(); onSim() }
        bn.setOnClickListener { d.dismiss() }
        d.setOnShowListener { (if (foco == 0) bs else bn).requestFocus() }
        d.show()
        return d
    }

    /** Text panel with scroll for long notes: Fechar button; D-pad scrolls. */
    fun texto(a: Activity, titulo: String, msg: String) {
        val dm = a.resources.displayMetrics
        // Width in dp is the screen width minus 32 dp, capped at 680. Example: 1920 px at density
        // 2 gives 960 − 32 = 928, so 680 is used.
        val d = novo(a, minOf(680, (dm.widthPixels / dm.density).toInt() - 32))
        d.findViewById<TextView>(R.id.dlgTitulo).text = titulo
        val t = d.findViewById<TextView>(R.id.dlgMsg)
        t.text = msg; t.textSize = 18f
        // At 18sp a long note can outgrow the screen: the message goes into a
        // viewport capped at 62% of the screen height (less if the rest of the
        // dialog needs the room), and the text scrolls inside it.
        val pai = t.parent as ViewGroup
        // The index is saved so the replacement frame can be put back at the same position in the
        // parent.
        val i = pai.indexOfChild(t)
        // The ScrollView caps its own measured height at maxH (AT_MOST), so it
        // scrolls instead of growing as big as the text wants.
        val maxH = minOf((dm.heightPixels * 0.62).toInt(),
            dm.heightPixels - (215 * dm.density).toInt()).coerceAtLeast((90 * dm.density).toInt())
        // Example for 1080 px height at density 2: 0.62 × 1080 = 669, and 1080 − 430 = 650. The
        // smaller value, 650 px, is used; the floor of 180 px does not apply here.
        val sv = object : ScrollView(a) {
            override fun onMeasure(w: Int, h: Int) =
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST))
        }.apply {
            isVerticalScrollBarEnabled = true
            isFocusable = false
            layoutParams = t.layoutParams
            // Clip: never paint OUTSIDE + a fading edge signals there's more
            // content to scroll.
            clipChildren = true; clipToPadding = true
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength((28 * a.resources.displayMetrics.density).toInt())
        }
        // The frame takes the message's place and layout params; the
        // ScrollView goes inside it.
        val moldura = FrameLayout(a).apply {
            layoutParams = t.layoutParams; clipChildren = true
        }
        // The message view must be detached from its parent before the ScrollView can adopt it,
        // otherwise addView throws. It then gets plain wrap-content params, because the ScrollView
        // now owns its sizing.
        pai.removeViewAt(i)
        t.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // isFocusable = false: the scroll is the REMOTE's job, not the focus's.
        sv.addView(t); sv.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        moldura.addView(sv); pai.addView(moldura, i)
        // The panel has a single "Fechar" button, which reuses the dlgSim slot.
        d.findViewById<View>(R.id.dlgNao).visibility = View.GONE
        val b = d.findViewById<Button>(R.id.dlgSim)
        b.text = "Fechar"; b.setOnClickListener { d.dismiss() }
        // With maxH = 650 the step is 390 px per key press, so a little of the previous page stays
        // visible after each scroll.
        val passo = (maxH * 0.6).toInt()
        // Up/down, page and channel keys scroll the viewport (sv) by 60% of its height.
        d.setOnKeyListener { _, k, e ->
            if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (k) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP,
                KeyEvent.KEYCODE_CHANNEL_UP -> { sv.smoothScrollBy(0, -passo); true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN,
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { sv.smoothScrollBy(0, passo); true }
                else -> false
            }
        }
        // After layout (post), if the text overflows the viewport, show a
        // non-focusable hint in dlgExtra that it can be scrolled.
        d.setOnShowListener {
            b.requestFocus()
            sv.post {
                // Heights are only valid after layout, hence the post. If the text fits the
                // viewport, the hint stays hidden.
                if (t.height > sv.height)
                    d.findViewById<Button>(R.id.dlgExtra)?.let { x ->
                        x.visibility = View.VISIBLE
                        x.text = keyChips("▲▼", "rolar o texto")
                        x.background = null
                        x.stateListAnimator = null
                        x.isFocusable = false
                        x.isClickable = false
                        x.setTextColor(0xFFAAB3C2.toInt())   // subtle
                        x.setPadding(0, 0, 0, 0)
                        x.textSize = 15f
                    }
            }
        }
        d.show()
    }

    /**
     * larguraDp is converted to pixels for the content width, while the height wraps the content.
     * The window background is made transparent so that only the layout's own background shows,
     * over a 70% dim.
     */
    private fun novo(a: Activity, larguraDp: Int = 480): Dialog {
        val d = Dialog(a)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(
            LayoutInflater.from(a).inflate(R.layout.dialogo, null),
            ViewGroup.LayoutParams(
                (larguraDp * a.resources.displayMetrics.density).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT))
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        d.window?.setDimAmount(0.7f)
        return d
    }

    /** List of options (secondary dialog). Each option = (texto, acao). */
    fun opcoes(a: Activity, titulo: String,
               itens: List<Pair<String, () -> Unit>>): Dialog {
        val d = novo(a)
        d.findViewById<TextView>(R.id.dlgTitulo).text = titulo
        d.findViewById<View>(R.id.dlgMsg).visibility = View.GONE
        d.findViewById<View>(R.id.dlgBotoes).visibility = View.GONE
        val lista = d.findViewById<LinearLayout>(R.id.dlgLista)
        lista.visibility = View.VISIBLE
        val dp = a.resources.displayMetrics.density
        // The first option gets the primary style and no top margin; every later option is a
        // secondary button 10 dp below the previous one. Each click dismisses the dialog before
        // running that option's action.
        itens.forEachIndexed { i, (nome, acao) ->
            val b = Button(a, null, 0,
                if (i == 0) R.style.Botao_Primario else R.style.Botao_Secundario).apply {
                text = nome
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = if (i == 0) 0 else (10 * dp).toInt()
                }
                setOnClickListener { d.dismiss(); acao() }
            }
            lista.addView(b)
        }
        // With an empty list there is no child, so no view is focused.
        d.setOnShowListener { lista.getChildAt(0)?.requestFocus() }
        d.show()
        return d
    }

    // ——— Categories / adult filter (by name) ———

    private const val PREFS = "pais"
    /**
     * Kept only in memory, so it starts false again in every new process. Volatile makes a change
     * on one thread visible to readers on others.
     */
    @Volatile var adultoLiberado = false

    /**
     * Case-insensitive substring match. "Filmes +18", "18+ Canais", "Erótico" and "ADULT" all
     * match, while a name without any of these fragments, or a null category, counts as not adult.
     */
    private val ADULTO = Regex("xxx|adult|\\+ ?18|18 ?\\+|er[oó]tic|porn|sexy|hentai",
        RegexOption.IGNORE_CASE)

    // ——— Parental PIN ———

    fun pin(c: Context): String? =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pin", null)
    fun salvarPin(c: Context, p: String?) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pin", p).apply()

    fun adulto(categoria: String?): Boolean =
        categoria != null && ADULTO.containsMatchIn(categoria)

    /** Hidden while adult content is not unlocked. */
    fun oculto(categoria: String?): Boolean = !adultoLiberado && adulto(categoria)

    /**
     * Asks for an n-digit PIN, one box per digit. Digits, D-pad up/down
     * (cycle), left/right (move), OK/Enter and Del. `valida` returns an error
     * message (or null); otherwise `confere` decides and `erroMsg` is shown.
     */
    fun pedirPin(
        a: Activity, titulo: String, msg: String,
        n: Int = 4,
        confere: ((String) -> Boolean)? = null,
        erroMsg: String = "PIN incorreto. Tente de novo.",
        esqueci: (() -> Unit)? = null,
        valida: ((String) -> String?)? = null,
        onOk: (String) -> Unit
    ) {
        // Codes longer than 4 digits get the wider 680 dp dialog and narrower boxes. For 16
        // digits: 16 × 32 dp of boxes, plus 12 gaps of 4 dp and 3 group gaps of 14 dp, comes to
        // 602 dp.
        val d = novo(a, if (n > 4) 680 else 480)
        d.findViewById<TextView>(R.id.dlgTitulo).text = titulo
        d.findViewById<TextView>(R.id.dlgMsg).text = msg
        val row = d.findViewById<LinearLayout>(R.id.dlgPin)
        row.visibility = View.VISIBLE
        val erro = d.findViewById<TextView>(R.id.dlgErro)
        erro.visibility = View.INVISIBLE
        val bs = d.findViewById<Button>(R.id.dlgSim)
        val bn = d.findViewById<Button>(R.id.dlgNao)
        bs.text = "Confirmar"; bn.text = "Cancelar"
        val dp = a.resources.displayMetrics.density
        row.removeAllViews()
        val caixas = (0 until n).map { i ->
            TextView(a, null, 0, R.style.PinCaixa).apply {
                val w = if (n > 4) 32 else 60
                val h = if (n > 4) 54 else 68
                layoutParams = LinearLayout.LayoutParams((w * dp).toInt(), (h * dp).toInt()).apply {
                    // long codes are grouped in fours
                    marginStart = if (i == 0) 0 else ((if (n > 4 && i % 4 != 0) 4 else 14) * dp).toInt()
                }
                if (n > 4) textSize = 20f
                isFocusable = true
                row.addView(this)
            }
        }
        // One slot per box; −1 means empty, and 0–9 is the entered digit.
        val dig = IntArray(n) { -1 }

        // Empty box = dash; the focused box shows its digit, the others a dot.
        fun pintar() = caixas.forEachIndexed { i, t ->
            t.text = if (dig[i] < 0) "–" else if (t.isFocused) dig[i].toString() else "•"
        }

        // Checks run in order: every box filled, then valida, then confere. valida's message wins;
        // if it returns null, confere still applies. On failure the digits are cleared and focus
        // goes back to the first box. On success the dialog closes before onOk gets the digit
        // string.
        fun confirmar() {
            if (dig.any { it < 0 }) {
                erro.text = "Digite os $n números"
                erro.visibility = View.VISIBLE
                return
            }
            val p = dig.joinToString("")
            val falha = valida?.invoke(p) ?: if (confere != null && !confere(p)) erroMsg else null
            if (falha != null) {
                erro.text = falha
                erro.visibility = View.VISIBLE
                dig.fill(-1)
                pintar()
                caixas[0].requestFocus()
                return
            }
            d.dismiss()
            onOk(p)
        }

        caixas.forEachIndexed { i, t ->
            t.setOnFocusChangeListener { _, _ -> pintar() }
            t.setOnKeyListener { _, k, e ->
                if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (k) {
                    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                        // A digit key fills this box and advances; in the last box it submits at
                        // once.
                        dig[i] = k - KeyEvent.KEYCODE_0
                        erro.visibility = View.INVISIBLE
                        if (i < n - 1) caixas[i + 1].requestFocus() else confirmar()
                        pintar()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Wraps around: empty (−1) becomes 0, and 9 becomes 0.
                        dig[i] = (dig[i] + 1).mod(10)
                        pintar()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // On an empty box, down leaves the row for the Confirmar button; otherwise
                        // it counts down, with 0 wrapping to 9.
                        if (dig[i] < 0) {
                            bs.requestFocus()
                        } else {
                            dig[i] = if (dig[i] == 0) 9 else dig[i] - 1
                        }
                        pintar()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (i > 0) caixas[i - 1].requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (i < n - 1) caixas[i + 1].requestFocus()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // OK on an empty box stores 0, so pressing OK repeatedly fills the code
                        // with zeros.
                        if (dig[i] < 0) dig[i] = 0
                        if (i < n - 1) {
                            caixas[i + 1].requestFocus()
                            pintar()
                        } else {
                            confirmar()
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DEL -> {
                        // Clears the current box and steps left, so repeated presses erase from
                        // right to left.
                        dig[i] = -1
                        if (i > 0) caixas[i - 1].requestFocus()
                        pintar()
                        true
                    }
                    else -> false
                }
            }
        }

        val extra = d.findViewById<Button>(R.id.dlgExtra)
        if (esqueci != null) {
            extra.visibility = View.VISIBLE
            extra.text = "Esqueci o PIN"
            extra.setOnClickListener { d.dismiss(); esqueci() }
        }
        // Up from any button goes back to the first box.
        listOf(bs, bn, extra).forEach {
            // The focus-up link is removed and the key listener takes over, so up always lands on
            // the first box rather than on whichever box the focus search would pick.
            it.nextFocusUpId = View.NO_ID
            it.setOnKeyListener { _, k, e ->
                if (k == KeyEvent.KEYCODE_DPAD_UP && e.action == KeyEvent.ACTION_DOWN) {
                    caixas[0].requestFocus()
                    true
                } else false
            }
        }
        bs.setOnClickListener { confirmar() }
        bn.setOnClickListener { d.dismiss() }
        // Painting is done on show, after focus is set, so the first box is drawn with its focused
        // state.
        d.setOnShowListener {
            caixas[0].requestFocus()
            pintar()
        }
        d.show()
    }

    private fun toast(a: Activity, t: String) {
        Toast.makeText(a, t, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns null when the PIN matches, and otherwise an error message. A match resets the
     * failure count and the lockout. While a lockout is active, the PIN is not compared at all.
     */
    private fun conferePin(a: Activity, p: String?): String? {
        val pr = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ate = pr.getLong("bloqueadoAte", 0)
        // Seconds left, which is zero or negative when not locked. Above a minute it is rounded
        // up: 61 s shows as "2 min".
        val falta = (ate - System.currentTimeMillis()) / 1000
        if (falta > 0) return "Muitas tentativas. Tente de novo em " +
            (if (falta >= 60) "${(falta + 59) / 60} min" else "$falta s") + "."
        if (p == pin(a)) { pr.edit().putInt("erros", 0).putLong("bloqueadoAte", 0).apply(); return null }
        // Every fifth consecutive failure starts a lockout. The failures in between only raise the
        // counter.
        val erros = pr.getInt("erros", 0) + 1
        val ed = pr.edit().putInt("erros", erros)
        if (erros % 5 == 0) {
            // The shift doubles the wait per block of five failures. 5 failures → 30 s, 10 → 1
            // min, 15 → 2 min, and from 35 on it stays at 30 000 shl 6 = 1 920 000 ms, that is 32
            // min.
            val espera = 30_000L shl ((erros / 5 - 1).coerceAtMost(6))  // 30s,1m,2m.. cap ~32min
            ed.putLong("bloqueadoAte", System.currentTimeMillis() + espera).apply()
            return "PIN incorreto. Muitas tentativas: espere " +
                (if (espera >= 60000) "${espera / 60000} min" else "${espera / 1000} s") + "."
        }
        ed.apply()
        return "PIN incorreto. Tente de novo."
    }

    /** New PIN = asked twice and both entries have to match. */
    fun criarPin(a: Activity, titulo: String = "Criar PIN dos pais", depois: () -> Unit) =
        pedirPin(a, titulo, "Escolha 4 números. Este PIN vai ser pedido sempre que alguém quiser mostrar o conteúdo adulto.") { novo ->
            pedirPin(a, "Confirme o PIN",
                "Digite os mesmos 4 números de novo.",
                confere = { it == novo },
                erroMsg = "Não confere com o PIN escolhido. Tente de novo.") {
                // Saving a new PIN also clears the failure count and any pending lockout, so the
                // new PIN can be used right away.
                salvarPin(a, novo)
                a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt("erros", 0).putLong("bloqueadoAte", 0).apply()
                toast(a, "PIN dos pais criado"); depois()
            }
        }

    /**
     * "Forgot the PIN" = the device activation code (the 16 digits the reseller
     * passed on). Correct → new PIN. Without a known code, only the device ID
     * is shown, to be passed to the reseller.
     */
    fun esqueciPin(a: Activity, depois: () -> Unit) {
        // Only the digits of the stored code are kept, so any separators in it do not affect the
        // comparison.
        val codigo = Api.devState?.code?.filter { it.isDigit() }
        val id = Api.codigoAparelho()
        // With no code known, only the informational panel is shown and no PIN can be reset from
        // here.
        if (codigo.isNullOrEmpty()) {
            texto(a, "Esqueci o PIN",
                "Para criar um PIN novo é preciso o código de ativação deste aparelho. " +
                "Fale com o seu revendedor e passe o ID do aparelho: $id.")
            return
        }
        // A correct code leads straight into creating a new PIN; depois runs only after that PIN
        // is confirmed.
        pedirPin(a, "Esqueci o PIN",
            "Digite o código de ativação deste aparelho (os 16 números que o revendedor passou). " +
            "Sem o código, fale com o revendedor: ID $id.",
            n = 16,
            confere = { it == codigo },
            erroMsg = "Código não confere com o deste aparelho.") {
                criarPin(a, "Criar PIN novo", depois)
        }
    }

    /**
     * Toggles adult content: hiding needs nothing; showing creates the PIN on
     * first use and asks for it afterwards.
     */
    fun alternarAdulto(a: Activity, depois: () -> Unit) {
        // Hiding needs no check and runs the callback at once.
        if (adultoLiberado) { adultoLiberado = false; depois(); return }
        // On first use, creating the PIN also unlocks adult content, with no separate entry step.
        if (pin(a) == null) { criarPin(a) { adultoLiberado = true; depois() }; return }
        // conferePin goes in as valida, so wrong attempts count toward the lockout, and a locked
        // state rejects even the right PIN.
        pedirPin(a, "Mostrar conteúdo adulto", "Digite o PIN dos pais.",
            esqueci = { esqueciPin(a) { adultoLiberado = true; depois() } },
            valida = { conferePin(a, it) }) {
            adultoLiberado = true; depois()
        }
    }

    fun trocarPin(a: Activity) {
        // The current PIN must pass conferePin before a new one is asked for; with no PIN stored
        // yet, one is simply created.
        if (pin(a) == null) { criarPin(a) { }; return }
        pedirPin(a, "Trocar PIN", "Digite o PIN atual.",
            esqueci = { esqueciPin(a) { } },
            valida = { conferePin(a, it) }) { criarPin(a, "Novo PIN") { } }
    }

    // ——— Diagnóstico (atualizado a cada segundo enquanto aberto) ———

    fun diagnostico(a: Activity) {
        val d = novo(a, 640)
        d.findViewById<TextView>(R.id.dlgTitulo).text = "Diagnóstico"
        val msg = d.findViewById<TextView>(R.id.dlgMsg)
        msg.textSize = 15f
        msg.typeface = Typeface.MONOSPACE
        d.findViewById<View>(R.id.dlgNao).visibility = View.GONE
        val b = d.findViewById<Button>(R.id.dlgSim)
        b.text = "Fechar"; b.setOnClickListener { d.dismiss() }
        // The handler runs on the main looper because tick writes to a view.
        val h = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                msg.text = textoDiag(a)
                h.postDelayed(this, 1000L)
            }
        }
        d.setOnShowListener {
            b.requestFocus()
            tick.run()
        }
        // Removing every pending callback stops the self-reposting tick. Without it, the loop
        // would keep running after the dialog closes.
        d.setOnDismissListener { h.removeCallbacksAndMessages(null) }
        d.show()
    }

    internal fun textoDiag(a: Activity): String {
        val P = P2PEngine
        val cfg = Config.player
        val mb = 1048576.0
        // The active network's type name is used, "sem rede" when there is none, and "?" if the
        // lookup throws.
        val rede = try {
            val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.activeNetworkInfo?.typeName ?: "sem rede"
        } catch (e: Exception) { "?" }
        // Byte counters are divided by 1 048 576 and shown with one decimal in MB. Offload is
        // scaled by 100 and truncated: 0.376 shows as 37%.
        return listOf(
            "Aparelho     ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            "App          ${versao(a)}",
            "Rede         $rede",
            "Download     ${"%.1f".format(Diag.exoDownMbps)} Mbps",
            "Buffer       ${P.bufferAheadMs / 1000} s à frente · alvo ${cfg.targetOffsetSec} s",
            "P2P          ${if (cfg.p2pEnabled && cfg.p2pMode != "off") cfg.p2pMode else "desligado"}" +
                (if (P.isRunning) " · ativo" else ""),
            "Peers        ${P.peers} · ${(100 * P.offload).toInt()}% vindo de peers",
            "Recebido     servidor ${"%.1f".format(P.httpBytes / mb)} MB · peers ${"%.1f".format(P.p2pBytes / mb)} MB",
            "Enviado      ${"%.1f".format(P.upBytes / mb)} MB",
            "Trancos      ${P.rebufCount}",
            "Canal        ${Diag.channel ?: "—"}",
            "Último erro  ${Diag.ultimoErroPlayer ?: "—"}"
        ).joinToString("\n")
    }

    /**
     * Only surrounding whitespace is removed; the inner text is returned unchanged.
     */
    fun rotulo(s: String): String = s.trim()

    /**
     * Splits a channel's name into (nome, horario), e.g. "PowerPlay - 17:30"
     * → ("PowerPlay", "17:30"); "17h30" becomes "17:30". No time → (nome, null).
     */
    fun horario(nome: String): Pair<String, String?> {
        // A time of 1–2 digits, ":" or "h", then 2 digits must sit at the end, after at least one
        // space, hyphen, en dash or pipe. So "Jogo | 9h05" → ("Jogo", "9:05"), while "Jogo9:05"
        // has no separator and returns (nome, null).
        val m = Regex("^(.*?)[\\s\\-–|]+(\\d{1,2}[:h]\\d{2})\\s*$").find(nome)
            ?: return Pair(nome, null)
        // The letter h is replaced only in the time group; the name part keeps its letters.
        return Pair(m.groupValues[1].trim(), m.groupValues[2].replace('h', ':'))
    }

    /**
     * Returns the installed versionName, or an empty string when it is null or the lookup throws.
     */
    fun versao(c: Context): String = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }
}
