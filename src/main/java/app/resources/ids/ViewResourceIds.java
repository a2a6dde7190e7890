/*
 * Holds three int identifiers for views as constants, with no logic.
 */
package app.resources.ids;

public abstract class ViewResourceIds {
    public static final int listViewId = 0x7F090189;
    public static final int titleViewId = 0x7F090341;
    public static final int statusViewId = 0x7F0903E0;
}
