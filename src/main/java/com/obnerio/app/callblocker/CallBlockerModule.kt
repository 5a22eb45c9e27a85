/*
 * Exposes the call blocker to React Native JavaScript, with every bridge method answering through
 * a Promise that resolves with a value or rejects with an error code. Storage reads and writes are
 * forwarded to CallBlockerStorage, and test requests go to CallBlockerEngine and SmsBlockerEngine.
 * The one asynchronous flow is the call-screening role: requestCallScreeningRole launches the
 * system dialog and stores its promise, and onActivityResult resolves it later. The module
 * registers itself as an activity event listener at construction so that this result reaches it.
 */
package com.obnerio.app.callblocker

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class CallBlockerModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  companion object {
    /**
     * This request code ties the role dialog's result back to this module, and onActivityResult
     * ignores results carrying any other code.
     */
    private const val REQ_CODE_CALL_SCREENING = 48291
  }

  /**
   * Holds at most one pending role request. It is cleared before resolving, so a later result with
   * the same code finds nothing to resolve again.
   */
  private var pendingRolePromise: Promise? = null

  init {
    // Without this registration onActivityResult would never be called and the role promise would
    // stay pending.
    reactContext.addActivityEventListener(this)
  }

  /**
   * JavaScript looks the module up by this name.
   */
  override fun getName(): String = "DgCallBlocker"

  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    if (requestCode == REQ_CODE_CALL_SCREENING) {
      val promise = pendingRolePromise
      pendingRolePromise = null
      if (promise != null) {
        // Resolves true when the dialog returned RESULT_OK or the role is held anyway, so a non-OK
        // code does not hide a role that was granted.
        promise.resolve(resultCode == Activity.RESULT_OK || isRoleHeld())
      }
    }
  }

  /**
   * ActivityEventListener requires this method, and new intents are not used.
   */
  override fun onNewIntent(intent: Intent) {}

  private fun hasContactsPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.READ_CONTACTS
    ) == PackageManager.PERMISSION_GRANTED
  }

  private fun hasSmsPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
      reactContext,
      Manifest.permission.RECEIVE_SMS
    ) == PackageManager.PERMISSION_GRANTED
  }

  private fun hasNotificationListenerAccess(): Boolean {
    return NotificationManagerCompat.getEnabledListenerPackages(reactContext)
      .contains(reactContext.packageName)
  }

  private fun isRoleHeld(): Boolean {
    // RoleManager's call-screening role exists only from API level Q, so older releases, a missing
    // service or any exception report the role as not held.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    return try {
      val roleManager =
        reactContext.getSystemService(Context.ROLE_SERVICE) as? RoleManager
      roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
    } catch (_: Exception) { false }
  }

  // ── Status ──────────────────────────────────────────────────────────────────

  @ReactMethod
  fun getStatus(promise: Promise) {
    try {
      val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
      // Returns one snapshot of flags, counters and stored JSON strings, passed through unparsed,
      // so the JavaScript side can rebuild its whole state from a single call.
      val map = Arguments.createMap().apply {
        putBoolean("supported", supported)
        putInt("sdkInt", Build.VERSION.SDK_INT)
        putBoolean("isRoleHeld", isRoleHeld())
        putBoolean("hasContactsPermission", hasContactsPermission())
        putBoolean("hasSmsPermission", hasSmsPermission())
        putBoolean("hasNotificationAccess", hasNotificationListenerAccess())
        putInt("totalCallsBlocked", CallBlockerStorage.getTotalCallsBlocked(reactContext))
        putInt("totalSmsBlocked", CallBlockerStorage.getTotalSmsBlocked(reactContext))
        putString("configJson", CallBlockerStorage.getConfigJson(reactContext))
        putString("rulesJson", CallBlockerStorage.getRulesJson(reactContext))
        putString("smsRulesJson", CallBlockerStorage.getSmsRulesJson(reactContext))
        putString("whitelistJson", CallBlockerStorage.getWhitelistJson(reactContext))
        putString("logsJson", CallBlockerStorage.getBlockedLogsJson(reactContext))
      }
      promise.resolve(map)
    } catch (e: Exception) {
      // A failure in any storage read rejects the whole status rather than returning a partial
      // map.
      promise.reject("STATUS_ERROR", e.message, e)
    }
  }

  // ── Call role ───────────────────────────────────────────────────────────────

  @ReactMethod
  fun requestCallScreeningRole(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      // Releases older than Q resolve false rather than reject, the same as when the role is
      // unavailable.
      promise.resolve(false)
      return
    }
    val activity = reactContext.currentActivity
    if (activity == null) {
      // startActivityForResult needs a foreground Activity, so without one the promise is rejected
      // instead of being left pending.
      promise.reject("NO_ACTIVITY", "Activité Android indisponible")
      return
    }
    val roleManager =
      reactContext.getSystemService(Context.ROLE_SERVICE) as? RoleManager
    if (roleManager == null) {
      promise.resolve(false)
      return
    }
    if (roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
      // A role that is already held resolves true at once, without showing the dialog.
      promise.resolve(true)
      return
    }
    if (!roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
      promise.resolve(false)
      return
    }
    try {
      // The promise is stored before launch so that the result always finds it, however quickly it
      // arrives. A request still waiting for its dialog is rejected, not left pending.
      pendingRolePromise?.reject("ROLE_ERROR", "Demande de rôle remplacée")
      pendingRolePromise = promise
      @Suppress("DEPRECATION")
      val intentToLaunch = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
      activity.startActivityForResult(intentToLaunch, REQ_CODE_CALL_SCREENING)
    } catch (e: Exception) {
      // If launching fails the stored promise is cleared, so it is rejected here and never
      // resolved later.
      pendingRolePromise = null
      promise.reject("ROLE_ERROR", e.message, e)
    }
  }

  // ── Notification settings ───────────────────────────────────────────────────

  @ReactMethod
  fun openNotificationListenerSettings(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("NOTIF_SETTINGS_ERROR", e.message, e)
    }
  }

  // ── Persistence ─────────────────────────────────────────────────────────────

  @ReactMethod fun saveConfig(configJson: String, promise: Promise) {
    // The JSON string is handed to storage as it is, and true is resolved only after the save
    // returns without throwing.
    try { CallBlockerStorage.saveConfigJson(reactContext, configJson); promise.resolve(true) }
    catch (e: Exception) { promise.reject("SAVE_CONFIG_ERROR", e.message, e) }
  }

  @ReactMethod fun saveRules(rulesJson: String, promise: Promise) {
    try { CallBlockerStorage.saveRulesJson(reactContext, rulesJson); promise.resolve(true) }
    catch (e: Exception) { promise.reject("SAVE_RULES_ERROR", e.message, e) }
  }

  @ReactMethod fun saveSmsRules(smsRulesJson: String, promise: Promise) {
    try { CallBlockerStorage.saveSmsRulesJson(reactContext, smsRulesJson); promise.resolve(true) }
    catch (e: Exception) { promise.reject("SAVE_SMS_RULES_ERROR", e.message, e) }
  }

  @ReactMethod fun saveWhitelist(whitelistJson: String, promise: Promise) {
    try { CallBlockerStorage.saveWhitelistJson(reactContext, whitelistJson); promise.resolve(true) }
    catch (e: Exception) { promise.reject("SAVE_WHITELIST_ERROR", e.message, e) }
  }

  @ReactMethod fun clearBlockedLogs(resetCounters: Boolean, promise: Promise) {
    // The resetCounters flag is passed on to storage together with the request to clear the logs.
    try { CallBlockerStorage.clearBlockedLogs(reactContext, resetCounters); promise.resolve(true) }
    catch (e: Exception) { promise.reject("CLEAR_LOGS_ERROR", e.message, e) }
  }

  @ReactMethod fun resetCounters(promise: Promise) {
    try { CallBlockerStorage.resetCounters(reactContext); promise.resolve(true) }
    catch (e: Exception) { promise.reject("RESET_COUNTERS_ERROR", e.message, e) }
  }

  // ── Test numbers ─────────────────────────────────────────────────────────────

  @ReactMethod fun testNumber(phoneNumber: String, promise: Promise) {
    try {
      // "HIDDEN", in any case and ignoring surrounding spaces, becomes null so the engine treats
      // the test as a withheld number. Any other text is evaluated as typed.
      val raw = if (phoneNumber.trim().equals("HIDDEN", ignoreCase = true)) null else phoneNumber
      // Simulation mode keeps the repeat-caller check out of test results.
      val d = CallBlockerEngine.evaluate(reactContext, raw, isSimulation = true)
      promise.resolve(Arguments.createMap().apply {
        putBoolean("shouldBlock",        d.shouldBlock)
        putString("actionMode",          d.actionMode)
        putString("reason",              d.reason)
        putString("matchedRule",         d.matchedRule)
        putString("normalizedNumber",    d.normalizedNumber)
        putString("formattedNumber",     d.formattedNumber)
      })
    } catch (e: Exception) { promise.reject("TEST_ERROR", e.message, e) }
  }

  @ReactMethod fun testSms(sender: String, body: String, promise: Promise) {
    try {
      val d = SmsBlockerEngine.evaluate(reactContext, sender, body)
      promise.resolve(Arguments.createMap().apply {
        putBoolean("shouldBlock",       d.shouldBlock)
        // The SMS result uses the same keys as testNumber so JavaScript can display both in one
        // shape. actionMode is derived from shouldBlock alone.
        putString("actionMode",         if (d.shouldBlock) "sms_blocked" else "allow")
        putString("reason",             d.reason)
        putString("matchedRule",        d.matchedRule)
        putString("normalizedNumber",   d.normalizedSender)
        putString("formattedNumber",    d.formattedSender)
      })
    } catch (e: Exception) { promise.reject("TEST_SMS_ERROR", e.message, e) }
  }
}
