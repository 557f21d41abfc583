/*
 * Holds one integer identifier naming the launcher foreground drawable resource.
 */
package ai.selrira.chief;

public abstract class R$drawable {

    public static int ic_launcher_foreground = 2130968605;
}
