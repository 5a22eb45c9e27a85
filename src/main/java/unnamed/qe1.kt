/*
 * Reports what stops MainApplication's start-up: native libraries that failed to load (h) and a
 * release level that has no feature-flag overrides (a).
 */
package unnamed

import android.util.Log
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object qe1 {
  private const val TAG = "MainApplication"

  @JvmStatic
  fun h(e: Throwable) {
    Log.e(TAG, "Native libraries failed to load", e)
  }

  @JvmStatic
  fun a() {
    Log.e(TAG, "Unknown release level ${DefaultNewArchitectureEntryPoint.releaseLevel}")
  }
}
