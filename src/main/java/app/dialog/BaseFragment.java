package app.dialog;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Fragment base whose subclasses must each implement refresh(), so callers can invoke it without
 * knowing the subclass.
 */
public abstract class BaseFragment extends Fragment {
  
  public abstract void refresh();

  /**
   * The activity this fragment is attached to, or null when detached.
   */
  public Activity getHostActivity() {
    return getActivity();
  }

  /**
   * Lets a host that receives permission results hand them on to its page.
   */
  public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
