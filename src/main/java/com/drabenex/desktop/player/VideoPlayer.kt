/*
 * Wraps a VLC embedded player whose decoded frames are copied into a byte array and shown as Skia
 * images, and mirrors playback state into Compose state. Native commands run in order on one
 * daemon worker thread through submit and control. The track getters and setters instead run on
 * the caller's thread under nativeLock. VLC events arrive on VLC's threads and reach the Swing
 * thread through post. A generation counter, bumped by play, stop and release and copied into
 * vlcGeneration once the worker applies the command, lets post drop events from a previous stream.
 * release must be the last call; afterwards every method returns early or returns a fallback.
 */
package com.drabenex.desktop.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Store

import java.awt.GraphicsEnvironment
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.SwingUtilities

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

import uk.co.caprica.vlcj.media.TrackInfo
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.base.TrackDescription
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * maxWidth caps the decoded frame width; 0, 1 or any value at or above the source width leaves
 * frames at source size (see getBufferFormat).
 */
class VideoPlayer(@Volatile private var maxWidth: Int = 0) {
    /**
     * Source width from the last format negotiation, compared with width to tell whether frames
     * are currently downscaled.
     */
    @Volatile private var sourceWidth = 0
    /**
     * Set by setMaxWidth just before it reselects the video track, so videoOutput ignores the
     * brief zero count that follows.
     */
    @Volatile private var resizing = false

    /**
     * Assigned on the worker once newPlayer succeeds, so control silently drops commands issued
     * before then; null again after release.
     */
    @Volatile private var player: EmbeddedMediaPlayer? = null
    private val released = AtomicBoolean(false)

