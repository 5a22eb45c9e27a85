/*
 * Stand-in for the React Native activity (React Native cannot run on this machine). It starts the
 * app's React host, read from the application's public reactHost field, hands its results and its
 * end to that host, and falls back to the default back action when JavaScript does not take it.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivity : Activity() {
  private val reactHost by lazy {
    application.javaClass.getField("reactHost").get(application) as ReactHost
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactHost.start(this)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    reactHost.onActivityResult(this, requestCode, resultCode, data)
  }

  override fun onDestroy() {
    reactHost.onHostDestroy()
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // No JavaScript handles the back press on this host, so the default action runs.
    invokeDefaultOnBackPressed()
  }

  /** The default back action. */
  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
