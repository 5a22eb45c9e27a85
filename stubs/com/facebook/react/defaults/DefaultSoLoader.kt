/*
 * Stand-in for React Native's loader of the new-architecture libraries (React Native cannot run on
 * this machine): this host has no native side to load.
 */
package com.facebook.react.defaults

object DefaultSoLoader {
  @JvmStatic
  fun maybeLoadSoLibrary() {}
}
