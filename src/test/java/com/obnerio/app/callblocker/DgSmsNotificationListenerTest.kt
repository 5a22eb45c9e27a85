/*
 * Hands notifications to DgSmsNotificationListener as the system would, then checks whether they
 * were cancelled and what was logged. A messaging-app notification that matches an SMS rule should
 * disappear and leave an sms_silenced entry. Notifications from other apps or from this app, and
 * any that arrive with smsEnabled off, should stay active and unlogged.
 */
package com.obnerio.app.callblocker

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DgSmsNotificationListenerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val listener = Robolectric.setupService(DgSmsNotificationListener::class.java)

  /** Posts a notification of [pkg] to the listener, as the system does. */
  private fun post(pkg: String, title: String, text: String) {
    // The title carries the sender and the text carries the body.
    val notification = Notification().apply {
      extras.putCharSequence(Notification.EXTRA_TITLE, title)
      extras.putCharSequence(Notification.EXTRA_TEXT, text)
    }
    val sbn = StatusBarNotification(pkg, pkg, 7, null, 0, 0, notification, Process.myUserHandle(), null, 0L)
    // The notification is added to the active list first, so a cancel by the listener shows up as
    // a shorter activeNotifications.
    shadowOf(listener).addActiveNotification(sbn)
    listener.onNotificationPosted(sbn)
  }

  private fun logs() = JSONArray(CallBlockerStorage.getBlockedLogsJson(app))

  @Test
  fun blockedMessagingNotificationIsCancelledAndLogged() {
    CallBlockerStorage.saveConfigJson(app, """{"smsEnabled":true}""")
    CallBlockerStorage.saveSmsRulesJson(app, """[{"keyword":"colis"}]""")

    post("com.google.android.apps.messaging", "+33 6 12 34 56 78", "Votre colis vous attend")

    assertEquals(0, listener.activeNotifications.size)
    val log = logs().getJSONObject(0)
    assertEquals("sms_silenced", log.getString("action"))
    assertEquals("sms", log.getString("type"))
    // The +33 sender in the title is logged in national form.
    assertEquals("0612345678", log.getString("number"))
    assertEquals("Votre colis vous attend", log.getString("messagePreview"))
    assertEquals(1, CallBlockerStorage.getTotalSmsBlocked(app))
  }

  @Test
  fun otherAppsOwnNotificationsAndASwitchedOffShieldAreLeftAlone() {
    CallBlockerStorage.saveSmsRulesJson(app, """[{"keyword":"colis"}]""")
    CallBlockerStorage.saveConfigJson(app, """{"smsEnabled":true}""")
    post("com.example.game", "0612345678", "colis")
    post(app.packageName, "0612345678", "colis")
    // The shield is switched off only after the first two posts, so the messaging post that
    // follows is left alone because of this setting.
    CallBlockerStorage.saveConfigJson(app, """{"smsEnabled":false}""")
    post("com.google.android.apps.messaging", "0612345678", "colis")

    // All three notifications are still active.
    assertEquals(3, listener.activeNotifications.size)
    assertEquals(0, logs().length())
  }
}
