/*
 * Stand-in for React Native's ViewManager (React Native cannot run on this machine): the type of
 * the view managers that a package supplies.
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
