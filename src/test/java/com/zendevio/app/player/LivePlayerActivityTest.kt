package com.zendevio.app.player

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.zendevio.app.Api
import com.zendevio.app.Config
import com.zendevio.app.Diag
import com.zendevio.app.R
import com.zendevio.app.Stub
import com.zendevio.app.esperar
import com.zendevio.app.quadrosComoNoAparelho
import com.zendevio.app.textos
import com.zendevio.app.p2p.P2PEngine
import java.time.Duration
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
class LivePlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    @Before fun setUp() { Stub.use(); Api.iniciar(app); Api.loadConfig() }

    private fun tecla(a: LivePlayerActivity, k: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k)); esperar(100) { false }
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k)); esperar(200) { false }
    }

    private val programas = mapOf("c1" to listOf("Futebol ao Vivo", "Resenha Esportiva", "Gols da Rodada"),
        "c2" to listOf("Vôlei: Final", "Basquete Brasil", "Boletim"))

    @Test
    fun primeiroCanalInfoListaFavoritoZapENumero() {
        Api.setFav("live", "c1", false)
        val i = Intent(app, LivePlayerActivity::class.java).putExtra("channelId", "c1").putExtra("channelName", "Esporte Total HD")
            .putExtra("category", "Todos os canais")
        // The window has the focus, as a TV app's does.
        val c = Robolectric.buildActivity(LivePlayerActivity::class.java, i).setup().windowFocusChanged(true)
        val a = c.get()
        val nome = a.findViewById<TextView>(R.id.infoNome)
        // The first channel plays through the engine, and the overlay names it with the programme on air.
        assertTrue(esperar { P2PEngine.isRunning && Diag.channel == "c1" })
        assertEquals("Esporte Total", nome.text)
        // Opening a channel shows its info for a moment; OK hides it and shows it again.
        val info = a.findViewById<View>(R.id.info)
        assertTrue(esperar { info.isShown && programas["c1"]!!.any { p -> a.findViewById<TextView>(R.id.infoAgora).text.startsWith(p) } })
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(!info.isShown)
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(info.isShown)
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // The engine's local playlist and segments are read as a live stream: the player gets ready.
        val pl = a.findViewById<PlayerView>(R.id.player).player!!
        assertTrue(esperar { pl.playbackState == Player.STATE_READY })

        // ‹ opens the channel list: six channels (the demo one is left out), numbered.
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT)
        val canais = a.findViewById<RecyclerView>(R.id.chList)
        assertTrue("${a.findViewById<View>(R.id.lista).isShown} ${canais.adapter?.itemCount} estado=${a.findViewById<TextView>(R.id.estado).text} cats=${a.findViewById<RecyclerView>(R.id.catList).adapter?.itemCount} hdr=${a.findViewById<TextView>(R.id.chHeader).text}", esperar(10_000) { a.findViewById<View>(R.id.lista).isShown && canais.adapter?.itemCount == 6 })
        assertTrue(esperar { canais.findViewHolderForAdapterPosition(1) != null })
        val linha = canais.findViewHolderForAdapterPosition(1)!!.itemView
        assertTrue(textos(linha).toString(), textos(linha).containsAll(listOf("2", "Arena", "FHD")))
        // Touching outside the panel closes it (Back from the channels would leave the player).
        a.findViewById<View>(R.id.listaScrim).performClick()
        assertTrue(!a.findViewById<View>(R.id.lista).isShown)
        // F marks the playing channel as favourite on the server.
        tecla(a, KeyEvent.KEYCODE_F)
        assertTrue(esperar { Api.isFav("live", "c1") })

        // ↑ zaps to the next number; a typed number opens its channel, an unknown one says so.
        tecla(a, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(esperar { Diag.channel == "c2" && nome.text == "Arena" })
        // A channel whose link can't be had is opened again once the server answers, not the last one.
        Config.baseUrl = "${Stub.base}/fora"
        tecla(a, KeyEvent.KEYCODE_4)
        assertTrue(esperar { a.findViewById<TextView>(R.id.estado).text == "Não foi possível abrir o canal. Tentando de novo…" })
        Stub.use()
        assertTrue(esperar { Diag.channel == "c4" })
        assertEquals("Notícias Agora", nome.text)
        tecla(a, KeyEvent.KEYCODE_9)
        assertTrue(esperar { a.findViewById<TextView>(R.id.numDigitado).text == "Canal 9 indisponível" })
        assertEquals("c4", Diag.channel)

        // The guide lists the channels with their programmes, also when it was closed before they came.
        val guia = a.findViewById<View>(R.id.guia)
        a.findViewById<View>(R.id.btnGuia).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(!guia.isShown)
        a.findViewById<View>(R.id.btnGuia).performClick()
        assertTrue(esperar { guia.isShown && textos(guia).containsAll(listOf("Esporte Total", "Jornal 24h")) && textos(guia).any { it in programas["c2"]!! } })
        tecla(a, KeyEvent.KEYCODE_BACK)

        // A channel whose origin fails is retried, and after four tries the screen says so.
        Stub.call("POST", "/_test/offline", """{"id":"c6","off":true}""")
        tecla(a, KeyEvent.KEYCODE_6)
        assertTrue(esperar(20_000) { a.findViewById<TextView>(R.id.estado).let { it.isShown && it.text == "Canal sem sinal. Tentando de novo…" } })
        Stub.call("POST", "/_test/offline", """{"id":"c6","off":false}""")
        // Leaving the player ends the engine's session.
        c.pause().stop().destroy()
        assertTrue(!P2PEngine.isRunning)
    }
}
