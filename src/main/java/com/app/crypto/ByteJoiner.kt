/*
 * Maps every byte through ByteFormatter.INSTANCE and concatenates the results, with no separator,
 * into one string.
 */
@file:JvmName("ByteJoiner")

package com.app.crypto

import java.io.IOException

/**
 * An empty array gives an empty string.
 */
@Throws(IOException::class)
private fun joinHexBytes(bytes: ByteArray): String =
    bytes.joinToString(separator = "", transform = ByteFormatter.INSTANCE)

@Throws(IOException::class)
fun encodeHex(bytes: ByteArray): String = joinHexBytes(bytes)
