/*
 * Loads libvlc once and keeps one shared vlcj MediaPlayerFactory, preferring a bundled vlc folder
 * over system discovery. The lazy factory is the only entry point, and warmUp starts it on a
 * daemon thread. A later read then finds the factory ready, or blocks until setup ends, because
 * lazy is synchronized by default. A load failure is logged and gives null, which lazy caches, so
 * loading is not retried.
 */
package com.drabenex.desktop.player

import com.drabenex.desktop.data.CrashLog
import com.sun.jna.NativeLibrary
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/**
 * vlcj için tembel ve yeniden kullanılabilir bir MediaPlayerFactory. Native libvlc'i
 * bulmak ve yüklemek pahalıdır; bir kez yapılır ve arka planda önceden ısıtılabilir.
 */
object Vlc {
    private val BASE_ARGS = listOf(
        "--no-video-title-show",
        "--quiet",
        "--no-snapshot-preview",
        "--avcodec-hw=any",
    )

    val factory: MediaPlayerFactory? by lazy {
        try {
            val dir = bundledDir()
            // The search paths must be registered before the factory constructor loads the native
            // library; without a bundled folder, NativeDiscovery scans the system instead.
            if (dir != null) {
                // Paketlenmiş kopya: VLC kütüphanelerini bu klasörden al.
                NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), dir.absolutePath)
                NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcCoreLibraryName(), dir.absolutePath)
            } else {
                NativeDiscovery().discover()
            }
            MediaPlayerFactory(*BASE_ARGS.toTypedArray())
        } catch (throwable: Throwable) {
            CrashLog.log("VLC not loaded", throwable)
            null
        }
    }

    private val warming = AtomicBoolean(false)

    /**
     * Paketlenmiş VLC klasörü: önce uygulama jar'ının yanındaki, sonra çalışma dizinindeki
     * "vlc" klasörü; içinde libvlc bulunan ilki seçilir.
     */
    private fun bundledDir(): File? {
        val jar = runCatching {
            File(Vlc::class.java.protectionDomain.codeSource.location.toURI())
        }.getOrNull()
        // The folder next to the jar is checked first. If the code source cannot be resolved, only
        // the working-directory folder is tried.
        return listOfNotNull(jar?.parentFile?.let { File(it, "vlc") }, File("vlc"))
            .firstOrNull { File(it, "libvlc.dll").exists() || File(it, "libvlc.so").exists() }
    }

    /**
     * Fabrikayı bir kez, arka plandaki bir daemon iş parçacığında yükler.
     */
    fun warmUp() {
        // compareAndSet lets only the first call start a thread; later calls return at once.
        if (!warming.compareAndSet(false, true)) return
        // The thread only reads factory to force its lazy setup, and as a daemon it does not keep
        // the JVM alive.
        Thread({ factory }, "vlc-warmup").apply { isDaemon = true }.start()
    }
}
