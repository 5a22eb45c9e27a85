/*
 * Describes one blocking rule: a pattern, its match type (default prefix), label and category.
 */
package com.obnerio.app.callblocker

data class BlockerRule(
    val id: String,
    val pattern: String,
    val matchType: String = "prefix",
    val label: String = "",
    val category: String = "demarchage",
    val enabled: Boolean = true
)
