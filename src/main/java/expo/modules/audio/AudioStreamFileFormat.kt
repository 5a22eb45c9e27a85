/*
 * Names the file formats a stream recording can be written in.
 */
package expo.modules.audio

import expo.modules.kotlin.types.Enumerable

enum class AudioStreamFileFormat(val value: String) : Enumerable {
  WAV("wav"),
  PCM("pcm");

  /**
   * The extension is the enum's own string value, so WAV gives "wav".
   */
  val fileExtension: String
    get() = value
}
