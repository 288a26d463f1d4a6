package com.zendevio.app

/**
 * Holds only nested data classes, so equals, hashCode and copy cover every constructor field.
 * RowCard.progress uses -1.0 when no value is given, so readers must tell it apart from a real
 * progress. Progress.finished defaults to false, and its season and episode may be null.
 * SeriesDetail keeps seasons as Int and episode-list pairs in list order, with empty defaults for
 * lists.
 */
class Api {

    // -----------------------------------------------------------------
    // Primitivos de programa e progresso
    // -----------------------------------------------------------------

    data class Prog(val title: String, val desc: String, val start: Long, val stop: Long)

    /** Posição e duração (ms) de uma mídia, com temporada/episódio opcionais. */
    data class Progress(
        val positionMs: Long,
        val durationMs: Long,
        val season: Int?,
        val episode: Int?,
        val finished: Boolean = false,
    )

    // -----------------------------------------------------------------
    // Fileiras de capas
    // -----------------------------------------------------------------

    /** Uma fileira de capas. [category] é o cabeçalho. */
    data class Row(val category: String, val items: List<RowCard>)

    /**
     * Capa de uma fileira. [progress] vale -1.0 quando não informado.
     */
    data class RowCard(
        val id: String,
        val title: String,
        val img: String?,
        val kind: String,
        val progress: Double = -1.0,
        val sub: String? = null,
    )

    // -----------------------------------------------------------------
    // Detalhe de série — capa, sinopse, temporadas, elenco, backdrop etc.
    // -----------------------------------------------------------------

    data class SeriesDetail(
        val id: String,
        val title: String,
        val cover: String?,
        val plot: String?,
        val seasons: List<Pair<Int, List<Episode>>>,
        val elenco: List<Pessoa> = emptyList(),
        val year: String? = null,
        val backdrop: String? = null,
        val rating: String? = null,
        val genres: List<String> = emptyList(),
        val certification: String? = null,
        val videos: List<Video> = emptyList(),
        /** id do TMDB. */
        val tmdbId: Int? = null,
    )

    /**
     * Imagem e dados de UM episódio: [still] é a imagem; [name]/[overview]
     * descrevem o episódio; [runtime] é a duração.
     */
    data class Still(
        val episode: Int,
        val still: String?,
        val name: String?,
        val overview: String?,
        val runtime: Int?,
    )

}
