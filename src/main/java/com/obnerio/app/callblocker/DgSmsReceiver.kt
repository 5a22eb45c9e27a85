/*
 * Receives incoming-SMS broadcasts, runs each sender's text through SmsBlockerEngine and records
 * blocked ones in CallBlockerStorage. Message parts are grouped by sender first, so a multipart
 * text is judged as one body. For each blocked group, a log entry is written only when the
 * duplicate check is negative. The optional alert is raised only after that write, so a duplicate
 * produces neither.
 */
package com.obnerio.app.callblocker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.obnerio.app.R
import java.util.UUID

class DgSmsReceiver : BroadcastReceiver() {
    companion object {
        private const val SMS_CHANNEL_ID = "obnerio_sms_blocker_channel"
    }

    private fun showSmsBlockedNotification(context: Context, decision: SmsScreeningDecision) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return
            // Channels exist only from API 26. Creating a channel whose id already exists does not
            // add a second one, so this can run on every alert.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channel = android.app.NotificationChannel(
                    SMS_CHANNEL_ID,
                    "Bouclier SMS anti-spam",
                    android.app.NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Alertes de confidentialité et d'interception SMS"
                    enableVibration(true)
                }
                nm.createNotificationChannel(channel)
            }

            // PRIORITY_LOW governs below API 26. On newer devices the channel's high importance
            // applies instead.
            val builder = androidx.core.app.NotificationCompat.Builder(context, SMS_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("💬 SMS spam intercepté")
                .setContentText("${decision.formattedSender} • ${decision.reason}")
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)

            // The id always falls in 200000–249999. A clock reading of 123456 ms gives 123456 %
            // 50000 = 23456, plus 200000 = 223456, so alerts posted at different times usually
            // take separate slots.
            nm.notify((System.currentTimeMillis() % 50000).toInt() + 200000, builder.build())
        } catch (e: Exception) {}
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Ignores a null intent and any other action.
        if (intent?.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val config = CallBlockerStorage.getConfig(context)
        // Checked before parsing. The engine checks the same flag again on every evaluation.
        if (!config.smsEnabled) return

        val smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (smsMessages.isNullOrEmpty()) return

        // Insertion-ordered map keyed by sender. Parts from one sender are concatenated in arrival
        // order, so "Promo -" then "50%" become "Promo -50%".
        val groupedMessages = linkedMapOf<String, StringBuilder>()
        for (sms in smsMessages) {
            // Display fields are preferred, with fallback to the raw fields and then to empty.
            val sender = sms.displayOriginatingAddress ?: sms.originatingAddress ?: ""
            val body = sms.displayMessageBody ?: sms.messageBody ?: ""
            val builder = groupedMessages.getOrPut(sender) { StringBuilder() }
            builder.append(body)
        }

        for ((sender, bodyBuilder) in groupedMessages) {
            // Trimmed once after joining, so spaces at part boundaries inside the body are kept.
            val fullBody = bodyBuilder.toString().trim()
            val decision = SmsBlockerEngine.evaluate(context, sender, fullBody)
            if (decision.shouldBlock) {
                val resolvedSender = decision.normalizedSender.ifEmpty { sender }
                if (!CallBlockerStorage.isDuplicateSmsEvent(context, resolvedSender, fullBody)) {
                    val logEntry = BlockedCallLog(
                        id = UUID.randomUUID().toString(),
                        number = decision.normalizedSender,
                        formattedNumber = decision.formattedSender,
                        reason = decision.reason,
                        rulePattern = decision.matchedRule,
                        timestamp = System.currentTimeMillis(),
                        action = "sms_blocked",
                        type = "sms",
                        messagePreview = fullBody.take(160)
                    )
                    CallBlockerStorage.appendBlockedLog(context, logEntry)

                    // The alert has its own toggle and appears only for logged, non-duplicate
                    // events.
                    if (config.smsShowBlockedAlert) {
                        showSmsBlockedNotification(context, decision)
                    }
                }
            }
        }
    }
}
