package com.drabenex.desktop.data

import java.io.File
import java.nio.file.Files
import org.json.JSONObject

/** stubs/services on a free port, with its state folder; [base] is what LARATV_SERVICES would hold. */
class ServicesStandIn(vararg args: String) : AutoCloseable {
    val state: File = Files.createTempDirectory("services").toFile()
    private val process = ProcessBuilder(
        listOf("python3", "stubs/services/services.py", "--port", "0", "--state", state.path) + args,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val base = process.inputStream.bufferedReader().readLine()?.substringAfter("services ready on ")?.trim()
        ?: error("the services stand-in did not start")

    /** The JSON lines of DIR/[name] once there are at least [n] of them (waits up to [ms]). */
    fun lines(name: String, n: Int, ms: Long = 10_000): List<JSONObject> {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val lines = File(state, name).takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }.orEmpty()
            if (lines.size >= n || System.currentTimeMillis() > end) return lines.map(::JSONObject)
            Thread.sleep(100)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        state.deleteRecursively()
    }
}
