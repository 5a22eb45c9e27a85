/*
 * Broadcasts SMS_RECEIVED intents built from hand-made PDUs and checks the log, counter and alert
 * that DgSmsReceiver produces. A message split across PDUs is expected to be joined per sender
 * before the rules run. An identical second broadcast should count as a duplicate, and another
 * action or a switched-off shield should leave no trace.
 */
package com.obnerio.app.callblocker

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DgSmsReceiverTest {
  private val app = RuntimeEnvironment.getApplication()

  /** A 3GPP SMS-DELIVER PDU from an international sender, with a UCS-2 body. */
  private fun deliverPdu(sender: String, body: String): ByteArray {
    val out = ByteArrayOutputStream()
    // The written address length is the digit count, without the +.
    val digits = sender.removePrefix("+")
    out.write(byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()))
    (digits + "F".repeat(digits.length % 2)).chunked(2).forEach { out.write("${it[1]}${it[0]}".toInt(16)) }
    out.write(byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00))
    val text = body.toByteArray(Charsets.UTF_16BE)
    // The length is one byte holding the UTF-16BE byte count, so a body fits only up to 127
    // characters. Bodies here use at most 120 characters (240 bytes).
    out.write(text.size)
    out.write(text)
    return out.toByteArray()
  }

  /**
   * The pdus extra is an Object array with one PDU per part, tagged with the 3gpp format.
   */
  private fun smsIntent(action: String, vararg parts: Pair<String, String>) = Intent(action)
    .putExtra("pdus", parts.map { deliverPdu(it.first, it.second) }.toTypedArray<Any>())
    .putExtra("format", "3gpp")

  private fun receive(vararg parts: Pair<String, String>) {
    app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, *parts))
    // The broadcast is delivered on the main looper, so idling it runs the receiver before the
    // assertions.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun logs() = JSONArray(CallBlockerStorage.getBlockedLogsJson(app))

  @Test
  fun blockedSmsIsLoggedOnceWithItsPreviewAndAlerted() {
    CallBlockerStorage.saveConfigJson(app, """{"smsEnabled":true,"smsShowBlockedAlert":true}""")
    CallBlockerStorage.saveSmsRulesJson(app, """[{"keyword":"colis","target":"body"}]""")
    // The keyword colis is split across two parts, "Votre co" ending the first and "lis" starting
    // the second, so it matches only once the parts are joined.
    val first = "Votre co".padStart(60, '.')
    val second = "lis est en attente ".padEnd(120, '!')
    // The middle part comes from another sender, so it is not joined into the first sender's text.
    val sms = arrayOf("+33612345678" to first, "+33698765432" to "Bonjour", "+33612345678" to second)

    receive(*sms)
    // The second identical broadcast is treated as a duplicate and adds no second log entry.
    receive(*sms)

    assertEquals(1, logs().length())
    val log = logs().getJSONObject(0)
    assertEquals("0612345678", log.getString("number"))
    assertEquals("sms_blocked", log.getString("action"))
    assertEquals("sms", log.getString("type"))
    // The preview is the joined text of 60 + 120 = 180 characters, cut to 160.
    assertEquals((first + second).take(160), log.getString("messagePreview"))
    assertEquals(1, CallBlockerStorage.getTotalSmsBlocked(app))
    // smsShowBlockedAlert posts exactly one alert on the SMS channel.
    val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("obnerio_sms_blocker_channel", alert.channelId)
  }

  @Test
  fun anotherActionOrASwitchedOffShieldDoesNothing() {
    CallBlockerStorage.saveSmsRulesJson(app, """[{"keyword":"colis"}]""")
    CallBlockerStorage.saveConfigJson(app, """{"smsEnabled":true}""")
    // Calls onReceive directly with SMS_DELIVER, and the empty log shows that action is not
    // handled.
    DgSmsReceiver().onReceive(app, smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "+33612345678" to "colis"))
    CallBlockerStorage.saveConfigJson(app, """{"smsEnabled":false}""")
    receive("+33612345678" to "colis")

    assertEquals(0, logs().length())
  }
}
