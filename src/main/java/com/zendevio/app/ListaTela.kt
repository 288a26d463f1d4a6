/*
 * Shows the user's favourites as one grid. carregar fetches the vod, series and live favourites on
 * a background thread, interleaves them and drops demo channels, then fills the grid on the UI
 * thread. The sujo flag controls whether mostrar reloads, and retomar reloads only while the list
 * mode is active. Removing an item calls Api.setFav off the UI thread, then edits the grid's items
 * in place instead of reloading. focoInicial returns false until the first load has finished.
 */
package com.zendevio.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import kotlin.concurrent.thread

// Minha lista — favoritos reunidos (filmes + séries + canais), intercalados.
// Canais demo ficam de fora.
class ListaTela(a: HomeActivity) : HomeActivity.Tela(a) {
    override val raiz = LayoutInflater.from(a).inflate(R.layout.tela_lista, null)
    private val vazia = raiz.findViewById<View>(R.id.listaVazia)
    private val contador = raiz.findViewById<TextView>(R.id.listaContador)

    /**
     * Six-column grid: the first callback opens the card, the second removes it, and the third
     * labels it by kind.
     */
    private val grade = Grade(
        a,
        raiz.findViewById(R.id.grade),
        6,
        R.dimen.grade_w,
        R.dimen.grade_h,
        { c, _ -> a.abrir(c, "Meus favoritos") },
        { c, p -> remover(c, p) },
        { c -> when (c.kind) { "series" -> "SÉRIE"; "live" -> "CANAL"; else -> "FILME" } }
    )
    /**
     * Set only on the UI thread after a load has filled the grid.
     */
    private var carregou = false
    /**
     * When true, the next mostrar reloads; carregar clears it before fetching.
     */
    var sujo = true

    init {
        if (!Ui.tv(a)) {
            raiz.findViewById<TextView>(R.id.listaVaziaTxt).text =
                "Toque e segure num título ou canal para adicioná-lo à sua lista."
        }
    }

    override fun mostrar(primeira: Boolean) {
        if (sujo) carregar()
    }

    override fun retomar() {
        // Só carrega aqui se a lista está na tela.
        if (a.modo == "lista") carregar()
    }

    private fun carregar() {
        // Cleared before the thread starts, so another mostrar during the fetch does not start a
        // second load.
        sujo = false
        thread {
            val l = listOf("vod", "series", "live").map {
                // A failing kind counts as empty, so the other kinds still show.
                try { Api.favoritos(it) } catch (_: Exception) { emptyList() }
            }
            // Round-robin by index: vod [A,B,C], series [X], live [L1,L2] gives A,X,L1,B,L2,C.
            val todos = (0 until (l.maxOfOrNull { it.size } ?: 0)).flatMap { i -> l.mapNotNull { it.getOrNull(i) } }
                .filter { !(it.kind == "live" && Api.demo(it.title)) }
            a.runOnUiThread {
                val antes = grade.lembrada
                grade.trocar(todos)
                carregou = true
                // Keeps the remembered focus inside the new list: 7 with 5 items becomes 4, and
                // any value becomes 0 when the list is empty.
                grade.lembrada = antes.coerceAtMost((todos.size - 1).coerceAtLeast(0))
                vazia.visibility = if (todos.isNotEmpty()) View.GONE else View.VISIBLE
                contador.text = when (todos.size) {
                    0 -> ""; 1 -> "1 item"; else -> "${todos.size} itens"
                }
            }
        }
    }

    private fun remover(c: Api.RowCard, pos: Int) {
        // Any kind other than series or live is removed as vod.
        val tipo = when (c.kind) { "series" -> "series"; "live" -> "live"; else -> "vod" }
        thread {
            val ok = try { Api.setFav(tipo, c.id, false); true } catch (_: Exception) { false }
            a.runOnUiThread {
                if (!ok) { Ui.aviso(a, "Não foi possível agora. Tente de novo."); return@runOnUiThread }
                Ui.aviso(a, "Removido da Minha lista")
                // Looks the card up by id and kind, because the list may have changed while the
                // request ran.
                val i = grade.itens.indexOfFirst { it.id == c.id && it.kind == c.kind }
                if (i >= 0) {
                    grade.itens.removeAt(i)
                    grade.rv.adapter?.notifyItemRemoved(i)
                    // Rebinds the items that shifted up so their positions stay current.
                    grade.rv.adapter?.notifyItemRangeChanged(i, grade.itens.size - i)
                }
                vazia.visibility = if (grade.itens.isNotEmpty()) View.GONE else View.VISIBLE
                contador.text = when (grade.itens.size) { 0 -> ""; 1 -> "1 item"; else -> "${grade.itens.size} itens" }
                // With nothing left, focus goes to the tab; otherwise it goes to the same
                // position, clamped to the last item, once the grid has laid out.
                if (grade.itens.isEmpty()) a.focarAba()
                else grade.rv.post { grade.focar(pos.coerceAtMost(grade.itens.size - 1)) }
            }
        }
    }

    override fun focoInicial(): Boolean {
        if (!carregou) return false
        if (grade.itens.isEmpty()) return true
        grade.focar(grade.lembrada)
        return true
    }

    /**
     * Handles a key only when focus is inside the grid; the callback sends focus to the tab.
     */
    override fun tecla(e: KeyEvent, f: View?) =
        Ui.dentro(f, grade.rv) && grade.tecla(e, f, { a.focarAba() }) {}
}
