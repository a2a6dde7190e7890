/*
 * Builds a bare ListView as the page and fills it through loadAuthorizers, which runs when the
 * view is created, when the page resumes, and twice in refresh. In refresh it runs before the
 * server call and again once the server has replied. The listView field is the only state the
 * methods share. It stays null until onCreateView runs. A server error leaves the list as it was.
 */
package fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import adapters.AuthorizerAdapter;
import app.dialog.BaseFragment;
import app.model.DataSourceHolder;
import app.remote.FileCallback;
import br.com.briverio.ekeyclient.EKeyClientService;
import ekey.api.RemoteServices;
import lifecycle.FragmentHooks;

/**
 * The gatehouse page: the resident's registered units, reloaded each time the page is shown.
 * refresh() also asks the server for fresh data and reloads once it arrives.
 */
public class AuthorizerListFragment extends BaseFragment implements FragmentHooks {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        loadAuthorizers();
        return listView;
    }

    /**
     * Sets a new adapter instead of updating the old one, so every call rereads all accesses from
     * the data source. Does nothing before the view exists or after the fragment is detached.
     */
    private void loadAuthorizers() {
        if (listView != null && getActivity() != null) {
            listView.setAdapter(new AuthorizerAdapter(getActivity(), DataSourceHolder.getInstance(getActivity()).loadAllAccesses()));
        }
    }

    @Override
    public void refresh() {
        if (getActivity() == null) {
            return;
        }
        loadAuthorizers();
        new RemoteServices(getActivity()).refreshAllAuthorizers(new FileCallback() {
            @Override
            public void onFileReady(String fileName, String originalName) {
                // Checked again here because the fragment may have been detached while the server
                // request was pending.
                Activity activity = getActivity();
                if (activity != null) {
                    // The callback gives no guarantee of running on the UI thread, and changing a
                    // ListView's adapter must happen there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAuthorizers();
                        }
                    });
                }
            }

            @Override
            public void onFileError(String errorMessage, String originalName) {
            }
        });
    }

    @Override
    public void onResumeFragment(Activity activity) {
        loadAuthorizers();
    }

    @Override
    public void onPauseFragment(Activity activity) {
    }

    @Override
    public void onServiceChanged(EKeyClientService service) {
    }
}
