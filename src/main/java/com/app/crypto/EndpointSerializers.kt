package com.app.crypto

import kotlinx.serialization.KSerializer

class EndpointSerializers private constructor() {

    fun serializer(): KSerializer<TokenBundle> = TokenBundleSerializer
}
