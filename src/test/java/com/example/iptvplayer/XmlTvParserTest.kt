/*
 * Parses one XMLTV sample with XmlTvParser.parseXmlTvStream and checks the result's maps: display
 * name to channel id, channel id to icon, and channel id to programmes sorted by start. Each test
 * parses the same string afresh.
 */
package com.example.iptvplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmlTvParserTest {
    /**
     * The sample covers two display names, a present and a missing icon, offsets and no offset, a
     * missing stop, and a missing start.
     */
    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="kbs1"><display-name>KBS 1TV</display-name><display-name>KBS1</display-name><icon src="http://logo/kbs.png"/></channel>
          <channel id="mbc"><display-name>MBC</display-name></channel>
          <programme start="20240101090000 +0900" stop="20240101100000 +0900" channel="kbs1"><title>아침 뉴스</title><desc>뉴스</desc></programme>
          <programme start="20240101000000" channel="kbs1"><title>특집</title></programme>
          <programme start="20240101020000 +0000" channel="kbs1"><title>마지막</title></programme>
          <programme stop="20240101020000 +0000" channel="mbc"><title>시작 없음</title></programme>
        </tv>"""

    @Test
    fun channelsNamesAndIcons() {
        val result = XmlTvParser.parseXmlTvStream(xml.byteInputStream())
        // Every display-name maps to its channel id, so both KBS names map to kbs1.
        assertEquals(mapOf("KBS 1TV" to "kbs1", "KBS1" to "kbs1", "MBC" to "mbc"), result.channelIdByName)
        assertEquals("http://logo/kbs.png", result.channelInfoById["kbs1"]?.iconUrl)
        // Passes whether mbc's entry lacks an icon or is absent altogether.
        assertNull(result.channelInfoById["mbc"]?.iconUrl)
    }

    @Test
    fun timesZonesAndMissingStop() {
        val programmes = XmlTvParser.parseXmlTvStream(xml.byteInputStream()).programmesByChannelId
        // One hour in milliseconds, the unit of start and stop.
        val hour = 3_600_000L
        val midnightUtc = 1704067200000L // 2024-01-01T00:00:00Z
        // Sorted by start: 09:00 +0900 and a time without offset are both midnight UTC.
        val kbs = programmes.getValue("kbs1")
        assertEquals(listOf("아침 뉴스", "특집", "마지막"), kbs.map { it.title })
        // 09:00 +0900 is 00:00 UTC, the time without offset is read as UTC in this run, and 02:00
        // +0000 is midnight plus 2 hours.
        assertEquals(listOf(midnightUtc, midnightUtc, midnightUtc + 2 * hour), kbs.map { it.start })
        // A missing stop ends at the next programme's start; the last one gets an hour.
        assertEquals(listOf(midnightUtc + hour, midnightUtc + 2 * hour, midnightUtc + 3 * hour), kbs.map { it.stop })
        // A programme without a start is dropped.
        assertNull(programmes["mbc"])
    }
}
