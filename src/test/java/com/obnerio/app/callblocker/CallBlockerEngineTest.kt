/*
 * Runs CallBlockerEngine.evaluate against state written through CallBlockerStorage. Each test
 * first calls configure, which rewrites the config, the call rules and the whitelist, and then
 * checks the decision, reason or matched rule for sample French numbers. The tests cover the
 * paused shield, the schedule window, emergency numbers, the whitelist, contacts, repeat callers,
 * hidden numbers, international and surtaxed numbers, and user rules. The last test checks
 * normalizeNumber and formatDisplayNumber on their own.
 */
package com.obnerio.app.callblocker

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallBlockerEngineTest {
  private val app = RuntimeEnvironment.getApplication()

  /** The device's contacts: one contact, saved in national form. */
  class ContactsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
      MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID)).apply {
        if (uri.lastPathSegment == "0611223344") addRow(arrayOf<Any>(1))
      }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }

  /**
   * Joins the enabled flag with the extra fields and drops an empty extra, so configure("") stores
   * {"enabled":true}. The default rule is the prefix 0, which catches every national number that
   * no earlier check lets through.
   */
  private fun configure(config: String, rules: String = """[{"pattern":"0"}]""", whitelist: String = "[]") {
    CallBlockerStorage.saveConfigJson(app, listOf(""""enabled":true""", config).filter { it.isNotEmpty() }.joinToString(",", "{", "}"))
    CallBlockerStorage.saveRulesJson(app, rules)
    CallBlockerStorage.saveWhitelistJson(app, whitelist)
  }

  private fun blocks(number: String?, simulation: Boolean = false) =
    CallBlockerEngine.evaluate(app, number, simulation).shouldBlock

  /**
   * Always evaluates outside simulation, through evaluate's default third argument.
   */
  private fun reason(number: String?) = CallBlockerEngine.evaluate(app, number).reason

  @Test
  fun pausedShieldAndScheduleLimitWhenBlockingApplies() {
    // The stored text holds enabled twice, true and then false. The pause reason shows that the
    // later value is the one read, even though the default 0 rule would match.
    configure(""""enabled":false""")
    assertEquals("Bouclier Anti-Spam en pause", reason("0162123456"))

    val now = Calendar.getInstance()
    val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    // Maps Calendar's Sunday=1…Saturday=7 onto Monday=1…Sunday=7: Monday (2) becomes 1 and Sunday
    // becomes 7. The scheduleDays in the config use this numbering.
    val today = if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 7 else now.get(Calendar.DAY_OF_WEEK) - 1
    // Sets a schedule that runs from start to end minutes relative to now. floorMod wraps each end
    // into 0..1439, so at 23:30 (1410) an end of +60 becomes 30, that is 00:30.
    fun window(start: Int, end: Int, days: List<Int> = listOf(today)): Boolean {
      val s = Math.floorMod(minute + start, 1440)
      val e = Math.floorMod(minute + end, 1440)
      configure(""""scheduleEnabled":true,"scheduleStartHour":${s / 60},"scheduleStartMinute":${s % 60},""" +
        """"scheduleEndHour":${e / 60},"scheduleEndMinute":${e % 60},"scheduleDays":$days""")
      return blocks("0162123456")
    }
    // The window runs from an hour ago to an hour ahead, on today, so now falls inside it and
    // blocking applies.
    assertTrue(window(-60, 60))
    // The same hours on every day except today leave the call unblocked.
    assertFalse(window(-60, 60, (1..7).filter { it != today }))
    // When the start lies after the end, the window wraps past midnight. At 12:00 this gives 11:00
    // to 10:00, which covers every time except 10:00–11:00, so 12:00 is inside.
    assertTrue(window(-60, -120))
    // At 12:00 this window runs from 13:00 to 11:00 through midnight, so 12:00 falls outside it
    // and the call passes.
    assertFalse(window(60, -60))
  }

  @Test
  fun emergencyNumbersAndWhitelistAllowBeforeAnyRule() {
    // Rules for 1 and 0 would block every number here, so every pass below comes from a check made
    // before the rules.
    configure("", """[{"pattern":"1"},{"pattern":"0"}]""",
      """[{"pattern":"+33 6","matchType":"prefix","label":"Famille"},{"pattern":"0162123456"}]""")

    // 112 is protected even though the 1 rule matches it.
    assertEquals("Numéro d'urgence protégé", reason("112"))
    // The prefix +33 6 matches the 0033 spelling, so both forms of the country code are treated
    // alike. The entry's label appears in parentheses.
    assertEquals("Liste Blanche VIP (Famille)", reason("0033 6 98 76 54 32"))
    // An entry without a label gives the reason with no parentheses.
    assertEquals("Liste Blanche VIP", reason("+33 1 62 12 34 56"))
    // One digit away from the whitelisted number, the call falls through to the 0 rule.
    assertTrue(blocks("0162123457"))
  }

  @Test
  fun contactsPassOnlyWithPermissionAndContactsOnlyBlocksTheRest() {
    Robolectric.buildContentProvider(ContactsProvider::class.java).create(ContactsContract.AUTHORITY)
    configure(""""allowContacts":false,"mode":"contacts_only"""", "[]")
    // Without READ_CONTACTS, contacts_only blocks even the saved contact.
    assertTrue(blocks("+33 6 11 22 33 44"))

    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    // Once the permission is granted, the contact passes even with allowContacts false, so
    // contacts_only lets contacts through on its own.
    assertEquals("Présent dans vos Contacts", reason("+33 6 11 22 33 44"))
    assertEquals("HORS CONTACTS", CallBlockerEngine.evaluate(app, "0699887766").matchedRule)
    // A null number is also blocked in contacts_only mode, although hidden numbers pass by
    // default.
    assertTrue(blocks(null))

    // This configure rewrites the whole config, so mode returns to its default. The 0 rule then
    // blocks the saved contact because allowContacts is false.
    configure(""""allowContacts":false""")
    assertTrue(blocks("0611223344"))
  }

  @Test
  fun repeatCallerPassesOutsideSimulationAndHiddenNumbersFollowBlockHidden() {
    configure("")
    // The number is recorded in national form, yet the +33 spelling on the next line counts as a
    // repeat and passes.
    CallBlockerStorage.recordRecentBlocked(app, "0162123456")
    assertFalse(blocks("+33162123456"))
    // The repeat-caller pass does not apply in simulation, so the 0 rule blocks.
    assertTrue(blocks("+33162123456", simulation = true))

    // A blank number counts as hidden, and hidden numbers are allowed by default.
    assertEquals("Appel masqué autorisé", reason(" "))
    configure(""""blockHidden":true""")
    assertEquals("MASQUÉ", CallBlockerEngine.evaluate(app, null).matchedRule)
  }

  @Test
  fun internationalSurtaxedAndUserRules() {
    // The rules are an exact number, a contains pattern, a disabled prefix, a pattern of only
    // spaces and a dash, and a plain prefix. A rule with no matchType acts as a prefix.
    configure(""""blockInternational":true,"blockSurtaxed":true""", """[
      {"pattern":"0170000000","matchType":"exact","label":"Banque"},
      {"pattern":"4455","matchType":"contains"},
      {"pattern":"0180","enabled":false},
      {"pattern":"  -  "},
      {"pattern":"0162"}]""")

    assertEquals("ÉTRANGER", CallBlockerEngine.evaluate(app, "0049 30 1234567").matchedRule)
    // A 06 number passes, so the spaces-and-dash pattern matches nothing rather than every number.
    assertFalse(blocks("+33 6 12 34 56 78"))
    // The +33 8 99 spelling is caught by blockSurtaxed under the 089 label.
    assertEquals("089", CallBlockerEngine.evaluate(app, "+33 8 99 12 34 56").matchedRule)
    // An exact rule matches the spaced spelling. The reason takes the form "Numéro exact <pattern>
    // — <label>".
    assertEquals("Numéro exact 0170000000 — Banque", reason("01 70 00 00 00"))
    // An exact rule rejects a number with an extra digit, which a prefix would have matched.
    assertFalse(blocks("01700000001"))
    assertEquals("Contient 4455", reason("0612445599"))
    // A disabled rule is skipped, so this number passes.
    assertFalse(blocks("0180123456"))
    assertEquals("Préfixe 0162", reason("0162999999"))
  }

  @Test
  fun normalizeAndFormatNumbers() {
    val cases = mapOf(
      "+33 6 12 34 56 78" to "0612345678", "0033612345678" to "0612345678",
      "0049301234567" to "+49301234567", "0049" to "0049", "+33" to "+33", "112" to "112",
      "06-12+34" to "061234", "Inconnu" to "")
    // The raw text is the assertion message, so a failure names its case. 0033 and +33 become 0,
    // other 00 prefixes become +, and a bare country code stays as it is. Other non-digits are
    // dropped, so 06-12+34 gives 061234 and Inconnu gives an empty string.
    for ((raw, normalized) in cases) assertEquals(raw, normalized, CallBlockerEngine.normalizeNumber(raw))

    // A national number is shown in pairs of digits, this international one as its trimmed raw
    // text, and a null number as the placeholder.
    assertEquals("06 12 34 56 78", CallBlockerEngine.formatDisplayNumber("+33612345678", "0612345678"))
    assertEquals("+49 30 1234567", CallBlockerEngine.formatDisplayNumber(" +49 30 1234567 ", "+49301234567"))
    assertEquals("Numéro masqué / inconnu", CallBlockerEngine.formatDisplayNumber(null, ""))
  }
}
