package com.app.crypto

import java.net.URI
import kotlinx.serialization.modules.SerializersModule

/** The serializers that the program's Json looks up by type. */
val NodeOpsSerializersModule = SerializersModule { contextual(URI::class, UriSerializer) }
