package com.zendevio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import coil.util.CoilUtils
import kotlin.math.max
import kotlin.math.min

/**
 * Elenco (diretor + atores). Carrossel horizontal com foco centralizado. Tocar numa
 * pessoa abre [PessoaActivity]; sem id, só uma mensagem leve.
 */
object Elenco {

  /** Iniciais do nome (máx. 2 letras) — placeholder enquanto a foto carrega/falha. */
  fun iniciais(n: String): String {
    val p = n.split(Regex("\\s+")).filter { it.isNotEmpty() }
    // "Ana Maria Souza" gives "AS", one word gives one letter, and a blank name gives "".
    val txt = (p.firstOrNull()?.take(1).orEmpty() + (if (p.size > 1) p.last().take(1) else "")).uppercase()
    return txt
  }

  /** Aplica na view o estado final do avatar: se a URL carrega → circular; se falha
   *  ou não tem URL → iniciais coloridas. */
  fun foto(img: ImageView, ini: TextView, nome: String, url: String?) {
    ini.text = iniciais(nome)
    ini.background = Arte.gradiente(nome).also { it.shape = GradientDrawable.OVAL }
    if (url.isNullOrBlank()) {
      // Disposing cancels any earlier request on this view, so a recycled row can't later receive
      // another person's photo.
      CoilUtils.dispose(img); img.setImageDrawable(null); return
    }
    Coil.imageLoader(img.context).enqueue(
      ImageRequest.Builder(img.context).data(url).target(img)
        .crossfade(150).transformations(CircleCropTransformation())
        .listener(object : ImageRequest.Listener {
          override fun onError(r: ImageRequest, res: ErrorResult) {
            // With the image cleared, the avatar falls back to the coloured initials.
            img.setImageDrawable(null)
          }
        }).build(),
    )
  }

  fun bind(v: View, nome: String, papel: String?, url: String?) {
    foto(v.findViewById(R.id.pImg), v.findViewById(R.id.pIni), nome, url)
    v.findViewById<TextView>(R.id.pNome).text = nome
    v.findViewById<TextView>(R.id.pPapel).apply {
      // INVISIBLE keeps the line's space, so cards with and without a role keep the same height.
      text = papel.orEmpty(); visibility = if (papel.isNullOrBlank()) View.INVISIBLE else View.VISIBLE
    }
    v.contentDescription = listOfNotNull(nome, papel).joinToString(", ")
  }

  /** Tocar na pessoa → [PessoaActivity]. */
  fun abrir(act: Activity, id: Int, nome: String, foto: String?) {
    val i = Intent(act, PessoaActivity::class.java)
      .putExtra("id", id).putExtra("nome", nome).putExtra("foto", foto)
    // Vindo da ficha, abre esperando resultado.
    if (act is VodDetailActivity || act is SeriesDetailActivity)
      act.startActivityForResult(i, 77)
    else act.startActivity(i)
  }

  /** Papel exibido: diretor leva o rótulo fixo, os demais o nome do personagem. */
  fun papel(p: Api.Pessoa): String? =
    if (p.role == "director") "Direção" else p.character?.takeIf { it.isNotBlank() }

  /**
   * Mostra até 20 pessoas num carrossel horizontal que centraliza a view focada ([Centro]).
   * Esconde título e lista quando não há ninguém; devolve se há conteúdo.
   */
  fun fileira(act: Activity, rv: RecyclerView, titulo: View, pessoas: List<Api.Pessoa>,
              aoFavoritar: (() -> Unit)? = null): Boolean {
    val lista = pessoas.take(20)
    val tem = lista.isNotEmpty()
    titulo.visibility = if (tem) View.VISIBLE else View.GONE
    rv.visibility = if (tem) View.VISIBLE else View.GONE
    if (!tem) return false
    // Setup runs only on the first fill. Later calls just swap the adapter, so decorations and
    // listeners don't pile up.
    if (rv.layoutManager == null) {
      rv.layoutManager = Centro(act)
      rv.itemAnimator = null
      Foco.holofote(rv)
      rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(out: Rect, v: View, parent: RecyclerView, st: RecyclerView.State) {
          // Adds a 6 dp gap before every item except the first.
          if (parent.getChildAdapterPosition(v) > 0) out.left = Ui.dp(act, 6f)
        }
      })
    }
    rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      override fun getItemCount() = lista.size
      override fun onCreateViewHolder(p: ViewGroup, t: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(act)
          .inflate(R.layout.item_pessoa, p, false)) {}
      override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
        val p = lista[pos]
        bind(h.itemView, p.name, papel(p), p.photo)
        h.itemView.setOnClickListener {
          val id = p.id
          if (id != null) abrir(act, id, p.name, p.photo)
          else Ui.aviso(act, "Sem mais informações sobre ${p.name}")
        }
        // A long press runs the callback and consumes the event. The tag exposes the same callback
        // to code that reads the view.
        aoFavoritar?.let { f ->
          h.itemView.setOnLongClickListener { f(); true }
          h.itemView.setTag(R.id.tag_fav, f)
        }
      }
    }
    return true
  }

  /** Layout horizontal que centraliza o filho focado ao navegar. */
  class Centro(a: Activity) : LinearLayoutManager(a, RecyclerView.HORIZONTAL, false) {
    override fun requestChildRectangleOnScreen(p: RecyclerView, c: View, r: Rect, i: Boolean, cv: Boolean): Boolean {
      // Left edge that centres the child: a 1000 px list with a 200 px child gives 400, so a child
      // at left 700 scrolls by 300.
      val alvo = (p.width - c.width) / 2
      var dx = getDecoratedLeft(c) - alvo
      // Clamps the scroll so it never goes past the start; with offset 30, a wanted -100 becomes
      // -30.
      if (dx < 0) dx = max(dx, -p.computeHorizontalScrollOffset())
      // Range minus extent minus offset is the room left before the end, so edge items scroll only
      // as far as the list allows.
      if (dx > 0) dx = min(dx, p.computeHorizontalScrollRange() - p.computeHorizontalScrollExtent() -
          p.computeHorizontalScrollOffset())
      // Returning false reports that nothing moved.
      if (dx == 0) return false
      // The last flag asks for an immediate jump; otherwise the scroll is animated.
      if (i) p.scrollBy(dx, 0) else p.smoothScrollBy(dx, 0)
      return true
    }
  }
}
