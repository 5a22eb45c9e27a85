/*
 * Record describing a finished stream file recording: its channel count, duration, sample
 * encoding, sample rate, byte size and file location.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

import java.net.URL

class AudioStreamFileRecordingResult : Record {
  @Field
  var channels : Int = 0

  @Field
  var duration : Double = 0.0

  /**
   * Stays FLOAT32 unless set.
   */
  @Field
  var encoding : AudioStreamEncoding = AudioStreamEncoding.FLOAT32

  @Field
  var sampleRate : Int = 0

  /**
   * Long rather than Int, so byte counts past about 2.1 billion still fit.
   */
  @Field
  var size : Long = 0

  @Field
  var uri : URL? = null
}
