/*
 * Drives the Home screen's tabs under Robolectric against the stubbed Api and checks what each one
 * shows and does: catalogue categories, sorting, favourites and opening a title; on-screen and
 * physical-keyboard search with actors, recent searches and the empty state; the merged favourites
 * list; and the account screen with renewal, the parents' PIN and its lockout, and diagnostics.
 * Each test resets the favourites, preferences or flags it depends on before opening its tab.
 * Answers arrive asynchronously, so each check on loaded content is wrapped in esperar.
 */
package com.zendevio.app

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Home tabs: movies and series catalogue, search, my list and account. */
@RunWith(RobolectricTestRunner::class)
class AbasTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // The session is cleared again after the device call, so every test starts with a
        // registered device but no session.
        Stub.use(); Api.sessionId = null; Api.loadConfig()
        Api.device(ActivationActivity.deviceKey(app), ActivationActivity.model); Api.sessionId = null
    }

    /**
     * Builds and fully sets up a fresh HomeActivity, then selects the tab by clicking its nav
     * view.
     */
    private fun aba(id: Int): HomeActivity {
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        a.findViewById<View>(id).performClick()
        return a
    }

    /** The shown RecyclerView with [id] (the tabs' screens share some ids). */
    private fun rv(a: HomeActivity, id: Int): RecyclerView =
        a.findViewById<ViewGroup>(R.id.conteudo).let { c -> (0 until c.childCount).map { c.getChildAt(it) }
            .first { it.visibility == View.VISIBLE && it.findViewById<View>(id) != null }.findViewById(id) }

    /**
     * Reads only the rows currently laid out as children, not every adapter item, giving one list
     * of texts per row.
     */
    private fun nomes(rv: RecyclerView) = (0 until rv.childCount).map { textos(rv.getChildAt(it)) }

    private fun nome(rv: RecyclerView, i: Int) = item(rv, i).findViewById<TextView>(R.id.cardName).text.toString()

    /**
     * Waits until position i is bound to a view holder; if the wait runs out, the `!!` throws
     * instead of returning a view.
     */
    private fun item(rv: RecyclerView, i: Int): View { esperar { rv.findViewHolderForAdapterPosition(i) != null }; return rv.findViewHolderForAdapterPosition(i)!!.itemView }

    @Test
    fun catalogoCategoriasOrdemAbrirEFavoritar() {
        // Clears m2's favourite first so the long click later can be seen turning it on.
        if (Api.isFav("vod", "m2")) Api.setFav("vod", "m2", false)
        val a = aba(R.id.navVod)
        val cats = rv(a, R.id.catList); val grade = rv(a, R.id.grade)
        // Both counts must hold at once: 5 titles in the adapter and 5 category rows laid out.
        assertTrue(esperar { grade.adapter?.itemCount == 5 && cats.childCount == 5 })
        // Releases first, then the server's order; "Tudo" is everything.
        assertEquals(listOf("Tudo", "Lançamentos", "Ação", "Drama", "Comédia"), nomes(cats).map { it.first() })
        // The count label follows the grid: 5 titles under "Tudo", 2 after choosing a category.
        assertTrue(textos(a.window.decorView).contains("5 títulos"))
        assertEquals("Noite Sem Fim", nome(grade, 0))
        a.findViewById<View>(R.id.chipAz).performClick()
        // With the A–Z chip, "Margens do Rio" moves to the top, replacing "Noite Sem Fim".
        assertTrue(esperar { grade.childCount == 5 && nome(grade, 0) == "Margens do Rio" })
        // Position 2 in the order checked above is "Ação", which leaves two titles.
        item(cats, 2).performClick()
        assertTrue(esperar { grade.adapter?.itemCount == 2 && textos(a.window.decorView).contains("2 títulos") })
        assertEquals(listOf("O Último Voo", "O Último Voo 2"), (0..1).map { nome(grade, it) })
        // The second title here is m2, which the extra checked below confirms; a long click marks
        // it as a favourite.
        item(grade, 1).performLongClick()
        assertTrue(esperar { Api.isFav("vod", "m2") })
        item(grade, 1).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(VodDetailActivity::class.java.name, i.component!!.className)
        assertEquals("m2", i.getStringExtra("id"))
        // Search opened from the movies tab stays on screen when its tab is chosen again.
        repeat(2) { a.findViewById<View>(R.id.navSearch).performClick() }
        assertTrue(esperar { a.findViewById<View>(R.id.teclado)?.isShown == true })
    }

    @Test
    fun buscaPorTeclasResultadosAtoresRecentesEVazio() {
        app.getSharedPreferences("busca", 0).edit().clear().commit()
        val a = aba(R.id.navSearch)
        val teclado = a.findViewById<LinearLayout>(R.id.teclado)
        // Finds an on-screen key by its label across all the keyboard's rows; `first` throws if no
        // key has that label.
        fun tecla(s: String) = (0 until teclado.childCount).flatMap { r -> (teclado.getChildAt(r) as ViewGroup).let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView } } }
            .first { it.text == s }.performClick()
        "ana".forEach { tecla("$it") }
        val atores = rv(a, R.id.atores)
        // Typing "ana" yields one actor row.
        assertTrue(esperar { atores.childCount == 1 })
        // Only texts longer than two characters are compared, so the row must read the actor's
        // name and their title count.
        assertEquals(listOf("Ana Souza", "4 títulos"), textos(atores.getChildAt(0)).filter { it.length > 2 })
        // The physical keyboard types too: "ana" + backspace x3 + "voo".
        repeat(3) { tecla("⌫") }
        // Each key gets both a down and an up event, like a real key press.
        for (k in listOf(KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_O)) {
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k))
        }
        val res = rv(a, R.id.resultados)
        assertTrue(esperar { textos(res).contains("2 resultados") })
        assertTrue(textos(res).containsAll(listOf("Filmes", "O Último Voo", "O Último Voo 2")))
        // The actors' answer comes after the results: none hides their heading.
        assertTrue(esperar { a.findViewById<View>(R.id.atoresCab).visibility == View.GONE })
        // Opening a result keeps the search among the recent ones.
        item(res, 2).performClick()
        assertEquals(VodDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Erasing the three letters empties the query, so the list falls back to recent searches,
        // which now include "voo".
        repeat(3) { tecla("⌫") }
        assertTrue(esperar { textos(res).containsAll(listOf("Buscas recentes", "voo")) })
        "zzz".forEach { tecla("$it") }
        assertTrue(esperar { a.findViewById<View>(R.id.buscaVazio).isShown })
        assertTrue(textos(a.window.decorView).contains("Nada encontrado"))
    }

    @Test
    fun minhaListaReuneOsTresTiposAbreERemove() {
        // Clears every favourite these kinds could hold, so only the four set next remain.
        for ((k, ids) in mapOf("vod" to listOf("m1", "m2", "m3", "m4", "m5"), "series" to listOf("s1", "s2"), "live" to listOf("c1", "c2", "c3", "c4", "c5", "c6")))
            ids.forEach { Api.setFav(k, it, false) }
        // One favourite of each kind plus c7; only three cards appear.
        Api.setFav("vod", "m4", true); Api.setFav("series", "s2", true); Api.setFav("live", "c3", true); Api.setFav("live", "c7", true)
        val a = aba(R.id.navLista)
        val grade = rv(a, R.id.grade)
        assertTrue(esperar { grade.childCount == 3 })
        // Interleaved by kind, with the demo channel left out.
        assertEquals(listOf(listOf("Tudo por um Bolo", "FILME"), listOf("Plantão da Risada", "SÉRIE"), listOf("Jornal 24h", "CANAL")),
            (0..2).map { textos(item(grade, it)).filter { s -> s.length > 2 } })
        assertTrue(textos(a.window.decorView).contains("3 itens"))
        // Position 1 is the series card, so it opens the series detail screen.
        item(grade, 1).performClick()
        assertEquals(SeriesDetailActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // A long click removes the film from the list and clears its favourite.
        item(grade, 0).performLongClick()
        assertTrue(esperar { grade.adapter?.itemCount == 2 && textos(a.window.decorView).contains("2 itens") })
        assertFalse(Api.isFav("vod", "m4"))
    }

    /**
     * Sends digit c to box i of the PIN dialog; digit key codes are consecutive, so '4' becomes
     * KEYCODE_0 + 4, which is KEYCODE_4.
     */
    private fun pin(d: Dialog, digitos: String) {
        val caixas = d.findViewById<LinearLayout>(R.id.dlgPin)
        digitos.forEachIndexed { i, c ->
            caixas.getChildAt(i).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (c - '0')))
        }
        // The condition never holds, so this only lets the dialog handle the digits before the
        // caller reads its state.
        esperar(200) { false }
    }

    @Test
    fun contaMostraOAparelhoRenovaEPinDosPais() {
        // Starts with no saved PIN, no parents' preferences and adult content hidden.
        Tv.salvarPin(app, null); app.getSharedPreferences("pais", 0).edit().clear().commit(); Tv.adultoLiberado = false
        val a = aba(R.id.navAccount)
        val t = textos(a.window.decorView)
        // The failure message lists every text on screen.
        assertTrue(t.toString(), t.containsAll(listOf("Vencido", "Seu acesso venceu", Api.codigoAparelho(), "Conteúdo adulto: oculto", "Criar PIN dos pais")))
        // The footer names the app's version.
        assertTrue(t.toString(), t.any { it.startsWith("Zenit 1.0 ") })
        a.findViewById<View>(R.id.btnRenew).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, i.component!!.className)
        assertTrue(i.getBooleanExtra("renew", false))

        // Showing adult content creates the PIN first: chosen, then confirmed.
        a.findViewById<View>(R.id.btnAdulto).performClick()
        // The first dialog chooses the PIN; the second, now the latest, confirms it.
        pin(ShadowDialog.getLatestDialog(), "1234")
        pin(ShadowDialog.getLatestDialog(), "1234")
        assertTrue(Tv.adultoLiberado)
        assertTrue(esperar { textos(a.window.decorView).contains("Conteúdo adulto: visível") })
        // Hiding adult content again asks for no PIN.
        a.findViewById<View>(R.id.btnAdulto).performClick()
        assertFalse(Tv.adultoLiberado)

        // A wrong PIN is refused; the fifth wrong one locks, and then even the right one waits.
        a.findViewById<View>(R.id.btnAdulto).performClick()
        val d = ShadowDialog.getLatestDialog()
        val erro = d.findViewById<TextView>(R.id.dlgErro)
        pin(d, "9999")
        assertEquals("PIN incorreto. Tente de novo.", erro.text)
        // Together with the first wrong try, this makes five, which triggers the 30-second lock.
        repeat(4) { pin(d, "9999") }
        assertEquals("PIN incorreto. Muitas tentativas: espere 30 s.", erro.text)
        // While locked, even the correct PIN is refused, and adult content stays hidden.
        pin(d, "1234")
        assertTrue(erro.text.toString(), erro.text.startsWith("Muitas tentativas. Tente de novo em"))
        assertFalse(Tv.adultoLiberado)
        d.dismiss()

        // Diagnóstico shows the device, network and engine figures.
        a.findViewById<View>(R.id.btnDiag).performClick()
        val diag = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dlgMsg)
        // The peers figure comes in later, so the test waits for it before checking the other
        // lines.
        assertTrue(esperar { diag.text.contains("% vindo de peers") })
        assertTrue(diag.text.toString(), diag.text.contains("P2P          hybrid") && diag.text.contains("Trancos"))
    }
}