    /**
     * A single thread keeps native commands in submission order; daemon so it never keeps the JVM
     * alive.
     */
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vlc-player").apply { isDaemon = true }
    }
    /**
     * Held by read and by the native release, so a synchronous query never runs on a player being
     * freed.
     */
    private val nativeLock = Any()
    /**
     * generation is bumped on the calling thread; vlcGeneration trails it and is updated on the
     * worker when play or stop actually reaches VLC.
     */
    @Volatile private var generation = 0
    @Volatile private var vlcGeneration = 0

    var available by mutableStateOf(true)
        private set

    /**
     * Bumped on every copied frame; reading it during composition ties recomposition to new
     * frames.
     */
    var frameCount by mutableIntStateOf(0)
        private set

    var hasVideo by mutableStateOf(false)
        private set

    var playing by mutableStateOf(false)
        private set

    var buffering by mutableStateOf(true)
        private set

    var error by mutableStateOf(false)
        private set

    var ended by mutableStateOf(false)
        private set

    var position by mutableLongStateOf(0L)
        private set

    var length by mutableLongStateOf(0L)
        private set

    var volume by mutableIntStateOf(Store.volume)
        private set

    var progressed by mutableStateOf(false)
        private set

    /**
     * Width over height of the picture, 0 until the video output reports it. libvlc negotiates the
     * frame buffer at the decoder's padded height (640x386 for 640x360) and scales the picture into
     * it, so the frame's own shape is off by that padding.
     */
    var aspect by mutableStateOf(0f)
        private set

    /**
     * Time of the last progress, read by stalledMs; progressSeen limits the progressed post to
     * once per stream, and lastTime lets timeChanged ignore repeated timestamps.
     */
    @Volatile private var progressAt: Long = System.currentTimeMillis()
    @Volatile private var progressSeen = false
    @Volatile private var lastTime = -1L

    /**
     * Set on the calling thread by play, before the command reaches the worker.
     */
    var url: String? = null
        private set

    /**
     * Guards width, height, bytes, dirty and uiSkia, which the render thread and currentImage
     * share.
     */
    private val lock = Any()
    private var width = 0
    private var height = 0
    private var bytes = ByteArray(0)
    private var dirty = false
    private var uiSkia: Image? = null

    /**
     * Captures vlcGeneration at enqueue time and runs block on the Swing thread only if no play,
     * stop or release has bumped generation since then. For example, an error event from a stream
     * that play has replaced is discarded.
     */
    private fun post(block: () -> Unit) {
        val g = vlcGeneration
        SwingUtilities.invokeLater {
            if (g == generation && !released.get()) block()
        }
    }

    /**
     * Always refreshes the stall clock, but posts progressed = true only for the first progress of
     * each stream.
     */
    private fun onProgress() {
        progressAt = System.currentTimeMillis()
        if (!progressSeen) {
            progressSeen = true
            post { progressed = true }
        }
    }

    @Volatile
    var muted = false
        private set

    /**
     * Milliseconds since the last frame, changing timestamp, playing event, seek or play.
     */
    fun stalledMs(): Long = System.currentTimeMillis() - progressAt

    /**
     * Builds a new Image only when a frame has arrived since the last call, and closes the
     * previous image. Otherwise it returns the cached image, which is null before the first frame.
     * Returned images stay owned here and are closed on the next frame or on release.
     */
    fun currentImage(): Image? = synchronized(lock) {
        if (released.get()) return null
        if (dirty && width > 0 && height > 0) {
            val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
            val skia = Image.makeRaster(info, bytes, width * 4)
            uiSkia?.close()
            uiSkia = skia
            dirty = false
            skia
        } else {
            uiSkia
        }
    }

    private val formatCallback = object : BufferFormatCallback {
        override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
            this@VideoPlayer.sourceWidth = sourceWidth
            var w = sourceWidth
            var h = sourceHeight
            val cap = this@VideoPlayer.maxWidth
            // Downscaling applies only when cap is at least 2 and below the source width. Example:
            // 1920x1080 with cap 1281 gives w = 1280 after rounding down to even, and h =
            // 1080*1280/1920 = 720. The Long product avoids overflow, and h is kept at least 2.
            if (cap in 2 until sourceWidth && sourceHeight > 0) {
                w = cap and 1.inv()
                h = ((sourceHeight.toLong() * w / sourceWidth).toInt() and 1.inv()).coerceAtLeast(2)
            }
            // The buffer is reallocated for the new size and dirty is cleared, so currentImage
            // never builds an image from the old dimensions.
            synchronized(lock) {
                width = w
                height = h
                bytes = ByteArray(w * h * 4)
                dirty = false
            }
            return RV32BufferFormat(w, h)
        }

        // Frames are copied out in display rather than kept from these buffers, so nothing is
        // stored here.
        override fun allocatedBuffers(buffers: Array<out ByteBuffer>) = Unit
    }

    private val renderCallback = object : RenderCallback {
        override fun display(
            mediaPlayer: MediaPlayer,
            nativeBuffers: Array<out ByteBuffer>,
            bufferFormat: BufferFormat,
        ) {
            if (released.get()) return
            synchronized(lock) {
                val buf = nativeBuffers[0]
                buf.rewind()
                // A native buffer smaller than the current array, such as one still sized from
                // before a format change, is skipped instead of partly copied.
                if (buf.remaining() < bytes.size) return
                buf.get(bytes, 0, bytes.size)
                dirty = true
            }
            onProgress()
            frameCount++
        }
    }

    private val events = object : MediaPlayerEventAdapter() {
        override fun playing(mediaPlayer: MediaPlayer) {
            // Stamps the stall clock but leaves progressSeen alone, so progressed stays false
            // until a frame or a changing timestamp arrives.
            progressAt = System.currentTimeMillis()
            post {
                playing = true
                buffering = false
                error = false
            }
            // Re-apply the volume/mute after the new stream's audio opens.
            control {
                it.audio().setMute(muted)
                it.audio().setVolume(volume)
            }
        }
        override fun paused(mediaPlayer: MediaPlayer) {
            post { playing = false }
        }
        override fun stopped(mediaPlayer: MediaPlayer) {
            post { playing = false }
        }
        // VLC reports cache fill as a percentage; anything under 100 is shown as buffering.
        override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
            post { buffering = newCache < 100f }
        }
        override fun error(mediaPlayer: MediaPlayer) {
            post {
                error = true
                buffering = false
            }
        }
        override fun finished(mediaPlayer: MediaPlayer) {
            post {
                ended = true
                playing = false
            }
        }

        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
            // Only a *changing* timestamp counts as real playback.
            if (newTime != lastTime) {
                lastTime = newTime
                // A zero time is not progress, so a stream stuck at its start never sets
                // progressed.
                if (newTime > 0) onProgress()
            }
            // The size can still be unknown when the video output opens.
            if (aspect == 0f) readAspect(mediaPlayer)
            post { position = newTime }
        }
        override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
            post { length = newLength }
        }
        override fun videoOutput(mediaPlayer: MediaPlayer, newCount: Int) {
            // A scale change hands us a fresh output briefly at count 0 — don't
            // treat that self-inflicted flicker as the stream losing video.
            if (newCount > 0) resizing = false else if (resizing) return
            if (newCount > 0) readAspect(mediaPlayer)
            post { hasVideo = newCount > 0 }
        }
    }

    private fun readAspect(mediaPlayer: MediaPlayer) {
        val size = runCatching { mediaPlayer.video().videoDimension() }.getOrNull() ?: return
        if (size.width > 0 && size.height > 0) post { aspect = size.width.toFloat() / size.height }
    }

    /**
     * The player is created on the worker so the constructor never blocks on VLC. If no player can
     * be made, available goes false; if release already ran, the new player is freed instead of
     * stored.
     */
    init {
        Vlc.warmUp()
        KeepAwake.register(this)
        val startVolume = volume
        submit {
            val p = newPlayer(startVolume)
            if (p == null) {
                SwingUtilities.invokeLater {
                    available = false
                    buffering = false
                }
                return@submit
            }
            if (released.get()) {
                runCatching { p.release() }
                return@submit
            }
            player = p
        }
    }

    /**
     * Returns null only when there is no factory or no player can be created. A failure while
     * wiring the surface, listener or volume is logged, and the player is still returned.
     */
    private fun newPlayer(startVolume: Int): EmbeddedMediaPlayer? {
        val f = Vlc.factory ?: return null
        val p = runCatching { f.mediaPlayers().newEmbeddedMediaPlayer() }.getOrNull() ?: return null
        runCatching {
            // The callback surface makes decoded frames land in bytes through the two callbacks
            // above rather than in a window.
            p.videoSurface().set(f.videoSurfaces().newVideoSurface(formatCallback, renderCallback, true))
            p.events().addMediaPlayerEventListener(events)
            p.audio().setVolume(startVolume)
        }.onFailure { CrashLog.log("VLC player", it) }
        return p
    }

    /**
     * Drops tasks once released, and swallows the rejection raised after the executor has shut
     * down.
     */
    private fun submit(task: () -> Unit) {
        if (released.get()) return
        try {
            exec.execute(task)
        } catch (_: RejectedExecutionException) {
        }
    }

    /**
     * The block runs on the worker only if a player exists by then; exceptions are logged, not
     * propagated.
     */
    private fun control(block: (EmbeddedMediaPlayer) -> Unit) = submit {
        val p = player
        if (p != null && !released.get()) {
            runCatching { block(p) }.onFailure { CrashLog.log("VLC command", it) }
        }
    }

    /**
     * Unlike control, runs block synchronously on the caller's thread. It returns fallback when
     * released, when there is no player yet, or when block throws.
     */
    private inline fun <T> read(fallback: T, crossinline block: (EmbeddedMediaPlayer) -> T): T {
        if (released.get()) return fallback
        return synchronized(nativeLock) {
            val p = player
            if (p == null || released.get()) fallback else runCatching { block(p) }.getOrDefault(fallback)
        }
    }

    fun play(url: String, startMs: Long = 0, live: Boolean = false) {
        if (released.get()) return
        // Bumping generation first makes post discard events still queued from the previous
        // stream.
        generation++
        val g = generation
        error = false
        ended = false
        buffering = true
        playing = false
        hasVideo = false
        aspect = 0f
        position = 0L
        length = 0L
        progressed = false
        progressAt = System.currentTimeMillis()

        // Per-media VLC options: the user agent from Store, fixed caching sizes, reconnect for
        // live streams, and a start offset in whole seconds, so 90500 ms starts at 90 s.
        val options = buildList {
            add(":http-user-agent=${Store.userAgent}")
            add(":network-caching=1500")
            add(":prefetch-buffer-size=262144")
            if (live) add(":http-reconnect")
            if (startMs > 0) add(":start-time=${startMs / 1000}")
        }
        this.url = url
        control {
            // A later play or stop has already bumped generation, so this request is superseded
            // and skipped.
            if (g != generation) return@control
            it.controls().stop()
            // vlcGeneration moves only after the old stream is stopped; events posted from here on
            // pass post's check.
            vlcGeneration = g
            progressSeen = false
            lastTime = -1
            progressAt = System.currentTimeMillis()
            it.audio().setMute(muted)
            it.media().play(url, *options.toTypedArray())
        }
    }

    /**
     * Reconfigures only when frames are currently downscaled and the new cap is 0, 1 or wider than
     * the current buffer. Example: a 1280 buffer from a 1920 source with a new cap of 1600
     * triggers it; a cap of 960 does not, and takes effect at the next format negotiation.
     */
    fun setMaxWidth(w: Int) {
        if (released.get() || w == maxWidth) return
        maxWidth = w
        val downscaled = synchronized(lock) { width in 1 until sourceWidth }
        if (downscaled && !(w in 2..width)) {
            control {
                val track = it.video().track()
                if (track >= 0) {
                    resizing = true
                    // Reselecting the same track restarts video output, which runs getBufferFormat
                    // again with the new cap.
                    it.video().setTrack(-1)
                    it.video().setTrack(track)
                }
            }
        }
    }

    fun setMute(m: Boolean) {
        if (released.get()) return
        // Stored before queuing so play and the playing event reapply it to every new stream.
        muted = m
        control { it.audio().setMute(m) }
    }

    /**
     * The resulting state arrives later through the paused and playing events.
     */
    fun togglePause() = control { it.controls().pause() }

    fun setPaused(paused: Boolean) = control { it.controls().setPause(paused) }

    fun seekTo(ms: Long) {
        if (released.get()) return
        // Negative targets clamp to 0. position updates immediately so the UI moves before VLC
        // reports the new time.
        val t = ms.coerceAtLeast(0L)
        position = t
        progressAt = System.currentTimeMillis()
        control { it.controls().setTime(t) }
    }

    /**
     * Relative to the last posted or seeked position, so -10000 from 5000 ms seeks to 0.
     */
    fun seekBy(ms: Long) = seekTo(position + ms)

    fun stop() {
        if (released.get()) return
        // Like play, this discards events still queued from the stopped stream. It also mutes at
        // once, leaving the muted flag unchanged so the next play restores the user's setting.
        generation++
        val g = generation
        playing = false
        buffering = false
        progressed = false
        muteNow()
        control {
            vlcGeneration = g
            it.controls().stop()
        }
    }

    /**
     * Calls the native player directly on the calling thread, bypassing the worker queue, and
     * ignores any failure.
     */
    private fun muteNow() {
        runCatching { player?.audio()?.setMute(true) }
    }

    fun changeVolume(v: Int, persist: Boolean = true) {
        if (released.get()) return
        // Clamps to 0..100, so 150 becomes 100; persist false lets a caller adjust repeatedly and
        // save once with persistVolume.
        val value = v.coerceIn(0, 100)
        volume = value
        control { it.audio().setVolume(value) }
        if (persist) Store.volume = value
    }

    /** Writes the current volume to Store without touching the engine. */
    fun persistVolume() {
        if (!released.get()) Store.volume = volume
    }

    /**
     * Track queries and changes go through read, so they complete before returning and yield -1 or
     * an empty list when no player is available.
     */
    fun audioTracks(): List<TrackDescription> =
        read(emptyList()) { it.audio().trackDescriptions() ?: emptyList() }

    fun audioTrack(): Int = read(-1) { it.audio().track() }

    fun setAudioTrack(id: Int): Unit =
        read(Unit) { it.audio().setTrack(id) }

    fun subtitleTracks(): List<TrackDescription> =
        read(emptyList()) { it.subpictures().trackDescriptions() ?: emptyList() }

    fun subtitleTrack(): Int = read(-1) { it.subpictures().track() }

    fun setSubtitleTrack(id: Int): Unit =
        read(Unit) { it.subpictures().setTrack(id) }

    /** Codec/bitrate/fps detail of the current stream. */
    fun streamInfo(): StreamInfo? = read(null) { p ->
        val media = p.media().info() ?: return@read null
        // Prefers the track VLC currently has selected and falls back to the first listed one;
        // audio below works the same way.
        val v = media.videoTracks().firstOrNull { it.id() == p.video().track() }
            ?: media.videoTracks().firstOrNull()
        val a = media.audioTracks().firstOrNull { it.id() == p.audio().track() }
            ?: media.audioTracks().firstOrNull()
        val dim = p.video().videoDimension()
        // With null statistics every rate and count is 0. bytesRead keeps the low 32 bits as
        // unsigned, so -1 becomes 4294967295.
        val stats = media.statistics()
        // Width and height fall back to the video dimension when track info reports 0. fps is
        // frameRate over frameRateBase, so 30000/1001 gives about 29.97.
        StreamInfo(
            width = v?.width()?.takeIf { it > 0 } ?: dim?.width ?: 0,
            height = v?.height()?.takeIf { it > 0 } ?: dim?.height ?: 0,
            fps = if (v != null && v.frameRateBase() > 0) v.frameRate().toFloat() / v.frameRateBase() else 0f,
            videoCodec = codec(v),
            videoBitrate = v?.bitRate() ?: 0,
            audioCodec = codec(a),
            audioChannels = a?.channels() ?: 0,
            audioRate = a?.rate() ?: 0,
            audioLanguage = a?.language()?.takeIf { it.isNotBlank() && it != "und" },
            audioBitrate = a?.bitRate() ?: 0,
            inputBitrate = bps(stats?.inputBitrate()),
            demuxBitrate = bps(stats?.demuxBitrate()),
            bytesRead = stats?.inputBytesRead()?.toLong()?.and(0xFFFFFFFFL) ?: 0,
            picturesLost = stats?.picturesLost() ?: 0,
            demuxCorrupted = stats?.demuxCorrupted() ?: 0,
        )
    }

    fun release() {
        // compareAndSet makes the teardown run only once; later calls return immediately.
        if (!released.compareAndSet(false, true)) return
        KeepAwake.unregister(this)
        generation++
        playing = false
        // Kill the audio immediately; the native release itself happens on the
        // worker thread so teardown never blocks the UI.
        muteNow()
        // Closed under lock so a concurrent currentImage cannot hand out the image; with released
        // already set, it now returns null.
        synchronized(lock) {
            uiSkia?.close()
            uiSkia = null
            dirty = false
        }
        try {
            // Queued behind any pending commands, which finish first; freeing under nativeLock
            // keeps read off a released player.
            exec.execute {
                val p = player ?: return@execute
                runCatching { p.controls().stop() }
                synchronized(nativeLock) {
                    runCatching { p.release() }
                    player = null
                }
            }
        } catch (_: RejectedExecutionException) {
        }
        // shutdown still runs the queued release, but later submissions are rejected, which submit
        // ignores.
        exec.shutdown()
    }

    companion object {
        /** Width of the widest connected display, or 0 if it can't be read. */
        fun screenWidth(): Int = runCatching {
            // Any failure, such as a headless environment, yields 0; with several displays the
            // widest current mode wins.
            val devices = GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .screenDevices
            devices.maxOfOrNull { it.displayMode.width } ?: 0
        }.getOrDefault(0)

        /**
         * Returns the description alone when it already contains the short name, otherwise
         * "description (name)". It returns the name alone when there is no description, and null
         * when there is no track.
         */
        private fun codec(t: TrackInfo?): String? {
            if (t == null) return null
            val desc = t.codecDescription()?.takeIf { it.isNotBlank() }
            val code = t.codecName()?.trim()?.takeIf { it.isNotBlank() }
            return when {
                desc == null -> code
                code != null && !desc.contains(code, ignoreCase = true) -> "$desc ($code)"
                else -> desc
            }
        }

        /**
         * Null counts as 0; the value is scaled by 8,000,000 and truncated, so 0.5 becomes
         * 4000000.
         */
        private fun bps(f: Float?): Long = ((f ?: 0f) * 8000000L).toLong()
    }
}
