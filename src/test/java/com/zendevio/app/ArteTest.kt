/*
 * Checks Arte's pure helpers. gradiente must give the same colours for the same seed text and more
 * than one distinct pair across seven seeds, while ano and iniciais pull a year and two initials
 * out of raw titles.
 */
package com.zendevio.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArteTest {
    @Test
    fun gradienteEstavelPorSeed() {
        assertArrayEquals(Arte.gradiente("Cidade Alta").colors, Arte.gradiente("Cidade Alta").colors)
        // Different seeds spread over the pairs.
        assertEquals(true, listOf("a", "b", "c", "d", "e", "f", "g").map { Arte.gradiente(it).colors!!.toList() }.toSet().size > 1)
    }

    @Test
    fun anoEIniciais() {
        assertEquals("2019", Arte.ano("Filme (2019)"))
        assertNull(Arte.ano("Filme sem ano"))
        // A bare number outside parentheses gives no year.
        assertNull(Arte.ano("Canal 12345"))
        // Tags such as FHD or [4K] are skipped, as are short words like "de"; dots split words,
        // and year and quality parts are left out.
        assertEquals("MR", Arte.iniciais("Margens Rio FHD"))
        assertEquals("CP", Arte.iniciais("Casa de Papel [4K]"))
        assertEquals("NS", Arte.iniciais("Noite.Sem.Fim.2025.1080p"))
    }
}
