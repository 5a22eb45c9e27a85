/*
 * Starts the native runtime by choosing the release channel, loading native libraries, applying
 * React Native feature-flag overrides for that channel and turning on edge-to-edge. Package
 * lifecycle listeners are gathered once into a shared cache and checked at creation and on
 * configuration changes.
 */
package com.obnerio.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultSoLoader
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import com.obnerio.app.callblocker.CallBlockerPackage
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoModulesPackage
import java.io.IOException

class MainApplication : Application() {

  @JvmField
  val reactHost: ReactHost = ReactHost { listOf(CallBlockerPackage()) }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Any registered listener cannot be dispatched and fails here.
    val iterator = applicationLifecycleListeners().iterator()
    if (iterator.hasNext()) {
      throw StartupErrors.undispatchableListener(iterator)
    }
  }

  override fun onCreate() {
    super.onCreate()
    // An unknown channel name makes valueOf throw, so it falls back to STABLE.
    val channel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // Stored globally because the override choice below reads it back.
    DefaultNewArchitectureEntryPoint.releaseLevel = channel

    try {
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      StartupErrors.nativeLibrariesFailed(e)
      // Native loading failed, so the remaining setup is skipped.
      return
    }

    // Feature flag overrides depend on the release channel.
    when (DefaultNewArchitectureEntryPoint.releaseLevel.ordinal) {
      // The override follows enum declaration order, and any ordinal past the three handled ones
      // stops setup.
      0 -> ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android())
      1 -> ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android())
      2 -> ReactNativeFeatureFlagsCxxInterop.override(ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android())
      else -> {
        StartupErrors.unknownReleaseLevel()
        return
      }
    }
    DefaultSoLoader.maybeLoadSoLibrary()
    setEdgeToEdgeFeatureFlagOn()
    val iterator = applicationLifecycleListeners().iterator()
    if (iterator.hasNext()) {
      throw StartupErrors.undispatchableListener(iterator)
    }
  }

  // Collects the lifecycle listeners of all packages once and caches them.
  private fun applicationLifecycleListeners(): Iterable<*> {
    var listeners: Iterable<*>? = ApplicationLifecycleDispatcher.listeners
    // Even an empty list is cached, so the packages are not asked again.
    if (listeners == null) {
      val list = ArrayList<Any?>()
      for (pkg in ExpoModulesPackage.packageList) {
        // Each package's listeners are appended into one flat list.
        list.addAll(pkg.createApplicationLifecycleListeners(this))
      }
      ApplicationLifecycleDispatcher.listeners = list
      listeners = list
    }
    return listeners
  }

  companion object {
    @JvmField
    val INITIAL_VALUE = 0
  }
}
