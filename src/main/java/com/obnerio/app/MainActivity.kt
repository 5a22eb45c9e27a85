/*
 * Sets the app theme before delegating creation and, up to Android 11, prefers sending the task to
 * the background.
 */
package com.obnerio.app

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
	override fun invokeDefaultOnBackPressed() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			if (!moveTaskToBack(false)) {
				super.invokeDefaultOnBackPressed()
			}
		} else {
			super.invokeDefaultOnBackPressed()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		setTheme(R.style.AppTheme)
		// Passing null discards any saved state.
		super.onCreate(null)
	}
}
