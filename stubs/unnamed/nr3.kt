/*
 * Stand-ins for the React Native host's release levels (React Native cannot run on this machine):
 * the levels, in the order that MainApplication's override choice expects, and the holder of the
 * level that the app chose.
 */
package unnamed

enum class nr3 {
  EXPERIMENTAL,
  CANARY,
  STABLE
}

object yw1 {
  lateinit var a: nr3
}
