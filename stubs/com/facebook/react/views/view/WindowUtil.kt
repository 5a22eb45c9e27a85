/*
 * Stand-in for React Native's edge-to-edge switch (React Native cannot run on this machine): this
 * host draws no window for it to change.
 */
package com.facebook.react.views.view

fun setEdgeToEdgeFeatureFlagOn() {}
