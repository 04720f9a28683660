/*
 * Holds a name and a Tier, with the tier written through TierSerializer. The extra constructor
 * throws NullPointerException if name or tier is null. writeSelf writes name as element 0 and tier
 * as element 1.
 */
package com.app.crypto.data

import com.app.crypto.Tier
import com.app.crypto.TierSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
class Settings(val name: String, @Serializable(with = TierSerializer::class) val tier: Tier) {

    constructor(seen: Int, key: Int, name: String?, tier: Tier?, middle: Char, low: Short, marker: Any?) :
        this(name!!, tier!!)

    companion object {
        @JvmStatic
        fun writeSelf(self: Settings, output: CompositeEncoder, key: Long, low: Byte, descriptor: SerialDescriptor) {
            output.encodeStringElement(descriptor, 0, self.name)
            output.encodeSerializableElement(descriptor, 1, TierSerializer(), self.tier)
        }
    }
}
