package datastore;

import g6.p_2;
import y5.d_2;

/**
 * Gives a block read access to the data within a suspending call.
 */
public interface DataReader {

    Object read(p_2 block, d_2 continuation);
}
