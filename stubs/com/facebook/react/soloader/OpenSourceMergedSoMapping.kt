/*
 * Stand-in for React Native's merged native library mapping (React Native cannot run on this
 * machine).
 */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping
