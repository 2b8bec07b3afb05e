/*
 * An IOException for a reset stream, carrying the ErrorCode in its message and a field.
 */
package protocol.http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

public class StreamResetException constructor(errorCode: ErrorCode) : IOException(
  "stream was reset: " + errorCode
){
  @JvmField val errorCode:ErrorCode

  init {
    this.errorCode = errorCode
  }
}
