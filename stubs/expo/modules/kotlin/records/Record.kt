/*
 * Stand-ins for Expo's record types (Expo's Android code cannot build here): a record, and the
 * annotation that marks the fields filled from the object passed in.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
