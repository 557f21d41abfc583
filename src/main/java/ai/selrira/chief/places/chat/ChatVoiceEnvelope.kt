package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre

// At most 256 finite levels in 0..1, for a duration of up to 30 minutes.
internal class ChatVoiceEnvelope(val levels: List<Float>, private val durationMs: Int) {
  /**
   * Construction fails on an empty envelope, a NaN or out-of-range level, or a zero duration.
   */
  init {
    pre(levels.isNotEmpty() && levels.size <= 256 && levels.all { it.isFinite() && it in 0f..1f }) { "a bounded measured envelope" }
    pre(durationMs in 1..1_800_000) { "a duration measured from decoded frames" }
  }
}
