package com.app.crypto

import org.args.ConstantTable

// The high 16 bits of the derived key become the char argument, the low 48 bits the long argument
class TierSerializer : SessionIds<Tier>(
    ((KEY xor 0x8502e0396f9L xor 0x609583bbd302L) ushr 48).toInt().toChar(),
    Tier.values(),
    (KEY xor 0x8502e0396f9L xor 0x609583bbd302L) shl 16 ushr 16,
    Tier.Unknown,
) {
    private companion object {
        private val KEY: Long = ConstantTable.combine(-8908597231932034460L, -2070471892881192777L, null).advance(120083986715398L)
    }
}
