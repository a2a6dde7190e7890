/*
 * Holds two public constant int arrays of one value each.
 */
package app.voice;

public abstract class ThemeAttributes {
   public static final int[] attrsPrimary = {2130968938};
   public static final int[] attrsSecondary = {2130968939};
}
