/*
 * Calls DgCallScreeningService.onScreenCall with details built by CallDetailsBuilder and reads the
 * response back through ShadowCallScreeningService. The stored config enables blocking with one
 * 0162 prefix rule and the actionMode under test. The tests show how reject and silence shape the
 * response, what is logged, counted and notified, that a repeat caller passes, and that outgoing
 * calls get a response that blocks nothing.
 */
package com.obnerio.app.callblocker

import android.app.NotificationManager
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import com.obnerio.app.R
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService

@RunWith(RobolectricTestRunner::class)
class DgCallScreeningServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val service = Robolectric.setupService(DgCallScreeningService::class.java)

  private fun screen(number: String, direction: Int = Call.Details.DIRECTION_INCOMING): CallResponse {
    service.onScreenCall(CallDetailsBuilder.newBuilder()
      .setHandle(Uri.fromParts("tel", number, null)).setCallDirection(direction).build())
    // Returns the response of the latest respondToCall, so each call to screen sees only its own
    // result.
    return Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse
  }

  private fun blockingRule(actionMode: String) {
    CallBlockerStorage.saveConfigJson(app, """{"enabled":true,"actionMode":"$actionMode"}""")
    CallBlockerStorage.saveRulesJson(app, """[{"pattern":"0162"}]""")
  }

  @Test
  fun blockedCallIsRejectedLoggedAndNotifiedAndItsRepeatPasses() {
    blockingRule("reject")

    // The +33 spelling normalizes to 0162…, which the prefix rule matches.
    val response = screen("+33 1 62 12 34 56")
    assertTrue(response.disallowCall)
    assertTrue(response.rejectCall)
    assertTrue(response.skipNotification)
    // Reject mode disallows and rejects the call and skips its notification, but the call still
    // goes to the call log.
    assertFalse(response.skipCallLog)

    // Index 0 holds the newest entry, with the number stored in national form.
    val log = JSONArray(CallBlockerStorage.getBlockedLogsJson(app)).getJSONObject(0)
    assertEquals("0162123456", log.getString("number"))
    assertEquals("call", log.getString("type"))
    assertEquals("reject", log.getString("action"))
    assertEquals("0162", log.getString("rulePattern"))
    assertEquals(1, CallBlockerStorage.getTotalCallsBlocked(app))

    val manager = app.getSystemService(NotificationManager::class.java)!!
    // Exactly one notification is posted for the blocked call.
    val notification = shadowOf(manager).allNotifications.single()
    // The channel must already exist when the notification uses it.
    assertNotNull(manager.getNotificationChannel(notification.channelId))
    assertEquals("obnerio_call_blocker_channel", notification.channelId)
    assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)

    // The same caller again is let through as a repeat caller, and the blocked count stays at 1.
    assertFalse(screen("0162123456").disallowCall)
    assertEquals(1, CallBlockerStorage.getTotalCallsBlocked(app))
  }

  @Test
  fun silenceModeOnlySilencesAndOutgoingCallsGetTheEmptyResponse() {
    blockingRule("silence")

    // An outgoing call is neither disallowed nor silenced, and nothing is logged.
    val outgoing = screen("0162123456", Call.Details.DIRECTION_OUTGOING)
    assertFalse(outgoing.disallowCall || outgoing.silenceCall)
    assertEquals("[]", CallBlockerStorage.getBlockedLogsJson(app))

    val silenced = screen("0162123456")
    // Silence mode only silences: the call is still allowed and its notification is not skipped.
    assertTrue(silenced.silenceCall)
    assertFalse(silenced.disallowCall || silenced.rejectCall || silenced.skipNotification)
    assertEquals("silence", JSONArray(CallBlockerStorage.getBlockedLogsJson(app)).getJSONObject(0).getString("action"))
  }
}
