/*
 * Stand-in for React Native's edge-to-edge switch (React Native cannot run on this machine).
 */
package com.facebook.react.views.view

var isEdgeToEdgeFeatureFlagOn: Boolean = false
  private set

fun setEdgeToEdgeFeatureFlagOn() {
  isEdgeToEdgeFeatureFlagOn = true
}
