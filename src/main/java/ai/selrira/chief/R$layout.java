/*
 * Holds the integer identifier of the waiting widget layout.
 */
package ai.selrira.chief;

public abstract class R$layout {

    public static int widget_waiting = 2131230731;
}
