/*
 * Holds the client state for one account: it normalizes the server address, tracks the account
 * kind, account info and server time zone, and keeps in-memory, per-channel EPG and on-disk
 * caches. LaraTV accounts also get a LaraApi built from the same base and credentials, and panel
 * connection calls are forwarded to it. Shared state sits in concurrent maps, an LRU cache and
 * per-key mutexes, and two semaphores hold 6 and 4 permits for EPG work. clearCache empties all of
 * these stores together.
 */
package com.drabenex.desktop.data

import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

class XtreamApi(
    val creds: Credentials,
    var liveFormat: String = "ts",
    initialTz: String? = null,
) {
    // Local playlists keep their path as is; any other value without a scheme gets http://.
    val base: String = creds.server.trim().trimEnd('/').let {
        when {
            it.startsWith("http://") || it.startsWith("https://") -> it
            LocalPlaylist.isLocal(it) -> it
            else -> "http://$it"
        }
    }

    /**
     * Checks the raw creds.server rather than base, and is true only for M3U accounts whose server
     * value is a local path.
     */
    private val localFile: Boolean =
        creds.kind == AccountKind.M3U && LocalPlaylist.isLocal(creds.server)

    private val user = creds.username.trim()
    private val pass = creds.password.trim()

    @Volatile
    var kind: AccountKind = creds.kind
        private set

    /** Non-null for LaraTV accounts. */
    private val lara: LaraApi? =
        if (creds.kind == AccountKind.LARATV) {
            LaraApi(base, creds)
        } else null

    /** Account info; setting a non-null value notifies [ActivityPing]. */
    var account: AccountInfo? = null
        private set(value) {
            field = value
            value?.let { ActivityPing.accountChanged() }
        }

    /** The server's time zone; the device default when none is given. */
    var serverTz: TimeZone = initialTz?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        private set

    private val cache = ConcurrentHashMap<String, Any>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    /** Per-channel EPG cache, up to 300 entries. */
    private val epgCache = LruCache<String, Pair<Long, List<EpgEntry>>>(300)

    private val diskDir = diskDirFor(creds)

    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val epgLimiter = Semaphore(6)

    /** EPG index backed by [diskDir], created on first use. */
    val epgIndex: EpgIndex by lazy { EpgIndex(this, diskDir) }
    private val fullEpgLimiter = Semaphore(4)

    /** Shared "Now" EPG cache for every channel. */
    @Volatile
    private var nowEpg: Pair<Long, Map<String, List<EpgEntry>>>? = null
    private val nowLock = Mutex()

    /** Forwards to [LaraApi.applyPanelConnection]; no-op for other account kinds. */
    fun applyPanelConnection() { lara?.applyPanelConnection() }

    /**
     * Both checks are needed because lara is built only when the initial kind is LARATV, while
     * kind is a var that can change later.
     */
    private val isLara get() = kind == AccountKind.LARATV && lara != null

    private val isM3u: Boolean
        get() = kind == AccountKind.M3U

    fun clearCache() {
        cache.clear()
        epgCache.evictAll()
        // Also wipe the on-disk files and the EPG index.
        diskDir?.let { dir ->
            dir.listFiles()?.forEach { it.delete() }
        }
        // Touching the lazy epgIndex here creates it if it was never used, so clearing always
        // constructs the index.
        epgIndex.clear()
    }

}
