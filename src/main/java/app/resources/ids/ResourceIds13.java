/*
 * Holds one mutable int resource identifier, 2131952109, as a literal.
 */
package app.resources.ids;

public abstract class ResourceIds13 {
    public static int resource7f1301ed = 2131952109;
}
