package com.app.crypto

/** Formats a byte as two lower-case hex digits. */
class ByteFormatter private constructor() : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)

    companion object {
        @JvmField
        val INSTANCE = ByteFormatter()
    }
}
