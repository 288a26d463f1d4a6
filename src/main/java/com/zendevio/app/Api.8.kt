package com.zendevio.app

class Api {

    /**
     * Two videos are equal only when key, name and type all match.
     */
    data class Video(val key: String, val name: String, val type: String)

    /**
     * Fields after rating have defaults, so callers may omit them; lists default to empty, never
     * null.
     */
    data class VodDetail(
        val id: String,
        val title: String,
        val cover: String?,
        val backdrop: String?,
        val plot: String?,
        val elenco: List<Pessoa>,
        val genre: String?,
        val year: String?,
        val duration: String?,
        val rating: String?,
        val genres: List<String> = emptyList(),
        val certification: String? = null,
        val videos: List<Video> = emptyList(),
        val collectionId: Int? = null,
        val collectionName: String? = null,
        val runtimeMin: Int? = null,              // duração em minutos
        val category: String? = null
    )
}
