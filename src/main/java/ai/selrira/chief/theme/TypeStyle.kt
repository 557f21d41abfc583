package ai.selrira.chief.theme

import ai.selrira.chief.contract.Drawing
import ai.selrira.chief.contract.pre

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** The three type families the app bundles. */
enum class Family { SERIF, SANS, MONO }

/**
 * One entry of the type scale: family, size, line height, weight, and the treatment that goes with
 * it (tracking, casing, italic, tabular digits). [at] is proportional setting, size and line are
 * carried together.
 */
public data class TypeStyle(
  val name: String,
  val family: Family,
  val size: Float,
  val line: Float,
  val weight: Int,
  val tracking: Float = 0f,
  val upper: Boolean = false,
  val italic: Boolean = false,
  val tabularDigits: Boolean = false,
  val struck: Boolean = false,
) {
  init {
    pre(name.isNotEmpty()) { "a type style has a name" }
    // A size above zero also keeps the division in at() defined.
    pre(size > 0f && line >= size) { "a line is at least as tall as its size" }
    // Multiples of 100 match the named FontWeight steps, Thin at 100 through Black at 900.
    pre(weight in 100..900 && weight % 100 == 0) { "a weight is a hundred from 100 to 900" }
  }

  /** Proportional setting: the same recipe at another size, the line held proportionally. */
  public fun at(size: Float): TypeStyle {
    val checked = Drawing.pre(size, 8f..96f) { "a size from 8 to 96 points" }
    // The line scales with the size and never drops below it, so the copy passes init again: body
    // 16/24 at 20 gives 20/30.
    return copy(size = checked, line = maxOf(checked, line * checked / this.size))
  }

  /** The same recipe with tabular digits. */
  public fun tabular(): TypeStyle = copy(tabularDigits = true)

  /** The compose type. Casing is not a TextStyle property, a caller of an upper style uppercases the string it renders. */
  public val text: TextStyle
    get() {
      val fontFamily = when (family) {
        Family.SERIF -> ChiefFonts.serif
        Family.SANS -> ChiefFonts.sans
        Family.MONO -> ChiefFonts.mono
      }
      return TextStyle(
        fontFamily = fontFamily,
        fontSize = size.sp,
        lineHeight = line.sp,
        fontWeight = FontWeight(weight),
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        letterSpacing = tracking.em,
        fontFeatureSettings = if (tabularDigits) "tnum" else null,
        textDecoration = if (struck) TextDecoration.LineThrough else null,
      )
    }
}
