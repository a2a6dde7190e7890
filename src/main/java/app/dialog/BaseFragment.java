package app.dialog;

import androidx.fragment.app.Fragment;

/**
 * Fragment base whose subclasses must each implement refresh(), so callers can invoke it without
 * knowing the subclass.
 */
public abstract class BaseFragment extends Fragment {
  
  public abstract void refresh();
}
