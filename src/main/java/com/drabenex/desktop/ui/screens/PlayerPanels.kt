/*
 * The player's side panels, one for each Panel: the channel's archive for catch-up, the audio and
 * subtitle tracks, the sleep timer, the stream's details with the programme now and next, and the
 * queue as a list to zap through. Each panel takes the focus when it opens.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.EpgEntry
import com.drabenex.desktop.data.Fmt
import com.drabenex.desktop.data.Playable
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.player.StreamInfo
import com.drabenex.desktop.player.VideoPlayer
import com.drabenex.desktop.ui.EmptyHint
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.LoadingBox
import com.drabenex.desktop.ui.MarqueeText
import com.drabenex.desktop.ui.MessageBox
import com.drabenex.desktop.ui.VScrollbar
import com.drabenex.desktop.ui.arrowNavLayer
import com.drabenex.desktop.ui.arrowScroll
import com.drabenex.desktop.ui.focusOnOpen
import com.drabenex.desktop.ui.surface1
import com.drabenex.desktop.ui.textDim
import kotlinx.coroutines.delay

@Composable
internal fun PlayerPanel(
    panel: Panel,
    api: XtreamApi,
    player: VideoPlayer,
    queue: List<Playable>,
    index: Int,
    channel: Channel?,
    modifier: Modifier,
    onZap: (Int) -> Unit,
    onReplay: (EpgEntry) -> Unit,
    sleeping: Boolean,
    onSleep: (minutes: Int) -> Unit,
) {
    Box(
        modifier.width(400.dp).fillMaxHeight().padding(16.dp)
            .background(surface1.copy(alpha = 0.95f), RoundedCornerShape(12.dp)).arrowNavLayer(),
    ) {
        when (panel) {
            Panel.ARCHIVE -> if (channel != null) ArchivePanel(api, channel, onReplay)
            Panel.TRACKS -> TracksPanel(player)
            Panel.SLEEP -> Options {
                for (minutes in listOf(15, 30, 60, 90)) Option(tr("px_sleep_minutes", minutes), minutes == 15) { onSleep(minutes) }
                if (sleeping) Option(tr("tv_cancel")) { onSleep(0) }
            }
            Panel.INFO -> InfoPanel(api, player, channel)
            Panel.CHANNELS -> QueueList(queue, index, onZap)
            Panel.NONE -> Unit
        }
    }
}

/** The programmes of [channel] that can be replayed, newest first. */
@Composable
private fun ArchivePanel(api: XtreamApi, channel: Channel, onPlay: (EpgEntry) -> Unit) {
    val state by produceState(EpgState(), channel) {
        value = try {
            EpgState(api.fullEpg(channel).filter { channel.canReplay(it) }.reversed())
        } catch (e: Exception) {
            EpgState(error = e.message ?: tr("px_err_generic"))
        }
    }
    val list = state.list
    when {
        state.error != null -> MessageBox(state.error!!)
        list == null -> LoadingBox()
        list.isEmpty() -> EmptyHint(Modifier.fillMaxWidth().padding(24.dp))
        else -> {
            val listState = rememberLazyListState()
            Box {
                LazyColumn(
                    state = listState, contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(list.size, archiveItemKey({ _, e -> e.start }, list), archiveItemContentType(list)) { i ->
                        val e = list[i]
                        FocusCard(
                            playEntryAction(e, onPlay),
                            Modifier.fillMaxWidth().then(if (i == 0) Modifier.focusOnOpen() else Modifier),
                        ) { ArchiveEntryContent(e, e.isNow()) }
                    }
                }
                VScrollbar(listState)
            }
        }
    }
}

