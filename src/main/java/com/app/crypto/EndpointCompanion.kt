package com.app.crypto

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class EndpointCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<Endpoint> {
        return EndpointSerializer
    }
}
