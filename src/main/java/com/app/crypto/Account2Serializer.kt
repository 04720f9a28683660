package com.app.crypto

import org.args.ConstantTable

// The high 16 bits of the derived key become the char argument, the low 48 bits the long argument
class Account2Serializer : SessionIds<Account2>(
    ((KEY xor 0xded4d1af8d3L xor 0x237e29de9e59L) ushr 48).toInt().toChar(),
    Account2.values(),
    (KEY xor 0xded4d1af8d3L xor 0x237e29de9e59L) shl 16 ushr 16,
    Account2.Unknown,
) {
    private companion object {
        private val KEY: Long = ConstantTable.combine(7390492429377542960L, -826274129858291904L, null).advance(82464868694586L)
    }
}
