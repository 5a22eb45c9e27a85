/*
 * Checks that AudioStreamFileRecordingOptions built with no arguments uses a format whose file
 * extension is wav.
 */
package expo.modules.audio

import org.junit.Assert.assertEquals
import org.junit.Test

class AudioStreamFileRecordingOptionsTest {
  @Test
  fun defaultFormatWritesWavFiles() {
    assertEquals("wav", AudioStreamFileRecordingOptions().format.fileExtension)
  }
}
