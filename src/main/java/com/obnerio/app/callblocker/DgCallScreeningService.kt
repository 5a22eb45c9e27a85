/*
 * Handles incoming calls through Android's call screening API. It asks CallBlockerEngine for a
 * decision and answers the system with a CallResponse built from it. For a blocked call, the
 * answer is sent first; then the number is recorded in the recent-blocked map, a log entry is
 * appended through CallBlockerStorage, and a notification is posted if the config asks for one.
 */
package com.obnerio.app.callblocker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService

import androidx.core.app.NotificationCompat

import com.obnerio.app.R

import java.util.UUID

class DgCallScreeningService : CallScreeningService() {

    companion object {
        private const val CHANNEL_ID = "obnerio_call_blocker_channel"
    }

    override fun onScreenCall(callDetails: Call.Details) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q onward, outgoing calls get an empty response and are allowed. Before Q the
            // direction is not checked, so every call reaches the engine.
            if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) {
                respondToCall(callDetails, CallResponse.Builder().build())
                return
            }
        }

        var rawPhone: String? = null
        // A missing or unreadable handle leaves rawPhone null, and the engine still receives it.
        try { rawPhone = callDetails.handle?.schemeSpecificPart } catch (_: Exception) {}

        val decision = CallBlockerEngine.evaluate(applicationContext, rawPhone, false)
        // The config is read separately for the call-log and notification flags used below.
        val cfg = CallBlockerStorage.getConfig(applicationContext)

        // An allowed call gets the default empty response.
        if (!decision.shouldBlock) {
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }

        val responseBuilder = CallResponse.Builder()

        // In silence mode on Q and later, the call is only silenced: it is neither disallowed nor
        // rejected nor hidden. Before Q, silence falls through to the rejecting branch.
        if (decision.actionMode == "silence" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            responseBuilder
                .setSilenceCall(true)
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
        } else {
            // Rejected calls also skip the system notification; whether they skip the call log
            // comes from the config.
            responseBuilder
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(cfg.skipCallLog)
                .setSkipNotification(true)
        }

        respondToCall(callDetails, responseBuilder.build())

        val nowMs = System.currentTimeMillis()

        if (decision.normalizedNumber.isNotEmpty()) {
            CallBlockerStorage.recordRecentBlocked(applicationContext, decision.normalizedNumber)
        }

        // type and messagePreview are left to the BlockedCallLog defaults.
        val log = BlockedCallLog(
            id = UUID.randomUUID().toString(),
            number = decision.normalizedNumber,
            formattedNumber = decision.formattedNumber,
            reason = decision.reason,
            rulePattern = decision.matchedRule,
            timestamp = nowMs,
            action = decision.actionMode
        )

        CallBlockerStorage.appendBlockedLog(applicationContext, log)

        if (cfg.showNotification) showBlockedNotification(decision)
    }

    private fun showBlockedNotification(decision: ScreeningDecision) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // createNotificationChannel exists only from O onward, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val ch = NotificationChannel(
                    CHANNEL_ID, "Bouclier appels anti-spam", NotificationManager.IMPORTANCE_HIGH
                )
                ch.description = "Alertes des appels spam bloqués ou mis en sourdine"
                ch.enableVibration(true)
                nm.createNotificationChannel(ch)
            }
            val title = if (decision.actionMode == "silence") "🔕 Appel spam mis en sourdine" else "🛡️ Appel spam bloqué"
            val body = "${decision.formattedNumber} • ${decision.reason}"

            val notif = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .build()

            // The id is the current millisecond time modulo 100000, so it lies between 0 and
            // 99999; a time of 1234567 gives 34567. Successive notifications therefore usually do
            // not replace each other.
            nm.notify((System.currentTimeMillis() % 100000).toInt(), notif)
        } catch (_: Exception) {}
    }
}
