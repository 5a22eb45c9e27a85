/*
 * Holds one SMS keyword rule; target, category and enabled take defaults when omitted.
 */
package com.obnerio.app.callblocker

data class SmsKeywordRule(
    val id: String,
    val keyword: String,
    val target: String = "both",
    val category: String = "arnaque",
    val enabled: Boolean = true,
)
