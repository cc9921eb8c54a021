/*
 * Pairs a search result with its channel; entry asks the channel about replay.
 */
package com.drabenex.desktop.data

/** One result of a cross-channel EPG search: a programme together with its channel. */
class EpgHit(val channel: Channel, val program: EpgProgram) {
    val entry: EpgEntry get() = program.toEntry(channel.canReplay(program.toEntry(false)))
}
