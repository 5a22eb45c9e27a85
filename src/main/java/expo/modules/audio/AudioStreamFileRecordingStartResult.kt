/*
 * Returned when stream file recording starts, holding only the target file's URI, which stays null
 * until set.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

import java.net.URL

class AudioStreamFileRecordingStartResult : Record {
  @Field
  var uri : URL? = null
}
