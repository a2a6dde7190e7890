package datastore;

import g6.p_2;
import y5.d_2;

public interface DataStore {
    /**
     * A flow of the stored value; each emission is the current data.
     */
    kotlinx.coroutines.flow.b_2 data();

    /**
     * Applies the transform to the current value as a suspending call; continuation is the
     * caller's coroutine.
     */
    Object updateData(p_2 transform, d_2 continuation);
}
