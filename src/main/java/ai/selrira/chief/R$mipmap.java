/*
 * Holds the integer identifier of the launcher icon mipmap.
 */
package ai.selrira.chief;

public abstract class R$mipmap {

    public static int ic_launcher = 2131296256;
}
