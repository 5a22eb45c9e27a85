/*
 * Stand-in for Expo's dispatcher of application lifecycle events (Expo's Android code cannot build
 * here): it holds the cache of the packages' lifecycle listeners.
 */
package expo.modules

object ApplicationLifecycleDispatcher {
  @JvmField
  var listeners: Iterable<*>? = null
}
