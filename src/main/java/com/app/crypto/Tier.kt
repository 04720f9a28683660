/*
 * Declares Tier, an enum whose only constant is Unknown.
 */
package com.app.crypto

enum class Tier { Unknown }
