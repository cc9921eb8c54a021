/*
 * Checks ReminderWatcher. due lists reminders whose programme has started and not ended, each only
 * once. Once started, the watcher raises a notification that CrashLog records, and a click passes
 * the reminder's channel to the play callback. Reminders live in Store, so each test records the
 * ones it adds, and @AfterEach stops the watcher and removes them.
 */
package com.drabenex.desktop.ui

import com.drabenex.desktop.data.AccountKind
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Credentials
import com.drabenex.desktop.data.LocalPlaylist
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReminderWatcherTest {

    /**
     * Fixed when the test object is built, so all reminders and due times share one reference
     * time.
     */
    private val now = System.currentTimeMillis()
    private val added = mutableListOf<Store.Reminder>()

    /**
     * toggleReminder adds the reminder when it is absent.
     */
    private fun remind(ch: String, title: String, start: Long, end: Long) =
        Store.Reminder(ch, "Channel $ch", title, start, end).also { Store.toggleReminder(it); added += it }

    @AfterEach
    fun clean() {
        ReminderWatcher.dispose()
        // Only reminders still present are toggled, since toggling an absent one would add it
        // back.
        added.filter { Store.hasReminder(it.channelId, it.start) }.forEach { Store.toggleReminder(it) }
    }

    @Test
    fun `a reminder notifies at its programme's start and the click plays its channel`() {
        // A two-channel playlist saved under the name "reminders" serves as an M3U account. Index
        // 1 is the channel "Two".
        val server = LocalPlaylist.store(
            "#EXTM3U\n#EXTINF:-1 tvg-id=\"a\",One\nhttp://s/1.ts\n#EXTINF:-1 tvg-id=\"b\",Two\nhttp://s/2.ts\n".byteInputStream(),
            "reminders",
        )
        val api = XtreamApi(Credentials(server, "", "", AccountKind.M3U))
        val two = kotlinx.coroutines.runBlocking { api.channels() }[1]
        // Started a second ago, so it is due on the watcher's first pass.
        remind(two.id, "Evening news", now - 1000, now + 3_600_000)
        val played = CompletableFuture<Channel>()
        ReminderWatcher.start(api) { played.complete(it) }
        val end = System.currentTimeMillis() + 10_000
        // Polls the log for up to 10 seconds until the notification is written.
        while ("Notification: Evening news" !in CrashLog.current() && System.currentTimeMillis() < end) Thread.sleep(50)
        // The click acts on the latest notification and plays its channel.
        ReminderWatcher.click()
        assertEquals(two, played.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun `a reminder is due once, from its start until its end`() {
        val soon = remind("c1", "Soon", now + 60_000, now + 120_000)
        remind("c2", "Over", now - 120_000, now - 1)
        // At now, Soon has not started and Over has ended, so nothing is due.
        assertEquals(emptyList<Store.Reminder>(), ReminderWatcher.due(now))
        assertEquals(listOf(soon), ReminderWatcher.due(now + 60_000))
        // Still inside Soon's window, but it was already reported once.
        assertEquals(emptyList<Store.Reminder>(), ReminderWatcher.due(now + 61_000))
    }
}
