/*
 * Stand-ins for Expo's package list (Expo's Android code cannot build here): an Expo package, the
 * packages linked into the app (none can be on this host) and the cache of their application
 * lifecycle listeners.
 */
package unnamed

import android.content.Context

interface n23 {
  fun createApplicationLifecycleListeners(context: Context): List<Any>
}

object c33 {
  @JvmStatic
  fun r(): List<n23> = emptyList()
}

object nf1 {
  @JvmField
  var k: Iterable<*>? = null
}
