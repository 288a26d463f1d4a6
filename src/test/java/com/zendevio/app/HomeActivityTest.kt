package com.zendevio.app

import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television")
class HomeActivityTest {
    @Before fun setUp() { Stub.use(); Api.sessionId = null; Api.saveProgress("vod", "m3", "Margens do Rio", null, 60_000, 5_880_000) }

    @Test
    fun homeMontaHeroLinhasETocaOuAbre() {
        if (Api.isFav("vod", "m5")) Api.setFav("vod", "m5", false)
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val rows = a.findViewById<RecyclerView>(R.id.rows)
        val t = { textos(a.window.decorView) }
        // The channel cards carry the programme on air (the stand-in's EPG for c1).
        val epg = listOf("Futebol ao Vivo", "Resenha Esportiva", "Gols da Rodada")
        // hero, continue watching, live now, top 10 movies, a live category and recently added (2 series make no top 10)
        assertTrue(t().toString(), esperar(15_000) { (rows.adapter?.itemCount ?: 0) >= 6 && t().any { it in epg } })
        desenhar(a.window.decorView, "home")
        assertTrue(t().containsAll(listOf("Início", "Ao vivo", "Filmes", "Séries", "Minha lista", "Noite Sem Fim", "Continuar assistindo")))
        assertEquals(3, a.findViewById<LinearLayout>(R.id.heroDots).childCount)

        // "Minha lista" on the hero toggles the slide's title on the server.
        val lista = a.findViewById<Button>(R.id.heroList)
        lista.performClick()
        assertTrue(esperar { Api.isFav("vod", "m5") })

        // The hero's play opens the title's detail; a continue-watching card plays it.
        a.findViewById<Button>(R.id.heroPlay).performClick()
        val det = shadowOf(a).nextStartedActivity
        assertEquals(VodDetailActivity::class.java.name, det.component!!.className)
        assertEquals("m5", det.getStringExtra("id"))
        val cont = (0 until rows.childCount).map { rows.getChildAt(it) }.firstNotNullOf { v ->
            v.findViewById<RecyclerView>(R.id.rowList)?.takeIf { (v.findViewById<android.widget.TextView>(R.id.rowTitle).text == "Continuar assistindo") } }
        cont.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(esperar { shadowOf(a).peekNextStartedActivity() != null })
        val play = shadowOf(a).nextStartedActivity
        assertEquals(com.zendevio.app.player.PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(60_000L, play.getLongExtra("resumeMs", -1))

        // Every 2 minutes the heartbeat asks the server; an expired device goes to activation.
        Api.sessionId = "sess-teste"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertTrue(esperar { shadowOf(a).peekNextStartedActivity() != null })
        assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
