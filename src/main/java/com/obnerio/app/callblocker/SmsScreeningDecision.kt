/*
 * Carries an SMS block-or-allow verdict with its reason; the matched rule and sender fields
 * default to empty strings.
 */
package com.obnerio.app.callblocker

data class SmsScreeningDecision(
    val shouldBlock: Boolean,
    val reason: String,
    val matchedRule: String = "",
    val normalizedSender: String = "",
    val formattedSender: String = "",
)
