/*
 * Stand-ins for the React Native host's feature-flag override sets and new-architecture entry
 * point (React Native cannot run on this machine). kk3 is the experimental set; jk3(0) is the
 * canary set and jk3(1) the stable one.
 */
package unnamed

class kk3(@JvmField val a: Int)

class jk3(@JvmField val a: Int)

object ek0 {
  /** Loads the new-architecture entry point; this host has no native side to load. */
  @JvmStatic
  fun y() {}
}
