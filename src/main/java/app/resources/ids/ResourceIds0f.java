/*
 * Holds one mutable int resource identifier, 2131689473, as a literal.
 */
package app.resources.ids;

public abstract class ResourceIds0f {
    public static int resource7f0f0001 = 2131689473;
}
