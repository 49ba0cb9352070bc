/*
 * Stand-in for xUtils3's DbManager (org.xutils), which no registry here serves: a small ORM over
 * Android's SQLite for the entities' @Table/@Column annotations. A table is created on its first
 * use; an auto-generated id is bound back to the entity by saveBindingId and saveOrUpdate.
 */
package org.xutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.db.Selector;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A concrete class in this stub, while xUtils3's DbManager is an interface whose instances come
 * from x.getDb.
 */
public class DbManager {

    public static class DaoConfig {
        String dbName = "xUtils.db";
        boolean allowTransaction = true;
        DbOpenListener dbOpenListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setAllowTransaction(boolean allowTransaction) {
            this.allowTransaction = allowTransaction;
            return this;
        }

        public DaoConfig setDbOpenListener(DbOpenListener dbOpenListener) {
            this.dbOpenListener = dbOpenListener;
            return this;
        }
    }

    public interface DbOpenListener {
        void onDbOpened(DbManager db);
    }

    private final SQLiteDatabase database;
    private final boolean allowTransaction;
    private final Set<String> createdTables = new HashSet<>();
    private final Map<Class<?>, TableInfo> tables = new HashMap<>();

    DbManager(SQLiteDatabase database, DaoConfig config) {
        this.database = database;
        this.allowTransaction = config.allowTransaction;
        if (config.dbOpenListener != null) {
            config.dbOpenListener.onDbOpened(this);
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void save(Object entity) throws DbException {
        write(entity, false, false);
    }

    public void saveBindingId(Object entity) throws DbException {
        write(entity, true, false);
    }

    public void saveOrUpdate(Object entity) throws DbException {
        write(entity, true, true);
    }

    public void delete(Object entity) throws DbException {
        if (entity instanceof List) {
            for (Object item : (List<?>) entity) {
                delete(item);
            }
            return;
        }
        TableInfo table = table(entity.getClass());
        try {
            database.delete(table.name, table.id.name + " = ?", new String[]{String.valueOf(table.id.field.get(entity))});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType) throws DbException {
        try {
            database.delete(table(entityType).name, null, null);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void dropTable(Class<?> entityType) throws DbException {
        String name = entityType.getAnnotation(Table.class).name();
        try {
            database.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
            createdTables.remove(name);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        return new Selector<>(this, entityType);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return selector(entityType).findAll();
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return selector(entityType).findFirst();
    }

    /** Runs a query built by a Selector and maps each row onto a new entity. */
    public <T> List<T> query(Class<T> entityType, String where, String orderBy, String limit, String[] args) throws DbException {
        // A table that does not exist yet is created here, so findAll gives an empty list, where
        // xUtils3's findAll returns null for a missing table.
        TableInfo table = table(entityType);
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database.query(table.name, null, where, args, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                T entity = entityType.getDeclaredConstructor().newInstance();
                for (ColumnInfo column : table.columns) {
                    int index = cursor.getColumnIndex(column.name);
                    if (index >= 0 && !cursor.isNull(index)) {
                        column.read(cursor, index, entity);
                    }
                }
                result.add(entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return result;
    }

    /** Synchronized like table(), so a writer never holds the connection while waiting for the lock. */
    private synchronized void write(Object entity, boolean bindId, boolean replace) throws DbException {
        List<?> entities = entity instanceof List ? (List<?>) entity : Collections.singletonList(entity);
        if (entities.isEmpty()) {
            return;
        }
        if (allowTransaction) {
            database.beginTransaction();
        }
        try {
            for (Object item : entities) {
                TableInfo table = table(item.getClass());
                ContentValues values = new ContentValues();
                boolean newRow = table.id == null || (table.id.autoGen && ((Number) table.id.field.get(item)).longValue() == 0);
                for (ColumnInfo column : table.columns) {
                    if (column != table.id || !(table.id.autoGen && (newRow || !replace))) {
                        column.put(values, item);
                    }
                }
                long rowId = replace && !newRow
                        ? database.replaceOrThrow(table.name, null, values)
                        : database.insertOrThrow(table.name, null, values);
                if (bindId && newRow && table.id != null) {
                    table.id.set(item, rowId);
                }
            }
            if (allowTransaction) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (allowTransaction) {
                database.endTransaction();
            }
        }
    }

    private synchronized TableInfo table(Class<?> entityType) {
        TableInfo table = tables.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            tables.put(entityType, table);
        }
        if (!createdTables.contains(table.name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table.name + "\" (");
            for (int i = 0; i < table.columns.size(); i++) {
                ColumnInfo column = table.columns.get(i);
                sql.append(i > 0 ? ", " : "").append('"').append(column.name).append("\" ")
                        .append(column.field.getType() == String.class ? "TEXT" : "INTEGER");
                if (column == table.id) {
                    sql.append(column.autoGen ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
            }
            database.execSQL(sql.append(")").toString());
            createdTables.add(table.name);
        }
        return table;
    }

    private static class TableInfo {
        final String name;
        final List<ColumnInfo> columns = new ArrayList<>();
        ColumnInfo id;

        TableInfo(Class<?> entityType) {
            name = entityType.getAnnotation(Table.class).name();
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column != null) {
                        field.setAccessible(true);
                        ColumnInfo info = new ColumnInfo(column, field);
                        columns.add(info);
                        if (column.isId()) {
                            id = info;
                        }
                    }
                }
            }
        }
    }

    private static class ColumnInfo {
        final String name;
        final boolean autoGen;
        final Field field;

        ColumnInfo(Column column, Field field) {
            this.name = column.name();
            this.autoGen = column.autoGen();
            this.field = field;
        }

        void put(ContentValues values, Object entity) throws IllegalAccessException {
            Object value = field.get(entity);
            if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                // A float or double goes through longValue and loses its fraction: 2.75 is stored
                // as 2. xUtils3 keeps the fraction in a REAL column.
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, (String) value);
            }
        }

        void read(Cursor cursor, int index, Object entity) throws IllegalAccessException {
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(entity, cursor.getString(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(entity, cursor.getInt(index) != 0);
            } else {
                set(entity, cursor.getLong(index));
            }
        }

        void set(Object entity, long value) throws IllegalAccessException {
            Class<?> type = field.getType();
            if (type == int.class || type == Integer.class) {
                field.set(entity, (int) value);
            } else {
                field.set(entity, value);
            }
        }
    }
}
