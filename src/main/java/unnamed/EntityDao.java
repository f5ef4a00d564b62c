package unnamed;

import android.content.Context;

/**
 * DAO base with entity hooks: pack before an insert, unpack after a load, and notices around
 * insert, update and delete.
 */
public abstract class EntityDao<T extends Entity> extends BaseDao<T> {

    protected EntityDao(Context ctx, String database, String table, int version, Class<T> cls) {
        super(ctx, database, table, version, cls);
    }

    @Override
    protected void beforeInsert(T entity) {
        pack(entity);
    }

    @Override
    protected void afterInsert(T entity) {
        onInsert(entity);
        onPostInsert(entity);
    }

    @Override
    protected void beforeUpdate(T entity) {
        onUpdate(entity);
    }

    @Override
    protected void afterUpdate(T entity) {
        onUpdate(entity, columns);
        onPostUpdate(entity);
    }

    @Override
    protected void afterDelete(T entity) {
        onDelete(entity);
        onPostDelete(entity);
    }

    @Override
    protected void onLoaded(T entity, String[] columnNames) {
        unpack(entity, columnNames);
    }

    protected void pack(T entity) {
    }

    protected void unpack(T entity, String[] columns) {
    }

    protected void onInsert(T entity) {
    }

    protected void onPostInsert(T entity) {
    }

    // Before the row is written
    protected void onUpdate(T entity) {
    }

    // After the row is written
    protected void onUpdate(T entity, String[] columns) {
    }

    protected void onPostUpdate(T entity) {
    }

    protected void onDelete(T entity) {
    }

    protected void onPostDelete(T entity) {
    }
}
