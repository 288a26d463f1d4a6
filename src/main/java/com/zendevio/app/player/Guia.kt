/*
 * Shows a full-screen TV program guide inside the host FrameLayout: a fixed channel column on the
 * left and, beside it, a five-hour timeline per channel drawn by a RecyclerView adapter. abrir
 * sets the time window, builds the views and focuses a channel. Binding a row with no schedule
 * queues its id, and a debounced batch fetches up to 40 ids on a background thread, then stores
 * them in epg on the UI thread and rebinds those rows. Focus is kept as a row index plus a time,
 * so vertical moves land on the program airing at that time. tecla drives D-pad navigation, and
 * fechar hides everything and cancels pending handler work.
 */
package com.zendevio.app.player

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zendevio.app.Api
import com.zendevio.app.Arte
import com.zendevio.app.Channel
import com.zendevio.app.R
import com.zendevio.app.Tv
import com.zendevio.app.Ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Guia de programação em tela cheia: lista vertical de canais à esquerda e,
 *  ao lado, a grade horária de cada canal. Lista virtualizada (RecyclerView);
 *  a programação é pedida em lotes via Api.epgLote. */
class Guia(
    private val activity: Activity,
    private val raiz: FrameLayout,
    private val numero: (String) -> Int?,
    private val logo: (String) -> String?,
    private val aoEscolher: (Channel) -> Unit
) {
    private val densidade = activity.resources.displayMetrics.density
    /**
     * Converts dp to pixels with the density read once at construction, truncating toward zero.
     */
    private fun dp(v: Float) = (v * densidade).toInt()
    private val colCanal get() = dp(144f)   // coluna fixa dos canais
    private val mx get() = Ui.dim(activity, R.dimen.mx)

    private var canais: List<Channel> = emptyList()
    /**
     * A missing key means no answer yet and shows "Carregando…". An empty list means answered with
     * nothing, which shows "Sem informação".
     */
    private val epg = HashMap<String, List<Api.Prog>>()
    private val pedidos = HashSet<String>()  // ids já solicitados (evita rajada de chamadas)
    /**
     * Insertion order decides which ids go in the next batch of 40, and the set drops repeated
     * ids.
     */
    private val fila = LinkedHashSet<String>()  // ids aguardando lote (JSON EPG)
    private val lote: Runnable = Runnable {
        // Takes the oldest 40 queued ids. Any ids left wait for the follow-up run at the end of
        // this runnable.
        val ids = fila.take(40)
        fila.removeAll(ids.toSet())
        if (ids.isEmpty()) return@Runnable
        // Um único pedido com a grade de vários canais.
        thread {
            // On any failure the map is empty, so every id in the batch gets an empty list. Those
            // ids stay in pedidos, so they are not requested again while this Guia lives.
            val m = try { Api.epgLote(ids) } catch (e: Exception) { emptyMap() }
            activity.runOnUiThread {
                // If the guide closed while the request ran, the answer is dropped. fechar has
                // already removed these ids from pedidos, so they are asked for again on the next
                // open.
                if (!aberto) return@runOnUiThread
                ids.forEach { epg[it] = m[it] ?: emptyList() }
                // The focused channel id is read before rebinding, because a rebind rebuilds the
                // row's cells and the focused cell view is discarded.
                val focoId = canais.getOrNull(linhaFoco)?.id
                ids.forEach { id -> canais.indexOfFirst { it.id == id }.let { if (it >= 0) rv.adapter?.notifyItemChanged(it) } }
                // Focus is restored only when the focused row was in this batch, and it is posted
                // so it runs after the rebind has laid out the new cells.
                if (focoId != null && focoId in ids) rv.post { focarCelula(linhaFoco, tempoFoco) }
            }
        }
        // This runs right after the request thread starts, not after it finishes, so batches can
        // overlap. It posts lote2, a separate Runnable, so pedir's removeCallbacks(lote) cannot
        // cancel this continuation.
        if (fila.isNotEmpty()) handler.postDelayed(lote2, 200)
    }
    private val lote2: Runnable = Runnable { lote.run() }
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var rv: androidx.recyclerview.widget.RecyclerView
    private lateinit var regua: FrameLayout       // faixa de horas no topo
    private lateinit var linhaAgora: View         // marcador vertical "agora"
    private var linhaFoco = 0                     // canal focado (vertical)
    private var tempoFoco = 0L                    // horário do foco (horizontal)
    private var ini = 0L; private var fim = 0L    // janela exibida (epoch ms)
    /**
     * Pixel width of the timeline: screen width minus both side margins and the channel column.
     */
    private val largura get() = activity.resources.displayMetrics.widthPixels - mx * 2 - colCanal
    /**
     * For example, a largura of 1500 px gives 5 px per minute, or 300 px per hour.
     */
    private val porMin get() = largura / 300f     // pixels por minuto (janela de 5 h)

    /**
     * Read by the batch callback to ignore answers that arrive after fechar.
     */
    val aberto get() = raiz.visibility == View.VISIBLE

    fun abrir(lista: List<Channel>, focoCanalId: String?) {
        canais = lista
        val agora = System.currentTimeMillis()
        // Example: at 14:37, base is 14:00, so the window runs from 13:00 to 18:00.
        val base = agora - (agora % 3600000)            // hora cheia atual
        ini = base - 3_600_000                          // 1h atrás
        fim = ini + 5 * 3_600_000                       // até +4h
        tempoFoco = agora
        raiz.removeAllViews()
        montar()
        raiz.visibility = View.VISIBLE
        // A null or unknown id gives -1 from indexOfFirst, which becomes the first row.
        linhaFoco = canais.indexOfFirst { it.id == focoCanalId }.coerceAtLeast(0)
        (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset((linhaFoco - 2).coerceAtLeast(0), 0)
        // Posted because rows exist only after the next layout pass, and focarCelula needs the
        // row's views.
        rv.post { focarCelula(linhaFoco, tempoFoco) }
        // Marcador "agora" avança a cada 30 s, sem repintar a lista.
        handler.postDelayed(object : Runnable {
            override fun run() { posicionarAgora(); handler.postDelayed(this, 30_000) }
        }, 30_000)
    }

    /**
     * Clearing the handler also cancels any pending batch. Requests already running are discarded
     * by the aberto check, so ids with no answer yet leave pedidos and are asked again next time.
     */
    fun fechar() {
        raiz.visibility = View.GONE; handler.removeCallbacksAndMessages(null); raiz.removeAllViews()
        fila.clear(); pedidos.retainAll(epg.keys)
    }

    /**
     * Builds the header, ruler, list and now-marker from the current ini and porMin, so it must
     * run after abrir sets the window.
     */
    private fun montar() {
        // === Cabeçalho: título + data + régua de horas ===
        val topo = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(mx, dp(18f), mx, dp(12f))
        }
        val cab = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM }
        cab.addView(TextView(activity).apply {
            text = "Guia de programação"; setTextColor(Color.WHITE)
            // Converts the pixel dimension back to sp so textSize, which is in sp, matches the
            // resource.
            textSize = activity.resources.getDimension(R.dimen.linha_titulo) / activity.resources.displayMetrics.scaledDensity
            typeface = Typeface.DEFAULT_BOLD
        })
        cab.addView(TextView(activity).apply {
            text = "   " + SimpleDateFormat("EEEE, d 'de' MMMM", Locale("pt", "BR")).format(Date())
            setTextColor(0xFF959EB2.toInt()); textSize = 12f
        })
        topo.addView(cab)

        // Régua de horas (posições por minuto alinhadas à linha do tempo à direita)
        regua = FrameLayout(activity)
        // One label per hour from ini. Each label's left margin matches the minute offset the
        // cells use, because both the header and the list are padded by mx.
        for (h in 0 until 5) {
            val t = ini + h * 3_600_000L
            // Marks the hour block that contains the current time, checked once at build time.
            val agoraBloco = System.currentTimeMillis().let { it >= t && it < t + 3_600_000 }
            regua.addView(TextView(activity).apply {
                text = formatHora(t) + if (agoraBloco) "  · agora" else ""
                setTextColor(if (agoraBloco) 0xFFFF4D4D.toInt() else 0xFFB8C2D3.toInt())
                textSize = 11f; typeface = Typeface.DEFAULT_BOLD
            }, FrameLayout.LayoutParams(-2, -2).apply {
                // Example: at 5 px per minute, the label for h = 2 sits 600 px plus 4 dp past the
                // channel column.
                leftMargin = colCanal + (h * 60 * porMin).toInt() + dp(4f)
            })
        }
        topo.addView(regua, LinearLayout.LayoutParams(-1, dp(22f)).apply { topMargin = dp(10f) })
        raiz.addView(topo, FrameLayout.LayoutParams(-1, -2))

        // === Corpo: lista vertical de canais (RecyclerView = virtualiza) ===
        val lista = activity.resources.displayMetrics.heightPixels - dp(96f)
        rv = RecyclerView(activity).apply {
            layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(activity) {
                // Scrolls only vertically, and only by the amount needed to bring the focused row
                // fully into view. Example: if the row's bottom is 20 px past the list, it scrolls
                // 20 px. Returning false means no scroll happened.
                override fun requestChildRectangleOnScreen(
                    parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, fc: Boolean
                ): Boolean {
                    // Rola só o necessário para que a linha do filho focado
                    // caiba inteira na lista.
                    val item = generateSequence(child) { it.parent as? View }
                        .firstOrNull { it.parent === parent } ?: return false
                    val topo = item.top
                    val fundo = item.bottom
                    val dy = when {
                        topo < 0 -> topo
                        fundo > parent.height -> fundo - parent.height
                        else -> 0
                    }
                    if (dy == 0) return false
                    parent.scrollBy(0, dy)  // rolagem mínima
                    return true
                }
            }
            // Without an item animator, notifyItemChanged from a batch swaps the row in place with
            // no change animation.
            itemAnimator = null
            adapter = Linhas(lista / 6)  // ~6 canais por viewport
            clipToPadding = false; overScrollMode = View.OVER_SCROLL_NEVER
            setPadding(mx, 0, mx, 0)
        }
        raiz.addView(rv, FrameLayout.LayoutParams(-1, lista).apply { topMargin = dp(96f) })

        // === Linha "agora" (marcador vertical vermelho) ===
        linhaAgora = View(activity).apply { setBackgroundColor(0xFFFF4D4D.toInt()) }
        // Starts 16 dp above the list so it crosses the ruler, and extends past the list's bottom.
        raiz.addView(linhaAgora, FrameLayout.LayoutParams(dp(2f), lista + dp(24f)).apply {
            topMargin = dp(80f)
        })
        posicionarAgora()
    }

    /**
     * Offset is minutes since ini times porMin. Example: 90 minutes at 5 px per minute is 450 px
     * past the channel column. The marker is hidden once now leaves the window.
     */
    private fun posicionarAgora() {
        (linhaAgora.layoutParams as FrameLayout.LayoutParams).leftMargin =
            mx + colCanal + (((System.currentTimeMillis() - ini) / 60000f) * porMin).toInt()
        linhaAgora.requestLayout()
        val agora = System.currentTimeMillis()
        linhaAgora.visibility = if (agora >= ini && agora < fim) View.VISIBLE else View.GONE
    }

    /**
     * Row views are found again by tag on each bind rather than kept in the holder. alt is the row
     * height in pixels.
     */
    private inner class Linhas(val alt: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = canais.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val linha = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                layoutParams = RecyclerView.LayoutParams(-1, alt)
                clipChildren = false
            }
            val canalBox = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                tag = "canal"
            }
            canalBox.addView(TextView(activity).apply {
                tag = "num"; setTextColor(0xFF959EB2.toInt()); textSize = 10f
                gravity = Gravity.END; typeface = Typeface.DEFAULT_BOLD
            }, LinearLayout.LayoutParams(dp(28f), -2))
            canalBox.addView(FrameLayout(activity).apply {
                addView(TextView(activity).apply {
                    tag = "ini"; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
                    textSize = 9f; typeface = Typeface.DEFAULT_BOLD
                }, FrameLayout.LayoutParams(-1, -1))
                addView(ImageView(activity).apply {
                    tag = "logo"; scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(dp(2f), dp(2f), dp(2f), dp(2f))
                }, FrameLayout.LayoutParams(-1, -1))
            }, LinearLayout.LayoutParams(dp(27f), dp(27f)).apply { marginStart = dp(8f) })
            canalBox.addView(TextView(activity).apply {
                tag = "nome"; setTextColor(0xFFF4F7FC.toInt()); textSize = 11f
                typeface = Typeface.DEFAULT_BOLD; maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8f); marginEnd = dp(8f) })
            linha.addView(canalBox, LinearLayout.LayoutParams(colCanal, -1))
            linha.addView(FrameLayout(activity).apply {
                tag = "cel"; clipChildren = false
            }, LinearLayout.LayoutParams(largura, alt - dp(8f)))
            return object : RecyclerView.ViewHolder(linha) {}
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, pos: Int) {
            val c = canais[pos]
            val v = vh.itemView
            // Número do canal (vazio se não houver).
            v.findViewWithTag<TextView>("num").text = numero(c.id)?.toString() ?: ""
            // Nome do canal formatado.
            v.findViewWithTag<TextView>("nome").text = Arte.nome(Tv.horario(c.name).first)
            // Logo, com iniciais sobre gradiente quando não há logo.
            val url = logo(c.id) ?: c.logo
            val iniTxt = v.findViewWithTag<TextView>("ini")
            iniTxt.text = if (url.isNullOrEmpty()) Arte.iniciais(c.name) else ""
            iniTxt.background = Arte.gradiente(c.name, densidade * 6f)
            val img = v.findViewWithTag<ImageView>("logo")
            Arte.carregar(img, url, null, c.name)
            // pedir ignores ids already requested, so rebinding while a request is pending adds no
            // new call.
            if (c.id !in epg) pedir(c.id)
            // Células da linha do tempo (um bloco único quando não há dados).
            val box = v.findViewWithTag<FrameLayout>("cel")
            // Cells are rebuilt on every bind, so a focused cell in this row loses focus and must
            // be focused again.
            box.removeAllViews()
            val agora = System.currentTimeMillis()
            // Each child's index in box equals its program's index in celulas, and focarCelula and
            // tecla depend on that.
            for (p in celulas(c.id)) {
                // Start and stop are clamped to the window. Example: a 12:30–14:00 program with
                // ini at 13:00 gets esq 0 and dir 60 × porMin.
                val esq = ((max(p.start, ini) - ini) / 60000f * porMin).toInt()
                val dir = ((min(p.stop, fim) - ini) / 60000f * porMin).toInt()
                // Placeholders are recognised by their title. They get no time line and never
                // count as on air.
                val real = p.title != "Sem informação" && p.title != "Carregando…"
                val noAr = real && agora in p.start until p.stop
                box.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(8f), dp(3f), dp(6f), dp(3f))
                    isFocusable = true; isClickable = true
                    background = fundoCelula(noAr)
                    // Clicking any cell chooses the channel, not the program.
                    setOnClickListener { aoEscolher(c) }
                    contentDescription = "${p.title}, ${formatHora(p.start)} a ${formatHora(p.stop)}"
                    addView(TextView(activity).apply {
                        text = p.title; setTextColor(Color.WHITE); textSize = 10.5f
                        typeface = Typeface.DEFAULT_BOLD; isSingleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    })
                    if (real) addView(TextView(activity).apply {
                        text = "${formatHora(p.start)} – ${formatHora(p.stop)}"
                        setTextColor(if (noAr) 0xFFFFE7A8.toInt() else 0xFF959EB2.toInt())
                        textSize = 9f; isSingleLine = true
                    })
                }, FrameLayout.LayoutParams((dir - esq - dp(3f)).coerceAtLeast(dp(6f)), -1).apply {
                    leftMargin = esq
                })
            }
        }
    }

    /** Fundo da célula: base (gradiente quando no ar) e, com foco, um
     *  contorno branco por cima da base. */
    private fun fundoCelula(noAr: Boolean): StateListDrawable {
        val r = dp(7f).toFloat()
        return StateListDrawable().apply {
            // The focused state is added first because a StateListDrawable uses the first state
            // that matches. The empty state set matches everything else.
            addState(intArrayOf(android.R.attr.state_focused), LayerDrawable(arrayOf(
                fundoCelulaBase(noAr, r),
                GradientDrawable().apply { cornerRadius = r; setStroke(dp(2.5f), 0xFFFFFFFF.toInt()); setColor(0x26FFFFFF) })))
            addState(intArrayOf(), fundoCelulaBase(noAr, r))
        }
    }

    /**
     * On-air cells get a warm gradient. Others get a translucent fill with a hairline stroke of at
     * least 1 px.
     */
    private fun fundoCelulaBase(noAr: Boolean, r: Float) = if (noAr)
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF3A2C10.toInt(), 0xFF22200F.toInt()))
            .apply { cornerRadius = r }
    else
        GradientDrawable().apply { setColor(0x8C1E2636.toInt()); cornerRadius = r; setStroke(dp(0.5f).coerceAtLeast(1), 0x33FFFFFF) }

    private fun celulas(id: String): List<Api.Prog> {
        val fl = epg[id] ?: return listOf(Api.Prog("Carregando…", "", ini, fim))  // placeholder até o lote responder
        // Keeps programs that overlap the window and sorts them by start, which fixes the cell
        // order.
        val vis = fl.filter { it.stop > ini && it.start < fim }.sortedBy { it.start }
        return vis.ifEmpty { listOf(Api.Prog("Sem informação", "", ini, fim)) }   // sem programação na janela: bloco único
    }

    private fun pedir(id: String) {
        // Each id is requested at most once for the life of this Guia, unless the guide closed
        // before its answer came (see fechar).
        if (!pedidos.add(id)) return
        fila.add(id)
        // Every new id pushes the batch 120 ms later, so rows bound in the same scroll pass share
        // one request.
        handler.removeCallbacks(lote)  // agrupa pedidos próximos num só lote
        handler.postDelayed(lote, 120)
    }

    /**
     * Returns null when row i is not laid out.
     */
    private fun linhaView(i: Int) =
        (rv.layoutManager as LinearLayoutManager).findViewByPosition(i) as? ViewGroup

    private fun celulasView(i: Int) = linhaView(i)?.findViewWithTag<ViewGroup>("cel")

    private fun focarCelula(i: Int, t: Long) {
        if (i !in canais.indices) return
        val lm = rv.layoutManager as LinearLayoutManager
        // Scrolls the row in, then retries on the next frame once it has been bound.
        if (lm.findViewByPosition(i) == null) {  // fora do viewport: ancora e focaliza após o bind
            lm.scrollToPosition(i)
            rv.post { focarCelula(i, t) }; return
        }
        val box = celulasView(i) ?: return
        val fl = celulas(canais[i].id)
        // Picks the program containing t, otherwise the one whose start is nearest t, otherwise 0.
        // Example: t = 14:10 with programs 13:30–14:00 and 14:30–15:00 gives k = 1, since 20
        // minutes is less than 40.
        val k = fl.indexOfFirst { t >= it.start && t < it.stop }
            .let { if (it >= 0) it else fl.indices.minByOrNull { j -> abs(fl[j].start - t) } ?: 0 }
        box.getChildAt(k)?.requestFocus()
        // linhaFoco changes only after the row is found, so an early return keeps the previous
        // row.
        linhaFoco = i
    }

    fun tecla(e: android.view.KeyEvent): Boolean {
        // Key-up and other actions are reported as handled so they do not reach other handlers.
        if (e.action != KeyEvent.ACTION_DOWN) return true  // só ACTION_DOWN é tratado; o resto é consumido
        val foco = activity.currentFocus
        val i = linhaFoco
        val box = celulasView(i)
        // k is -1 when focus is outside the focused row's cells, so left and right then do
        // nothing.
        val k = if (box != null) box.indexOfChild(foco) else -1  // índice da célula em foco
        val fl = canais.getOrNull(i)?.let { celulas(it.id) } ?: emptyList()
        when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if (i > 0) focarCelula(i - 1, tempoFoco)
            KeyEvent.KEYCODE_DPAD_DOWN -> if (i < canais.size - 1) focarCelula(i + 1, tempoFoco)
            KeyEvent.KEYCODE_DPAD_LEFT ->
                if (k > 0) { box!!.getChildAt(k - 1).requestFocus(); tempoFoco = maxOf(fl[k - 1].start, ini) + 60_000 }
            KeyEvent.KEYCODE_DPAD_RIGHT ->
                if (k >= 0 && k < (box?.childCount ?: 0) - 1) { box!!.getChildAt(k + 1).requestFocus(); tempoFoco = maxOf(fl[k + 1].start, ini) + 60_000 }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (e.repeatCount == 0) canais.getOrNull(i)?.let(aoEscolher)
            else -> return false  // demais teclas não são tratadas aqui
        }
        return true
    }

    /**
     * Formats in the device's time zone and locale, creating a new formatter on each call.
     */
    private fun formatHora(t: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))
}
