package com.branotor.VisualCommerceCPP;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The downloaded SQLite catalog. Each row of its product table becomes a Product whose DataProduct
 * takes the row's columns (see Product.COLUMNS); columns a row lacks keep Java defaults.
 */
public final class Adapter {
    private final String path;
    private SQLiteDatabase database;

    private Adapter(String path) {
        this.path = path;
    }

    public static final class CppProxy {
        /**
         * The catalog is a plain SQLite file, so the password is not used; the client and app ids
         * are carried by the rows themselves (client_id).
         */
        public static Adapter createWithDBPath(String path, String password, String clientId, String clientAppId, String dbAppId) {
            return new Adapter(path);
        }
    }

    /** 0 when the catalog file opened, 1 when it is missing or not a database. */
    public int openConnection() {
        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            return 0;
        } catch (SQLiteException e) {
            cleanup();
            return 1;
        }
    }

    public void cleanup() {
        if (database != null) database.close();
        database = null;
    }

    public QueryBuilderSQLite createQueryBuilder(String sql) {
        return new QueryBuilderSQLite(sql);
    }

    /** The rows the statement selects, in order; none when the connection is not open. */
    public ArrayList<Product> getProductsFromBuilder(QueryBuilderSQLite builder) {
        ArrayList<Product> products = new ArrayList<>();
        if (database == null) return products;
        try (Cursor cursor = database.rawQueryWithFactory((db, driver, table, query) -> {
            builder.bindTo(query);
            return new SQLiteCursor(driver, table, query);
        }, builder.sql, null, null)) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int type = cursor.getType(i);
                    row.put(cursor.getColumnName(i), type == Cursor.FIELD_TYPE_NULL ? null
                            : type == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i)
                            : type == Cursor.FIELD_TYPE_FLOAT ? (Object) cursor.getDouble(i) : cursor.getString(i));
                }
                products.add(new Product(Product.dataProduct(row), null, null));
            }
        }
        return products;
    }
}
