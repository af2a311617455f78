/*
 * Holds one mutable static int id, shared through the class itself.
 */
package app.theme;

public abstract class ThemeIds {
    public static int themeResId = 2132017201;
}
