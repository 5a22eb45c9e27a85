/*
 * Checks CallBlockerStorage against its SharedPreferences file by writing raw keys the public API
 * would not write. Malformed JSON falls back to defaults or empty lists. The blocked log keeps the
 * newest 250 entries while the counter keeps counting. SMS duplicate detection is keyed by sender
 * and body within a time window.
 */
package com.obnerio.app.callblocker

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallBlockerStorageTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * This file name and the keys below must match the ones the storage reads.
   */
  private val prefs = app.getSharedPreferences("obnerio_call_blocker_prefs", Context.MODE_PRIVATE)

  @Test
  fun malformedStoredJsonFallsBackToDefaultsOrEmptyLists() {
    // Every key holds either broken text or JSON of the wrong type.
    prefs.edit().putString("config_json", "{broken").putString("rules_json", "{}")
      .putString("whitelist_json", "nope").putString("sms_rules_json", "[")
      .putString("blocked_logs_json", "{}").commit()

    assertEquals(BlockerConfig(), CallBlockerStorage.getConfig(app))
    assertTrue(CallBlockerStorage.getRules(app).isEmpty())
    assertTrue(CallBlockerStorage.getWhitelist(app).isEmpty())
    assertTrue(CallBlockerStorage.getSmsRules(app).isEmpty())
    // Appending to an unreadable log starts a new list, so it ends up holding only this entry.
    CallBlockerStorage.appendBlockedLog(app, BlockedCallLog("new", "", "", "", "", 1L, "reject"))
    assertEquals(1, JSONArray(CallBlockerStorage.getBlockedLogsJson(app)).length())

    // Fields are read one by one. A non-boolean enabled reads as false, ["x",3] reads as [1,3],
    // and mode is kept.
    prefs.edit().putString("config_json", """{"enabled":"yes","scheduleDays":["x",3],"mode":"contacts_only"}""").commit()
    val config = CallBlockerStorage.getConfig(app)
    assertFalse(config.enabled)
    assertEquals(listOf(1, 3), config.scheduleDays)
    assertEquals("contacts_only", config.mode)
  }

  @Test
  fun logKeepsTheNewest250() {
    // Appends 251 entries whose id and timestamp are their index, 0 to 250.
    repeat(251) { CallBlockerStorage.appendBlockedLog(app, BlockedCallLog("$it", "", "", "", "", it.toLong(), "reject")) }

    val logs = JSONArray(CallBlockerStorage.getBlockedLogsJson(app))
    assertEquals(250, logs.length())
    // The newest entry comes first: id 250 is at index 0 and id 1 is last, so id 0 was dropped,
    // while the total still counts all 251.
    assertEquals("250", logs.getJSONObject(0).getString("id"))
    assertEquals("1", logs.getJSONObject(249).getString("id"))
    assertEquals(251, CallBlockerStorage.getTotalCallsBlocked(app))
  }

  @Test
  fun smsDuplicateWindowRunsFromTheFirstSighting() {
    // Sender and body are compared without surrounding spaces and without regard to case, so the
    // next call counts as a duplicate.
    assertFalse(CallBlockerStorage.isDuplicateSmsEvent(app, " Banque ", "Votre colis"))
    assertTrue(CallBlockerStorage.isDuplicateSmsEvent(app, "banque", " VOTRE COLIS "))
    assertFalse(CallBlockerStorage.isDuplicateSmsEvent(app, "banque", "Autre texte"))

    val now = System.currentTimeMillis()
    // Entries map "sender|body" to the time first seen. An entry 11 s old is outside the window
    // and one 5 s old is inside it.
    prefs.edit().putString("recent_sms_dedup_json",
      JSONObject().put("a|x", now - 11_000).put("b|x", now - 5_000).toString()).commit()
    assertFalse(CallBlockerStorage.isDuplicateSmsEvent(app, "a", "x"))
    assertTrue(CallBlockerStorage.isDuplicateSmsEvent(app, "b", "x"))
  }
}
