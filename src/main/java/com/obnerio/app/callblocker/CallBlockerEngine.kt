/*
 * Decides whether an incoming call should be blocked by passing the caller number through an
 * ordered chain of checks, each of which can return a ScreeningDecision and end the chain.
 * evaluate reads the stored config, whitelist and rules through CallBlockerStorage on every call,
 * since the object keeps no state of its own. It normalizes the number once and compares that form
 * everywhere, and stored patterns go through the same normalizeNumber before comparison. The
 * helpers are public, so other callers can format, normalize or classify numbers with exactly the
 * rules evaluate applies.
 */
package com.obnerio.app.callblocker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.net.Uri
import androidx.core.content.ContextCompat
import java.util.Calendar

/**
 * Smart Call Blocker Engine
 *
 * Multi-layer decision pipeline (short-circuit, in order):
 *
 *  1. Global enabled flag
 *  2. Weekly schedule
 *  3. Emergency whitelist
 *  4. User VIP Whitelist (highest priority allow)
 *  5. System Contacts / Contacts-Only mode
 *  6. Repeat-caller emergency (2 calls within 3 min)
 *  7. Hidden / withheld number
 *  8. Blocking mode: contacts-only (everything else blocked)
 *  9. International non-FR protection
 * 10. Surtaxed 089x protection
 * 11. User-defined rules (exact/prefix/contains, enabled only)
 * 12. No match → allow
 */
object CallBlockerEngine {

  /**
   * These are compared against the normalized number, so a code matches only when the caller ID
   * reduces to exactly that string. For example "112" matches, but "+33112" normalizes to "0112"
   * and does not.
   */
  private val EMERGENCY_NUMBERS = setOf(
    "15",   // SAMU
    "17",   // Police / Gendarmerie
    "18",   // Pompiers
    "112",  // Urgence UE
    "114",  // Accessibilité personnes sourdes/malentendantes
    "115",
    "119",  // Enfance maltraitée
    "191",
    "196",
    "197",
    "911",  // Canada / US
    "999"   // UK
  )

