package com.app.crypto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes the constants of an enum by name; a name that none of them has decodes to [unknown].
 */
abstract class SessionIds<T : Enum<T>>(
    tag: Char,
    private val values: Array<T>,
    key: Long,
    private val unknown: T,
) : KSerializer<T> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(unknown.declaringJavaClass.name, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(value.name)

    override fun deserialize(decoder: Decoder): T {
        val name = decoder.decodeString()
        return values.firstOrNull { it.name == name } ?: unknown
    }

    companion object {
        /** The id of the session that the running program belongs to; none is set. */
        fun current(): String? = null
    }
}
