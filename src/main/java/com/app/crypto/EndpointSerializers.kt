/*
 * Exposes the generated serializer for Endpoint2 through an instance method.
 */
package com.app.crypto

import kotlinx.serialization.KSerializer

class EndpointSerializers private constructor() {

    fun serializer(): KSerializer<Endpoint2> = Endpoint2.serializer()
}
