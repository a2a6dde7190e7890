package res;

/**
 * Holds only a constant; being abstract, it cannot be instantiated directly.
 */
public abstract class StringResources {

    // Android string resource id
    public static final int resourceId = 2131820591;
}
