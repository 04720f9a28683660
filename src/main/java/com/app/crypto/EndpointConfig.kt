/*
 * Serializable holder of two URIs, each written through UriSerializer, and a string-to-string
 * header map.
 */
package com.app.crypto

import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
class EndpointConfig(
    @Serializable(with = UriSerializer::class) val uri: URI,
    @Serializable(with = UriSerializer::class) val baseUri: URI,
    val headers: Map<String, String>,
) {

    /**
     * Takes a presence mask, a key and a marker alongside nullable fields, and forwards the three
     * fields with !!, so any null one throws NullPointerException.
     */
    constructor(seen: Int, key: Long, uri: URI?, baseUri: URI?, headers: Map<String, String>?, marker: Any?) :
        this(uri!!, baseUri!!, headers!!)

    companion object {
        @JvmStatic
        fun writeSelf(self: EndpointConfig, key: Long, output: CompositeEncoder, descriptor: SerialDescriptor) {
            // Elements go out in descriptor order, 0 uri, 1 baseUri and 2 headers, the same
            // indexes the serializer's decode reads.
            output.encodeSerializableElement(descriptor, 0, UriSerializer, self.uri)
            output.encodeSerializableElement(descriptor, 1, UriSerializer, self.baseUri)
            output.encodeSerializableElement(descriptor, 2, MapSerializer(String.serializer(), String.serializer()), self.headers)
        }
    }
}
