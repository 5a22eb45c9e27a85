/*
 * What MainApplication hands its React host: the app's React packages, so that the host registers
 * CallBlockerPackage's DgCallBlocker for the JavaScript UI. The index and the application are what
 * the app's call site passes; the packages need neither.
 */
package unnamed

import com.obnerio.app.callblocker.CallBlockerPackage

class i9(index: Int, application: Any) : () -> List<uk3> {
  override fun invoke(): List<uk3> = listOf(CallBlockerPackage())
}
