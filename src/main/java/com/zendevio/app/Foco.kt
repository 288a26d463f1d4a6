package com.zendevio.app

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

/**
 * Holofote visual: quem está focado fica nítido, os demais da mesma lista ou grupo
 * esmaecem. Nas listas usa o atributo `activated`; nos grupos, alpha animado.
 */
object Foco {

  /** Liga o holofote numa fileira (uma vez só, marcada por tag). */
  fun holofote(rv: RecyclerView) {
    if (rv.getTag(R.id.tag_holofote) != null) return
    var focado: View? = null
    // Escuta o foco global da janela e guarda o filho direto do RV que o contém.
    val ouvinte = ViewTreeObserver.OnGlobalFocusChangeListener { _, novo ->
      val alvo = novo?.let { filhoDireto(rv, it) }
      // Focus moving inside the same child, or staying outside the list, changes nothing.
      if (alvo == focado) return@OnGlobalFocusChangeListener
      focado = alvo
      aplicarHolofote(rv, focado)
    }
    // Registra o ouvinte a cada attach na janela e o remove no detach.
    rv.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        v.viewTreeObserver.addOnGlobalFocusChangeListener(ouvinte)
      }
      override fun onViewDetachedFromWindow(v: View) {
        v.viewTreeObserver.removeOnGlobalFocusChangeListener(ouvinte)
        // Clears focus so children attached after reattach start undimmed.
        focado = null
      }
    })
    // If the list is already attached, the attach callback won't fire for this attachment, so
    // register now.
    if (rv.isAttachedToWindow) rv.viewTreeObserver.addOnGlobalFocusChangeListener(ouvinte)
    // Filhos que entram alinham o `activated` com o foco atual da fileira.
    rv.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
      // Children entering while another has focus start dimmed. Detached ones are reset, so a
      // recycled view carries no dim state.
      override fun onChildViewAttachedToWindow(child: View) { child.isActivated = focado != null && child !== focado }
      override fun onChildViewDetachedFromWindow(child: View) { child.isActivated = false }
    })
    rv.setTag(R.id.tag_holofote, true)
  }

  private fun aplicarHolofote(rv: RecyclerView, focado: View?) {
    for (i in 0 until rv.childCount) {
      val c = rv.getChildAt(i)
      val apagar = focado != null && c !== focado
      if (c.isActivated != apagar) c.isActivated = apagar
    }
  }

  /** Mesmo princípio do [holofote], pra GRUPO de views (não RecyclerView): esmaece
   *  as folhas focáveis dentro de [g] que não têm o foco. */
  fun holofoteGrupo(g: ViewGroup) {
    if (g.getTag(R.id.tag_holofote) != null) return
    g.setTag(R.id.tag_holofote, true)
    fun folhas(v: View, out: MutableList<View>) {
      // A focusable ViewGroup counts as one leaf and its children are skipped.
      if (v is ViewGroup && !v.isFocusable) {
        for (i in 0 until v.childCount) folhas(v.getChildAt(i), out)
      } else if (v.isFocusable) out.add(v)
    }
    val ouvinte = ViewTreeObserver.OnGlobalFocusChangeListener { _, novo ->
      val ls = ArrayList<View>(); folhas(g, ls)
      val dentro = novo != null && novo in ls
      for (v in ls) {
        // Dimming applies only while focus is inside the group. When focus leaves, everything
        // returns to full alpha.
        val alvo = if (dentro && v !== novo) 0.5f else 1f
        if (v.alpha != alvo) v.animate().alpha(alvo).setDuration(200).start()
      }
    }
    // Registra o ouvinte a cada attach na janela e o remove no detach, como no holofote.
    if (g.isAttachedToWindow) g.viewTreeObserver.addOnGlobalFocusChangeListener(ouvinte)
    g.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        v.viewTreeObserver.addOnGlobalFocusChangeListener(ouvinte)
      }
      override fun onViewDetachedFromWindow(v: View) {
        v.viewTreeObserver.removeOnGlobalFocusChangeListener(ouvinte)
      }
    })
  }

  /** Sobe na hierarquia até achar o filho DIRETO do [rv] que contém [v]. Devolve `null` se
   *  [v] não descende do RV ou se o pai deixa de ser `View`. */
  private fun filhoDireto(rv: RecyclerView, v: View): View? {
    var cur: View = v
    while (true) {
      val p = cur.parent ?: return null
      if (p === rv) return cur
      // A parent that isn't a View means the window root was reached without meeting the list.
      cur = p as? View ?: return null
    }
  }
}
