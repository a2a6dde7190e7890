/*
 * Exposes one fixed integer constant, themeStyleId, as a static value.
 */
package app.theme;

public abstract class ThemeStyles
{
  public static final int themeStyleId = 2131887210;
}
