package com.zendevio.app.p2p

/** Resultado de um fetch P2P: os bytes lidos, se o par estava ocupado e a lista [alt]. */
class Got(val data: ByteArray?, val busy: Boolean = false, val alt: List<String> = emptyList())
