/*
 * Holds three mutable int resource identifiers as literals, in rising order.
 */
package app.resources.ids;

public abstract class ResourceIds15 {
    public static int resource7f150002 = 2132082690;

    public static int resource7f15012f = 2132082991;

    public static int resource7f150332 = 2132083506;
}
