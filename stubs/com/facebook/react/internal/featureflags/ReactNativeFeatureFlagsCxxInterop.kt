/*
 * Stand-in for React Native's feature-flag bridge (React Native cannot run on this machine): there
 * is no native side to hand the override set to.
 */
package com.facebook.react.internal.featureflags

object ReactNativeFeatureFlagsCxxInterop {
  @JvmStatic
  fun override(provider: Any) {}
}
