package com.zendevio.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

/** O catálogo sob demanda (filmes ou séries) numa tela só: categorias à esquerda + grade.
 *  Mudar de categoria NÃO muda Filmes↔Séries. */
class CatalogoTela(a: HomeActivity, private val kind: String) : HomeActivity.Tela(a) {

    override val raiz: View = LayoutInflater.from(a).inflate(R.layout.tela_catalogo, null)

    private val catList = raiz.findViewById<RecyclerView>(R.id.catList)
    private val nome = raiz.findViewById<TextView>(R.id.catNome)
    private val contador = raiz.findViewById<TextView>(R.id.catContador)
    private val estado = raiz.findViewById<TextView>(R.id.gradeEstado)
    private val chips = listOf<TextView>(
        raiz.findViewById(R.id.chipRecentes), raiz.findViewById(R.id.chipAz))

    private val grade = Grade(
        a, raiz.findViewById(R.id.grade), colunas = 6,
        larguraId = R.dimen.grade_w, alturaId = R.dimen.grade_h,
        aoAbrir = { c, _ -> a.abrir(c) },
        aoFavoritar = { c, _ -> a.alternarFavorito(c) },
        selo = { it.sub })

    private val cats = mutableListOf<String>()
    private var ativa = ""            // "" = tudo (a primeira linha)
    private var ordem = "recent"      // recentes (padrão) / a-z
    private var total = 0
    private var carregando = false
    private var geracao = 0
    private var carregou = false

    init {
        catList.layoutManager = LinearLayoutManager(a)
        // não pisca ao redesenhar a seleção
        catList.itemAnimator = null
        catList.adapter = CatAdapter()

        // os chips escolhem a ordem
        chips[0].setOnClickListener { ordenar("recent") }
        chips[1].setOnClickListener { ordenar("az") }
        grade.maisPerto = { mais() }
        pintarChips()
    }

    override fun mostrar(primeira: Boolean) { if (primeira) carregarCategorias() }

    private fun carregarCategorias() {
        thread {
            val l = try { if (kind == "series") Api.seriesCategories() else Api.vodCategories() }
                    catch (_: Exception) { emptyList<String>() }
            a.runOnUiThread {
                // sem "Todas" (a linha "" já é tudo) e sem as categorias ocultas
                val visiveis = l.filter { it != "Todas" && !Tv.oculto(it) }
                // as de cinema/lançamento vêm primeiro, depois o resto
                val cine = Regex("cinema|lan[çc]amento|estreia|202[56]", RegexOption.IGNORE_CASE)
                cats.clear()
                // The "" row is always first, so index 0 means "everything".
                cats.add("")
                cats.addAll(visiveis.filter { cine.containsMatchIn(it) })
                cats.addAll(visiveis.filter { !cine.containsMatchIn(it) })
                catList.adapter?.notifyDataSetChanged()
                // leva o foco pra grade só se esta é a aba ativa e o foco não está na barra
                abrirCategoria("", primeira = a.modo == (if (kind == "series") "series" else "vod") && !a.focoNaBarra())
            }
        }
    }

    // "" é a linha "Tudo"
    private fun rotulo(c: String) = if (c.isEmpty()) "Tudo" else Tv.rotulo(c)

    /** Acende a categoria e carrega do início. */
    private fun abrirCategoria(c: String, primeira: Boolean) {
        // The old index is read before ativa changes, so the previous row can be unmarked.
        val eraIdx = cats.indexOf(ativa)
        ativa = c
        // The "marca" payload rebinds only the marker, not the whole row.
        if (eraIdx >= 0) catList.adapter?.notifyItemChanged(eraIdx, "marca")
        val idx = cats.indexOf(c)
        if (idx >= 0) catList.adapter?.notifyItemChanged(idx, "marca")
        nome.text = rotulo(c)
        recarregar(focarGrade = primeira)
    }

    private fun ordenar(o: String) {
        if (o == ordem) return
        ordem = o
        pintarChips()
        recarregar(focarGrade = false)        // trocar de ordem não arranca o foco da barra
    }

    private fun pintarChips() {
        chips[0].isSelected = ordem == "recent"
        chips[1].isSelected = ordem == "az"
    }

    /** Carrega do início: a grade vem de 60 em 60 e o resto vem conforme desce (ver [mais]). */
    private fun recarregar(focarGrade: Boolean) {
        // Each reload takes a new generation, so responses from earlier reloads are dropped when
        // they arrive.
        val g = ++geracao
        carregando = true
        estado.visibility = View.VISIBLE
        estado.text = "Carregando…"
        contador.text = ""
        grade.trocar(emptyList())
        thread {
            // An empty category is sent as null, which asks for titles from all categories.
            val r = try { Api.grade(kind, ativa.ifEmpty { null }, ordem, 0, 60) } catch (_: Exception) { null }
            a.runOnUiThread {
                // A newer reload or category change has started since this request, so this result
                // is stale.
                if (g != geracao) return@runOnUiThread
                carregando = false
                // This is set even on failure, so focoInicial can still send focus to the category
                // list.
                carregou = true
                if (r == null) { estado.text = "Não foi possível carregar agora. Confira a internet."; return@runOnUiThread }
                total = r.total
                // With a locale that groups with commas, 12345 becomes "12,345" and then "12.345
                // títulos".
                contador.text = if (total == 1) "1 título" else "${"%,d".format(total).replace(',', '.')} títulos"
                estado.visibility = if (r.items.isNotEmpty()) View.GONE else View.VISIBLE
                // The empty-category text is always set, but it only shows when no items came
                // back.
                estado.text = "Nenhum título nesta categoria."
                grade.trocar(r.items)
                if (focarGrade && r.items.isNotEmpty()) grade.rv.post { grade.focar(0) }
            }
        }
    }

