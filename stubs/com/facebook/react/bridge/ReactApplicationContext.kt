/*
 * Stand-in for React Native's ReactApplicationContext (React Native cannot run on this machine):
 * the application context that native modules receive, with the current activity and the
 * activity event listeners that the host feeds.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val activityEventListeners = CopyOnWriteArraySet<ActivityEventListener>()
  private var currentActivityRef: WeakReference<Activity>? = null

  val currentActivity: Activity?
    get() = currentActivityRef?.get()

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  /** Called by the host when its activity comes to the front. */
  fun onHostResume(activity: Activity) {
    currentActivityRef = WeakReference(activity)
  }

  /** Called by the host when its activity is destroyed. */
  fun onHostDestroy() {
    currentActivityRef = null
  }

  /** Hands an activity result to every registered listener, as the host does. */
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    for (listener in activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data)
    }
  }
}
