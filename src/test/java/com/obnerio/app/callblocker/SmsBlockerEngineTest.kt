/*
 * Checks SmsBlockerEngine.evaluate against stored SMS settings. configure writes smsEnabled true
 * plus any extra fields and replaces the SMS rules. blockedBy reduces each result to the rule that
 * blocked it, or null. The tests cover the whitelist for numeric and alphanumeric senders, OTP
 * protection, keyword targets, links, short codes, advertiser senders and call rules applied to
 * numeric senders.
 */
package com.obnerio.app.callblocker

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsBlockerEngineTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun configure(config: String, smsRules: String = "[]") {
    CallBlockerStorage.saveConfigJson(app, listOf(""""smsEnabled":true""", config).filter { it.isNotEmpty() }.joinToString(",", "{", "}"))
    CallBlockerStorage.saveSmsRulesJson(app, smsRules)
  }

  /** The rule that blocked the SMS, or null when it passes. */
  private fun blockedBy(sender: String, body: String = "Bonjour"): String? =
    SmsBlockerEngine.evaluate(app, sender, body).takeIf { it.shouldBlock }?.matchedRule

  @Test
  fun whitelistAllowsAlphanumericAndNumericSenders() {
    configure(""""smsBlockAlphanumeric":true""", """[{"keyword":"promo"}]""")
    CallBlockerStorage.saveWhitelistJson(app, """[{"pattern":"MaBanque"},
      {"pattern":"INFO","matchType":"prefix"},{"pattern":"+33 6 12 34 56 78"}]""")

    // mabanque matches the exact entry MaBanque regardless of case, so even the promo keyword does
    // not block it.
    assertEquals(null, blockedBy("mabanque", "promo"))
    // The INFO prefix entry lets INFO-BANK through.
    assertEquals(null, blockedBy("INFO-BANK", "promo"))
    // MABANQUE2 is not whitelisted, so as an alphanumeric sender it is blocked under EXPÉDITEUR
    // PUB.
    assertEquals("EXPÉDITEUR PUB", blockedBy("MABANQUE2"))
    // The spaced +33 entry matches the national sender, so promo is let through.
    assertEquals(null, blockedBy("0612345678", "promo"))
    // One digit off, the promo keyword blocks it.
    assertEquals("promo", blockedBy("0612345679", "promo"))
  }

  @Test
  fun otpProtectionWinsOverBlockRules() {
    val otp = "Votre code de vérification : 482913"
    configure(""""smsBlockAlphanumeric":true""", """[{"keyword":"code"}]""")
    // OTP protection is on by default and beats both the code keyword and alphanumeric blocking.
    assertEquals(null, blockedBy("MaBanque", otp))
    // This text containing a phone number is not taken as an OTP, so the keyword blocks it.
    assertEquals("code", blockedBy("MaBanque", "Votre code promo 0612345678"))

    // configure replaces the whole config, so alphanumeric blocking is off here and only the
    // keyword blocks.
    configure(""""smsProtectOtp":false""", """[{"keyword":"code"}]""")
    assertEquals("code", blockedBy("MaBanque", otp))
  }

  @Test
  fun keywordTargetsBodySenderOrBoth() {
    configure("", """[{"keyword":"Crédit","target":"body"},{"keyword":"0899","target":"sender"},
      {"keyword":"loto","enabled":false},{"keyword":"gagné"}]""")

    // Keyword matching ignores case and accents, so Crédit matches CREDIT.
    assertEquals("Crédit", blockedBy("INFO", "Votre CREDIT est prêt"))
    // A body keyword does not look at the sender.
    assertEquals(null, blockedBy("CREDIT"))
    // A sender keyword matches the normalized sender, 0899….
    assertEquals("0899", blockedBy("+33 8 99 12 34 56"))
    // A sender keyword does not look at the body.
    assertEquals(null, blockedBy("INFO", "0899 12 34 56"))
    assertEquals(null, blockedBy("INFO", "loto"))
    // With no target, the keyword checks the sender too, and gagné matches GAGNE.
    assertEquals("gagné", blockedBy("GAGNE"))
  }

  @Test
  fun linksShortCodesAndAlphanumericSenders() {
    configure(""""smsBlockLinks":true,"smsBlockShortCodes":true,"smsBlockAlphanumeric":true""")

    assertEquals("LIEN URL", blockedBy("0612345678", "Suivez https://colis.example"))
    // A bare domain with no scheme also counts as a link.
    assertEquals("LIEN URL", blockedBy("0612345678", "Offre sur promo-flash.xyz"))
    // An upper-case scheme counts as a link as well.
    assertEquals("LIEN URL", blockedBy("0612345678", "Suivez HTTPS://Colis.example"))
    // The spaced sender 38 000 is caught as a short code.
    assertEquals("NUMÉRO COURT", blockedBy("38 000"))
    // 123 is not blocked as a short code.
    assertEquals(null, blockedBy("123"))
    assertEquals("EXPÉDITEUR PUB", blockedBy("SoldesPro"))
  }

  @Test
  fun callRulesApplyToNumericSenders() {
    configure(""""blockInternational":true,"blockSurtaxed":true""")
    CallBlockerStorage.saveRulesJson(app, """[{"pattern":"0162","label":"Démarchage"}]""")

    // With call rules applied, blockInternational catches a +44 sender.
    assertEquals("ÉTRANGER", blockedBy("+44 20 7946 0958"))
    assertEquals("089", blockedBy("0892123456"))
    val blacklisted = SmsBlockerEngine.evaluate(app, "+33162123456", "Bonjour")
    // For SMS, the prefix reason reads "Préfixe bloqué". The sender is formatted in national
    // pairs.
    assertEquals("Préfixe bloqué 0162 — Démarchage", blacklisted.reason)
    assertEquals("01 62 12 34 56", blacklisted.formattedSender)

    configure(""""smsApplyCallRules":false,"blockInternational":true""")
    // With smsApplyCallRules false, the international check no longer applies to SMS senders.
    assertEquals(null, blockedBy("+44 20 7946 0958"))
  }
}
