/* Stand-in for xUtils3's Selector (org.xutils), which no registry here serves: a query on one table. */
package org.xutils.db;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.List;

public class Selector<T> {
    private final DbManager db;
    private final Class<T> entityType;
    private String where;
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    public Selector(DbManager db, Class<T> entityType) {
        this.db = db;
        this.entityType = entityType;
    }

    /**
     * Every op gets a single ? placeholder, so an "in" or "between" value is bound as one string,
     * unlike xUtils3, which expands a collection.
     */
    public Selector<T> where(String column, String op, Object value) {
        where = "\"" + column + "\" " + op + " ?";
        args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }

    public Selector<T> orderBy(String column, boolean desc) {
        orderBy = "\"" + column + "\"" + (desc ? " DESC" : " ASC");
        return this;
    }

    public List<T> findAll() throws DbException {
        return db.query(entityType, where, orderBy, null, args.toArray(new String[0]));
    }

    public T findFirst() throws DbException {
        List<T> found = db.query(entityType, where, orderBy, "1", args.toArray(new String[0]));
        return found.isEmpty() ? null : found.get(0);
    }
}
