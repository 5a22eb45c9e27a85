/*
 * Describes one whitelist pattern; matchType defaults to "exact" and label to empty.
 */
package com.obnerio.app.callblocker

data class WhitelistEntry(
    val id: String,
    val pattern: String,
    val matchType: String = "exact",
    val label: String = "",
)