@Composable
private fun TracksPanel(player: VideoPlayer) {
    var audio by remember { mutableIntStateOf(player.audioTrack()) }
    var subtitle by remember { mutableIntStateOf(player.subtitleTrack()) }
    val audioTracks = remember { player.audioTracks() }
    val subtitleTracks = remember { player.subtitleTracks() }
    Options {
        Icon(Icons.Default.Audiotrack, null, Modifier.padding(4.dp), tint = textDim)
        for ((n, t) in audioTracks.withIndex()) {
            Option(t.description(), n == 0, selected = t.id() == audio) { player.setAudioTrack(t.id()); audio = t.id() }
        }
        Icon(Icons.Default.Subtitles, null, Modifier.padding(4.dp), tint = textDim)
        for (t in subtitleTracks) {
            Option(t.description(), audioTracks.isEmpty(), selected = t.id() == subtitle) {
                player.setSubtitleTrack(t.id()); subtitle = t.id()
            }
        }
    }
}

/** The stream's codecs, size and rates, then the programme now and next on a channel. */
@Composable
private fun InfoPanel(api: XtreamApi, player: VideoPlayer, channel: Channel?) {
    val info by produceState<StreamInfo?>(null, player) {
        while (true) {
            value = player.streamInfo()
            delay(1000)
        }
    }
    val epg by produceState(emptyList<EpgEntry>(), channel) { value = channel?.let { api.shortEpg(it) }.orEmpty() }
    val scroll = rememberScrollState()
    Column(Modifier.focusOnOpen().arrowScroll(scroll).verticalScroll(scroll).padding(20.dp)) {
        info?.let { i ->
            InfoLine(Icons.Default.Videocam, listOfNotNull(
                i.videoCodec, "${i.width}×${i.height}".takeIf { i.width > 0 }, "%.2f fps".format(i.fps).takeIf { i.fps > 0 },
            ))
            InfoLine(Icons.Default.Audiotrack, listOfNotNull(
                i.audioCodec, "${i.audioChannels} ch".takeIf { i.audioChannels > 0 },
                "${i.audioRate} Hz".takeIf { i.audioRate > 0 }, i.audioLanguage,
            ))
            InfoLine(Icons.Default.Speed, listOf(
                "${i.inputBitrate / 1000} kb/s", "%.1f MB".format(i.bytesRead / 1_048_576f),
                "${i.picturesLost} / ${i.demuxCorrupted}",
            ))
        }
        for (e in epg.take(2)) {
            Text(
                "${Fmt.time(e.start)}–${Fmt.time(e.end)}  ${e.title}", color = Color.White, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp),
            )
            if (e.description.isNotBlank()) Text(e.description, color = textDim, fontSize = 13.sp, maxLines = 6)
        }
    }
}

@Composable
private fun InfoLine(icon: ImageVector, parts: List<String>) {
    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = textDim)
        Text(parts.joinToString(" · "), color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(start = 10.dp))
    }
}

/** A queue to pick an item from: channels with their numbers, or episodes. */
@Composable
internal fun QueueList(queue: List<Playable>, current: Int, onPick: (Int) -> Unit) {
    val listState = rememberLazyListState(current.coerceAtLeast(0))
    Box {
        LazyColumn(
            state = listState, contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(queue.size) { i ->
                val p = queue[i]
                FocusCard(
                    { onPick(i) },
                    Modifier.fillMaxWidth().then(if (i == current.coerceAtLeast(0)) Modifier.focusOnOpen() else Modifier),
                    selected = i == current,
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        p.channel?.let { Text("${it.num}", color = textDim, fontSize = 14.sp, modifier = Modifier.width(44.dp)) }
                        Column(Modifier.weight(1f)) {
                            MarqueeText(p.title)
                            p.subtitle?.let { Text(it, color = textDim, fontSize = 12.sp, maxLines = 1) }
                        }
                    }
                }
            }
        }
        VScrollbar(listState)
    }
}

@Composable
private fun Options(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), content = content,
    )
}

@Composable
private fun Option(text: String, first: Boolean = false, selected: Boolean = false, onClick: () -> Unit) {
    FocusCard(onClick, Modifier.fillMaxWidth().then(if (first) Modifier.focusOnOpen() else Modifier), selected = selected) {
        Text(text, color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(14.dp))
    }
}
