/*
 * Stand-in for Expo's list of the packages linked into the app (Expo's Android code cannot build
 * here): none can be on this host.
 */
package expo.modules

import expo.modules.core.interfaces.Package

object ExpoModulesPackage {
  @JvmStatic
  val packageList: List<Package> = emptyList()
}
