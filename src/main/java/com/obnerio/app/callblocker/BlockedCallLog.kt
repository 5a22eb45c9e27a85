package com.obnerio.app.callblocker

/**
 * Holds one blocked call or message record, and type defaults to a call with an empty preview.
 */
data class BlockedCallLog(
    val id: String,
    val number: String,
    val formattedNumber: String,
    val reason: String,
    val rulePattern: String,
    val timestamp: Long,
    val action: String,
    val type: String = "call",
    val messagePreview: String = ""
)
