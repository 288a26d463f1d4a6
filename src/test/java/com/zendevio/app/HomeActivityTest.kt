package com.zendevio.app

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television")
class HomeActivityTest {
    @Before fun setUp() { Stub.use(); Api.sessionId = null }

    @Test
    fun homeMontaOHeroEAsLinhas() {
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val rows = a.findViewById<RecyclerView>(R.id.rows)
        val t = { textos(a.window.decorView) }
        // hero, live now, top 10 movies, a live category and recently added (2 series make no top 10)
        // The channel cards carry the programme on air (the stand-in's EPG for c1).
        val epg = listOf("Futebol ao Vivo", "Resenha Esportiva", "Gols da Rodada")
        assertTrue(t().toString(), esperar(15_000) { (rows.adapter?.itemCount ?: 0) >= 5 && t().any { it in epg } })
        desenhar(a.window.decorView, "home")
        assertTrue(t().containsAll(listOf("Início", "Ao vivo", "Filmes", "Séries", "Minha lista")))
        assertTrue(t().toString(), t().contains("Noite Sem Fim"))
    }
}
