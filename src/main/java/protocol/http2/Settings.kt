package protocol.http2

/**
 * Settings describe characteristics of the sending peer, which are used by the receiving peer.
 */
internal class Settings {
  /** Bitfield of which settings have values. Initially zero.  */
  private var set = 0

  /** Setting values. */
  private val values = IntArray(COUNT)

  /** Returns the value at `id`, or 0 if it is unset.  */
  internal fun valueAt(id: Int): Int = values[id]

  /**
   * Falls back to 65535 when the peer never sent this setting, instead of the stored 0.
   */
  internal val initialWindowSize:Int
    get (){
      if ((set and (1 shl INITIAL_WINDOW_SIZE)) == 0) return DEFAULT_INITIAL_WINDOW_SIZE
      return values[INITIAL_WINDOW_SIZE]
    }

  /**
   * @param defaultValue returned if SETTINGS_MAX_FRAME_SIZE was not explicitly set.
   */
  internal fun getMaxFrameSize(defaultValue: Int): Int {
    if ((set and (1 shl SETTINGS_MAX_FRAME_SIZE)) == 0) return defaultValue
    return values[SETTINGS_MAX_FRAME_SIZE]
  }

  /**
   * An unset value means no limit, reported as Int.MAX_VALUE.
   */
  internal val maxConcurrentStreams: Int
    get() {
      if ((set and (1 shl SETTINGS_MAX_CONCURRENT_STREAMS)) == 0) return Int.MAX_VALUE
      return values[SETTINGS_MAX_CONCURRENT_STREAMS]
    }

  /** Returns -1 if SETTINGS_HEADER_TABLE_SIZE was not explicitly set. */
  internal val headerTableSize: Int
    get() {
      // -1 marks "never sent", because 0 is a valid table size.
      if ((set and (1 shl SETTINGS_HEADER_TABLE_SIZE)) == 0) return -1
      return values[SETTINGS_HEADER_TABLE_SIZE]
    }

  /**
   * The infix `and` binds tighter than `!=`, so this tests the masked bit.
   */
  internal fun isSet(id: Int): Boolean = set and (1 shl id) != 0

  /**
   * Writes `other` into this. If any setting is populated by this and `other`, the
   * value and flags from `other` will be kept.
   */
  fun merge(other: Settings) {
    // Only ids set in `other` are copied; ids unset there keep this instance's value.
    for (i in 0 until COUNT) {
      if (!other.isSet(i)) continue
      set(i, other.valueAt(i))
    }
  }

  internal fun set(id: Int, value: Int): Settings = apply {
    // Ids outside 0 until COUNT are dropped silently, and `set` and `values` stay unchanged.
    if ((id < 0) || (id >= values.size)) {
      return this // Discard unknown settings.
    }
    set = set or (1 shl id)
    values[id] = value
  }

  internal fun size(): Int {
    // Counts settings that were explicitly set, not the size of `values`.
    return Integer.bitCount(set)
  }

  companion object {
    const val COUNT = 10

    /**
     * Sender's initial window size in bytes for frame-level flow control on <em>all</em> streams.
     */
    const val INITIAL_WINDOW_SIZE = 7

    /** Initial window size used when INITIAL_WINDOW_SIZE was not set. */
    const val DEFAULT_INITIAL_WINDOW_SIZE = 65535

    const val SETTINGS_MAX_FRAME_SIZE = 5

    /**
     * HTTP/2: Size in bytes of the table used to decode the sender's header blocks.
     */
    const val SETTINGS_HEADER_TABLE_SIZE = 1

    /**
     * HTTP/2: The maximum number of concurrent streams the sender will allow.
     */
    const val SETTINGS_MAX_CONCURRENT_STREAMS = 4
  }

}
