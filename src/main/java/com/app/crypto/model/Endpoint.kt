/*
 * Holds a list of LabeledRecord entries. The extra constructor throws NullPointerException when
 * entries is null. writeSelf writes the list as element 0 through
 * ListSerializer(LabeledRecordSerializer).
 */
package com.app.crypto.model

import com.app.crypto.LabeledRecordSerializer
import com.app.crypto.LabeledRecord
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

@Serializable
class Endpoint(val entries: List<LabeledRecord>) {

    constructor(seen: Int, entries: List<LabeledRecord>?, marker: Any?, high: Int, middle: Int, low: Short) :
        this(entries!!)

    companion object {
        @JvmStatic
        fun writeSelf(self: Endpoint, output: CompositeEncoder, key: Long, descriptor: SerialDescriptor) =
            output.encodeSerializableElement(descriptor, 0, ListSerializer(LabeledRecordSerializer), self.entries)
    }
}
