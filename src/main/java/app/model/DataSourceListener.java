/*
 * Callback for entities that CoreDataSource saves non-silently, run on the main thread.
 */
package app.model;

public interface DataSourceListener {
    void onItemChanged(BaseEntity entity);
}
