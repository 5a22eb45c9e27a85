/*
 * Options record for recording an audio stream to a file; each @Field property is filled from the
 * matching key of the object passed in.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

import java.net.URL

class AudioStreamFileRecordingOptions : Record {
  @Field
  var directory : RecordingDirectory? = null

  @Field
  var uri : URL? = null
  
  /**
   * Unless the caller supplies a format, recording uses WAV.
   */
  @Field
  var format: AudioStreamFileFormat = AudioStreamFileFormat.WAV
}
