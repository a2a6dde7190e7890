package lifecycle;

import android.app.Activity;

import br.com.briverio.ekeyclient.EKeyClientService;

/**
 * Calls a pager host makes on its pages: when a page comes into view or leaves it, and when the
 * e-key service it is bound to changes.
 */
public interface FragmentHooks {
    void onServiceChanged(EKeyClientService service);

    void onResumeFragment(Activity activity);

    void onPauseFragment(Activity activity);
}
