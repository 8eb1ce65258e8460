package io.github.talvinor.contour.core.native_

import java.io.IOException

/**
 * Renames USER slot [slot] [name] over [io] and returns the name the DAC reads back afterwards.
 */
class ContourRenameAction(
    private val slot: Int,
    private val io: NativeSession,
    private val name: String,
) : () -> String {
  override fun invoke(): String {
    val session = io
    val page = slot
    val codec = session.codec()
    val frame = codec.writeName(name, page)
    // Reads the name once before writing and again afterwards; each read is retried up to
    // 8 times on reply timeouts, pausing between attempts.
    var attempt = 0
    var error: IOException? = null
    // A timeout is retried up to 8 times, pausing 400 ms except after the last, at most 2800
    // ms per read phase. Any other IOException is rethrown at once.
    while (attempt < 8) {
      try {
        session.readName(codec, page)
      } catch (e: IOException) {
        error = e
        if (!NativeSession.isReplyTimeout(e)) throw e
        if (attempt < 8 - 1) session.pause(400L)
        attempt++
        continue
      }
      // The frame is written once, only after a successful read. A timeout while reading back
      // retries the read but never resends the frame.
      session.writeAndConsumeEcho(frame, false)
      var retry = 0
      var readError: IOException? = null
      while (retry < 8) {
        try {
          return session.readName(codec, page)
        } catch (e: IOException) {
          readError = e
          if (!NativeSession.isReplyTimeout(e)) throw e
          if (retry < 8 - 1) session.pause(400L)
          retry++
        }
      }
      // Not null here, because the loop only ends after at least one caught timeout.
      throw checkNotNull(readError)
    }
    throw checkNotNull(error)
  }
}
