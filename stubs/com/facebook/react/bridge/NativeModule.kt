/*
 * Stand-ins for React Native's bridge types (React Native cannot run on this machine): the native
 * module contract, its base class, the method annotation, the promise that answers JavaScript and
 * the activity event listener.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}
