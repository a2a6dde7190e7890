/*
 * Supplies four fixed pages to a FragmentPagerAdapter: authorizers, events, history and
 * occurrences. Each page fragment is built on its first request and kept in a field, so later
 * calls for the same index return the same instance.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fragments.AuthorizerListFragment;
import ui.fragments.EventListFragment;
import ui.fragments.HistoryListFragment;
import ui.fragments.OccurrenceListFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Null until getItem first asks for that page; the getter fills and reuses it.
     */
    private AuthorizerListFragment firstPage;
    private EventListFragment secondPage;
    private HistoryListFragment thirdPage;
    private OccurrenceListFragment fourthPage;

    public MainPagerAdapter(FragmentManager fm, Class currentFragment) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Four pages, matching cases 0 to 3 in getItem.
        return 4;
    }

    private EventListFragment getSecondFragment() {
        if (secondPage == null) {
            secondPage = new EventListFragment();
        }
        return secondPage;
    }

    private HistoryListFragment getThirdFragment() {
        if (thirdPage == null) {
            thirdPage = new HistoryListFragment();

        }
        return thirdPage;
    }

    private OccurrenceListFragment getFourthFragment() {
        if (fourthPage == null) {
            fourthPage = new OccurrenceListFragment();
        }
        return fourthPage;
    }

    private AuthorizerListFragment getFirstFragment() {
        if (firstPage == null) {
            firstPage = new AuthorizerListFragment();
        }
        return firstPage;
    }

    /**
     * Indices 0 to 3 map to the four pages in the order of the fields; any other index returns
     * null, so getCount must stay at 4 while only these cases exist.
     */
    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0: {
                return getFirstFragment();
            }
            case 1: {
                return getSecondFragment();
            }
            case 2: {
               return getThirdFragment();
            }
            case 3: {
                return getFourthFragment();
            }
        }
        return null;
    }

}
