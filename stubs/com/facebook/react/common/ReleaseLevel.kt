/*
 * Stand-in for React Native's release levels (React Native cannot run on this machine), in the
 * order that MainApplication's override choice expects.
 */
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE
}
