package com.zendevio.app

import android.app.Activity
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Paleta e utilitários visuais compartilhados entre as telas. */
object Ui {
    /**
     * ARGB literals exceed Int range as Long, hence `toInt()`.
     */
    const val INK = 0xFF0B0E12.toInt()
    const val MARCA = 0xFFFF9A1F.toInt()   // laranja
    const val MARCA2 = 0xFFFFE27A.toInt()  // âmbar
    const val OURO = 0xFFFFC53D.toInt()
    const val SCRIM = 0xFF080B13.toInt()   // base profunda dos véus
    const val BRILHO = 0xFF1C2A48.toInt()  // halo frio

    /** A cor com a opacidade trocada por [alfa] (0..1). */
    fun a(cor: Int, alfa: Float) =
        (cor and 0x00FFFFFF) or ((alfa.coerceIn(0f, 1f) * 255).toInt() shl 24)

    /**
     * Véu de contraste sobre o hero, em camadas independentes:
     *
     * 1) rampa esquerda→direita (escura à esquerda, transparente à direita)
     * 2) brilho radial perto do canto superior direito
     * 3) e 4) faixas verticais que descem até a tinta na base
     */
    fun scrimHero(): Drawable = LayerDrawable(arrayOf(
        Linear(intArrayOf(
            a(SCRIM, 0.96f), a(SCRIM, 0.82f),
            a(SCRIM, 0.34f), a(SCRIM, 0f)
        ), floatArrayOf(0f, 0.26f, 0.58f, 1f), vertical = false),
        Radial(a(BRILHO, 0.55f), cx = 0.82f, cy = 0.06f, rx = 0.7f, ry = 0.9f, fim = 0.6f),
        Linear(intArrayOf(a(INK, 0f), a(INK, 0f), INK),
            floatArrayOf(0f, 0.58f, 0.99f), vertical = true),
        Linear(intArrayOf(a(INK, 0f), a(INK, 0.55f), INK),
            floatArrayOf(0.80f, 0.93f, 1f), vertical = true)
    ))

    /** Véu dos detalhes: rampa horizontal escura à esquerda e fade para a tinta embaixo. */
    fun scrimDetalhe(): Drawable = LayerDrawable(arrayOf(
        Linear(intArrayOf(
            a(SCRIM, 0.95f), a(SCRIM, 0.74f),
            a(SCRIM, 0.14f), a(SCRIM, 0.44f)
        ), floatArrayOf(0f, 0.33f, 0.66f, 1f), vertical = false),
        Linear(intArrayOf(a(SCRIM, 0f), a(SCRIM, 0.42f), INK),
            floatArrayOf(0.16f, 0.48f, 0.80f), vertical = true)
    ))

    /** Fade horizontal que escurece até a tinta na borda direita. */
    fun fadeDireita(): Drawable = Linear(intArrayOf(
        a(INK, 0f), a(INK, 0.9f), INK
    ), floatArrayOf(0f, 0.9f, 1f), vertical = false)

    /** Faixa da barra: tinta cheia em cima, sumindo até transparente embaixo. */
    fun veuBarra(): Drawable = Linear(intArrayOf(
        INK, INK,
        a(SCRIM, 0.92f), a(SCRIM, 0.66f),
        a(SCRIM, 0.28f), a(SCRIM, 0f)
    ), floatArrayOf(0f, 0.55f, 0.68f, 0.78f, 0.89f, 1f), vertical = true)

    /** Fundo arredondado translúcido, com borda fina opcional. */
    fun vidro(ctx: android.content.Context, cor: Int, raioDp: Float, borda: Int = 0) =
        android.graphics.drawable.GradientDrawable().apply {
            setColor(cor)
            cornerRadius = raioDp * ctx.resources.displayMetrics.density
            if (borda != 0) setStroke(
                maxOf(1, (0.5f * ctx.resources.displayMetrics.density).toInt()), borda
            )
        }

    /** Faixa etária → cor. */
    fun corClassificacao(c: String) = when (c) {
        "L" -> 0xFF00A651.toInt(); "10" -> 0xFF0F7DC2.toInt()
        "12" -> 0xFFF8C300.toInt(); "14" -> 0xFFE67824.toInt()
        "16" -> 0xFFDB1F26.toInt(); else -> 0xFF1D1815.toInt()
    }

    /** Gradiente linear, horizontal ou vertical, que ocupa todo o bounds. */
    class Linear(
        private val cores: IntArray, private val pos: FloatArray,
        private val vertical: Boolean
    ) : Drawable() {
        private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        override fun onBoundsChange(b: android.graphics.Rect) {
            // The gradient is tied to absolute bounds coordinates, so it is rebuilt whenever the
            // bounds change.
            paint.shader = if (vertical) LinearGradient(0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
                cores, pos, Shader.TileMode.CLAMP) else LinearGradient(b.left.toFloat(), 0f,
                b.right.toFloat(), 0f, cores, pos, Shader.TileMode.CLAMP)
        }
        override fun draw(c: android.graphics.Canvas) = c.drawRect(bounds, paint)
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(cf: android.graphics.ColorFilter?) { paint.colorFilter = cf }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }

    /** Brilho radial elíptico: centro em (`cx`, `cy`) e raios (`rx`, `ry`) como
     *  frações da largura/altura; `fim` é onde a cor termina de sumir. */
    class Radial(
        private val cor: Int, private val cx: Float, private val cy: Float,
        private val rx: Float, private val ry: Float, private val fim: Float
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val matrix = android.graphics.Matrix()
        override fun onBoundsChange(b: android.graphics.Rect) {
            val w = b.width().toFloat(); val h = b.height().toFloat()
            val shader = RadialGradient(0f, 0f, 1f,
                intArrayOf(cor, a(cor, 0f)),
                floatArrayOf(0f, fim), Shader.TileMode.CLAMP
            )
            // The shader is a unit circle at the origin. Scaling before the post-translate keeps
            // the offset in pixels. For example, with bounds 1000×500, rx 0.7, ry 0.9, cx 0.82 and
            // cy 0.06, it becomes a 700×450 ellipse centred at (820, 30), faded out by 60% of
            // those radii.
            matrix.reset()
            matrix.setScale(w * rx, h * ry)
            matrix.postTranslate(b.left + cx * w, b.top + cy * h)
            shader.setLocalMatrix(matrix)
            paint.shader = shader
        }
        override fun draw(c: android.graphics.Canvas) = c.drawRect(bounds, paint)
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(cf: android.graphics.ColorFilter?) { paint.colorFilter = cf }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }

    /**
     * Truncates toward zero. For example, 3 dp at density 1.5 gives 4 px.
     */
    fun dp(ctx: Context, v: Float) = (v * ctx.resources.displayMetrics.density).toInt()
    fun dim(ctx: Context, id: Int) = ctx.resources.getDimensionPixelSize(id)

