package unnamed;

/**
 * Shared by both text loaders: POST when usePost is true, GET when false.
 */
public final class RequestFlags
{
    /**
     * Static, so one setting applies to every loader at once.
     */
    public static boolean usePost = false;
}
