/*
 * Supplies RevisionSerializer as Revision's serializer; the private constructor blocks outside
 * instantiation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")

package com.app.crypto

import kotlinx.serialization.KSerializer

class PayloadSerializerHolder private constructor() {
    fun serializer(): KSerializer<Revision> = RevisionSerializer
}
