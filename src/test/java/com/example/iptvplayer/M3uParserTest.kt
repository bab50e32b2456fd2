package com.example.iptvplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class M3uParserTest {
    @Test
    fun logoUrlsAreSanitised() {
        val channels = M3uParser.parse(
            """
            #EXTINF:-1 tvg-logo="http://http://logo.test/a.png",A
            http://s/a
            #EXTINF:-1 tvg-logo="https://https%3A%2F%2Flogo.test%2Fb.png",B
            http://s/b
            #EXTINF:-1 tvg-logo="None",C
            http://s/c
            #EXTINF:-1 tvg-logo="ftp://logo.test/d.png",D
            http://s/d
            """.trimIndent()
        )
        // A doubled scheme collapses and http becomes https. A percent-encoded URL behind a scheme
        // is decoded. "None" and an ftp logo both give null.
        assertEquals(listOf("https://logo.test/a.png", "https://logo.test/b.png", null, null), channels.map { it.logo })
    }

    @Test
    fun drmAttributesAndKodiprop() {
        val channels = M3uParser.parse(
            """
            #EXTINF:-1 tvg-id="x" drm_scheme="clearkey" drm_license_url="https://lic/1" drm_headers='{"k":"v"}' group-title="G",X
            http://s/x
            #EXTINF:-1,Y
            #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
            #KODIPROP:inputstream.adaptive.license_key=https://lic/2
            http://s/y
            #EXTINF:-1,Z
            http://s/z
            """.trimIndent()
        )
        assertEquals("clearkey", channels[0].drmScheme)
        assertEquals("https://lic/1", channels[0].drmLicenseUrl)
        // drm_headers is single-quoted JSON and becomes a string map.
        assertEquals(mapOf("k" to "v"), channels[0].drmHeaders)
        assertEquals("G", channels[0].groupTitle)
        // KODIPROP lines between EXTINF and the URL supply license_type as the scheme and
        // license_key as the license URL.
        assertEquals("com.widevine.alpha", channels[1].drmScheme)
        assertEquals("https://lic/2", channels[1].drmLicenseUrl)
        // Nothing carries over to the next entry.
        assertNull(channels[2].drmScheme)
    }

    @Test
    fun pipeUrlsAndDuplicates() {
        val channels = M3uParser.parse(
            """
            #EXTINF:-1,P
            pipe://ffmpeg -i "http://s/p.ts" -c copy
            #EXTINF:-1,Dup1
            http://s/d
            #EXTINF:-1,Dup2
            http://s/d
            http://s/orphan
            """.trimIndent()
        )
        // The pipe command reduces to the URL after -i. Dup2 repeats Dup1's URL and is dropped,
        // and a URL with no EXTINF before it gives no channel.
        assertEquals(listOf("P" to "http://s/p.ts", "Dup1" to "http://s/d"), channels.map { it.name to it.url })
    }
}
