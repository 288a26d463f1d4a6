package com.zendevio.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zendevio.app.p2p.VodPrep
import com.zendevio.app.player.Preplay
import kotlin.concurrent.thread

/**
 * O que as fichas de filme e de série têm em comum: botões de voltar, trailer e Minha lista,
 * a navegação entre as linhas, o aviso de erro e o fim do pré-preparo ao sair.
 */
abstract class DetalheActivity(private val kind: String) : AppCompatActivity() {

    protected var id = ""
    protected var fav = false
    protected var prep: VodPrep.Handle? = null
    protected val shownAt = System.currentTimeMillis()
    protected lateinit var linhas: Detalhe.Linhas

    /** Liga os botões comuns e as linhas: a dos botões, o elenco e as [extras]. */
    protected fun montar(trailers: () -> Pair<String, List<Api.Video>>?, vararg extras: Detalhe.Linhas.L) {
        Detalhe.sinopse(this, null, true)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnTrailer).setOnClickListener { trailers()?.let { (n, v) -> Detalhe.trailers(this, n, v) } }
        findViewById<View>(R.id.btnFav).setOnClickListener { alternarFav() }
        linhas = Detalhe.Linhas(this, findViewById(R.id.dScroll)).apply {
            linhas += Detalhe.Linhas.L(botoes = listOf(R.id.btnPlay, R.id.btnInicio, R.id.btnTrailer, R.id.btnFav).map { findViewById<View>(it) })
            linhas += Detalhe.Linhas.L(rv = findViewById(R.id.dElenco))
            linhas += extras
            ligarRolagem()
        }
    }

    /** Busca a ficha fora da thread principal, com o progresso salvo e a Minha lista, e a mostra; falha vira [erro]. */
    protected fun <T> carregar(detalhe: () -> T, mostrar: (T, Api.Progress?, Boolean) -> Unit) {
        thread {
            try {
                val d = detalhe()
                val p = try { Api.progress(kind, id) } catch (_: Exception) { null }
                val f = try { Api.isFav(kind, id) } catch (_: Exception) { false }
                runOnUiThread { if (!isFinishing) mostrar(d, p, f) }
            } catch (e: Exception) {
                runOnUiThread { erro(e) }
            }
        }
    }

    /** A ficha não carregou: diz por quê e deixa só o Voltar. */
    private fun erro(e: Exception) {
        findViewById<View>(R.id.detSinopse).visibility = View.GONE
        findViewById<TextView>(R.id.detAviso).apply {
            visibility = View.VISIBLE
            text = "Não foi possível abrir ${if (kind == "series") "esta série" else "este filme"}.\n${Api.errorText(e)}"
        }
        findViewById<View>(R.id.detBotoes).visibility = View.GONE
        findViewById<View>(R.id.btnBack).requestFocus()
    }

    protected fun mostrarFav() {
        findViewById<Button>(R.id.btnFav).text = if (fav) "✓ Na Minha lista" else "+ Minha lista"
    }

    protected fun alternarFav() {
        thread {
            val novo = try { Api.setFav(kind, id, !fav) } catch (_: Exception) { null }
            runOnUiThread {
                if (novo == null) { Ui.aviso(this, "Não foi possível agora. Tente de novo."); return@runOnUiThread }
                fav = novo; mostrarFav()
                Ui.aviso(this, if (novo) "Na Minha lista" else "Removido da Minha lista")
            }
        }
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val f = currentFocus
        if (e.action == KeyEvent.ACTION_DOWN && f != null && !Detalhe.trailersAberto(this) && linhas.tecla(e.keyCode, f)) return true
        return super.dispatchKeyEvent(e)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Com os trailers abertos, Voltar fecha só o painel.
        if (Detalhe.trailersAberto(this)) Detalhe.fecharTrailers(this, findViewById(R.id.btnTrailer))
        else super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A ficha da pessoa abriu outro título: esta ficha sai junto.
        if (resultCode == PessoaActivity.ABRIU_TITULO) finish()
    }

    override fun onDestroy() {
        prep?.cancel()
        if (!Preplay.handingOff) Preplay.release()
        super.onDestroy()
    }
}
