package ai.selrira.chief.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing, radius, motion, hit targets, and fixed widths. Space is one scale for every dimension a
 * view has.
 */
public object Tokens {
  /** Spacing as one scale, in steps of 4. */
  public object Space {
    public val s0: Dp = 0.dp
    public val s1: Dp = 4.dp
    public val s2: Dp = 8.dp
    public val s3: Dp = 12.dp
    public val s4: Dp = 16.dp
    public val s5: Dp = 20.dp
    public val s6: Dp = 24.dp
    /**
     * From s6 up the steps widen: 24, 32, 48, 64.
     */
    public val s7: Dp = 32.dp
    public val s8: Dp = 48.dp
    public val s9: Dp = 64.dp

    /** The same steps under the names some screens use. */
    @get:JvmName("getS1Alias") public val S1: Dp = s1
    @get:JvmName("getS2Alias") public val S2: Dp = s2
    @get:JvmName("getS3Alias") public val S3: Dp = s3
    @get:JvmName("getS4Alias") public val S4: Dp = s4
    @get:JvmName("getS5Alias") public val S5: Dp = s5
    @get:JvmName("getS6Alias") public val S6: Dp = s6
    @get:JvmName("getS7Alias") public val S7: Dp = s7
  }

  /** Corner radii. */
  public object Radius {
    public val sm: Dp = 6.dp
    public val md: Dp = 10.dp
    public val lg: Dp = 14.dp
    public val xl: Dp = 20.dp
    /**
     * Far above half the height of any control here (44dp gives 22dp), so the short sides round
     * into full semicircles.
     */
    public val pill: Dp = 999.dp
  }

  /** Borders. A hairline at rest, stronger for emphasis, a 2dp ring as the focus signal. */
  public object Border {
    public val hairline: Dp = 1.dp
    public val strong: Dp = 1.5.dp
    public val focus: Dp = 2.dp
    @get:JvmName("getHairlineAlias") public val Hairline: Dp = hairline
  }

  /** Sizes of targets, controls, avatars, icons and the QR code. */
  public object Size {
    /** The minimum action affordance. */
    public val target: Dp = 44.dp
    /**
     * Equal to target, so a full-size control meets the minimum affordance by itself.
     */
    public val control: Dp = 44.dp
    public val controlSmall: Dp = 32.dp
    public val avatar: Dp = 32.dp
    public val avatarSmall: Dp = 22.dp
    public val icon: Dp = 20.dp
    public val iconSmall: Dp = 16.dp
    public val iconLarge: Dp = 24.dp
    @get:JvmName("getTargetAlias") public val Target: Dp = target
    @get:JvmName("getIconSmallAlias") public val IconSmall: Dp = iconSmall

    /** The QR code, and its larger size on a phone. */
    public val qr: Dp = 216.dp
    public val qrPhone: Dp = 264.dp
  }

  /** Fixed widths, each where the corresponding surface wraps. */
  public object Width {
    /** Prose measure. */
    public val prose: Dp = 680.dp
    public val chat: Dp = 760.dp
    public val conversation: Dp = 840.dp
    public val page: Dp = 1200.dp
    public val sidebar: Dp = 280.dp
    public val phone: Dp = 390.dp
  }

  /** Motion. A fast ease-out entrance on the standard, an accelerating exit. */
  public object Motion {
    /**
     * Control points (0.2,0) and (0,1): most of the travel happens early, then the motion settles.
     */
    public val standard: CubicBezierEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    /**
     * Control points (0.4,0) and (1,1): a slow start that speeds up toward the end.
     */
    public val exit: CubicBezierEasing = CubicBezierEasing(0.4f, 0f, 1f, 1f)
  }
}
