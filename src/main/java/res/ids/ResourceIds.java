package res.ids;

import br.com.briverio.condomino.R;

/**
 * Constant container of Android resource IDs
 */
public abstract class ResourceIds
{
    /**
     * Same value as R.id.guestkey_login_btn; renaming that view ID breaks this line.
     */
    public static final int VIEW_ID = R.id.guestkey_login_btn;
}
