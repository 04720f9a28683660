/*
 * Exposes the serializer for Endpoint through an instance whose public constructor takes a
 * DefaultConstructorMarker, which may be null, and returns the shared EndpointSerializer object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import com.app.crypto.model.Endpoint
import com.app.crypto.model.EndpointSerializer
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class EndpointCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<Endpoint> {
        return EndpointSerializer
    }
}
