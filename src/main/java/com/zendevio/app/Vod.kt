package com.zendevio.app

/** Item de filme/série. */
data class Vod(val id: String, val title: String, val category: String?, val cover: String?)
