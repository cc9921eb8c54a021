/*
 * Requests up to six short EPG entries for the channel's stream id and parses them.
 */
package com.drabenex.desktop.data

internal fun XtreamApi.fetchShortEpg(ch:Channel):List<EpgEntry> = parseEpg(obj(api("get_short_epg","stream_id" to ch.id,"limit" to "6"),EPG_TIMEOUT))