    private fun mais() {
        // This skips the request while a page is loading or once the grid holds every title.
        if (carregando || grade.itens.size >= total) return
        val g = geracao
        carregando = true
        // The next page starts where the grid ends; with 60 items loaded it asks for offset 60.
        val off = grade.itens.size
        thread {
            val r = try { Api.grade(kind, ativa.ifEmpty { null }, ordem, off, 60) } catch (_: Exception) { null }
            a.runOnUiThread {
                // A reload since this request bumped the generation, so this page belongs to an
                // old list.
                if (g != geracao) return@runOnUiThread
                carregando = false
                // só cola se ainda é a próxima página
                if (r != null && grade.itens.size == off) grade.acrescentar(r.items)
            }
        }
    }

    /** Voltando para a tela: o foco volta ao último item lembrado da grade. */
    override fun focoInicial(): Boolean {
        // This returns false until the first load has answered, since there is nothing to focus
        // yet.
        if (!carregou) return false
        if (grade.itens.isNotEmpty()) { grade.focar(grade.lembrada); return true }
        focarCategoria(); return true
    }

    /**
     * If ativa is not in the list, focus falls back to the first row.
     */
    private fun focarCategoria() { Ui.focarItem(catList, cats.indexOf(ativa).coerceAtLeast(0)) }
    private fun focarChip() { chips[if (ordem == "az") 1 else 0].requestFocus() }

    override fun tecla(e: KeyEvent, f: View?): Boolean {
        val k = e.keyCode
        // dentro da grade, a própria grade trata as setas
        if (Ui.dentro(f, grade.rv))
            return grade.tecla(e, f, cima = { focarChip() }, esquerda = { focarCategoria() })

        if (Ui.dentro(f, catList)) {
            val i = Ui.filhoDe(catList, f) ?: return false
            val p = catList.getChildAdapterPosition(i)
            when (k) {
                // From the first category, up leaves the list for the tab bar.
                KeyEvent.KEYCODE_DPAD_UP -> { if (p == 0) a.focarAba() else Ui.focarItem(catList, p - 1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { if (p < cats.size - 1) Ui.focarItem(catList, p + 1); return true }
                // esquerda não sai da lista
                KeyEvent.KEYCODE_DPAD_LEFT -> return true
                KeyEvent.KEYCODE_DPAD_RIGHT -> { focarChip(); return true }
            }
            return false
        }

        // a ordem
        val ci = chips.indexOf(f)
        if (ci >= 0) when (k) {
            KeyEvent.KEYCODE_DPAD_UP -> { a.focarAba(); return true }
            // With 6 columns this keeps the remembered index in the top row, which is 0 to 5.
            KeyEvent.KEYCODE_DPAD_DOWN -> { if (grade.itens.isNotEmpty()) grade.focar(grade.lembrada.coerceAtMost(5)); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { if (ci == 0) focarCategoria() else chips[ci - 1].requestFocus(); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (ci < chips.size - 1) chips[ci + 1].requestFocus(); return true }
        }
        return false
    }

    override fun voltar(f: View?): Boolean {
        // Back from the grid or the chips returns to the category list, and from the list it is
        // not handled here.
        val aqui = Ui.dentro(f, grade.rv) || chips.contains(f)
        if (aqui) { focarCategoria(); return true }
        return false
    }

    inner class CatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = cats.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(a).inflate(R.layout.item_cat, p, false)) {}

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int, payloads: MutableList<Any>) {
            // Without a payload this is a full bind, and with one only the marker changes.
            if (payloads.isEmpty()) onBindViewHolder(h, pos)
            else marca(h.itemView, cats[pos])
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val c = cats[pos]
            val v = h.itemView
            val t = v.findViewById<TextView>(R.id.catTxt)
            t.text = rotulo(c)
            marca(v, c)
            // A click always opens the category and moves focus to the grid.
            v.setOnClickListener { abrirCategoria(c, primeira = true) }
            // o texto só fica selecionado (rolando) com foco
            v.setOnFocusChangeListener { _, has -> t.isSelected = has }
        }

        /** Focar NÃO é escolher: o ponto marca a categoria aberta, não por onde o foco passou. */
        private fun marca(v: View, c: String) {
            val on = c == ativa
            v.isActivated = on
            v.findViewById<View>(R.id.catPonto).visibility = if (on) View.VISIBLE else View.INVISIBLE
        }
    }
}
