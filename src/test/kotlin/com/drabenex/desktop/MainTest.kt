/*
 * Runs main as a separate JVM on the test classpath, either headless or under xvfb-run with
 * software rendering, with its output discarded. Each child loses any inherited LARATV_HOME and
 * has its services pointed at a closed local port. One test holds the single-instance lock in this
 * JVM and checks that a second start raises the minimized window and exits with 0. The other seeds
 * a settings file, renders the settings tab to a PNG and reads pixels back to check which rail
 * card is highlighted.
 */
package com.drabenex.desktop

import androidx.compose.ui.window.WindowState
import com.drabenex.desktop.data.SingleInstance
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** main as a user starts it: in its own process, a second start, and --tab with --render under Xvfb. */
class MainTest {

    /**
     * Builds the java command line from this JVM's java.home and class path; env is added on top
     * of the inherited environment, and LARATV_SERVICES is always set last, so it overrides any
     * value in env.
     */
    private fun start(env: Map<String, String>, vararg args: String, display: Boolean = false): Process {
        val java = listOf(File(System.getProperty("java.home"), "bin/java").path,
            if (display) "-Dskiko.renderApi=SOFTWARE" else "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), "com.drabenex.desktop.MainKt") + args
        // -a lets xvfb-run pick a free display number; the screen is 1280x800 at 24-bit depth.
        val cmd = if (display) listOf("xvfb-run", "-a", "-s", "-screen 0 1280x800x24") + java else java
        // Discarding the output means the child can never block on a full pipe that nobody reads.
        return ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .apply { environment().remove("LARATV_HOME"); environment() += env + ("LARATV_SERVICES" to "http://127.0.0.1:1") }
            .start()
    }

    @Test
    fun `a second start brings the first window forward and exits`() {
        // This process is the first start: it holds the lock and its window is minimized.
        SingleInstance.onActivate = null
        // This JVM takes the lock first, so the child process started below acts as the second
        // start.
        SingleInstance.acquire()
        Thread.sleep(300)
        val state = WindowState(isMinimized = true)
        MainWindow.state = state
        val shown = CountDownLatch(1)
        // The latch is released from the AWT event queue, after the bringToFront work that runs
        // before it.
        SingleInstance.onActivate = { MainWindow.bringToFront(); java.awt.EventQueue.invokeLater { shown.countDown() } }

        val home = Files.createTempDirectory("second").toString()
        // The child gets a fresh, empty temp directory for both variables.
        val second = start(mapOf("APPDATA" to home, "LOCALAPPDATA" to home))
        assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start exits")
        assertEquals(0, second.exitValue())
        assertTrue(shown.await(5, TimeUnit.SECONDS))
        assertFalse(state.isMinimized)
        MainWindow.state = null
        // Let go of the port again for whatever runs next in this JVM.
        SingleInstance.javaClass.getDeclaredField("server").apply { isAccessible = true }.let {
            (it.get(SingleInstance) as ServerSocket).close()
            it.set(SingleInstance, null)
        }
    }

    @Test
    fun `--tab opens that tab and --render saves it as a PNG`() {
        val home = Files.createTempDirectory("render").toFile()
        File(home, "roaming").mkdirs()
        // The seeded settings skip onboarding and terms and make one account, on the closed port,
        // active, so main opens the tabs without any network.
        File(home, "roaming/settings.json").writeText("""{"onboardingDone":true,"termsAccepted":true,"active":"a1",
            "accounts":[{"id":"a1","server":"http://127.0.0.1:1","username":"demo","password":"demo123","kind":"XTREAM"}]}""")
        val png = File(home, "settings.png")
        // --render-delay gives the window 1000 ms before the PNG is saved.
        val app = start(mapOf("LARATV_HOME" to home.path), "--tab=settings", "--render=$png", "--render-delay=1000", display = true)
        assertTrue(app.waitFor(120, TimeUnit.SECONDS), "the render run exits")
        val image = ImageIO.read(png)
        // The rail's cards are 48 px apart; only the chosen one, Settings (the ninth), is drawn lighter.
        val rows = (0 until 10).map { image.getRGB(180, 34 + it * 48) }
        // Only index 8, the ninth card, differs from the first card's pixel.
        assertEquals(listOf(8), rows.indices.filter { rows[it] != rows[0] })
    }
}
