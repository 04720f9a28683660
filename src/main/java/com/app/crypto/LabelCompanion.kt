/*
 * Returns the shared LabeledRecordSerializer for LabeledRecord from an instance built through the
 * marker-taking constructor.
 */
package com.app.crypto

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class LabelCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<LabeledRecord> {
        return LabeledRecordSerializer
    }
}
