package com.app.crypto

/** A name with an optional second one, read as name and nickname or as text and tag. */
interface Named {
    val name: String get() = text
    val nickname: String? get() = tag
    val text: String get() = name
    val tag: String? get() = nickname
}
