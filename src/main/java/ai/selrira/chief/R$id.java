/*
 * Holds integer identifiers for three widget views, each in a non-final static field.
 */
package ai.selrira.chief;

public abstract class R$id {

    public static int widget_root = 2131099750;

    public static int widget_counts = 2131099749;

    public static int widget_titles = 2131099752;
}
