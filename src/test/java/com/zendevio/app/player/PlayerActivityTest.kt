/*
 * Drives PlayerActivity under Robolectric against the Stub server to check VOD playback end to
 * end. Each test builds an Intent with the extras the activity reads (kind, pid, url, pkind,
 * title, resumeMs, and for series the season, episode and next-episode extras), runs the activity,
 * waits with esperar until the PlayerView holds a player, then presses keys or clicks views. It
 * then checks the player, the overlays, P2PEngine's VOD state and what Api reads back from the
 * server. setUp must run first so that Api points at the stub, has its config and has a device
 * registered before any play URL or progress call is made.
 */
package com.zendevio.app.player

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.zendevio.app.Api
import com.zendevio.app.R
import com.zendevio.app.Stub
import com.zendevio.app.esperar
import com.zendevio.app.quadrosComoNoAparelho
import com.zendevio.app.p2p.P2PEngine
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    @Before fun setUp() {
        Stub.use(); Api.iniciar(app); Api.loadConfig(); quadrosComoNoAparelho()
        // sessionId is set to null here so that each test starts without a session.
        Api.device(com.zendevio.app.ActivationActivity.deviceKey(app), "Robolectric"); Api.sessionId = null
    }

    /**
     * The url extra comes from Api.playUrl for the same id, and resumeMs is the position, in
     * milliseconds, that playback should start from.
     */
    private fun filme(id: String, titulo: String, desde: Long) = Intent(app, PlayerActivity::class.java).putExtra("kind", "vod")
        .putExtra("pid", id).putExtra("url", Api.playUrl("vod", id)).putExtra("pkind", "vod").putExtra("title", titulo).putExtra("resumeMs", desde)

    /** A press as a person makes it: down, the controller settles, up. */
    private fun tecla(a: PlayerActivity, k: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k))
        val pv = a.findViewById<PlayerView>(R.id.playerView)
        // A condition that is never true makes esperar simply let its time pass, giving the
        // controller 150 ms to react to the down event.
        esperar(150) { false }
        // Back is skipped because it hides the controller, so waiting for it to be fully visible
        // would only use up the 2 s.
        if (k != KeyEvent.KEYCODE_BACK) esperar(2000) { pv.isControllerFullyVisible }
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k))
    }

    @Test
    fun filmePeloMotorComCortinaERetomada() {
        val c = Robolectric.buildActivity(PlayerActivity::class.java, filme("m4", "Tudo por um Bolo", 5_000)).setup()
        val a = c.get()
        assertEquals("Tudo por um Bolo", a.findViewById<TextView>(R.id.abrindoTitulo).text)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.abrindo).visibility)
        val pv = a.findViewById<PlayerView>(R.id.playerView)
        assertTrue(esperar { pv.player != null })
        // The WAV isn't HLS: the engine serves it from 127.0.0.1, starting at the saved position.
        assertTrue(P2PEngine.vodActive)
        assertTrue(pv.player!!.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith("http://127.0.0.1:"))
        // The player starts exactly at the 5 000 ms passed as resumeMs.
        assertEquals(5_000L, pv.player!!.currentPosition)
        assertEquals(P2PEngine.vodItem, P2PEngine.probeCached(Api.playUrl("vod", "m4"))!!.item)
    }

    @Test
    fun controlePorNiveisPulosQueCrescemESalvaAoSair() {
        val c = Robolectric.buildActivity(PlayerActivity::class.java, filme("m1", "O Último Voo", 20_000)).setup()
        val a = c.get()
        val pv = a.findViewById<PlayerView>(R.id.playerView)
        assertTrue(esperar { pv.player != null })
        tecla(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        val p = pv.player!!
        // The first play/pause press pauses playback, so the position stays fixed and the seek
        // checks below can expect exact numbers.
        assertFalse(p.playWhenReady)
        assertTrue(esperar { p.playbackState == Player.STATE_READY })
        val foco = { a.window.decorView.findFocus()?.id }
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(R.id.exo_progress, foco())
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(R.id.exo_play_pause, foco())
        tecla(a, KeyEvent.KEYCODE_DPAD_UP); tecla(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(R.id.plVoltar, foco())
        // Back hides the controller rather than leaving.
        tecla(a, KeyEvent.KEYCODE_BACK)
        assertFalse(a.isFinishing)
        // Holding → seeks 10 s six times, then 30 s.
        for (r in 0..6) a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, r))
        assertEquals(110_000L, p.currentPosition)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        // After the up event a new press starts with a repeat count of 0, so ← steps back only 10
        // s: 110 000 becomes 100 000.
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(100_000L, p.currentPosition)
        c.pause().stop()
        // Stopping the activity is what sends the position to the server; Api.progress reads back
        // the 100 000 ms it was left at.
        assertTrue(esperar { Api.progress("vod", "m1").positionMs == 100_000L })
    }

    @Test
    fun proximoEpisodioApareceNosUltimos20sEAbreOSeguinteQueSegueComOMotor() {
        // d holds the episodes of the first season; d[0] is the one that plays and d[1] is passed
        // as the next episode.
        val d = Api.seriesDetail("s2").seasons[0].second
        val i = Intent(app, PlayerActivity::class.java).putExtra("kind", "vod").putExtra("pid", "s2").putExtra("url", d[0].playUrl)
            .putExtra("pkind", "series").putExtra("title", "Plantão da Risada").putExtra("season", 1).putExtra("episode", 1)
            .putExtra("resumeMs", 100_000L).putExtra("epTitle", "Primeiro Dia")
            .putExtra("nextUrl", d[1].playUrl).putExtra("nextSeason", 1).putExtra("nextEpisode", 2)
        val c = Robolectric.buildActivity(PlayerActivity::class.java, i).setup()
        val a = c.get()
        assertEquals("Temporada 1 · Episódio 1 · Primeiro Dia", a.findViewById<TextView>(R.id.subtituloPlayer).text)
        val pv = a.findViewById<PlayerView>(R.id.playerView)
        assertTrue(esperar { pv.player != null })
        tecla(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(esperar { a.findViewById<View>(R.id.proximo).visibility == View.VISIBLE })
        assertEquals("Próximo episódio em 20 s", a.findViewById<TextView>(R.id.proximoEyebrow).text)
        assertEquals("Temporada 1 · Episódio 2", a.findViewById<TextView>(R.id.proximoTitulo).text)
        a.findViewById<View>(R.id.proximoBotao).performClick()
        // nextStartedActivity is the Intent the click started, so its extras show what the next
        // player will receive.
        val n = shadowOf(a).nextStartedActivity
        assertEquals(d[1].playUrl, n.getStringExtra("url"))
        assertEquals(2, n.getIntExtra("episode", -1))
        // The next episode starts at 0 rather than carrying over this episode's resumeMs.
        assertEquals(0L, n.getLongExtra("resumeMs", -1))
        assertTrue(a.isFinishing)
        // The next episode comes up on the engine; only then does Android stop this player.
        val pv2 = Robolectric.buildActivity(PlayerActivity::class.java, n).setup().get().findViewById<PlayerView>(R.id.playerView)
        assertTrue(esperar { pv2.player != null })
        val item2 = P2PEngine.probeCached(d[1].playUrl)!!.item
        assertEquals(item2, P2PEngine.vodItem)
        c.pause().stop()
        // It seeks ahead and plays, served by the engine that is still running.
        val p2 = pv2.player!!
        p2.seekTo(90_000)
        assertTrue(esperar(20_000) { p2.isPlaying && p2.currentPosition > 90_000 })
        assertTrue(P2PEngine.vodActive)
        assertEquals(item2, P2PEngine.vodItem)
    }

    @Test
    fun arquivoQueNaoAbreTentaDuasVezesEMostraOCard() {
        // The report count is taken before the test so that the later check needs a new report
        // from this run, not one left by an earlier test.
        val diag = JSONObject(Stub.call("GET", "/_test/diag")).getInt("count")
        // Leaving touch mode lets views take focus as they do with a remote, which the focus check
        // on erroBotao1 relies on.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // This replaces the url extra set by filme, pointing the player at an address the test
        // expects not to open.
        val i = filme("m3", "Margens do Rio", 0).putExtra("url", "${Stub.base}/nada/m3.wav?e=1")
        val c = Robolectric.buildActivity(PlayerActivity::class.java, i).setup()
        val a = c.get()
        val card = a.findViewById<View>(R.id.erroCard)
        // The 15 s allows for both tries to fail before the card shows.
        assertTrue(esperar(15_000) { card.visibility == View.VISIBLE })
        assertEquals("Este vídeo não abriu agora.", a.findViewById<TextView>(R.id.erroTexto).text)
        assertEquals("Tentar de novo", a.findViewById<TextView>(R.id.erroBotao1).text)
        // Once the controller PlayerView showed for the error has hidden, OK on the remote still retries.
        assertTrue(esperar(3_000) { !a.findViewById<PlayerView>(R.id.playerView).isControllerFullyVisible })
        esperar(1_000) { false }
        assertEquals(R.id.erroBotao1, a.window.decorView.findFocus()?.id)
        // The key goes straight to the activity rather than through tecla, which would wait for
        // the controller to show.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        // OK hides the card at once; it comes back after the retry fails again.
        assertEquals(View.GONE, card.visibility)
        assertTrue(esperar(15_000) { card.visibility == View.VISIBLE })
        a.findViewById<View>(R.id.erroBotao2).performClick()
        assertTrue(a.isFinishing)
        // Leaving the player posts the diagnostics report, with the engine's part.
        c.pause().stop()
        assertTrue(esperar { JSONObject(Stub.call("GET", "/_test/diag")).getInt("count") > diag })
        val r = JSONObject(Stub.call("GET", "/_test/diag")).getJSONObject("last")
        assertTrue(r.toString(), r.has("p2p") && r.getInt("playerErrors") >= 1)
    }
}
