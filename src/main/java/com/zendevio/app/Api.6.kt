package com.zendevio.app

/**
 * Nested in an object, these types are named as Api.Hero, Api.Grade and so on.
 */
object Api {

    /** HERO: banner. */
    data class Hero(val id: String, val kind: String, val title: String, val year: Int?, val backdrop: String?, val poster: String?, val origin: String)

    /** Pessoas */
    data class Pessoa(val id: Int?, val name: String, val character: String?, val photo: String?, val role: String)
    /**
     * One credit of a person: year and character may be null, role never is.
     */
    data class Obra(val card: RowCard, val year: Int?, val character: String?, val role: String)
    /**
     * Unlike Pessoa, the id here is never null.
     */
    data class PessoaDetalhe(
        val id: Int, val name: String, val photo: String?, val photoSmall: String?, val bio: String?, val bioLang: String?,
        val birthday: String?, val deathday: String?, val age: Int?, val birthPlace: String?, val knownFor: String?,
        val obras: kotlin.collections.List<Obra>
    )

    /** Catálogo paginado. */
    data class Grade(val items: kotlin.collections.List<RowCard>, val total: Int)

    /** Episódios de uma série (por temporada). */
    data class Episode(val title: String, val season: Int, val episode: Int, val playUrl: String, val img: String? = null, val plot: String? = null, val durationSec: Int = 0)
}
