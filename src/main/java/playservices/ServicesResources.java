package playservices;

/**
 * Android resource id used by the services classes.
 */
public abstract class ServicesResources {
    /**
     * A literal value, so it does not follow regenerated resource ids.
     */
    public static final int ERROR_TITLE_RES = 2131820692;
}
