package com.zendevio.app

object Config {
    /**
     * These are volatile, so a value written on one thread is seen by readers on other threads.
     */
    @Volatile
    var baseUrl: String = "https://catalogo.example/api"

    /** Configurações do player; começa com os valores padrão. */
    @Volatile
    var player = PlayerCfg()
}
