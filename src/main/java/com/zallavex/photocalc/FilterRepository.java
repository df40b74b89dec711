/*
 * Stores filters and session state through FilterDatabaseHelper and keeps the user's filter order
 * as a singly linked list in the link column: each row stores its predecessor's _id, and the head
 * stores -1. getAll and getLastId rebuild the order by walking from -1, insert appends at the
 * tail, delete joins the successor to the deleted row's predecessor, and move rewires up to three
 * links. open must be called first, because every other query uses the database field it sets.
 */
package com.zallavex.photocalc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class FilterRepository {
    private FilterDatabaseHelper helper;
    private SQLiteDatabase database;
    /**
     * readFilter reads columns by index, so this order (0 _id to 5 decimal) must not change.
     */
    private String[] columns = {"_id", "name", "numerator",
            "denominator", "link", "decimal"};

    FilterRepository(Context context) {
        helper = new FilterDatabaseHelper(context);
    }

    // Convert content of cursor into a Filter object
    private Filter readFilter(Cursor c) {
        Filter f = new Filter();
        f.setId(c.getLong(0));
        f.setName(c.getString(1));
        // A NULL in either fraction column marks a decimal filter. If decimal is also NULL, a
        // placeholder 1/1 filter with an empty name is returned, with id 0 and link -1 instead of
        // the row's values.
        if (c.isNull(2) || c.isNull(3)) {
            if (c.isNull(5)) {
                return new Filter("", 1, 1);
            }
            f.setDecimal(c.getDouble(5));
            f.setUseDecimal(true);
        } else {
            f.setNumerator(c.getInt(2));
            f.setDenominator(c.getInt(3));
            f.setUseDecimal(false);
        }
        f.setLink(c.getLong(4));

        return f;
    }

    void open() {
        database = helper.getWritableDatabase();
    }

    void close() {
        // Closing the helper also closes the database obtained in open.
        helper.close();
    }

    // Insert a filter into the database
    long insert(Filter f) {
        // The current tail's id becomes the new row's predecessor, so the filter is appended; on
        // an empty table this is -1 and the row becomes the head.
        long id = getLastId();

        ContentValues values = new ContentValues();
        values.put("name", f.getName());
        values.put("link", id);
        // Only one form is written and the other columns stay NULL, which is how readFilter tells
        // the forms apart later.
        if (f.isUseDecimal()) {
            values.put("decimal", f.getDecimal());
        } else {
            values.put("numerator", f.getNumerator());
            values.put("denominator", f.getDenominator());
        }

        // Returns the new row id, or -1 if the insert fails.
        return database.insert("tb_filters", null, values);
    }

    // Return a list of all filters available
    ArrayList<Filter> getAll() {
        ArrayList<Filter> filters = new ArrayList<>();
        ArrayList<Filter> ordered;
        Cursor c = database.query("tb_filters", columns,
                null, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            filters.add(readFilter(c));
            c.moveToNext();
        }
        c.close();

        ordered = new ArrayList<>(filters.size());

        // Starts at link -1 (the head) and then repeatedly takes the row whose link equals the
        // previous id. Rows A(id 3, link -1), B(id 5, link 3) and C(id 1, link 5) therefore come
        // out as A, B, C in any storage order. The loop runs once per row, so every row must sit
        // on one unbroken chain.
        long currentLink = -1;
        for (int i = 0; i < filters.size(); i++) {
            Filter f = findInList(currentLink, filters);
            currentLink = f.getId();
            ordered.add(f);
        }

        return ordered;
    }

    /**
     * Linear scan that returns the first match, or null; calling it once per row makes the walk
     * quadratic.
     */
    private Filter findInList(long currentLink, List<Filter> filters) {

        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).getLink() == currentLink) {
                return filters.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the row whose predecessor is link, which is the successor of that id; null when that
     * id is the tail.
     */
    private Filter findByLink(long link) {
        String whereClause = "link" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(link) };
        Filter f = null;
        Cursor c = database.query("tb_filters", columns, whereClause,
                whereArgs, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            f = readFilter(c);
        }
        c.close();
        return f;
    }

    private Filter findById(long id) {
        String whereClause = "_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(id) };
        Filter f;
        Cursor c = database.query("tb_filters", columns, whereClause,
                whereArgs, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            f = readFilter(c);
            c.close();
            return f;
        } else {
            c.close();
            return null;
        }
    }

    // Returns the id of the last element in linked list
    private long getLastId() {
        List<Filter> filters = new ArrayList<>();
        Cursor c = database.query("tb_filters", columns,
                null, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            filters.add(readFilter(c));
            c.moveToNext();
        }
        c.close();

        // Same walk as getAll without collecting the rows: the last id visited is the tail, or -1
        // when the table is empty.
        long currentLink = -1;

        for (int i = 0; i < filters.size(); i++) {
            Filter f = findInList(currentLink, filters);
            currentLink = f.getId();
        }
        return currentLink;
    }

    // Delete a single given filter from database
    int delete(long id, long lastId) {
        Filter f = findByLink(id);
        if (f != null) {
            updateLink(f.getId(), lastId);
        }

        String whereClause = "_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(id) };
        return database.delete("tb_filters", whereClause, whereArgs);
    }

    // Delete all filters from database
    int deleteAll() {
        // "1" matches every row; session and selection tables are left untouched. Returns the
        // number of deleted rows.
        return database.delete("tb_filters", "1", null);
    }

    void setSelection(List<Long> selection) {
        // All old rows are cleared first, so the table holds exactly the given list afterwards.
        database.delete("tb_selection", null, null);
        for (int i = 0; i < selection.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("selection", selection.get(i));
            database.insert("tb_selection", null, values);
        }
    }

    ArrayList<Long> getSelection() {
        ArrayList<Long> list = new ArrayList<>();
        Cursor c = database.query("tb_selection", new String[]{"selection"},
                null, null, null, null, null);
        c.moveToFirst();
        while(!c.isAfterLast()) {
            list.add(c.getLong(0));
            c.moveToNext();
        }
        c.close();
        return list;
    }

    int setFocalLen(int focalLen) {
        ContentValues values = new ContentValues();
        values.put("focallen", focalLen);
        // A null where clause updates every row, which in practice is the single session row.
        return database.update("tb_session", values,
                null, null);
    }

    int getFocalLen() {
        Cursor c = database.query("tb_session", new String[]{"focallen"},
                null, null, null, null, null);
        // Relies on the session row seeded in onCreate; an empty table would leave the cursor
        // without a row to read.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    int getExtent() {
        Cursor c = database.query("tb_session", new String[]{"extenten"},
                null, null, null, null, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    int setExtent(int extent) {
        ContentValues values = new ContentValues();
        values.put("extenten", extent);
        return database.update("tb_session", values,
                null, null);
    }

    private int updateLink(long id, long link) {
        ContentValues values = new ContentValues();
        values.put("link", link);
        String whereClause = "_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(id) };
        return database.update("tb_filters", values,
                whereClause, whereArgs);
    }

    /**
     * The unused form is explicitly NULLed so readFilter picks the right one after a switch
     * between forms; link is not touched, so the filter keeps its position.
     */
    int updateFilter(long id, Filter newSettings) {
        ContentValues values = new ContentValues();
        values.put("name", newSettings.getName());
        if (newSettings.isUseDecimal()) {
            values.putNull("numerator");
            values.putNull("denominator");
            values.put("decimal", newSettings.getDecimal());
        } else {
            values.put("numerator", newSettings.getNumerator());
            values.put("denominator", newSettings.getDenominator());
            values.putNull("decimal");
        }
        String whereClause = "_id" + " = ?";
        String[] whereArgs = new String[] { String.valueOf(id) };
        return database.update("tb_filters", values,
                whereClause, whereArgs);
    }

    /*
        Additional logic to move a filter within the linked list
     */
    void move(Filter f, int which) {

        long id = f.getId();

        // pred is null when f is the head, because no row has id -1; succ is null when f is the
        // tail.
        Filter pred = findById(f.getLink());
        Filter succ = findByLink(id);

        switch (which) {
            case 1:
                // swap with the predecessor
                updateLink(id, pred.getLink());
                updateLink(pred.getId(), id);
                if (succ != null) {
                    updateLink(succ.getId(), pred.getId());
                }
                break;
            case 2:
                // swap with the successor
                Filter next = findByLink(succ.getId());
                updateLink(id, succ.getId());
                updateLink(succ.getId(),
                        pred != null ? pred.getId() : -1);
                if (next != null) {
                    updateLink(next.getId(), id);
                }
                break;
            case 3:
                // move to the head of the list
                Filter first = findByLink(-1);
                updateLink(id, -1);
                updateLink(first.getId(), id);
                if (succ != null) {
                    updateLink(succ.getId(), pred.getId());
                }
                break;
            case 4:
                // move to the end of the list
                updateLink(id, getLastId());
                if (pred == null) {
                    updateLink(succ.getId(), -1);
                } else {
                    updateLink(succ.getId(), pred.getId());
                }
                break;
            default:
                break;
        }
    }
}
