/*
 * Registers CallBlockerModule with React Native. createNativeModules builds one module per
 * ReactApplicationContext, no view managers are supplied, and getModule always returns null.
 */
package com.obnerio.app.callblocker

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CallBlockerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(CallBlockerModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }

  fun getModule(name: String, context: ReactApplicationContext): NativeModule? = null
}
