/*
 * Decides whether an SMS should be blocked from its sender string and body, and returns a
 * SmsScreeningDecision carrying a reason text. evaluate builds a cleaned, a normalized and a
 * display form of the sender, then walks a fixed chain in which the first decisive check returns.
 * The chain runs from the master toggle and schedule, to allow checks (whitelist, contacts, OTP
 * protection), to block checks (keyword rules, links, short codes, alphanumeric senders, call
 * rules). Settings and rule lists are read from CallBlockerStorage on every call, and number
 * handling is delegated to CallBlockerEngine.
 */
package com.obnerio.app.callblocker

import android.content.Context
import java.text.Normalizer
import java.util.regex.Pattern

object SmsBlockerEngine {
    private val URL_REGEX = "(https?://|www\\.|bit\\.ly/|tinyurl\\.com/|t\\.co/|rb\\.gy/|is\\.gd/|cutt\\.ly/|\\b[a-z0-9-]+\\.(xyz|top|click|info|club|online|site|icu|buzz|link)\\b)".toRegex(RegexOption.IGNORE_CASE)
    
    /**
     * Written in lowercase without accents because they are compared against stripAccents output.
     */
    private val OTP_KEYWORDS = listOf(
        "code de verification",
        "code de securite",
        "code de confirmation",
        "code unique",
        "code d'acces",
        "code secret",
        "ne partagez jamais",
        "ne communiquez jamais",
        "3d secure",
        "3d-secure",
        "otp",
        "verification code",
        "security code",
        "pass securite",
        "valider votre paiement"
    )
    
    /**
     * A standalone run of 4 to 8 digits. "482913" matches, but a 10-digit "0612345678" does not,
     * because no word boundary falls inside a digit run.
     */
    private val OTP_DIGITS_REGEX = "\\b\\d{4,8}\\b".toRegex()

    private fun isAlphanumericSender(rawSender: String): Boolean {
        val cleaned = rawSender.trim()
        if (cleaned.isEmpty()) return false
        // Any letter makes a sender alphanumeric: "INFO-BANK" qualifies, "+33612345678" does not.
        return cleaned.any { it.isLetter() }
    }

    private fun isShortCommercialCode(normalized: String): Boolean {
        // True for 4- or 5-digit normalized numbers such as "38000". "123" and "061234" fail.
        return normalized.length in 4..5 && normalized.all { it.isDigit() }
    }

    private fun looksLikeOtp(body: String): Boolean {
        if (body.isBlank()) return false
        // Needs both a digit run and a keyword. "Votre code de vérification : 482913" passes once
        // accents are stripped, but a message with only a price and no keyword does not.
        val hasDigits = OTP_DIGITS_REGEX.containsMatchIn(body)
        if (!hasDigits) return false
        
        val lowerNormalized = stripAccents(body)
        return OTP_KEYWORDS.any { k -> lowerNormalized.contains(k) }
    }

    private fun stripAccents(input: String): String {
        // NFD splits an accented letter into its base letter plus a combining mark. The marks are
        // then removed and the rest is lowercased, so "Vérifié" becomes "verifie".
        val nfdNormalizedString = Normalizer.normalize(input, Normalizer.Form.NFD)
        val pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
        return pattern.matcher(nfdNormalizedString).replaceAll("").lowercase()
    }

