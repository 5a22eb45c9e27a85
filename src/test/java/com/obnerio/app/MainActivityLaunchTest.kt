/*
 * Launches MainActivity under Robolectric, then checks that the application's React host exposes a
 * CallBlockerModule named DgCallBlocker and has the launched activity as its current activity.
 */
package com.obnerio.app

import com.obnerio.app.callblocker.CallBlockerModule
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
  @Test
  fun launchStartsTheHostWithDgCallBlockerRegistered() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost

    assertTrue(host.getNativeModule("DgCallBlocker") is CallBlockerModule)
    assertSame(activity, host.currentReactContext!!.currentActivity)
  }
}
