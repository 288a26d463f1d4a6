/*
 * Follows a cast member from a movie detail to the person page, and from there out to another
 * title. The detail starts PessoaActivity for a result, with request code 77 and the person's
 * numeric id. The person page lists films and series from the catalogue, shows the biography in a
 * dialog, and opens a title's detail. Sending ABRIU_TITULO back to the detail makes the detail
 * finish.
 */
package com.zendevio.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television")
class PessoaActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { Stub.use(); Api.iniciar(app); quadrosComoNoAparelho() }

    @Test
    fun doElencoParaAPessoaEDelaParaUmTitulo() {
        val ficha = Robolectric.buildActivity(VodDetailActivity::class.java, Intent(app, VodDetailActivity::class.java).putExtra("id", "m1")).setup().get()
        val elenco = ficha.findViewById<RecyclerView>(R.id.dElenco)
        // The first cast card is Ana Souza, whose person id is 101.
        assertTrue(esperar { elenco.findViewHolderForAdapterPosition(0) != null })
        elenco.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Reading the Intent as started for a result exposes the request code along with the
        // Intent.
        val pedido = shadowOf(ficha).nextStartedActivityForResult
        assertEquals(77, pedido.requestCode)
        assertEquals(101, pedido.intent.getIntExtra("id", 0))

        // The person page is built from the very Intent the detail sent.
        val p = Robolectric.buildActivity(PessoaActivity::class.java, pedido.intent).setup().get()
        val filmes = p.findViewById<RecyclerView>(R.id.peFilmes)
        // Three films plus the one series checked below make the "4 títulos" count.
        assertTrue(esperar { filmes.adapter?.itemCount == 3 })
        val t = textos(p.window.decorView)
        assertTrue(t.toString(), t.containsAll(listOf("Ana Souza", "Ator", "4 títulos no seu catálogo", "Ler biografia", "Filmes", "Séries")))
        // Birth date and place share one text, so only its two ends are checked.
        assertTrue(t.any { it.startsWith("Nascimento: 1 de maio de 1980") && it.endsWith("São Paulo, Brasil") })
        assertEquals(1, p.findViewById<RecyclerView>(R.id.peSeries).adapter!!.itemCount)
        p.findViewById<View>(R.id.peLer).performClick()
        // The biography opens in a dialog, whose message begins with the bio text; the dialog is
        // dismissed before the test goes on.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dlgMsg).text.startsWith("Atriz paulista"))
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss()

        assertTrue(esperar { filmes.findViewHolderForAdapterPosition(2) != null })
        // The caption is "year · role".
        assertTrue(textos(filmes.findViewHolderForAdapterPosition(2)!!.itemView).contains("2021 · como Helena"))
        // The click goes to the parent of the card image, the view that takes the tap.
        filmes.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.cardImg).let { it.parent as View }.performClick()
        val abriu = shadowOf(p).nextStartedActivity
        assertEquals(VodDetailActivity::class.java.name, abriu.component!!.className)
        assertEquals("m3", abriu.getStringExtra("id"))
        // Opened from a detail, the person page answers 77 and the detail closes with it.
        shadowOf(ficha).receiveResult(pedido.intent, PessoaActivity.ABRIU_TITULO, null)
        // Only the result code matters here; the detail finishes on it.
        assertTrue(ficha.isFinishing)
    }
}
