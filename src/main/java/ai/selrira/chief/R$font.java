/*
 * Maps eight font names across three families to integer identifiers, one static field each.
 */
package ai.selrira.chief;

public abstract class R$font {

    /**
     * Values are not in field order: inter_medium's value is one below this one.
     */
    public static int inter_regular = 2131034113;

    public static int inter_medium = 2131034112;

    public static int inter_semibold = 2131034114;

    public static int jetbrains_mono_regular = 2131034116;

    public static int jetbrains_mono_medium = 2131034115;

    public static int source_serif_regular = 2131034118;

    public static int source_serif_semibold = 2131034119;

    public static int source_serif_italic = 2131034117;
}
