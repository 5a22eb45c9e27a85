/*
 * Tests the DgCallBlocker bridge module as the running app registers it. Each test launches
 * MainActivity, takes the module from the application's React host and calls bridge methods
 * through call(), whose RecordingPromise keeps the resolved value or rejection code. Saves, clears
 * and resets are checked through what getStatus reports afterwards. The tests cover permissions
 * and notification access, the call-screening role dialog, the notification listener settings
 * screen, JSON saves, log and counter clearing, and the testNumber and testSms previews.
 */
package com.obnerio.app.callblocker

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.obnerio.app.MainActivity
import com.obnerio.app.MainApplication
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallBlockerModuleTest {
  /**
   * JUnit builds a new instance for each test, so every test starts with its own freshly launched
   * activity.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private val app = activity.application as MainApplication
  private val module = app.reactHost.getNativeModule("DgCallBlocker") as CallBlockerModule

  /**
   * Every status read is a new getStatus call, so it reflects what earlier calls stored.
   */
  private fun status() = call { module.getStatus(it) }.resolved as WritableMap

  @Test
  fun getStatusReportsPermissionsAccessAndStoredState() {
    assertFalse(status().getBoolean("hasSmsPermission"))
    assertFalse(status().getBoolean("hasNotificationAccess"))

    shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
    // Notification access is read from this secure setting. Listing the flattened component name
    // of DgSmsNotificationListener grants it, as the next assertions show.
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
      ComponentName(app, DgSmsNotificationListener::class.java).flattenToString())
    val status = status()

    assertTrue(status.getBoolean("supported"))
    assertEquals(35, status.getInt("sdkInt"))
    assertFalse(status.getBoolean("isRoleHeld"))
    assertFalse(status.getBoolean("hasContactsPermission"))
    assertTrue(status.getBoolean("hasSmsPermission"))
    assertTrue(status.getBoolean("hasNotificationAccess"))
    assertEquals(0, status.getInt("totalCallsBlocked"))
    assertEquals(0, status.getInt("totalSmsBlocked"))
    // With nothing saved, status still returns a config whose enabled flag is false, and each
    // stored list reads as [].
    assertFalse(JSONObject(status.getString("configJson")!!).getBoolean("enabled"))
    for (key in listOf("rulesJson", "smsRulesJson", "whitelistJson", "logsJson")) {
      assertEquals("[]", status.getString(key))
    }
  }

  @Test
  @Suppress("DEPRECATION") // ShadowRoleManager's role setters
  fun requestCallScreeningRoleAnswersWithTheRoleDialogResult() {
    // While the role is not available, the request resolves false at once.
    assertEquals(false, call { module.requestCallScreeningRole(it) }.resolved)

    val roles = shadowOf(app.getSystemService(RoleManager::class.java))
    roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
    // For both dialog outcomes, the promise stays pending until the dialog's result comes back
    // through the activity. It then resolves true only for RESULT_OK.
    for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
      val promise = call { module.requestCallScreeningRole(it) }
      val dialog = shadowOf(activity).nextStartedActivityForResult
      assertEquals(48291, dialog.requestCode)
      assertNull(promise.resolved)
      // ReactActivity forwards onActivityResult to the host, which is how the result reaches the
      // module's pending promise.
      shadowOf(activity).receiveResult(dialog.intent, resultCode, null)
      assertEquals(resultCode == Activity.RESULT_OK, promise.resolved)
    }

    roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    // Once the role is held, the request resolves true without starting another dialog.
    assertEquals(true, call { module.requestCallScreeningRole(it) }.resolved)
    assertNull(shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun requestCallScreeningRoleWithoutActivityRejects() {
    // Destroying the activity leaves the host with no current activity, so the request is rejected
    // with NO_ACTIVITY.
    controller.pause().stop().destroy()
    assertEquals("NO_ACTIVITY", call { module.requestCallScreeningRole(it) }.rejectedCode)
  }

  @Test
  fun openNotificationListenerSettingsStartsTheSettingsScreenAsNewTask() {
    assertEquals(true, call { module.openNotificationListenerSettings(it) }.resolved)
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, intent.action)
    // Checks that the FLAG_ACTIVITY_NEW_TASK bit is set on the started settings intent.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun saveMethodsStoreJsonAndRejectMalformedJson() {
    // Pairs each list save method with the status key it fills and the code it rejects with.
    val saves = listOf<Triple<(String, Promise) -> Unit, String, String>>(
      Triple(module::saveRules, "rulesJson", "SAVE_RULES_ERROR"),
      Triple(module::saveSmsRules, "smsRulesJson", "SAVE_SMS_RULES_ERROR"),
      Triple(module::saveWhitelist, "whitelistJson", "SAVE_WHITELIST_ERROR"),
    )
    val json = """[{"pattern":"0162","keyword":"promo"}]"""
    for ((save, key, errorCode) in saves) {
      assertEquals(true, call { save(json, it) }.resolved)
      // The rejected save runs after the valid one, and the next line shows it left the stored
      // text unchanged.
      assertEquals(errorCode, call { save("{broken", it) }.rejectedCode)
      // For this input, status returns the saved JSON text exactly as given.
      assertEquals(json, status().getString(key))
    }

    assertEquals(true, call { module.saveConfig("""{"enabled":true,"extra":1}""", it) }.resolved)
    // saveConfig accepts only a JSON object, so an array is rejected.
    assertEquals("SAVE_CONFIG_ERROR", call { module.saveConfig("[true]", it) }.rejectedCode)
    val config = JSONObject(status().getString("configJson")!!)
    assertTrue(config.getBoolean("enabled"))
    assertEquals("reject", config.getString("actionMode"))
    // The stored config keeps only known fields: the unknown extra is dropped and actionMode
    // defaults to reject.
    assertFalse(config.has("extra"))
  }

  @Test
  fun clearBlockedLogsAndResetCountersClearOnlyWhatIsAsked() {
    // appendBlockedLog also raises the counter for the log's type, so one call and one sms entry
    // give counts of 1 and 1.
    fun log(type: String) = CallBlockerStorage.appendBlockedLog(app,
      BlockedCallLog("id", "0162123456", "01 62 12 34 56", "r", "0162", 1L, "reject", type))
    fun logCount() = JSONArray(status().getString("logsJson")).length()

    log("call"); log("sms")
    // Passing false empties the log but leaves both counters as they were.
    call { module.clearBlockedLogs(false, it) }
    assertEquals(0, logCount())
    assertEquals(1, status().getInt("totalCallsBlocked"))
    assertEquals(1, status().getInt("totalSmsBlocked"))

    log("call")
    // resetCounters zeroes the counters but keeps the log entry.
    call { module.resetCounters(it) }
    assertEquals(1, logCount())
    assertEquals(0, status().getInt("totalCallsBlocked"))

    log("sms")
    // Passing true clears the log and the counters together.
    call { module.clearBlockedLogs(true, it) }
    assertEquals(0, logCount())
    assertEquals(0, status().getInt("totalSmsBlocked"))
  }

  @Test
  fun testNumberAndTestSmsEvaluateWithTheStoredSettings() {
    call { module.saveConfig("""{"enabled":true,"blockHidden":true,"smsEnabled":true}""", it) }
    call { module.saveRules("""[{"pattern":"+33 1 62","label":"Démarchage"}]""", it) }

    // With blockHidden, the padded word hidden counts as a hidden number and matches MASQUÉ.
    val hidden = call { module.testNumber(" hidden ", it) }.resolved as WritableMap
    assertTrue(hidden.getBoolean("shouldBlock"))
    assertEquals("MASQUÉ", hidden.getString("matchedRule"))

    // The +33 1 62 rule matches the normalized number, and the reason quotes the pattern as it was
    // typed.
    val number = call { module.testNumber("+33 1 62 12 34 56", it) }.resolved as WritableMap
    assertTrue(number.getBoolean("shouldBlock"))
    assertEquals("reject", number.getString("actionMode"))
    assertEquals("Préfixe +33 1 62 — Démarchage", number.getString("reason"))
    assertEquals("0162123456", number.getString("normalizedNumber"))
    assertEquals("01 62 12 34 56", number.getString("formattedNumber"))

    // With call rules applied to numeric senders by default, the same rule blocks the SMS. The
    // preview reports sms_blocked and the pattern as matchedRule.
    val sms = call { module.testSms("0162123456", "Bonjour", it) }.resolved as WritableMap
    assertTrue(sms.getBoolean("shouldBlock"))
    assertEquals("sms_blocked", sms.getString("actionMode"))
    assertEquals("+33 1 62", sms.getString("matchedRule"))
  }
}
