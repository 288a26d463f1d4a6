package com.zendevio.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendevio.app.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetalheTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { Stub.use(); Api.iniciar(app); quadrosComoNoAparelho() }

    private fun <T : android.app.Activity> abrir(c: Class<T>, id: String) =
        Robolectric.buildActivity(c, Intent(app, c).putExtra("id", id)).setup().get()

    private fun clicar(rv: RecyclerView, i: Int) {
        esperar { rv.findViewHolderForAdapterPosition(i) != null }
        rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    @Test
    fun filmeMostraAFichaTocaDeOndeParouEFavorita() {
        Api.saveProgress("vod", "m1", "O Último Voo", null, 600_000, 6_720_000)
        if (Api.isFav("vod", "m1")) Api.setFav("vod", "m1", false)
        val a = abrir(VodDetailActivity::class.java, "m1")
        val titulo = a.findViewById<TextView>(R.id.detTitulo)
        assertTrue(esperar { titulo.text == "O Último Voo" })
        val t = { textos(a.window.decorView) }
        assertTrue(t().toString(), esperar { t().containsAll(listOf("FILME · Ação", "2019", "★ 7,8", "1 h 52", "Ação", "Aventura", "14",
            "Um piloto aposentado volta à ativa para um último resgate.", "Ana Souza", "Marta", "Bruno Lima", "Direção")) })
        assertEquals("Continuar de 10 min", a.findViewById<Button>(R.id.btnPlay).text)
        // The collection row lists the other film of the saga.
        assertTrue(esperar { t().contains("Faz parte de: O Último Voo: a coleção") })
        assertEquals(1, a.findViewById<RecyclerView>(R.id.dColecao).adapter?.itemCount)

        a.findViewById<View>(R.id.btnFav).performClick()
        assertTrue(esperar { a.findViewById<Button>(R.id.btnFav).text == "✓ Na Minha lista" })
        assertTrue(Api.isFav("vod", "m1"))

        a.findViewById<View>(R.id.btnPlay).performClick()
        assertTrue(esperar { shadowOf(a).peekNextStartedActivity() != null })
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        assertTrue(i.getStringExtra("url")!!.contains("/vod/m1.wav"))
        assertEquals(600_000L, i.getLongExtra("resumeMs", -1))
        assertEquals("vod", i.getStringExtra("pkind"))
    }

    @Test
    fun serieListaTemporadasEpisodiosETocaComOProximo() {
        val a = abrir(SeriesDetailActivity::class.java, "s1")
        val eps = a.findViewById<RecyclerView>(R.id.epList)
        assertTrue(esperar { eps.adapter?.itemCount == 3 })
        assertEquals(2, a.findViewById<RecyclerView>(R.id.sSeasons).adapter!!.itemCount)
        assertTrue(esperar { textos(a.window.decorView).containsAll(listOf("Piloto", "A família chega ao bairro.", "E1", "45 min")) })

        clicar(eps, 1)
        var i = shadowOf(a).nextStartedActivity
        assertEquals("series", i.getStringExtra("pkind"))
        assertEquals(1, i.getIntExtra("season", -1)); assertEquals(2, i.getIntExtra("episode", -1))
        assertTrue(i.getStringExtra("url")!!.contains("/vod/s1-s1e2.wav"))
        assertTrue(i.getStringExtra("nextUrl")!!.contains("/vod/s1-s1e3.wav"))
        assertEquals(3, i.getIntExtra("nextEpisode", -1))

        // Season 2's last episode has no next one.
        clicar(a.findViewById(R.id.sSeasons), 1)
        assertTrue(esperar { eps.adapter?.itemCount == 2 })
        clicar(eps, 1)
        i = shadowOf(a).nextStartedActivity
        assertEquals(2, i.getIntExtra("season", -1))
        assertNull(i.getStringExtra("nextUrl"))
    }

    @Test
    fun idDesconhecidoMostraOErro() {
        val a = abrir(VodDetailActivity::class.java, "nada")
        val aviso = a.findViewById<TextView>(R.id.detAviso)
        assertTrue(esperar { aviso.visibility == View.VISIBLE })
        assertTrue(aviso.text.toString(), aviso.text.contains("Não encontrado"))
        assertFalse(a.isFinishing)
    }
}
