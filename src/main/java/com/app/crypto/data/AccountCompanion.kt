/*
 * Exposes Account's serializer through a standalone object by delegating to Account.serializer().
 */
package com.app.crypto.data

import com.app.crypto.Account
import kotlinx.serialization.KSerializer

public object AccountCompanion {
    public fun serializer(): KSerializer<Account> = Account.serializer()
}
