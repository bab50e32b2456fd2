/*
 * Turns an XMLTV stream into lookup maps in one forward pass of a pull parser. Each <channel> or
 * <programme> start tag hands the parser to readChildren. readChildren consumes events up to the
 * matching end tag and passes each inner tag to a handler that reads its text or attributes.
 * Programmes are held as RawProgramme until the document ends. They are then grouped by channel
 * id, sorted by start and given stop times.
 */
package com.example.iptvplayer

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Reads an XMLTV document: <channel> entries (display names, icon) and <programme> entries.
 */
object XmlTvParser {

    data class EpgChannelInfo(
        val id: String,
        val displayNames: List<String>,
        val iconUrl: String?
    )

    /**
     * programmesByChannelId lists each channel's programmes by start time. channelIdByName maps
     * every display name to its channel id.
     */
    data class EpgResult(
        val programmesByChannelId: Map<String, List<Programme>>,
        val channelIdByName: Map<String, String>,
        val channelInfoById: Map<String, EpgChannelInfo>
    )

    /**
     * Holds a programme before stop times are filled in; stop is null when the attribute is
     * missing or unreadable.
     */
    private class RawProgramme(val channelId: String, val start: Long, val stop: Long?, val title: String, val description: String?)

    fun parseXmlTvStream(inputStream: InputStream): EpgResult {
        val parser = Xml.newPullParser()
        /**
         * With namespaces off, parser.name is the tag as written, which the when branches compare
         * against.
         */
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(inputStream, null)

        val channelInfo = LinkedHashMap<String, EpgChannelInfo>()
        val idByName = LinkedHashMap<String, String>()
        val raw = ArrayList<RawProgramme>()

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "channel" -> {
                    // A channel without an id is skipped; its children are then met by the outer
                    // loop and match no branch.
                    val id = parser.getAttributeValue(null, "id") ?: continue
                    val names = ArrayList<String>()
                    var icon: String? = null
                    readChildren(parser, "channel") { tag ->
                        when (tag) {
                            "display-name" -> parser.nextText().trim().takeIf { it.isNotEmpty() }?.let { names.add(it) }
                            "icon" -> if (icon == null) icon = parser.getAttributeValue(null, "src")
                        }
                    }
                    // A later channel with the same id replaces the earlier one's info, while
                    // names from both stay mapped to that id.
                    channelInfo[id] = EpgChannelInfo(id, names, icon)
                    // The first channel that claims a name keeps it.
                    names.forEach { idByName.putIfAbsent(it, id) }
                }
                "programme" -> {
                    val channelId = parser.getAttributeValue(null, "channel")
                    val start = parseTime(parser.getAttributeValue(null, "start"))
                    val stop = parseTime(parser.getAttributeValue(null, "stop"))
                    var title = ""
                    var desc: String? = null
                    readChildren(parser, "programme") { tag ->
                        when (tag) {
                            "title" -> if (title.isEmpty()) title = parser.nextText().trim()
                            "desc" -> if (desc == null) desc = parser.nextText().trim()
                        }
                    }
                    // Programmes lacking a channel attribute or a readable start are dropped.
                    if (channelId != null && start != null) raw.add(RawProgramme(channelId, start, stop, title, desc))
                }
            }
        }

        // A programme without a stop time ends where the channel's next programme starts; the last
        // one of a channel gets one hour.
        val programmes = raw.groupBy { it.channelId }.mapValues { (_, list) ->
            val sorted = list.sortedBy { it.start }
            // Example: starts at 10:00 and 11:00, both without stop: the first ends at 11:00, the
            // last at 12:00.
            sorted.mapIndexed { i, p ->
                val stop = p.stop ?: sorted.getOrNull(i + 1)?.start ?: (p.start + 60 * 60 * 1000L)
                Programme(p.title, p.description, p.start, stop)
            }
        }
        return EpgResult(programmes, idByName, channelInfo)
    }

    /**
     * Being inline lets the handlers assign the caller's local vars. Stops at endTag or at the end
     * of the document, whichever comes first.
     */
    private inline fun readChildren(parser: XmlPullParser, endTag: String, onTag: (String) -> Unit) {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == endTag) return
            // Tags at any depth reach onTag with the parser on the start tag, so the handler can
            // read attributes or call nextText, which moves to that element's end tag.
            if (parser.eventType == XmlPullParser.START_TAG) onTag(parser.name)
        }
    }

    /**
     * XMLTV times look like "20241216203000 +0900". Without an offset the time is taken as UTC.
     */
    internal fun parseTime(value: String?): Long? {
        // Null, or text shorter than the 14 digits, yields null.
        val text = value?.trim()?.takeIf { it.length >= 14 } ?: return null
        return try {
            val offset = text.substring(14).trim()
            val format = SimpleDateFormat(if (offset.isEmpty()) "yyyyMMddHHmmss" else "yyyyMMddHHmmss Z", Locale.US)
            // The UTC zone applies only to text without an offset; with one, the Z pattern takes
            // the zone from the text, so "20241216203000 +0900" gives 11:30 UTC.
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(if (offset.isEmpty()) text.substring(0, 14) else "${text.substring(0, 14)} $offset")?.time
        } catch (e: ParseException) {
            null
        }
    }
}
