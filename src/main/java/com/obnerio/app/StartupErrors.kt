/*
 * Reports what stops MainApplication: native libraries that failed to load, a release level that
 * has no feature-flag overrides, and an application lifecycle listener that it cannot dispatch.
 */
package com.obnerio.app

import android.util.Log
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object StartupErrors {
  private const val TAG = "MainApplication"

  @JvmStatic
  fun nativeLibrariesFailed(e: Throwable) {
    Log.e(TAG, "Native libraries failed to load", e)
  }

  @JvmStatic
  fun unknownReleaseLevel() {
    Log.e(TAG, "Unknown release level ${DefaultNewArchitectureEntryPoint.releaseLevel}")
  }

  /** The exception thrown for the listener that [iterator] yields next. */
  @JvmStatic
  fun undispatchableListener(iterator: Iterator<*>): RuntimeException =
    IllegalStateException("Cannot dispatch application lifecycle listener ${iterator.next()}")
}
