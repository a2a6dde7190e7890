/*
 * Holds four static maps shared by the whole process; ConcurrentHashMap lets threads read and
 * write them without external locking.
 */
package app.database.tables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheMaps {

    public static final Map sessionCache = new ConcurrentHashMap();
    public static final Map userCache = new ConcurrentHashMap();
    public static final Map itemCache = new ConcurrentHashMap();
    public static final Map queryCache = new ConcurrentHashMap();

}
