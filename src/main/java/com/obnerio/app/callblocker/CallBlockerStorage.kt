/*
 * Stores the blocker's configuration, call and SMS rules, whitelist, blocked-event log, counters
 * and two short-lived timestamp maps as JSON strings in one private SharedPreferences file. Each
 * typed getter reads its string and parses it leniently. When the value is absent or malformed,
 * the getter falls back to defaults or an empty list. The JSON getters return the stored text as
 * it is, and the save methods parse their input first so they never write malformed JSON. Every
 * write goes through apply, so it is asynchronous. The log append and both timestamp maps are a
 * read followed by a separate write.
 */
package com.obnerio.app.callblocker

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object CallBlockerStorage {

    /**
     * Every key below lives in this one file, so renaming it leaves all previously saved data
     * behind under the old name.
     */
    private const val PREFS_NAME = "obnerio_call_blocker_prefs"
    private const val KEY_CONFIG = "config_json"
    private const val KEY_RULES = "rules_json"
    private const val KEY_WHITELIST = "whitelist_json"
    private const val KEY_LOGS = "blocked_logs_json"
    private const val KEY_RECENT = "recent_blocked_json"
    private const val KEY_TOTAL_CALLS = "counter_total_calls"

    // ── SMS ──────────────────────────────────────────────────────
    private const val KEY_SMS_RULES = "sms_rules_json"
    private const val KEY_TOTAL_SMS = "counter_total_sms"
    private const val KEY_SMS_DEDUP = "recent_sms_dedup_json"

    /**
     * The log append keeps the newest entry plus at most MAX_LOGS - 1 older ones, so the stored
     * array never grows past this size.
     */
    private const val MAX_LOGS = 250

    /**
     * Going through applicationContext makes a service and an activity resolve to the same
     * preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ── Config ──────────────────────────────────────────────────
    fun getConfigJson(context: Context): String {
        // The JSON is rebuilt from the parsed config rather than returned as stored text. Missing
        // keys therefore come back with their defaults, unknown keys are dropped, and a corrupt
        // stored string yields all defaults.
        val cfg = getConfig(context)
        return JSONObject().apply {
            put("enabled", cfg.enabled)
            put("mode", cfg.mode)
            put("allowContacts", cfg.allowContacts)
            put("blockHidden", cfg.blockHidden)
            put("blockInternational", cfg.blockInternational)
            put("blockSurtaxed", cfg.blockSurtaxed)
            put("allowRepeatCall", cfg.allowRepeatCall)
            put("actionMode", cfg.actionMode)
            put("showNotification", cfg.showNotification)
            put("skipCallLog", cfg.skipCallLog)
            // Horaires
            put("scheduleEnabled", cfg.scheduleEnabled)
            put("scheduleStartHour", cfg.scheduleStartHour)
            put("scheduleStartMinute", cfg.scheduleStartMinute)
            put("scheduleEndHour", cfg.scheduleEndHour)
            put("scheduleEndMinute", cfg.scheduleEndMinute)
            put("scheduleDays", org.json.JSONArray().apply { cfg.scheduleDays.forEach { put(it) } })
            // SMS
            put("smsEnabled", cfg.smsEnabled)
            put("smsApplyCallRules", cfg.smsApplyCallRules)
            put("smsBlockLinks", cfg.smsBlockLinks)
            put("smsBlockShortCodes", cfg.smsBlockShortCodes)
            put("smsBlockAlphanumeric", cfg.smsBlockAlphanumeric)
            put("smsProtectOtp", cfg.smsProtectOtp)
            put("smsSilenceNotification", cfg.smsSilenceNotification)
            put("smsShowBlockedAlert", cfg.smsShowBlockedAlert)
        }.toString()
    }

    fun getConfig(context: Context): BlockerConfig {
        // With nothing stored yet, the no-argument defaults of BlockerConfig are returned.
        val raw = prefs(context).getString(KEY_CONFIG, null) ?: return BlockerConfig()
        return try {
            val obj = JSONObject(raw)
            val daysArr = obj.optJSONArray("scheduleDays")
            val days = buildList {
                if (daysArr != null) {
                    // A day element that is not an integer becomes 1 instead of failing the whole
                    // parse.
                    for (i in 0 until daysArr.length()) add(daysArr.optInt(i, 1))
                }
            }
            // Each field falls back to a default when its key is missing or unusable. For example,
            // a config without schedule keys gets 9:00 to 20:00 on all seven days. Any exception
            // while parsing returns BlockerConfig() instead.
            BlockerConfig(
                enabled = obj.optBoolean("enabled", false),
                mode = obj.optString("mode", "standard"),
                allowContacts = obj.optBoolean("allowContacts", true),
                blockHidden = obj.optBoolean("blockHidden", false),
                blockInternational = obj.optBoolean("blockInternational", false),
                blockSurtaxed = obj.optBoolean("blockSurtaxed", false),
                allowRepeatCall = obj.optBoolean("allowRepeatCall", true),
                actionMode = obj.optString("actionMode", "reject"),
                showNotification = obj.optBoolean("showNotification", true),
                skipCallLog = obj.optBoolean("skipCallLog", false),
                // Horaires
                scheduleEnabled = obj.optBoolean("scheduleEnabled", false),
                scheduleStartHour = obj.optInt("scheduleStartHour", 9),
                scheduleStartMinute = obj.optInt("scheduleStartMinute", 0),
                scheduleEndHour = obj.optInt("scheduleEndHour", 20),
                scheduleEndMinute = obj.optInt("scheduleEndMinute", 0),
                scheduleDays = days.ifEmpty { listOf(1, 2, 3, 4, 5, 6, 7) },
                // SMS
                smsEnabled = obj.optBoolean("smsEnabled", false),
                smsApplyCallRules = obj.optBoolean("smsApplyCallRules", true),
                smsBlockLinks = obj.optBoolean("smsBlockLinks", false),
                smsBlockShortCodes = obj.optBoolean("smsBlockShortCodes", false),
                smsBlockAlphanumeric = obj.optBoolean("smsBlockAlphanumeric", false),
                smsProtectOtp = obj.optBoolean("smsProtectOtp", true),
                smsSilenceNotification = obj.optBoolean("smsSilenceNotification", true),
                smsShowBlockedAlert = obj.optBoolean("smsShowBlockedAlert", false)
            )
        } catch (_: Exception) { BlockerConfig() }
    }

    fun saveConfigJson(context: Context, jsonStr: String) {
        // The JSONObject constructor throws on malformed text, so the exception reaches the caller
        // and nothing is written. The string is then stored verbatim, so individual fields are
        // only interpreted later by getConfig.
        JSONObject(jsonStr) // validation
        prefs(context).edit().putString(KEY_CONFIG, jsonStr).apply()
    }

    // ── Rules ───────────────────────────────────────────────────
    fun getRulesJson(context: Context): String = prefs(context).getString(KEY_RULES, "[]") ?: "[]"

    fun getRules(context: Context): List<BlockerRule> {
        // A missing value gives an empty list here, while getRulesJson reports the same state as
        // "[]".
        val raw = prefs(context).getString(KEY_RULES, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Non-object elements and blank patterns are skipped. A rule without an id
                    // takes its array position, so the third element becomes "rule_2".
                    val o = arr.optJSONObject(i) ?: continue
                    val pattern = o.optString("pattern", "").trim()
                    if (pattern.isNotEmpty()) {
                        add(BlockerRule(
                            id = o.optString("id", "rule_$i"),
                            pattern = pattern,
                            matchType = o.optString("matchType", "prefix"),
                            label = o.optString("label", ""),
                            category = o.optString("category", "demarchage"),
                            enabled = o.optBoolean("enabled", true)
                        ))
                    }
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    fun saveRulesJson(context: Context, jsonStr: String) {
        // Parsing as a JSONArray rejects anything that is not an array before it can overwrite the
        // stored rules.
        JSONArray(jsonStr)
        prefs(context).edit().putString(KEY_RULES, jsonStr).apply()
    }

    // ── Whitelist ───────────────────────────────────────────────
    fun getWhitelistJson(context: Context): String = prefs(context).getString(KEY_WHITELIST, "[]") ?: "[]"

    fun getWhitelist(context: Context): List<WhitelistEntry> {
        val raw = prefs(context).getString(KEY_WHITELIST, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val pattern = o.optString("pattern", "").trim()
                    if (pattern.isNotEmpty()) {
                        // Whitelist entries default to "exact" matching, whereas blocking rules
                        // default to "prefix".
                        add(WhitelistEntry(id = o.optString("id", "wl_$i"), pattern = pattern, matchType = o.optString("matchType", "exact"), label = o.optString("label", "")))
                    }
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    fun saveWhitelistJson(context: Context, jsonStr: String) {
        JSONArray(jsonStr)
        prefs(context).edit().putString(KEY_WHITELIST, jsonStr).apply()
    }

    // ── Logs ────────────────────────────────────────────────────
    fun getBlockedLogsJson(context: Context): String = prefs(context).getString(KEY_LOGS, "[]") ?: "[]"

    fun appendBlockedLog(context: Context, log: BlockedCallLog) {
        val raw = getBlockedLogsJson(context)
        // A corrupt stored log is replaced by an empty array, so the older entries are lost on the
        // next append.
        val arr = try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
        val newArr = JSONArray()

        // The new entry goes first, keeping the array ordered newest to oldest.
        newArr.put(JSONObject().apply {
            put("id", log.id); put("number", log.number); put("formattedNumber", log.formattedNumber)
            put("reason", log.reason); put("rulePattern", log.rulePattern); put("timestamp", log.timestamp)
            put("action", log.action)
            put("type", log.type)
            put("messagePreview", log.messagePreview)
        })

        // Copies at most MAX_LOGS - 1 old entries. With 250 already stored, 249 are copied after
        // the new one, and the oldest entry is dropped.
        for (i in 0 until minOf(arr.length(), MAX_LOGS - 1)) newArr.put(arr.get(i))

        // Un seul compteur incrémenté selon le type de l'entrée
        val editor = prefs(context).edit().putString(KEY_LOGS, newArr.toString())
        // Only entries whose type is "sms" raise the SMS counter; any other type raises the call
        // counter. The counter is written in the same edit as the log.
        if (log.type == "sms") {
            editor.putInt(KEY_TOTAL_SMS, getTotalSmsBlocked(context) + 1)
        } else {
            editor.putInt(KEY_TOTAL_CALLS, getTotalCallsBlocked(context) + 1)
        }
        editor.apply()
    }

    fun clearBlockedLogs(context: Context, resetCounters: Boolean = false) {
        val editor = prefs(context).edit().putString(KEY_LOGS, "[]")
        // Totals survive a log clear unless resetCounters is true.
        if (resetCounters) editor.putInt(KEY_TOTAL_CALLS, 0).putInt(KEY_TOTAL_SMS, 0)
        editor.apply()
    }

    // ── Compteur ────────────────────────────────────────────────
    fun getTotalCallsBlocked(context: Context): Int = prefs(context).getInt(KEY_TOTAL_CALLS, 0)
    fun getTotalSmsBlocked(context: Context): Int = prefs(context).getInt(KEY_TOTAL_SMS, 0)
    /**
     * Resets both totals but leaves the log array untouched.
     */
    fun resetCounters(context: Context) {
        prefs(context).edit()
            .putInt(KEY_TOTAL_CALLS, 0)
            .putInt(KEY_TOTAL_SMS, 0)
            .apply()
    }

    // ── SMS Rules ────────────────────────────────────────────────
    fun getSmsRulesJson(context: Context): String =
        prefs(context).getString(KEY_SMS_RULES, "[]") ?: "[]"

    /**
     * Entries with a blank keyword are skipped. Missing fields default to target "both", category
     * "arnaque" and enabled.
     */
    fun getSmsRules(context: Context): List<SmsKeywordRule> {
        val raw = prefs(context).getString(KEY_SMS_RULES, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val keyword = o.optString("keyword", "").trim()
                    if (keyword.isNotEmpty()) {
                        add(SmsKeywordRule(
                            id = o.optString("id", "sms_$i"),
                            keyword = keyword,
                            target = o.optString("target", "both"),
                            category = o.optString("category", "arnaque"),
                            enabled = o.optBoolean("enabled", true)
                        ))
                    }
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * The input must parse as an array or the method throws without writing.
     */
    fun saveSmsRulesJson(context: Context, jsonStr: String) {
        JSONArray(jsonStr)
        prefs(context).edit().putString(KEY_SMS_RULES, jsonStr).apply()
    }

    // ── Anti-doublon SMS ─────────────────────────────────────────
    fun isDuplicateSmsEvent(
        context: Context,
        senderKey: String,
        bodySnippet: String,
        windowMs: Long = 10_000L   // 10 s
    ): Boolean {
        // The key combines the trimmed, lowercased sender with the first 40 characters of the
        // trimmed, lowercased body. Sender "ABC" and body " Hello " give "abc|hello". Two bodies
        // that differ only after the 40th character share a key.
        val key  = "${senderKey.lowercase(Locale.ROOT).trim()}|${bodySnippet.lowercase(Locale.ROOT).trim().take(40)}"
        val now  = System.currentTimeMillis()
        val raw  = prefs(context).getString(KEY_SMS_DEDUP, null)
        // An unreadable map is treated as empty.
        val map  = try { if (raw != null) JSONObject(raw) else JSONObject() } catch (_: Exception) { JSONObject() }

        val last = map.optLong(key, 0L)
        // A key seen within windowMs counts as a duplicate, and its time is not refreshed, so the
        // window runs from the first sighting. With last=1000, now=9000 is a duplicate, but
        // now=12000 is not. A negative gap, from a clock set back, is never a duplicate.
        if (last > 0L && (now - last) in 0L..windowMs) return true

        // Purge entrées > 60 s
        val toRemove = map.keys().asSequence().filter { now - map.optLong(it, 0L) > 60_000L }.toList()
        toRemove.forEach { map.remove(it) }

        // A timestamp is recorded only when the event was not a duplicate.
        map.put(key, now)
        prefs(context).edit().putString(KEY_SMS_DEDUP, map.toString()).apply()
        return false
    }

    // ── Numéros récemment bloqués ────────────────────────────────
    fun recordRecentBlocked(context: Context, normalizedNumber: String) {
        if (normalizedNumber.isEmpty()) return
        val now = System.currentTimeMillis()
        val raw = prefs(context).getString(KEY_RECENT, null)
        val map = try { if (raw != null) JSONObject(raw) else JSONObject() } catch (_: Exception) { JSONObject() }

        // Numbers older than ten minutes are purged on each record. wasRecentlyBlocked defaults to
        // three minutes, so those purged numbers are outside its default window anyway.
        val toRemove = map.keys().asSequence().filter { now - map.optLong(it, 0L) > 10 * 60_000L }.toList()
        toRemove.forEach { map.remove(it) }

        // Blocking the same number again overwrites its timestamp with the latest time.
        map.put(normalizedNumber, now)
        prefs(context).edit().putString(KEY_RECENT, map.toString()).apply()
    }

    /**
     * A number stored two minutes ago gives an elapsed 120000 ms, which is within the default
     * 180000, so the result is true. Empty numbers, no stored map or a parse error give false.
     */
    fun wasRecentlyBlocked(context: Context, normalizedNumber: String, windowMs: Long = 3 * 60_000L): Boolean {
        if (normalizedNumber.isEmpty()) return false
        val raw = prefs(context).getString(KEY_RECENT, null) ?: return false
        return try {
            val last = JSONObject(raw).optLong(normalizedNumber, 0L)
            last > 0L && (System.currentTimeMillis() - last) in 0L..windowMs
        } catch (_: Exception) { false }
    }
}