    /** O aparelho está em modo TV? */
    fun tv(ctx: Context) =
        (ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
            .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    /** Aparelho com memória e versão do sistema suficientes para os efeitos
     *  mais pesados: não é low-RAM, tem ao menos 1800 MB e API 24+. */
    fun forte(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Low-RAM devices are rejected before memory is queried.
        if (am.isLowRamDevice) return false
        val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        // totalMem is in bytes; 1800 MB is 1_887_436_800.
        return mi.totalMem >= 1_800L * 1024 * 1024 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }

    /** Fixa o pivô na borda esquerda, no meio da altura, para a view escalar
     *  crescendo para a direita. */
    fun pivoEsquerda(v: View) {
        v.addOnLayoutChangeListener { view, _, top, _, bottom, _, _, _, _ ->
            view.pivotX = 0f
            view.pivotY = (bottom - top) / 2f
        }
    }

    /** Fixa o pivô no canto inferior esquerdo, para a view escalar crescendo
     *  para cima e para a direita. */
    fun pivoBaseEsquerda(v: View) {
        v.addOnLayoutChangeListener { view, _, top, _, bottom, _, _, _, _ ->
            view.pivotX = 0f
            view.pivotY = (bottom - top).toFloat()
        }
    }

    /** Desenha o filho focado de um RecyclerView por último, por cima dos
     *  vizinhos, para que não fique atrás deles ao crescer. */
    fun focadoPorCima(rv: androidx.recyclerview.widget.RecyclerView) {
        // Redesenha quando o foco entra ou sai da lista, para a ordem acompanhar.
        rv.viewTreeObserver.addOnGlobalFocusChangeListener { velho, novo ->
            if (dentro(novo, rv) || dentro(velho, rv)) rv.invalidate()
        }
        rv.setChildDrawingOrderCallback { total, i ->
            val foco = rv.focusedChild ?: return@setChildDrawingOrderCallback i
            val f = rv.indexOfChild(foco)
            // Maps drawing slot i to a child index so the focused child f is drawn last and the
            // others after it shift down one slot. For example, with total 5 and f 1: slots
            // 0,1,2,3,4 draw children 0,2,3,4,1.
            if (f < 0) i else if (i == total - 1) f else if (i >= f) i + 1 else i
        }
    }

    /** Se [pai] é [v] ou um de seus ancestrais. */
    fun dentro(v: View?, pai: View?): Boolean {
        var c: Any? = v
        // The chain stops at the first parent that isn't a View, such as the window root. A null
        // v gives false.
        while (c is View) { if (c === pai) return true; c = c.parent }
        return false
    }

    /** Sobe de [v] até o filho direto de [rv]; null se [v] não estiver dentro dele. */
    fun filhoDe(rv: android.view.ViewGroup, v: View?): View? {
        var c = v
        // `as? View` ends the walk at a non-View parent, yielding null.
        while (c != null) { if (c.parent === rv) return c; c = c.parent as? View }
        return null
    }

    /** Foca o item em [pos]. Se a view já está montada e visível, foca na hora;
     *  senão rola até ela e foca no próximo ciclo. `depois` roda após o foco,
     *  em qualquer via. */
    fun focarItem(rv: androidx.recyclerview.widget.RecyclerView, pos: Int,
                  depois: (() -> Unit)? = null) {
        val lm = rv.layoutManager ?: return
        // Alvo fora da lista = silêncio total.
        if (pos !in 0 until (rv.adapter?.itemCount ?: 0)) return
        // 1) item já montado na árvore → foco síncrono.
        lm.findViewByPosition(pos)?.takeIf { it.isShown }?.let {
            it.requestFocus()
            depois?.invoke()
            return
        }
        // 2) item ainda não montado — rola e espera achá-lo.
        if (lm is androidx.recyclerview.widget.LinearLayoutManager)
            // Offsetting by the left padding lands the item where AncoraEsquerda anchors focus.
            lm.scrollToPositionWithOffset(pos, rv.paddingLeft.coerceAtLeast(0))
        else rv.scrollToPosition(pos)
        // Runs on a later message, after the scroll has had a chance to lay the item out. `depois`
        // runs even if the item is still not found and focus stays put.
        rv.post { lm.findViewByPosition(pos)?.requestFocus(); depois?.invoke() }
    }

    /** Aviso curto no topo da tela, que aparece e some sozinho. */
    fun aviso(a: android.app.Activity, texto: String) {
        val raiz = a.findViewById<ViewGroup>(android.R.id.content) ?: return
        // At most one notice is on screen; a new one replaces the previous.
        raiz.findViewWithTag<View>("aviso")?.let(raiz::removeView)
        val d = a.resources.displayMetrics.density
        val v = TextView(a).apply {
            tag = "aviso"; text = texto
            setTextColor(0xFFF4F7FC.toInt()); textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            background = vidro(a, 0xF0161C28.toInt(), 22f, 0x40FFFFFF)
            setPadding((22 * d).toInt(), (11 * d).toInt(), (22 * d).toInt(), (11 * d).toInt())
            alpha = 0f; elevation = 12f * d
        }
        raiz.addView(v, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ).apply { topMargin = (62 * d).toInt() })
        // Fade in over 180 ms. The fade-out starts 2.2 s after posting and lasts 220 ms, so the
        // view is removed after about 2.4 s.
        v.animate().alpha(1f).setDuration(180).start()
        v.postDelayed({
            v.animate().alpha(0f).setDuration(220)
                .withEndAction { raiz.removeView(v) }.start()
        }, 2_200)
    }

