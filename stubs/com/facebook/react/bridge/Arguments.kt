/*
 * Stand-ins for React Native's Arguments and WritableMap (React Native cannot run on this
 * machine): a map of values handed to JavaScript, kept so that a caller can read them back.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun putInt(key: String, value: Int) { values[key] = value }
  fun putString(key: String, value: String?) { values[key] = value }

  fun getBoolean(key: String): Boolean = values[key] as Boolean
  fun getInt(key: String): Int = values[key] as Int
  fun getString(key: String): String? = values[key] as String?
}
