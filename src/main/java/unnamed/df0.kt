/*
 * Builds the notification channel of the blocked-call alerts that DgCallScreeningService posts:
 * o() is its name, a() creates it under the service's channel id, p() describes it and z() turns
 * on vibration, in the way of DgSmsReceiver's SMS channel.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import com.obnerio.app.callblocker.DgCallScreeningService

object df0 {
  @JvmStatic
  fun o(): CharSequence = "Bouclier appels anti-spam"

  @JvmStatic
  fun a(): NotificationChannel =
    NotificationChannel(DgCallScreeningService.CHANNEL_ID, o(), NotificationManager.IMPORTANCE_HIGH)

  @JvmStatic
  fun p(channel: NotificationChannel) {
    channel.description = "Alertes des appels spam bloqués ou mis en sourdine"
  }

  @JvmStatic
  fun z(channel: NotificationChannel) {
    channel.enableVibration(true)
  }
}
