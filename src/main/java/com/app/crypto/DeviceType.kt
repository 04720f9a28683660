/*
 * A single-constant enum, Unknown, serialized by DeviceTypeSerializer, which is a SessionIds
 * subclass built from its values and Unknown.
 */
package com.app.crypto

import kotlinx.serialization.Serializable

@Serializable(with = DeviceTypeSerializer::class)
enum class DeviceType { Unknown }

class DeviceTypeSerializer : SessionIds<DeviceType>('\u0000', DeviceType.values(), 0L, DeviceType.Unknown)
