/*
 * Round-trips DeviceProfile and ServerEndpoint through a Json instance built with
 * JsonBuilderConfigurer. It also checks that an unrecognised tier name decodes to Tier.Unknown,
 * and pins the output format of encodeHex.
 */
package com.app.crypto

import java.net.URI
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SerializersTest {

    private val json = Json(builderAction = JsonBuilderConfigurer)

    @Test
    fun deviceProfileRoundTrip() {
        val profile = DeviceProfile(
            key = "k1", label = "Phone", type = Tier.Unknown, locale = "en", region = "EU",
            enabled = true, flags = setOf(DeviceType.Unknown), options = mapOf("a" to "b"),
        )
        val text = json.encodeToString(DeviceProfile.serializer(), profile)
        assertEquals(profile, json.decodeFromString(DeviceProfile.serializer(), text))
    }

    @Test
    fun unknownTierNameDecodesToUnknown() {
        // The test expects the tier name Gold to decode to Tier.Unknown rather than fail the whole
        // decode.
        val text = """{"key":"k","label":"l","type":"Gold","locale":"en","region":"EU"}"""
        assertEquals(Tier.Unknown, json.decodeFromString(DeviceProfile.serializer(), text).type)
    }

    @Test
    fun serverEndpointRoundTripKeepsUri() {
        val endpoint = ServerEndpoint(URI("http://127.0.0.1:8080/pages?x=1"), 0L, mapOf("Accept" to "text/html"))
        val text = json.encodeToString(ServerEndpoint.serializer(), endpoint)
        assertEquals(endpoint, json.decodeFromString(ServerEndpoint.serializer(), text))
    }

    @Test
    fun encodesBytesAsTwoHexDigitsEach() {
        // The bytes 0, 15, -1 and -128 become 00, 0f, ff and 80: two lowercase digits per byte,
        // with negative bytes read as unsigned.
        assertEquals("000fff80", encodeHex(byteArrayOf(0, 15, -1, -128)))
    }
}
