/*
 * Exercises the Api object against the stub server, with Stub.use and Api.iniciar run before each
 * test so every case starts from a configured client. The cases cover device login and heartbeat,
 * catalogue listing and detail parsing, the save, read and clear cycle of playback progress, and
 * how errorText turns either a server error body or an IOException into user text. Expected values
 * come from the stub's data, so changing that data means changing these assertions.
 */
package com.zendevio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Stub.use runs first so Config.baseUrl already points at the stub when Api.iniciar runs.
     */
    @Before fun setUp() { Stub.use(); Api.iniciar(RuntimeEnvironment.getApplication()) }

    @Test
    fun loginDoAparelhoTrazEstadoESessao() {
        // The stub reports this device as expired, but with payment enabled at 1990 cents, and the
        // login leaves a non-empty sessionId for later calls.
        val st = Api.device("ab12cd34ef56ab78", "Robolectric")
        assertEquals("expired", st.state)
        assertTrue(st.payEnabled)
        assertEquals(1990, st.payPriceCents)
        assertTrue(Api.sessionId!!.isNotEmpty())
        // The 12-digit device code is shown in blocks of four.
        assertTrue(Api.codigoAparelho(), Api.codigoAparelho().matches(Regex("\\d{4} \\d{4} \\d{4}")))
        // heartbeat goes out on that same session and returns the same state string.
        assertEquals("expired", Api.heartbeat())
    }

    @Test
    fun catalogoTrazOsCamposDoArquivoDeDados() {
        // Only two items come back while total reports five, so total counts the whole listing,
        // not just the page.
        val g = Api.grade("vod", null, "az", 0, 2)
        assertEquals(5, g.total)
        assertEquals(listOf("Margens do Rio", "Noite Sem Fim"), g.items.map { it.title })
        assertEquals("2025 · FHD", g.items[1].sub)
        val d = Api.vodDetail("m1")
        assertEquals(listOf("Ação", "Aventura"), d.genres)
        assertEquals(112, d.runtimeMin)
        assertEquals(listOf("Ana Souza", "Diego Rocha", "Bruno Lima"), d.elenco.map { it.name })
        // No live channel whose name starts with Demo may show up in the list.
        assertTrue(Api.live(null, null).none { it.name.startsWith("Demo") })
        val s = Api.seriesDetail("s1")
        assertEquals(listOf(1, 2), s.seasons.map { it.first })
        // A search with no match gives empty lists, not an error.
        assertTrue(Api.vod(null, "zzzz").isEmpty())
        assertTrue(Api.buscarPessoas("zzzz").pessoas.isEmpty())
    }

    @Test
    fun progressoSalvoEVoltaDoServidor() {
        // 30 s of 100 s is well short of the end, so the entry is not finished and appears in
        // continuar.
        Api.saveProgress("vod", "m4", "Tudo por um Bolo", null, 30_000, 100_000)
        val p = Api.progress("vod", "m4")
        assertEquals(30_000, p.positionMs)
        assertFalse(p.finished)
        assertTrue(Api.continuar("vod").any { it.id == "m4" })
        // Clearing the progress removes the title from the continue list, so no progress is left
        // behind for later tests.
        Api.limparProgresso("vod", "m4")
        assertTrue(Api.continuar("vod").none { it.id == "m4" })
    }

    @Test
    fun errorTextMostraAMensagemDoCorpo() {
        // activate is expected to throw; the try keeps the exception so errorText can read the
        // server's message from it.
        val e = try { Api.activate("ab12cd34ef56ab78", "1234567812345678", "x"); null } catch (e: Exception) { e }
        assertEquals("Código inválido ou já utilizado.", Api.errorText(e!!))
        // A plain IOException carries no body, and errorText gives the no-connection text for it.
        assertEquals("Sem conexão com o servidor", Api.errorText(java.io.IOException("timeout")))
    }
}