    fun evaluate(
        context: Context,
        rawSender: String?,
        body: String?
    ): SmsScreeningDecision {
        val config = CallBlockerStorage.getConfig(context)
        val cleanedSender = rawSender?.trim() ?: ""
        val normalized = CallBlockerEngine.normalizeNumber(cleanedSender)
        val isAlphanumeric = isAlphanumericSender(cleanedSender)
        
        // Alphanumeric senders keep their own text for display, while numeric senders are
        // formatted by CallBlockerEngine.
        val formattedSender = if (isAlphanumeric) {
            cleanedSender
        } else {
            CallBlockerEngine.formatDisplayNumber(cleanedSender, normalized)
        }
        val cleanedBody = body?.trim() ?: ""

        // 1. Check master toggle
        if (!config.smsEnabled) {
            // Every returned decision carries the sender as text for alphanumeric senders and as
            // the normalized number otherwise.
            return SmsScreeningDecision(false, "Bouclier Anti-Spam SMS en pause", normalizedSender = if (isAlphanumeric) cleanedSender else normalized, formattedSender = formattedSender)
        }

        // 2. Time Scheduling check
        if (!CallBlockerEngine.isWithinSchedule(config)) {
            return SmsScreeningDecision(false, "En dehors de la plage horaire programmée", normalizedSender = if (isAlphanumeric) cleanedSender else normalized, formattedSender = formattedSender)
        }

        // 3. Whitelist check (highest priority)
        val whitelist = CallBlockerStorage.getWhitelist(context)
        // The whitelist runs before every block check, and the first matching entry wins.
        // Alphanumeric senders compare the raw pattern ignoring case, either exactly or, for
        // prefix entries, as a leading match. Numeric senders compare normalized forms, and both
        // must be non-empty.
        for (w in whitelist) {
            val pattern = w.pattern.trim()
            if (pattern.isEmpty()) continue
            val nPattern = CallBlockerEngine.normalizeNumber(pattern)
            val isMatch = if (isAlphanumeric) {
                cleanedSender.equals(pattern, ignoreCase = true) || (w.matchType == "prefix" && cleanedSender.startsWith(pattern, ignoreCase = true))
            } else {
                when (w.matchType) {
                    "prefix" -> normalized.isNotEmpty() && nPattern.isNotEmpty() && normalized.startsWith(nPattern)
                    else -> normalized.isNotEmpty() && nPattern.isNotEmpty() && normalized == nPattern
                }
            }
            if (isMatch) {
                val labelPart = if (w.label.isNotEmpty()) " (${w.label})" else ""
                return SmsScreeningDecision(false, "Liste Blanche VIP$labelPart", w.pattern, if (isAlphanumeric) cleanedSender else normalized, formattedSender)
            }
        }

        // 4. Contacts whitelisting check: checks if we know the sender in our contact book!
        if (config.allowContacts && !isAlphanumeric && normalized.isNotEmpty()) {
            // Both the raw and the normalized form are looked up, and a match on either one allows
            // the SMS.
            if (CallBlockerEngine.isNumberInContacts(context, cleanedSender) || CallBlockerEngine.isNumberInContacts(context, normalized)) {
                return SmsScreeningDecision(false, "Expéditeur présent dans vos Contacts", normalizedSender = normalized, formattedSender = formattedSender)
            }
        }

        // 5. Smart OTP / verification code protection
        if (config.smsProtectOtp) {
            // OTP protection runs before all block checks. A verification code from a sender that
            // a keyword or alphanumeric rule would otherwise catch still goes through.
            if (looksLikeOtp(cleanedBody)) {
                return SmsScreeningDecision(false, "Code de sécurité / 2FA protégé", normalizedSender = if (isAlphanumeric) cleanedSender else normalized, formattedSender = formattedSender)
            }
        }

        val cleanedBodyLower = stripAccents(cleanedBody)
        val cleanedSenderLower = stripAccents(cleanedSender)

        // 6. SMS Keyword filters
        val smsRules = CallBlockerStorage.getSmsRules(context)
        // Disabled rules, and keywords that are empty after stripping, are skipped. The first
        // matching rule blocks.
        for (rule in smsRules) {
            if (!rule.enabled) continue
            val kw = stripAccents(rule.keyword)
            if (kw.isEmpty()) continue
            
            // Target "body" checks only the body, "sender" only the sender, and any other value
            // checks both. For the sender target, a keyword is also tried as a number prefix. If
            // it normalizes to empty, a NUL character replaces it, because startsWith would accept
            // an empty prefix for every string.
            val matches = when (rule.target) {
                "body" -> cleanedBodyLower.contains(kw)
                "sender" -> cleanedSenderLower.contains(kw) || normalized.startsWith(CallBlockerEngine.normalizeNumber(rule.keyword).ifEmpty { "\u0000" })
                else -> cleanedBodyLower.contains(kw) || cleanedSenderLower.contains(kw)
            }
            if (matches) {
                return SmsScreeningDecision(true, "Mot-clé SMS « ${rule.keyword} »", rule.keyword, if (isAlphanumeric) cleanedSender else normalized, formattedSender)
            }
        }

        // 7. General marketing filters
        
        // Block links
        if (config.smsBlockLinks) {
            // Tested on the trimmed body; the pattern ignores case.
            if (cleanedBody.contains(URL_REGEX)) {
                return SmsScreeningDecision(true, "SMS contenant un lien suspect (URL)", "LIEN URL", if (isAlphanumeric) cleanedSender else normalized, formattedSender)
            }
        }

        // Block short commercial short codes
        if (config.smsBlockShortCodes && !isAlphanumeric && isShortCommercialCode(normalized)) {
            // Applies only to numeric senders whose normalized form has 4 or 5 digits.
            return SmsScreeningDecision(true, "Numéro court commercial ($normalized)", "NUMÉRO COURT", normalized, formattedSender)
        }

        // Block alphanumeric publicity sender names
        if (config.smsBlockAlphanumeric && isAlphanumeric) {
            // With this toggle on, every alphanumeric sender that got past the whitelist, OTP and
            // keyword checks is blocked.
            return SmsScreeningDecision(true, "Expéditeur commercial alphanumérique ($cleanedSender)", "EXPÉDITEUR PUB", cleanedSender, formattedSender)
        }

        // Apply call prefixes/international rules
        if (config.smsApplyCallRules && !isAlphanumeric && normalized.isNotEmpty()) {
            // Block international (non-French) if active
            if (config.blockInternational) {
                // The international and 089 checks run before the blacklist. All three require
                // smsApplyCallRules and a numeric sender with a non-empty normalized form.
                if (CallBlockerEngine.isInternationalNonFrench(cleanedSender, normalized)) {
                    return SmsScreeningDecision(true, "SMS étranger (hors France +33)", "ÉTRANGER", normalized, formattedSender)
                }
            }

            // Block surtaxed 089 if active
            if (config.blockSurtaxed) {
                // Matched on the normalized form, so a number such as "0892123456" is caught.
                if (normalized.startsWith("089")) {
                    return SmsScreeningDecision(true, "SMS depuis numéro surtaxé (089x)", "089", normalized, formattedSender)
                }
            }

            // Blacklist match
            val blacklist = CallBlockerStorage.getRules(context)
            // Reuses the call blacklist. Matching is exact equality, a substring, or by default a
            // prefix of normalized forms, so a prefix rule normalizing to "0162" blocks
            // "0162123456".
            for (rule in blacklist) {
                if (!rule.enabled) continue
                val rPattern = CallBlockerEngine.normalizeNumber(rule.pattern)
                if (rPattern.isEmpty()) continue
                val isBlocked = when (rule.matchType) {
                    "exact" -> normalized == rPattern
                    "contains" -> normalized.contains(rPattern)
                    else -> normalized.startsWith(rPattern)
                }
                if (isBlocked) {
                    val labelPart = if (rule.label.isNotEmpty()) " — ${rule.label}" else ""
                    return SmsScreeningDecision(true, "Préfixe bloqué ${rule.pattern}$labelPart", rule.pattern, normalized, formattedSender)
                }
            }
        }

        // Reached only when no check has decided, so the SMS is allowed.
        return SmsScreeningDecision(false, "Aucun filtre SMS déclenché — SMS autorisé", normalizedSender = if (isAlphanumeric) cleanedSender else normalized, formattedSender = formattedSender)
    }
}
