/*
 * Stand-in for the React Native host's package type (React Native cannot run on this machine): a
 * package supplies native modules and view managers for a React context.
 */
package unnamed

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface uk3 {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}
