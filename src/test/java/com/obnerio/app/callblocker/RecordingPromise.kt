/*
 * Provides a Promise that keeps the last resolved value or rejection code, and call(), which hands
 * a new one to a bridge method and returns it for assertions.
 */
package com.obnerio.app.callblocker

import com.facebook.react.bridge.Promise

/** Records what a bridge method answered. */
class RecordingPromise : Promise {
  var resolved: Any? = null
  var rejectedCode: String? = null

  override fun resolve(value: Any?) { resolved = value }
  override fun reject(code: String, message: String?) { rejectedCode = code }
  override fun reject(code: String, message: String?, throwable: Throwable?) { rejectedCode = code }
}

fun call(method: (Promise) -> Unit): RecordingPromise = RecordingPromise().also(method)
