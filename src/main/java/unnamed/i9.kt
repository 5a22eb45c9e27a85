/*
 * What MainApplication hands its React host: the app's React packages, so that the host registers
 * CallBlockerPackage's DgCallBlocker for the JavaScript UI. The index and the application are what
 * the app's call site passes; the packages need neither.
 */
package unnamed

import com.facebook.react.ReactPackage
import com.obnerio.app.callblocker.CallBlockerPackage

class i9(index: Int, application: Any) : () -> List<ReactPackage> {
  override fun invoke(): List<ReactPackage> = listOf(CallBlockerPackage())
}
