/*
 * Stand-in for SoLoader (its real init throws under Robolectric, which has no native library
 * folder): this host loads no native library, so init has nothing to do.
 */
package com.facebook.soloader

import android.content.Context

interface ExternalSoMapping

object SoLoader {
  @JvmStatic
  fun init(context: Context, externalSoMapping: ExternalSoMapping?) {}
}
