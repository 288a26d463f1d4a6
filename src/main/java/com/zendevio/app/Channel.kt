package com.zendevio.app

data class Channel(
    val id: String,
    val name: String,
    val category: String?,
    val logo: String?,
    val qLabel: String? = null
) {
    /** Texto do selo de qualidade: o qLabel (em branco → sem selo) ou o deduzido do nome. */
    val selo: String?
        get() = if (qLabel != null) (if (qLabel.isBlank()) null else qLabel) else Arte.selo(name)
}
