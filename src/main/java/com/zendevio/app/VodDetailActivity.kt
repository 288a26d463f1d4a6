package com.zendevio.app

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zendevio.app.p2p.VodPrep
import com.zendevio.app.player.PlayerActivity
import com.zendevio.app.player.Preplay
import kotlin.concurrent.thread

/**
 * Ficha do filme: fundo, meta, sinopse, botões (assistir, do início, trailer, Minha lista),
 * elenco e a coleção. Enquanto a ficha está aberta, o VodPrep já prepara a reprodução.
 */
class VodDetailActivity : AppCompatActivity() {

    private var id = ""
    private var d: Api.VodDetail? = null
    private var posMs = 0L
    private var fav = false
    private var prep: VodPrep.Handle? = null
    private val shownAt = System.currentTimeMillis()
    private lateinit var linhas: Detalhe.Linhas

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voddetail)
        id = intent.getStringExtra("id") ?: return finish()
        VodPrep.early(this, "vod:$id") { Api.playUrl("vod", id) }
        Detalhe.sinopse(this, null, true)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnPlay).setOnClickListener { tocar(posMs) }
        findViewById<View>(R.id.btnInicio).setOnClickListener { tocar(0L) }
        findViewById<View>(R.id.btnTrailer).setOnClickListener { d?.let { Detalhe.trailers(this, it.title, it.videos) } }
        findViewById<View>(R.id.btnFav).setOnClickListener { alternarFav() }
        linhas = Detalhe.Linhas(this, findViewById(R.id.dScroll)).apply {
            linhas += Detalhe.Linhas.L(botoes = listOf(R.id.btnPlay, R.id.btnInicio, R.id.btnTrailer, R.id.btnFav).map { findViewById<View>(it) })
            linhas += Detalhe.Linhas.L(rv = findViewById(R.id.dElenco))
            linhas += Detalhe.Linhas.L(rv = findViewById(R.id.dColecao))
            ligarRolagem()
        }
        carregar()
    }

    private fun carregar() {
        thread {
            try {
                val d = Api.vodDetail(id)
                val p = try { Api.progress("vod", id) } catch (_: Exception) { null }
                val f = try { Api.isFav("vod", id) } catch (_: Exception) { false }
                runOnUiThread { if (!isFinishing) mostrar(d, p, f) }
            } catch (e: Exception) {
                runOnUiThread {
                    Detalhe.sinopse(this, null, false)
                    findViewById<TextView>(R.id.detAviso).apply { visibility = View.VISIBLE; text = "Não foi possível abrir este filme.\n${Api.errorText(e)}" }
                    findViewById<View>(R.id.detBotoes).visibility = View.GONE
                    findViewById<View>(R.id.btnBack).requestFocus()
                }
            }
        }
    }

    private fun mostrar(d: Api.VodDetail, p: Api.Progress?, f: Boolean) {
        this.d = d; fav = f
        // Retoma de onde parou, a menos que o filme já tenha terminado.
        posMs = if (p != null && !p.finished) p.positionMs else 0L
        Detalhe.fundo(this, d.backdrop ?: d.cover, d.title)
        findViewById<TextView>(R.id.detTitulo).text = Arte.nome(d.title)
        findViewById<TextView>(R.id.detEyebrow).text = listOfNotNull("FILME", Detalhe.limpo(d.category)).joinToString(" · ")
        Detalhe.preencherMeta(this, p?.finished == true, d.certification, d.year, d.rating, "Filme",
            d.runtimeMin?.let { Detalhe.minutos(it) } ?: d.duration, d.genres.ifEmpty { listOfNotNull(d.genre) }, Arte.selo(d.title))
        Detalhe.sinopse(this, d.plot, false)
        val play = findViewById<Button>(R.id.btnPlay)
        play.text = if (posMs > 0) "Continuar de ${Detalhe.minutos((posMs / 60_000).toInt())}" else "Assistir"
        findViewById<View>(R.id.btnInicio).visibility = if (posMs > 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnTrailer).visibility = if (d.videos.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.detProg).apply {
            visibility = if (posMs > 0 && p != null && p.durationMs > 0) View.VISIBLE else View.GONE
            if (p != null && p.durationMs > 0) progress = (1000 * posMs / p.durationMs).toInt()
        }
        mostrarFav()
        Elenco.fileira(this, findViewById(R.id.dElenco), findViewById(R.id.dCastTitle), d.elenco) { alternarFav() }
        play.requestFocus()
        d.collectionId?.let { c ->
            thread {
                val (nome, itens) = try { Api.colecao(c) } catch (_: Exception) { return@thread }
                runOnUiThread { if (!isFinishing) Detalhe.colecao(this, nome.ifBlank { d.collectionName ?: "" }, itens, id) }
            }
        }
        prep = VodPrep.detail(this, "vod:$id", posMs, { Api.playUrl("vod", id) }, shownAt) { u, vivo ->
            runOnUiThread { if (!isFinishing) Preplay.offer(this, u, posMs, vivo) }
        }
    }

    private fun mostrarFav() {
        findViewById<Button>(R.id.btnFav).text = if (fav) "✓ Na Minha lista" else "+ Minha lista"
    }

    private fun alternarFav() {
        thread {
            val novo = try { Api.setFav("vod", id, !fav) } catch (_: Exception) { null }
            runOnUiThread {
                if (novo == null) { Ui.aviso(this, "Não foi possível agora. Tente de novo."); return@runOnUiThread }
                fav = novo; mostrarFav()
                Ui.aviso(this, if (novo) "Na Minha lista" else "Removido da Minha lista")
            }
        }
    }

    /** Abre o player com os extras que a Home manda para um filme. */
    private fun tocar(desde: Long) {
        val d = d ?: return
        thread {
            val url = try { VodPrep.urlFor("vod:$id") { Api.playUrl("vod", id) } } catch (e: Exception) {
                runOnUiThread { Ui.aviso(this, Api.errorText(e)) }; return@thread
            }
            runOnUiThread {
                prep?.cancel()
                Preplay.handOff(url)
                startActivity(Intent(this, PlayerActivity::class.java)
                    .putExtra("kind", "vod").putExtra("pid", id).putExtra("url", url).putExtra("pkind", "vod")
                    .putExtra("title", d.title).putExtra("img", d.cover).putExtra("backdrop", d.backdrop)
                    .putExtra("resumeMs", desde))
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
