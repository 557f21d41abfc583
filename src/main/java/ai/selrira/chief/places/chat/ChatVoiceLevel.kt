package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.ContractKind
import ai.selrira.chief.contract.check
import kotlin.math.log10
import kotlin.math.pow

internal object ChatVoiceLevel {
  fun display(decibels: Double): Float {
    // NaN and negative infinity, which a zero peak produces, show as silence.
    if (!decibels.isFinite() || decibels <= -60.0) return 0f
    // -60 dBFS and below shows as silence; 0 dBFS is full scale.
    val quietest = -60.0
    val loudest = 0.0
    val clamped = decibels.coerceAtLeast(quietest).coerceAtMost(loudest)
    // The power curve is rescaled so the quietest level maps to 0 and full scale to 1.
    val visiblePower = 10.0.pow((clamped - loudest) / 40)
    val floorPower = 10.0.pow(-30 / 20.0)
    val level = ((visiblePower - floorPower) / (1 - floorPower)).coerceIn(0.0, 1.0).toFloat()
    check(ContractKind.POSTCONDITION, level.isFinite() && level in 0f..1f) { "an absolute bounded display level" }
    return level
  }

  // Maps a 16-bit peak amplitude to a display level.
  fun microphone(peak: Int): Float? {
    if (peak !in 0..Short.MAX_VALUE) return null
    // For example a peak of 32767 is 0 dBFS and displays as 1.
    return display(if (peak == 0) Double.NEGATIVE_INFINITY else 20 * log10(peak / Short.MAX_VALUE.toDouble()))
  }

  fun description(level: Float?): String = when {
    level == null || !level.isFinite() -> "Microphone level unavailable"
    level <= 0f -> "Very quiet microphone input"
    // Thresholds pass through display, so the wording matches the level bar.
    level < display(-35.0) -> "Quiet microphone input"
    level < display(-6.0) -> "Microphone input detected"
    else -> "Loud microphone input"
  }
}
