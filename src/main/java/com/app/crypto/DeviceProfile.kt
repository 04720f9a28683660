/*
 * Holds a kotlinx-serializable device profile whose tier and device-type flag values are converted
 * through dedicated serializers.
 */
package com.app.crypto

import kotlinx.serialization.Serializable

/**
 * Only key, label, type, locale and region lack defaults, so decoding fails when any of them is
 * missing, while the other fields may be omitted.
 */
@Serializable
data class DeviceProfile(
    val key: String, val label: String, @Serializable(with = TierSerializer::class) val type: Tier, val hint: String? = null, val icon: String? = null, val locale: String, val region: String,
    val enabled: Boolean = false, val tags: List<String>? = null, val extra: String? = null, val flags: Set<@Serializable(with = DeviceTypeSerializer::class) DeviceType>? = null, val visible: Boolean? = null, val source: String? = null,
    val options: Map<String, String>? = null, val note: String? = null
)