  /**
   * isSimulation marks a test run, and its only effect is to skip the repeat-caller check. A null
   * or blank rawNumber normalizes to an empty string and is treated as hidden.
   */
  fun evaluate(
    context: Context,
    rawNumber: String?,
    isSimulation: Boolean = false
  ): ScreeningDecision {
    val config = CallBlockerStorage.getConfig(context)
    val normalizedNumber = normalizeNumber(rawNumber)
    val formattedNumber = formatDisplayNumber(rawNumber, normalizedNumber)
    // A number counts as hidden when normalization leaves nothing, that is when the input is null,
    // blank, or has no digits and no '+'.
    val isHidden = normalizedNumber.isEmpty()

    // ── 1. Global kill switch ───────────────────────────────────────────────
    if (!config.enabled) {
      // While the shield is paused every call is allowed, emergency and hidden ones included, and
      // nothing beyond the config is read.
      return ScreeningDecision(
        shouldBlock = false,
        actionMode = "allow",
        reason = "Bouclier Anti-Spam en pause",
        normalizedNumber = normalizedNumber,
        formattedNumber = formattedNumber
      )
    }

    // ── 2. Weekly schedule ──────────────────────────────────────────────────
    if (!isWithinSchedule(config)) {
      // Outside the configured window everything is allowed, so the schedule limits when blocking
      // is active rather than when calls are accepted.
      return ScreeningDecision(
        shouldBlock = false,
        actionMode = "allow",
        reason = "En dehors de la plage horaire programmée",
        normalizedNumber = normalizedNumber,
        formattedNumber = formattedNumber
      )
    }

    // ── 3. Emergency whitelist ──────────────────────────────────────────────
    if (!isHidden && normalizedNumber in EMERGENCY_NUMBERS) {
      // This runs before the whitelist, contacts and user rules, so no user setting can block a
      // listed emergency code.
      return ScreeningDecision(
        shouldBlock = false,
        actionMode = "allow",
        reason = "Numéro d'urgence protégé",
        normalizedNumber = normalizedNumber,
        formattedNumber = formattedNumber
      )
    }

    // ── 4. User VIP whitelist ───────────────────────────────────────────────
    if (!isHidden) {
      val whitelist = CallBlockerStorage.getWhitelist(context)
      for (wl in whitelist) {
        // Whitelist patterns use the same normalization, so an entry saved as "+33 6 12 34 56 78"
        // matches a call arriving as "0612345678".
        val wlNorm = normalizeNumber(wl.pattern)
        // An entry that normalizes to empty is skipped, because startsWith("") would otherwise
        // match every caller.
        if (wlNorm.isEmpty()) continue
        // Any matchType other than "prefix" means an exact comparison, so "contains" is not
        // handled in the whitelist, unlike in user rules.
        val matched =
          if (wl.matchType == "prefix") normalizedNumber.startsWith(wlNorm)
          else normalizedNumber == wlNorm
        if (matched) {
          // A label such as "Famille" yields the reason "Liste Blanche VIP (Famille)", and an
          // empty label adds nothing.
          val label = if (wl.label.isNotEmpty()) " (${wl.label})" else ""
          return ScreeningDecision(
            shouldBlock = false,
            actionMode = "allow",
            reason = "Liste Blanche VIP$label",
            matchedRule = wl.pattern,
            normalizedNumber = normalizedNumber,
            formattedNumber = formattedNumber
          )
        }
      }
    }

    // ── 5. System Contacts ─────────────────────────────────────────────────
    val shouldAllowContacts = config.allowContacts || config.mode == "contacts_only"
    // contacts_only mode forces the contact lookup even when allowContacts is off, because in that
    // mode a contact match is the only way an unlisted number passes.
    if (shouldAllowContacts && !isHidden) {
      // Both the raw caller ID and its national form are tried, so a contact saved in either
      // format can match.
      val inContacts = isNumberInContacts(context, rawNumber) ||
                       isNumberInContacts(context, normalizedNumber)
      if (inContacts) {
        return ScreeningDecision(
          shouldBlock = false,
          actionMode = "allow",
          reason = "Présent dans vos Contacts",
          normalizedNumber = normalizedNumber,
          formattedNumber = formattedNumber
        )
      }
    }

    // ── 6. Emergency repeat caller (2 calls in ≤ 3 min) ────────────────────
    if (config.allowRepeatCall && !isSimulation && !isHidden) {
      // This sits after the contacts check and before every blocking check, so a number that
      // storage reports as recently blocked gets through on its next attempt. It is skipped in
      // simulation so that a test never depends on real call history.
      if (CallBlockerStorage.wasRecentlyBlocked(context, normalizedNumber)) {
        return ScreeningDecision(
          shouldBlock = false,
          actionMode = "allow",
          reason = "Rappel d'urgence (2e tentative < 3 min)",
          normalizedNumber = normalizedNumber,
          formattedNumber = formattedNumber
        )
      }
    }

    // ── 7. Hidden / withheld number ────────────────────────────────────────
    if (isHidden) {
      // Every hidden call returns here, so steps 8 to 11 only ever see a non-empty number.
      // contacts_only mode blocks hidden calls even when blockHidden is off.
      return if (config.blockHidden || config.mode == "contacts_only") {
        ScreeningDecision(
          shouldBlock = true,
          actionMode = config.actionMode,
          reason = "Appel masqué / numéro privé",
          matchedRule = "MASQUÉ",
          normalizedNumber = "",
          formattedNumber = formattedNumber
        )
      } else {
        ScreeningDecision(
          shouldBlock = false,
          actionMode = "allow",
          reason = "Appel masqué autorisé",
          normalizedNumber = "",
          formattedNumber = formattedNumber
        )
      }
    }

    // ── 8. Contacts-only mode ──────────────────────────────────────────────
    if (config.mode == "contacts_only") {
      // Only numbers that passed none of the allow checks reach this point. In this mode the
      // international, surtaxed and user-rule checks never run.
      return ScreeningDecision(
        shouldBlock = true,
        actionMode = config.actionMode,
        reason = "Mode Contacts Uniquement (hors répertoire)",
        matchedRule = "HORS CONTACTS",
        normalizedNumber = normalizedNumber,
        formattedNumber = formattedNumber
      )
    }

    // ── 9. International non-France protection (standard mode) ────────────
    if (config.blockInternational && isInternationalNonFrench(rawNumber, normalizedNumber)) {
      // This applies only in standard mode, because contacts_only has already returned above.
      return ScreeningDecision(
        shouldBlock = true,
        actionMode = config.actionMode,
        reason = "Appel étranger (hors France +33)",
        matchedRule = "ÉTRANGER",
        normalizedNumber = normalizedNumber,
        formattedNumber = formattedNumber
      )
    }

    // ── 10. Surtaxed 089x protection (standard mode) ──────────────────────
    if (config.blockSurtaxed && normalizedNumber.startsWith("089")) {
      // The test runs on the normalized form, so "+33899123456" becomes "0899123456" and is
      // caught.
      return ScreeningDecision(
        shouldBlock = true,
        actionMode = config.actionMode,
        reason = "Numéro surtaxé (089x)",
        matchedRule = "089",
        normalizedNumber = normalizedNumber,
        formattedNumber = formattedNumber
      )
    }

    // ── 11. User-defined rules ─────────────────────────────────────────────
    for (rule in CallBlockerStorage.getRules(context)) {
      // Disabled rules stay in storage but are ignored. Rules are tried in stored order, and the
      // first match wins.
      if (!rule.enabled) continue
      val ruleNorm = normalizeNumber(rule.pattern)
      // An empty normalized pattern is skipped, because under prefix or contains it would match
      // every number.
      if (ruleNorm.isEmpty()) continue

      // A missing or unknown matchType falls back to prefix. For example, pattern "0162" with
      // number "0162123456" matches as a prefix.
      val matched = when (rule.matchType) {
        "exact"    -> normalizedNumber == ruleNorm
        "contains" -> normalizedNumber.contains(ruleNorm)
        else       -> normalizedNumber.startsWith(ruleNorm)
      }

      if (matched) {
        val matchDesc = when (rule.matchType) {
          "exact"    -> "Numéro exact"
          "contains" -> "Contient"
          else       -> "Préfixe"
        }
        // The reason shows the pattern as the user typed it rather than its normalized form, for
        // example "Préfixe 0162 — Démarchage".
        val labelSuffix = if (rule.label.isNotEmpty()) " — ${rule.label}" else ""
        return ScreeningDecision(
          shouldBlock = true,
          actionMode = config.actionMode,
          reason = "$matchDesc ${rule.pattern}$labelSuffix",
          matchedRule = rule.pattern,
          normalizedNumber = normalizedNumber,
          formattedNumber = formattedNumber
        )
      }
    }

    // ── 12. No match — allow ───────────────────────────────────────────────
    return ScreeningDecision(
      shouldBlock = false,
      actionMode = "allow",
      reason = "Aucune règle déclenchée — appel autorisé",
      normalizedNumber = normalizedNumber,
      formattedNumber = formattedNumber
    )
  }

