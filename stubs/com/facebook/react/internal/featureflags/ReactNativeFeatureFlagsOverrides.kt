/*
 * Stand-ins for React Native's feature-flag override sets, one for each release level (React
 * Native cannot run on this machine).
 */
package com.facebook.react.internal.featureflags

class ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android

class ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android

class ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
