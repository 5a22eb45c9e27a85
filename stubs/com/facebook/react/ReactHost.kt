/*
 * Stand-in for the React Native host (React Native cannot run on this machine). It is made from
 * what the app hands it, the app's packages; when an activity starts it, it creates one React
 * context and the native modules of those packages, each reachable by its name, and it passes the
 * activity's events on to that context.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val packages: () -> List<ReactPackage>) {
  private val nativeModules = LinkedHashMap<String, NativeModule>()

  var currentReactContext: ReactApplicationContext? = null
    private set

  /** Creates the React context and its modules on first start, then takes [activity] as current. */
  fun start(activity: Activity) {
    val context = currentReactContext ?: ReactApplicationContext(activity.applicationContext).also {
      currentReactContext = it
      for (pkg in packages()) {
        for (module in pkg.createNativeModules(it)) nativeModules[module.getName()] = module
      }
    }
    context.onHostResume(activity)
  }

  fun onHostDestroy() {
    currentReactContext?.onHostDestroy()
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]
}
