/*
 * Stand-in for React Native's new-architecture entry point (React Native cannot run on this
 * machine): it holds the release level that the app chose.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel
}