  // ── Helpers ─────────────────────────────────────────────────────────────

  fun formatDisplayNumber(raw: String?, normalized: String): String {
    // Hidden numbers get a fixed label instead of the raw text.
    if (normalized.isEmpty()) return "Numéro masqué / inconnu"
    if (normalized.length == 10 && normalized.startsWith("0")) {
      // French national numbers are grouped in pairs, so "0612345678" becomes "06 12 34 56 78".
      return normalized.chunked(2).joinToString(" ")
    }
    // Any other number is shown as the trimmed raw caller ID, falling back to the normalized
    // string when raw is null or blank.
    return raw?.trim()?.takeIf { it.isNotBlank() } ?: normalized
  }

  /**
   * This relies on normalizeNumber having turned +33 and 0033 into a leading 0 and other 00
   * prefixes into "+". A remaining "+" therefore signals a foreign code, so "0049301234567"
   * becomes "+49301234567" and returns true.
   */
  fun isInternationalNonFrench(raw: String?, normalized: String): Boolean {
    if (normalized.isEmpty()) return false
    if (normalized.startsWith("+") && !normalized.startsWith("+33")) return true
    val trimmed = raw?.trim() ?: ""
    // The raw-text fallback covers short inputs that normalization leaves untouched. For example,
    // raw "0049" stays "0049" (it is not longer than four characters) yet still counts as foreign.
    return trimmed.startsWith("00") && !trimmed.startsWith("0033")
  }

