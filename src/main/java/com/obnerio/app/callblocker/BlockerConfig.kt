/*
 * Holds every call and SMS blocking setting as one immutable value, with defaults that leave
 * blocking off until enabled is set.
 */
package com.obnerio.app.callblocker

/**
 * A data class, so settings change through copy() and two configs are equal only when every field
 * matches; the default schedule spans 9:00 to 20:00 on all seven listed days.
 */
data class BlockerConfig(
    val enabled: Boolean = false,
    val mode: String = "standard",
    val allowContacts: Boolean = true,
    val blockHidden: Boolean = false,
    val blockInternational: Boolean = false,
    val blockSurtaxed: Boolean = false,
    val allowRepeatCall: Boolean = true,
    val actionMode: String = "reject",
    val showNotification: Boolean = true,
    val skipCallLog: Boolean = false,
    // Schedule
    val scheduleEnabled: Boolean = false,
    val scheduleStartHour: Int = 9,
    val scheduleStartMinute: Int = 0,
    val scheduleEndHour: Int = 20,
    val scheduleEndMinute: Int = 0,
    val scheduleDays: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7),
    // SMS
    val smsEnabled: Boolean = false,
    val smsApplyCallRules: Boolean = true,
    val smsBlockLinks: Boolean = false,
    val smsBlockShortCodes: Boolean = false,
    val smsBlockAlphanumeric: Boolean = false,
    val smsProtectOtp: Boolean = true,
    val smsSilenceNotification: Boolean = true,
    val smsShowBlockedAlert: Boolean = false
)
