/*
 * Three attribute resource ids kept as integer constants, each assigned once in the static
 * initializer.
 */
package resources;

// Attribute resource ids
public abstract class ResourceIds {
    public static final int FIRST_ATTR;
    public static final int SECOND_ATTR;
    public static final int THIRD_ATTR;

    static {
        FIRST_ATTR = 2130968622;
        SECOND_ATTR = 2130969194;
        THIRD_ATTR = 2130969431;
    }
}
