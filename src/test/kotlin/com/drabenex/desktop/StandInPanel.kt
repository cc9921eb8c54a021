package com.drabenex.desktop

import com.drabenex.desktop.data.AccountKind
import com.drabenex.desktop.data.Credentials

/** The stand-in panel (stubs/panel), started once for the playback tests and stopped with the JVM. */
object StandInPanel {
    val base: String by lazy {
        val panel = ProcessBuilder("python3", "stubs/panel/panel.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { panel.destroy() })
        val ready = panel.inputStream.bufferedReader().readLine() ?: error("the panel did not start")
        ready.substringAfter("panel ready on ").trim()
    }

    fun creds(user: String = "demo", password: String = "demo123") = Credentials(base, user, password, AccountKind.XTREAM)

    /** Waits up to [ms] for [ok], checking every 50 ms; [step] runs between checks. */
    fun await(what: String, ms: Long = 20_000, step: () -> Unit = {}, ok: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!ok()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(50)
            step()
        }
    }
}
