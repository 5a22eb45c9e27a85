/*
 * Stand-in for Expo's Enumerable (Expo's Android code cannot build here): an enum that JavaScript
 * passes by its string value.
 */
package expo.modules.kotlin.types

interface Enumerable
