/*
 * Holds constant int arrays and small index constants, with no behavior; other code reads them as
 * static fields. The index constants are plain positions, 0 to 2 and 0 to 1, and no code here ties
 * them to any one array.
 */
package app.resources.ids;

public abstract class StyleableResourceIds {
    public static final int indexFirst = 0;
    public static final int indexSecond = 1;
    public static final int indexThird = 2;
    /**
     * The alternate indexes repeat the values of the first two.
     */
    public static final int indexAltFirst = 0;
    public static final int indexAltSecond = 1;
    /**
     * Some arrays share values: attrsPrimary and attrsPair begin with the same entry, and
     * attrsShort repeats the first and last entries of attrsCompact.
     */
    public static final int[] attrsPrimary = {
        0x10101a5,
        0x101031f,
        0x1010647,
        0x7f04002e,
        0x7f04026a
    };
    public static final int[] attrsSecondary = {
        0x7f040202,
        0x7f040203,
        0x7f040204,
        0x7f040205,
        0x7f040206,
        0x7f040207,
        0x7f040208
    };
    public static final int[] attrsTertiary = {
        0x1010532,
        0x1010533,
        0x101053f,
        0x101056f,
        0x1010570,
        0x7f040200,
        0x7f040209,
        0x7f04020a,
        0x7f04020b,
        0x7f0404be
    };
    public static final int[] attrsCompact = {
        0x1010003,
        0x10100d0,
        0x10100d1
    };
    public static final int[] attrsShort = {
        0x1010003,
        0x10100d1
    };
    public static final int[] attrsExtended = {
        0x101019d,
        0x101019e,
        0x10101a1,
        0x10101a2,
        0x10101a3,
        0x10101a4,
        0x1010201,
        0x101020b,
        0x1010510,
        0x1010511,
        0x1010512,
        0x1010513
    };
    public static final int[] attrsPair = {
        0x10101a5,
        0x1010514
    };
}
