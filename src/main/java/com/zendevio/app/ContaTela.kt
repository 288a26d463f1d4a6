/*
 * Builds the account tab of the home screen: a column of four buttons (renew, adult content,
 * parents' PIN, diagnostics) above text fields filled from Api.devState and Api.codigoAparelho.
 * mostrarDados is the single refresh path. It runs when the tab is shown or resumed, from the
 * adult toggle's callback, and whenever the window regains focus while the activity's modo is
 * "conta". tecla keeps D-pad focus inside the button column and hands it to the tab bar only from
 * the top button.
 */
package com.zendevio.app

import android.content.Intent
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Aba "Conta": renovar primeiro e, abaixo, adulto, PIN e diagnóstico. */
class ContaTela(a: HomeActivity) : HomeActivity.Tela(a) {

    override val raiz: View = LayoutInflater.from(a).inflate(R.layout.tela_conta, null)

    /**
     * Order matters: the init block binds actions by index and tecla navigates by index, so index
     * 0 is renew and index 3 is diagnostics.
     */
    private val botoes = listOf<Button>(
        raiz.findViewById(R.id.btnRenew),
        raiz.findViewById(R.id.btnAdulto),
        raiz.findViewById(R.id.btnPin),
        raiz.findViewById(R.id.btnDiag),
    )

    init {
        botoes[0].setOnClickListener {
            a.startActivity(Intent(a, ActivationActivity::class.java).putExtra("renew", true))
        }
        botoes[1].setOnClickListener {
            // The callback refreshes these labels, discards the activity's cached tabs through
            // descartarTelas and shows a notice built from Tv.adultoLiberado as it stands when the
            // callback runs.
            Tv.alternarAdulto(a) {
                mostrarDados()
                a.descartarTelas()
                Ui.aviso(a, if (Tv.adultoLiberado) "Conteúdo adulto visível nesta sessão"
                else "Conteúdo adulto oculto")
            }
        }
        botoes[2].setOnClickListener { Tv.trocarPin(a) }
        botoes[3].setOnClickListener { Tv.diagnostico(a) }
        // atualiza os dados quando a janela recupera o foco com a aba "conta" aberta
        botoes[2].viewTreeObserver.addOnWindowFocusChangeListener { temFoco ->
            if (temFoco && a.modo == "conta") mostrarDados()
        }
    }

    override fun mostrar(primeira: Boolean) = mostrarDados()
    override fun retomar() = mostrarDados()
    /**
     * Returns true to report that initial focus was placed, on the renew button.
     */
    override fun focoInicial(): Boolean { botoes[0].requestFocus(); return true }

    override fun tecla(e: KeyEvent, f: View?): Boolean {
        // Keys are handled only when the focused view is one of the four buttons; otherwise false
        // leaves the event to the caller.
        val i = botoes.indexOf(f).takeIf { it >= 0 } ?: return false
        return when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Up from the top button moves focus back to the tab bar; from any other button it
                // moves one button up.
                if (i == 0) a.focarAba() else botoes[i - 1].requestFocus()
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN ->
                if (i < botoes.size - 1) botoes[i + 1].requestFocus().let { true } else true
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> true // não sai da coluna
            else -> false
        }
    }

    private fun mostrarDados() {
        val st = Api.devState
        val id = Api.codigoAparelho()
        val fmt = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // Only the first 19 characters are parsed, as UTC, so any suffix such as fractional
        // seconds or a zone marker is dropped. A missing or unparseable value leaves acaba null,
        // and the active line then shows a dash.
        val acaba = st?.expiresAt?.let {
            try {
                iso.parse(it.take(19))
            } catch (e: Exception) {
                null
            }?.let(fmt::format)
        }
        // Any state other than trial or active, including unknown strings, is shown as expired.
        raiz.findViewById<TextView>(R.id.accState).text = if (st == null) "—" else when (st.state) {
            "trial" -> "Teste grátis"; "active" -> "Ativo"; else -> "Vencido"
        }
        var status = when {
            st == null -> "—"
            st.state == "trial" ->
                if (st.daysLeft == 1) "Falta 1 dia de teste" else "Faltam ${st.daysLeft} dias de teste"
            st.state == "active" -> "Ativo até ${acaba ?: "—"} (" +
                (if (st.daysLeft == 1) "1 dia" else "${st.daysLeft} dias") + ")"
            else -> "Seu acesso venceu"
        }
        val code = st?.code
        // Only the digits of the code count, and at least four are needed. For digits 123456789012
        // the line shows the fixed mask followed by 9012.
        if (!code?.filter { it.isDigit() }.isNullOrEmpty() && code!!.filter { it.isDigit() }.length >= 4)
            status += "\nCódigo: ••••-••••-••••-" + code.filter { it.isDigit() }.takeLast(4)
        raiz.findViewById<TextView>(R.id.accCodigo).text = id
        raiz.findViewById<TextView>(R.id.accInfo).text = status
        botoes[1].text = if (Tv.adultoLiberado) "Conteúdo adulto: visível" else "Conteúdo adulto: oculto"
        // A null result from Tv.pin selects the create label; any other value selects the change
        // label.
        botoes[2].text = if (Tv.pin(a) == null) "Criar PIN dos pais" else "Trocar PIN dos pais"
        raiz.findViewById<TextView>(R.id.accRodape).text =
            "Zenit ${Tv.versao(a)}   ·   Suporte: fale com o revendedor que te passou o código\n" +
                "Dados de elenco, atores, destaques e Top 10: TMDB. Este produto usa a API do TMDB, mas não é endossado nem certificado pelo TMDB."
    }
}
