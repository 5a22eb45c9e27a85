/*
 * Watches notifications from messaging apps and removes those whose SMS SmsBlockerEngine would
 * block, so blocked texts leave no tray alert. Each notification goes through a package filter,
 * the stored config toggles and extraction of title and text, and is then evaluated with the title
 * used as the sender. When the engine blocks, the notification is cancelled first. A log entry is
 * then appended unless CallBlockerStorage reports the sender and text pair as a duplicate.
 */
package com.obnerio.app.callblocker

import android.app.Notification
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.UUID

class DgSmsNotificationListener : NotificationListenerService() {
    companion object {
        /**
         * Messaging app packages accepted without a lookup. Any other package qualifies only if it
         * is the current default SMS app.
         */
        private val KNOWN_SMS_PACKAGES = setOf(
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.android.mms",
            "com.miui.mms",
            "com.oneplus.mms",
            "com.oppo.mms",
            "com.sonyericsson.conversations",
            "com.huawei.message",
            "com.hihonor.message",
            "com.motorola.messaging",
            "com.textra",
            "com.moez.QKSMS",
            "org.fossify.messages",
            "com.simplemobiletools.smsmessenger"
        )
    }

    private fun isSmsAppPackage(pkg: String): Boolean {
        if (KNOWN_SMS_PACKAGES.contains(pkg)) return true
        try {
            // Failures from the default SMS lookup are swallowed, so the package then counts as
            // not an SMS app.
            val defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(applicationContext)
            if (defaultSmsPkg != null && defaultSmsPkg == pkg) return true
        } catch (e: Exception) {}
        return false
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        val pkg = sbn.packageName ?: return
        // Skips this app's own notifications, including the blocked-SMS alerts that DgSmsReceiver
        // posts.
        if (pkg == applicationContext.packageName) return
        if (!isSmsAppPackage(pkg)) return

        val config = CallBlockerStorage.getConfig(applicationContext)
        if (!config.smsEnabled || !config.smsSilenceNotification) return

        val extras = sbn.notification?.extras ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim() ?: ""
        // bigText wins over text when present. Both are trimmed and fall back to empty.
        val text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.trim()
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim()
            ?: ""

        if (title.isEmpty() && text.isEmpty()) return

        // Evaluate SMS Engine
        val decision = SmsBlockerEngine.evaluate(applicationContext, title, text)
        // The title was passed as the sender, so a title containing letters, such as a contact
        // name, is judged by the engine as an alphanumeric sender.
        if (decision.shouldBlock) {
            // Cancel Notification from system status bar tray
            try {
                // A failed cancellation is ignored, and logging still goes ahead.
                cancelNotification(sbn.key)
            } catch (e: Exception) {}

            // An empty normalized sender falls back to the title, so the duplicate check still
            // gets a sender key.
            val resolvedSender = decision.normalizedSender.ifEmpty { title }
            if (!CallBlockerStorage.isDuplicateSmsEvent(applicationContext, resolvedSender, text)) {
                // Keep log history!
                val logEntry = BlockedCallLog(
                    id = UUID.randomUUID().toString(),
                    number = decision.normalizedSender,
                    formattedNumber = decision.formattedSender,
                    reason = decision.reason,
                    rulePattern = decision.matchedRule,
                    timestamp = System.currentTimeMillis(),
                    action = "sms_silenced",
                    type = "sms",
                    messagePreview = text.take(160)
                )
                // Logged with action mode sms_silenced and the first 160 characters of text.
                // DgSmsReceiver logs the same event type as sms_blocked.
                CallBlockerStorage.appendBlockedLog(applicationContext, logEntry)
            }
        }
    }
}
