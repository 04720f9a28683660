/*
 * Function object that sets up a Json builder to indent output, omit default-valued properties and
 * use NodeOpsSerializersModule.
 */
package com.app.crypto

import kotlinx.serialization.json.JsonBuilder

internal object JsonBuilderConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.prettyPrint = true
        builder.encodeDefaults = false
        builder.serializersModule = NodeOpsSerializersModule
    }
}
