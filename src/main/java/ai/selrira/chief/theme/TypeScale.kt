package ai.selrira.chief.theme

/**
 * The type scale, carried over as data. Treatment is part of each value: tracking, casing, weight
 * and feature settings travel with the size and reach the UI by way of [TypeStyle.getText].
 */
public object TypeScale {
  /**
   * Each style is checked by TypeStyle's init when TypeScale is first initialized, not when it is
   * used. Tracking is in em: -0.02 at 40sp is -0.8sp.
   */
  public val display: TypeStyle = TypeStyle("display", Family.SERIF, 40f, 46f, 600, tracking = -0.02f)

  public val title: TypeStyle = TypeStyle("title", Family.SERIF, 30f, 36f, 600, tracking = -0.015f)
  public val heading: TypeStyle = TypeStyle("heading", Family.SERIF, 22f, 28f, 600, tracking = -0.01f)
  public val subheading: TypeStyle = TypeStyle("subheading", Family.SANS, 17f, 24f, 600, tracking = -0.005f)

  /**
   * Same size as subheading, but 27 over 17 gives looser leading, about 1.6 times the size.
   */
  public val voice: TypeStyle = TypeStyle("voice", Family.SERIF, 17f, 27f, 400)

  public val quote: TypeStyle = TypeStyle("quote", Family.SERIF, 16f, 24f, 400, italic = true)
  public val body: TypeStyle = TypeStyle("body", Family.SANS, 16f, 24f, 400)
  public val ui: TypeStyle = TypeStyle("ui", Family.SANS, 15f, 20f, 500)
  public val small: TypeStyle = TypeStyle("small", Family.SANS, 14f, 20f, 400)

  /** The casing-carrier, small mono with tracking. */
  public val label: TypeStyle = TypeStyle("label", Family.MONO, 11.5f, 16f, 500, tracking = 0.08f, upper = true)

  public val mono: TypeStyle = TypeStyle("mono", Family.MONO, 13f, 20f, 400)

  /** Every style, in scale order. */
  public val all: List<TypeStyle> = listOf(display, title, heading, subheading, voice, quote, body, ui, small, label, mono)
}