  /**
   * The method returns false without READ_CONTACTS, so when that permission is missing no caller
   * passes through the contacts layer and evaluation continues.
   */
  fun isNumberInContacts(context: Context, rawNumber: String?): Boolean {
    if (rawNumber.isNullOrBlank()) return false
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
      PackageManager.PERMISSION_GRANTED) return false
    return try {
      // Uri.encode keeps characters such as "+" and spaces from breaking the lookup path.
      val uri = Uri.withAppendedPath(
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(rawNumber)
      )
      val proj = arrayOf(ContactsContract.PhoneLookup._ID)
      // True means at least one contact row matched. A null cursor or any exception counts as no
      // match, and use closes the cursor.
      context.contentResolver.query(uri, proj, null, null, null)?.use { it.moveToFirst() } ?: false
    } catch (_: Exception) { false }
  }

  /**
   * Vérifie si l'heure actuelle est dans la plage horaire de blocage.
   * Si scheduleEnabled = false → retourne true (toujours actif).
   * Si scheduleDays est vide → tous les jours.
   * Supporte une plage qui traverse minuit (ex: 22h00 → 06h00).
   */
  fun isWithinSchedule(config: BlockerConfig): Boolean {
    // With the schedule off, blocking applies at all hours.
    if (!config.scheduleEnabled) return true

    val now = Calendar.getInstance()
    // Calendar.DAY_OF_WEEK: 1=Dimanche … 7=Samedi → convertir en 1=Lundi … 7=Dimanche
    val calDow = now.get(Calendar.DAY_OF_WEEK)
    // Calendar numbers days from Sunday, which is converted to ISO numbering as scheduleDays
    // expects. For example SUNDAY (1) becomes 7, MONDAY (2) becomes 1 and SATURDAY (7) becomes 6.
    val iso7 = if (calDow == Calendar.SUNDAY) 7 else calDow - 1

    // An empty day list means every day. Only the current day is checked, so after midnight in an
    // overnight window the following day's entry decides.
    if (config.scheduleDays.isNotEmpty() && !config.scheduleDays.contains(iso7)) return false

    // Times are compared as minutes since midnight, for example 22:00 is 1320 and 06:00 is 360.
    val curMin   = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
    val startMin = config.scheduleStartHour * 60 + config.scheduleStartMinute
    val endMin   = config.scheduleEndHour   * 60 + config.scheduleEndMinute

    // Both ends are inclusive. With 1320 to 360, 23:30 (1410) and 05:00 (300) fall inside while
    // 12:00 (720) does not. An equal start and end gives a one-minute window.
    return if (startMin <= endMin) {
      // Intra-day: ex 09h00–18h00 bureaux
      curMin in startMin..endMin
    } else {
      // Inter-nuit: ex 22h00–06h00 bloc nocturne
      curMin >= startMin || curMin <= endMin
    }
  }

  fun normalizeNumber(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val trimmed = raw.trim()
    val sb = StringBuilder()
    for (ch in trimmed) {
      // A '+' is kept only before any digit, and every other character is dropped, so "+33 6 12 34
      // 56 78" becomes "+33612345678".
      if (ch.isDigit()) sb.append(ch)
      else if (ch == '+' && sb.isEmpty()) sb.append('+')
    }
    val res = sb.toString()
    // French international forms become national, so "+33612345678" and "0033612345678" both give
    // "0612345678". The length guards leave a bare "+33" or "0033" unchanged.
    if (res.startsWith("+33") && res.length >= 4) return "0" + res.substring(3)
    if (res.startsWith("0033") && res.length >= 5) return "0" + res.substring(4)
    // Other 00 prefixes become "+", so "0049301234567" gives "+49301234567". Strings of four
    // characters or fewer are returned as they are.
    if (res.startsWith("00") && res.length > 4) return "+" + res.substring(2)
    return res
  }
}
