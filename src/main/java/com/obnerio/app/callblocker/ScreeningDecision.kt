/*
 * Immutable screening result: a block flag, action mode and reason, plus rule and number strings
 * that default to empty.
 */
package com.obnerio.app.callblocker

data class ScreeningDecision(
    val shouldBlock: Boolean,
    val actionMode: String,
    val reason: String,     // User-readable blocking reason
    val matchedRule: String = "",
    val normalizedNumber: String = "",
    val formattedNumber: String = ""
)