    /** Mantém a tela ligada enquanto houver reprodução (tocando ou carregando). */
    fun telaLigadaEnquantoToca(a: Activity, p: Player) {
        fun aplicar() {
            // Paused, idle or ended playback clears the flag, so the screen can sleep again.
            val toca = p.playWhenReady &&
                (p.playbackState == Player.STATE_READY || p.playbackState == Player.STATE_BUFFERING)
            if (toca) a.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        p.addListener(object : Player.Listener {
            // onEvents batches several changes into one callback, so the flag is re-evaluated once
            // per batch.
            override fun onEvents(player: Player, events: Player.Events) = aplicar()
        })
        // The listener only fires on changes, so the current state is applied once up front.
        aplicar()
    }

    /** Tecla de favorito: botão vermelho do controle ou F no teclado. */
    fun teclaFavorito(k: Int) =
        k == KeyEvent.KEYCODE_PROG_RED || k == KeyEvent.KEYCODE_F

    /** Rolagem horizontal que alinha o item focado à borda esquerda, sem
     *  passar do último item. Com `seco`, rola sem animação. */
    class AncoraEsquerda(
        ctx: Context,
        private val seco: Boolean = false,
    ) : LinearLayoutManager(ctx, HORIZONTAL, false) {
        override fun requestChildRectangleOnScreen(
            parent: RecyclerView, child: View, rect: android.graphics.Rect,
            immediate: Boolean, focusedChildVisible: Boolean
        ): Boolean {
            // Distance from the child's left edge to the left padding; positive means the list
            // must scroll forward. For example, with padding 48 and the child at 300, it scrolls
            // by 252.
            val dx = getDecoratedLeft(child) - parent.paddingLeft
            if (dx == 0) return false
            // Once the last item is fully visible, forward scrolling is blocked so the list never
            // runs past its end; scrolling back is still allowed.
            val pode = if (findLastCompletelyVisibleItemPosition() == itemCount - 1
                && dx > 0) 0 else dx
            if (pode == 0) return false
            if (immediate || seco) parent.scrollBy(pode, 0) else parent.smoothScrollBy(pode, 0)
            return true
        }
    }

    /** Rolagem que centraliza verticalmente o item focado em vez do mínimo. */
    class Centraliza(
        ctx: Context,
        private val suave: Boolean = true,
    ) : LinearLayoutManager(ctx) {
        override fun requestChildRectangleOnScreen(
            parent: RecyclerView, child: View, rect: android.graphics.Rect,
            immediate: Boolean, focusedChildVisible: Boolean
        ): Boolean {
            // Centres within the full height, ignoring padding. For example, with parent 1080 and
            // child 200 the target top is 440, so a child at 700 scrolls by 260.
            val alvo = (parent.height - child.height) / 2
            val dy = getDecoratedTop(child) - alvo
            if (dy == 0) return false
            if (immediate || !suave) parent.scrollBy(0, dy) else parent.smoothScrollBy(0, dy)
            return true
        }
    }

    /** Rolagem mínima (comportamento padrão). */
    class Minimo(ctx: Context) : LinearLayoutManager(ctx)
}
