/*
 * Drives the movie and series detail screens against the stub server, with frames timed as on a
 * device. Each test builds an Activity with an "id" extra and uses esperar to wait for background
 * loads to fill the views. It then clicks or sends remote keys and checks the Intent handed to
 * PlayerActivity. Progress and favourites live on the server, so tests reset or seed them first
 * instead of relying on test order.
 */
package com.zendevio.app

import android.content.Intent
import android.view.KeyEvent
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

    /**
     * quadrosComoNoAparelho pauses the choreographer with 16 ms frames, so screens that re-post
     * frame callbacks advance only as the looper's clock does.
     */
    @Before fun setUp() { Stub.use(); Api.iniciar(app); quadrosComoNoAparelho() }

    /**
     * The detail screens read the title to load from the "id" extra.
     */
    private fun <T : android.app.Activity> abrir(c: Class<T>, id: String) =
        Robolectric.buildActivity(c, Intent(app, c).putExtra("id", id)).setup().get()

    private fun clicar(rv: RecyclerView, i: Int) {
        // A holder exists only after the adapter is filled and laid out, so the test waits for it
        // before clicking.
        esperar { rv.findViewHolderForAdapterPosition(i) != null }
        rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    @Test
    fun filmeMostraAFichaTocaDeOndeParouEFavorita() {
        // 600 000 of 6 720 000 ms is 10 minutes into a 112-minute film, which the play button
        // shows as "Continuar de 10 min" and passes on as resumeMs.
        Api.saveProgress("vod", "m1", "O Último Voo", null, 600_000, 6_720_000)
        // Favourite state persists on the server between tests, so it is cleared before the button
        // is toggled.
        if (Api.isFav("vod", "m1")) Api.setFav("vod", "m1", false)
        val a = abrir(VodDetailActivity::class.java, "m1")
        val titulo = a.findViewById<TextView>(R.id.detTitulo)
        assertTrue(esperar { titulo.text == "O Último Voo" })
        val t = { textos(a.window.decorView) }
        // A runtime of 112 min renders as "1 h 52"; on failure, the message lists every text on
        // screen.
        assertTrue(t().toString(), esperar { t().containsAll(listOf("FILME · Ação", "2019", "★ 7,8", "1 h 52", "Ação", "Aventura", "14",
            "Um piloto aposentado volta à ativa para um último resgate.", "Ana Souza", "Marta", "Bruno Lima", "Direção")) })
        assertEquals("Continuar de 10 min", a.findViewById<Button>(R.id.btnPlay).text)
        // The collection row lists the other film of the saga.
        assertTrue(esperar { t().contains("Faz parte de: O Último Voo: a coleção") })
        assertEquals(1, a.findViewById<RecyclerView>(R.id.dColecao).adapter?.itemCount)

        // The server update runs in the background, so the test waits for the label and then asks
        // the server.
        a.findViewById<View>(R.id.btnFav).performClick()
        assertTrue(esperar { a.findViewById<Button>(R.id.btnFav).text == "✓ Na Minha lista" })
        assertTrue(Api.isFav("vod", "m1"))

        a.findViewById<View>(R.id.btnPlay).performClick()
        // Play may start the player only after a background step, so the test waits for the
        // Intent.
        assertTrue(esperar { shadowOf(a).peekNextStartedActivity() != null })
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        // The player gets the stub's vod URL, the saved 600 000 ms, and the kind used when saving
        // progress.
        assertTrue(i.getStringExtra("url")!!.contains("/vod/m1.wav"))
        assertEquals(600_000L, i.getLongExtra("resumeMs", -1))
        assertEquals("vod", i.getStringExtra("pkind"))
    }

    @Test
    fun serieListaTemporadasEpisodiosETocaComOProximo() {
        val a = abrir(SeriesDetailActivity::class.java, "s1")
        val eps = a.findViewById<RecyclerView>(R.id.epList)
        // Season 1 opens first with three episodes, and there are two season chips.
        assertTrue(esperar { eps.adapter?.itemCount == 3 })
        assertEquals(2, a.findViewById<RecyclerView>(R.id.sSeasons).adapter!!.itemCount)
        assertTrue(esperar { textos(a.window.decorView).containsAll(listOf("Piloto", "A família chega ao bairro.", "E1", "45 min")) })

        // Position 1 is S1E2; the Intent also carries S1E3's URL and number as the next episode.
        clicar(eps, 1)
        var i = shadowOf(a).nextStartedActivity
        assertEquals("series", i.getStringExtra("pkind"))
        assertEquals(1, i.getIntExtra("season", -1)); assertEquals(2, i.getIntExtra("episode", -1))
        assertTrue(i.getStringExtra("url")!!.contains("/vod/s1-s1e2.wav"))
        assertTrue(i.getStringExtra("nextUrl")!!.contains("/vod/s1-s1e3.wav"))
        assertEquals(3, i.getIntExtra("nextEpisode", -1))

        // Season 2's last episode has no next one.
        clicar(a.findViewById(R.id.sSeasons), 1)
        // Season 2 has two episodes, and position 1 is its last.
        assertTrue(esperar { eps.adapter?.itemCount == 2 })
        clicar(eps, 1)
        i = shadowOf(a).nextStartedActivity
        assertEquals(2, i.getIntExtra("season", -1))
        assertNull(i.getStringExtra("nextUrl"))
    }

    @Test
    fun serieComOControleRetomaDoServidorAndaPelasTemporadasEVoltaDoPlayer() {
        // Only the server holds this position: nothing of s1 was played on this device.
        Stub.call("PUT", "/me/progress", """{"kind":"series","id":"s1","title":"","positionMs":40000,"durationMs":120000,"season":2,"episode":1}""")
        // The controller is kept so the test can later pause, stop, restart and resume the same
        // Activity.
        val c = Robolectric.buildActivity(SeriesDetailActivity::class.java, Intent(app, SeriesDetailActivity::class.java).putExtra("id", "s1")).setup()
        val a = c.get()
        // The label comes from the S2E1 position saved only on the server, and btnInicio is shown
        // as well.
        assertTrue(esperar { a.findViewById<Button>(R.id.btnPlay).text == "Continuar T2:E1" })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnInicio).visibility)
        val chips = a.findViewById<RecyclerView>(R.id.sSeasons)
        val eps = a.findViewById<RecyclerView>(R.id.epList)
        // The adapter position of the focused item, if it sits in [rv].
        val foco = { rv: RecyclerView -> a.window.decorView.findFocus()?.takeIf { it.parent === rv }?.let { rv.getChildAdapterPosition(it) } }
        // Down past the cast row onto season 1's chip, then right along the chips to season 2: the focus stays there.
        a.findViewById<View>(R.id.btnPlay).requestFocus()
        // Up to three DOWN presses, stopping once a chip holds focus, so the test does not depend
        // on how many rows sit between play and the chips.
        repeat(3) { if (foco(chips) == null) controle(a, KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals(0, foco(chips))
        // Focus on season 1's chip loads its three episodes.
        assertTrue(esperar { eps.adapter?.itemCount == 3 })
        controle(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1, foco(chips))
        assertTrue(esperar { eps.adapter?.itemCount == 2 })
        assertEquals("Temporada 2 · 2 episódios", a.findViewById<TextView>(R.id.sEpCab).text)
        // Half a second of looper time with frames running; the check after it shows that no late
        // callback pulls focus off season 2.
        esperar(500) { false }
        assertEquals(1, foco(chips))

        // Down into the episodes; OK plays S2E1 from the server's position.
        controle(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, foco(eps))
        // CENTER on the first episode plays S2E1 from the server's 40 000 ms, not from zero.
        controle(a, KeyEvent.KEYCODE_DPAD_CENTER)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(2, i.getIntExtra("season", -1)); assertEquals(1, i.getIntExtra("episode", -1))
        assertEquals(40_000L, i.getLongExtra("resumeMs", -1))

        // The player saves the episode as watched; back on the page, the row says so and keeps the focus.
        c.pause().stop()
        Api.lembrarProgresso("series", "s1", 118_000, 120_000, 2, 1)
        // restart and resume must refresh the rows without finishing the page or moving focus off
        // the first episode.
        c.restart().resume()
        val estado = { eps.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.epState)?.text }
        assertTrue(esperar { estado() == "Assistido" })
        assertFalse(a.isFinishing)
        assertEquals(0, foco(eps))
    }

    @Test
    fun idDesconhecidoMostraOErro() {
        // An id the stub does not know makes the load fail; the page stays open and shows the
        // error in detAviso.
        val a = abrir(VodDetailActivity::class.java, "nada")
        val aviso = a.findViewById<TextView>(R.id.detAviso)
        assertTrue(esperar { aviso.visibility == View.VISIBLE })
        assertTrue(aviso.text.toString(), aviso.text.contains("Não encontrado"))
        // The error stands alone, with no synopsis placeholder above it.
        assertFalse(textos(a.window.decorView).toString(), textos(a.window.decorView).any { it.startsWith("Sem sinopse") })
        assertFalse(a.isFinishing)
    }
}
