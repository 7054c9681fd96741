package com.branotor.VisualCommerceCPP;

import android.database.sqlite.SQLiteProgram;

import java.util.ArrayList;

/**
 * One SQL statement of the catalog with the values of its positional "?" parameters, bound in the
 * order they were added.
 */
public final class QueryBuilderSQLite {
    final String sql;
    private final ArrayList<Object> bindings = new ArrayList<>();

    QueryBuilderSQLite(String sql) {
        this.sql = sql;
    }

    public void addStringBinding(String value) {
        bindings.add(value);
    }

    public void addIntBinding(int value) {
        bindings.add((long) value);
    }

    void bindTo(SQLiteProgram program) {
        for (int i = 0; i < bindings.size(); i++) {
            Object value = bindings.get(i);
            if (value == null) program.bindNull(i + 1);
            else if (value instanceof Long) program.bindLong(i + 1, (Long) value);
            else program.bindString(i + 1, (String) value);
        }
    }
}
