package com.zendevio.app

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** Starts stubs/server.py once per JVM on a free port and points Config.baseUrl at it. */
object Stub {
    val port: Int by lazy {
        // Robolectric loads this class once per sandbox: the port is shared through a system property.
        System.getProperty("stub.port")?.toInt() ?: synchronized(System::class.java) {
            System.getProperty("stub.port")?.toInt() ?: start().also { System.setProperty("stub.port", "$it") }
        }
    }
    val base: String get() = "http://127.0.0.1:$port"

    private fun start(): Int {
        var p: Int
        // The tracker's second UDP port is port + 1.
        do { p = ServerSocket(0).use { it.localPort } } while (p > 65000)
        val proc = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "$p").redirectErrorStream(true)
            .redirectOutput(File("target/stub-$p.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        repeat(100) {
            try { if ((URL("http://127.0.0.1:$p/api/config").openConnection() as HttpURLConnection).responseCode == 200) return p }
            catch (_: Exception) { Thread.sleep(100) }
        }
        error("stand-in did not start")
    }

    /** Points the app at the stand-in. */
    fun use() { Config.baseUrl = "$base/api" }

    fun call(method: String, path: String, body: String? = null): String {
        val c = URL("$base/api$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }
}
