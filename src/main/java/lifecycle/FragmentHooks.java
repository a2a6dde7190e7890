package lifecycle;

import android.app.Activity;

import br.com.briverio.ekeyclient.EKeyClientService;

/**
 * A page of a tabbed screen: told when it becomes the visible page, when it stops being it, and
 * when the e-key service it may use is bound.
 */
public interface FragmentHooks {

    void onServiceChanged(EKeyClientService service);

    void onResumeFragment(Activity activity);

    void onPauseFragment(Activity activity);
}
