package com.app.crypto.data

import kotlinx.serialization.KSerializer

public object AccountCompanion {
    public fun serializer(): KSerializer<Account> = AccountSerializer
}
