/*
 * Stand-in for Expo's package type (Expo's Android code cannot build here): an Expo package can
 * supply application lifecycle listeners.
 */
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<Any>
}
