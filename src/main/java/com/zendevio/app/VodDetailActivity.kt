/*
 * Shows a movie page and starts looking up the playback URL as soon as the screen opens, before
 * the detail arrives. onCreate wires the shared buttons plus a collection row. carregar then
 * fetches the detail, the saved progress and the list status and hands them to mostrar. mostrar
 * fills the page, sets posMs, loads the collection in the background and starts a VodPrep handle.
 * tocar resolves the URL off the main thread through VodPrep.urlFor and opens the player at the
 * chosen position.
 */
package com.zendevio.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zendevio.app.p2p.VodPrep
import com.zendevio.app.player.PlayerActivity
import com.zendevio.app.player.Preplay
import kotlin.concurrent.thread

/**
 * Ficha do filme: fundo, meta, sinopse, botões (assistir, do início, trailer, Minha lista),
 * elenco e a coleção. Enquanto a ficha está aberta, o VodPrep já prepara a reprodução.
 */
class VodDetailActivity : DetalheActivity("vod") {

    private var d: Api.VodDetail? = null
    /**
     * The resume position, 0 when there is none or the movie finished; the button label, the
     * progress bar, the preparation and Play all read it.
     */
    private var posMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voddetail)
        id = intent.getStringExtra("id") ?: return finish()
        // Uses the same "vod:$id" key as VodPrep.detail and VodPrep.urlFor later on.
        VodPrep.early(this, "vod:$id") { Api.playUrl("vod", id) }
        montar({ d?.let { it.title to it.videos } }, Detalhe.Linhas.L(rv = findViewById(R.id.dColecao)))
        findViewById<View>(R.id.btnPlay).setOnClickListener { tocar(posMs) }
        findViewById<View>(R.id.btnInicio).setOnClickListener { tocar(0L) }
        carregar({ Api.vodDetail(id) }, ::mostrar)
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
        // For example, posMs 5 400 000 gives 90 minutes passed to Detalhe.minutos.
        play.text = if (posMs > 0) "Continuar de ${Detalhe.minutos((posMs / 60_000).toInt())}" else "Assistir"
        findViewById<View>(R.id.btnInicio).visibility = if (posMs > 0) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnTrailer).visibility = if (d.videos.isNotEmpty()) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.detProg).apply {
            visibility = if (posMs > 0 && p != null && p.durationMs > 0) View.VISIBLE else View.GONE
            // Progress is in thousandths: 30 minutes into a 120-minute movie gives 250.
            if (p != null && p.durationMs > 0) progress = (1000 * posMs / p.durationMs).toInt()
        }
        mostrarFav()
        Elenco.fileira(this, findViewById(R.id.dElenco), findViewById(R.id.dCastTitle), d.elenco) { alternarFav() }
        play.requestFocus()
        // The collection row loads only when the movie has a collectionId. A failed request leaves
        // it empty, and a blank name falls back to collectionName.
        d.collectionId?.let { c ->
            thread {
                val (nome, itens) = try { Api.colecao(c) } catch (_: Exception) { return@thread }
                runOnUiThread { if (!isFinishing) Detalhe.colecao(this, nome.ifBlank { d.collectionName ?: "" }, itens, id) }
            }
        }
        // The preparation starts at posMs, so a resumed movie prepares the part it will actually
        // play first.
        prep = VodPrep.detail(this, "vod:$id", posMs, { Api.playUrl("vod", id) }, shownAt) { u, vivo ->
            if (!isFinishing) Preplay.offer(this, u, posMs, vivo)   // já fora da thread principal: sonda e liga o motor
        }
    }

    /** Abre o player com os extras que a Home manda para um filme. */
    private fun tocar(desde: Long) {
        // Before the detail loads there is nothing to send, so the click is ignored.
        val d = d ?: return
        thread {
            // If no URL can be resolved, the error is shown as a notice and the player is not
            // opened.
            val url = try { VodPrep.urlFor("vod:$id") { Api.playUrl("vod", id) } } catch (e: Exception) {
                runOnUiThread { Ui.aviso(this, Api.errorText(e)) }; return@thread
            }
            runOnUiThread {
                // Cancel and hand-off happen before startActivity, so onDestroy in the base class
                // doesn't release the prepared playback.
                prep?.cancel()
                Preplay.handOff(url)
                startActivity(Intent(this, PlayerActivity::class.java)
                    .putExtra("kind", "vod").putExtra("pid", id).putExtra("url", url).putExtra("pkind", "vod")
                    .putExtra("title", d.title).putExtra("img", d.cover).putExtra("backdrop", d.backdrop)
                    .putExtra("resumeMs", desde))
            }
        }
    }
}
