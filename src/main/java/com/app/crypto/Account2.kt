/*
 * An enum whose only constant is Unknown, with no other members.
 */
package com.app.crypto

enum class Account2 { Unknown }
