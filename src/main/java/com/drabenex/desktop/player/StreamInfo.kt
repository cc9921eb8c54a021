package com.drabenex.desktop.player

/** Snapshot of the playing stream's media statistics. */
class StreamInfo(
    val width: Int, val height: Int,
    val fps: Float,
    val videoCodec: String?, val videoBitrate: Int,
    val audioCodec: String?, val audioChannels: Int, val audioRate: Int,
    val audioLanguage: String?, val audioBitrate: Int,
    val inputBitrate: Long,
    val demuxBitrate: Long,
    val bytesRead: Long,
    val picturesLost: Int,
    val demuxCorrupted: Int,
)
