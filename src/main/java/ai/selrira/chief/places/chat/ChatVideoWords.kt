package ai.selrira.chief.places.chat

import ai.selrira.chief.contract.pre
import java.util.Locale
import kotlin.math.roundToLong

// Formats a length in milliseconds as m:ss or h:mm:ss, rounded to the nearest second.
internal object ChatVideoWords {
  fun length(milliseconds: Long): String {
    pre(milliseconds >= 0) { "a length" }
    // For example 59_500 ms rounds to 60 s, giving "1:00"; 3_661_000 ms gives "1:01:01".
    val seconds = (milliseconds.toDouble() / 1_000).roundToLong()
    val hours = seconds / 3_600
    val minutes = seconds % 3_600 / 60
    val rest = seconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(Locale.ROOT, hours, minutes, rest) else "%d:%02d".format(Locale.ROOT, minutes, rest)
  }
}
