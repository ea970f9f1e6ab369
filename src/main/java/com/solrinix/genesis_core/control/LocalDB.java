/*
 * Stores trips on the device in SQLite, in five tables whose columns are generated by reflection
 * from the public instance fields of the model classes. Every read and delete is scoped by
 * company, branch and sheet number through KEY, and reads may add optional equality filters.
 * Writes turn objects into rows with values(), and reads rebuild objects with select(). A field
 * added to a model therefore has no column in an existing database until the version rises and
 * onUpgrade recreates the tables. GLOBAL_SESSION keeps one instance per application context.
 */
package com.solrinix.genesis_core.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.DeliveryTripRetn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's copy of the trips being worked on (gendelivery.db). Each table has one column per public
 * field of its model, named as the field; rows come back in the order they were stored.
 */
public class LocalDB extends SQLiteOpenHelper {
    static final String HEAD = "DELTripSheetHead", DETL = "DELTripSheetDetl", LOG = "DELTripSheetLog",
            IMAGES = "DELTripSheetImages", RETN = "DELTripSheetReturn";
    /**
     * Placeholders are bound in the order CO, BRANCH, SHEETNO, and every args call passes the
     * three values in that order.
     */
    static final String KEY = "CO=? AND BRANCH=? AND SHEETNO=?";

    /**
     * Kept so that GLOBAL_SESSION.openDB can tell whether this helper belongs to the current
     * application context.
     */
    final Context context;

    public LocalDB(Context context) {
        // The version is 1; raising it runs onUpgrade, which drops every table along with its
        // rows.
        super(context, "gendelivery.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql(HEAD, DeliveryTrip.class));
        db.execSQL(createSql(DETL, DeliveryTripDetl.class));
        db.execSQL(createSql(LOG, DeliveryTripLog.class));
        db.execSQL(createSql(IMAGES, DeliveryTripImage.class));
        db.execSQL(createSql(RETN, DeliveryTripRetn.class));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade recreates the tables instead of migrating them, so all locally stored rows
        // are lost.
        for (String table : new String[]{HEAD, DETL, LOG, IMAGES, RETN}) db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    //region TRIP HEAD
    /** Inserts or updates the trip head by CO/BRANCH/SHEETNO; true on success. */
    public boolean updateDELTripSheetHead(DeliveryTrip trip) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = values(trip);
            // Updates first and inserts only when no row matched. Any exception, including a
            // reflection error in values(), yields false rather than being thrown.
            return db.update(HEAD, values, KEY, args(trip.CO, trip.BRANCH, trip.SHEETNO)) > 0
                    || db.insert(HEAD, null, values) != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /** The trip head, or null. */
    public DeliveryTrip getDELTripSheetHead(String co, String branch, String sheetNo) {
        ArrayList<DeliveryTrip> list = select(HEAD, DeliveryTrip.class, co, branch, sheetNo);
        // If several heads share the key, the earliest stored one is returned.
        return list.isEmpty() ? null : list.get(0);
    }
    //endregion

    //region LINES, LOGS, IMAGES, RETURNS
    public void deleteDeliveryTripDetl(String co, String branch, String sheetNo) {
        // Deletes use only the sheet key, so every line of that sheet is removed, not a single
        // row.
        getWritableDatabase().delete(DETL, KEY, args(co, branch, sheetNo));
    }

    public void deleteDeliveryTripLog(String co, String branch, String sheetNo) {
        getWritableDatabase().delete(LOG, KEY, args(co, branch, sheetNo));
    }

    public void deleteDeliveryTripImages(String co, String branch, String sheetNo) {
        getWritableDatabase().delete(IMAGES, KEY, args(co, branch, sheetNo));
    }

    public void deleteDeliveryTripReturn(String co, String branch, String sheetNo) {
        getWritableDatabase().delete(RETN, KEY, args(co, branch, sheetNo));
    }

    public void createDeliveryTripDetl(List<DeliveryTripDetl> list) {
        insert(DETL, list);
    }

    public void createDeliveryTripLog(List<DeliveryTripLog> list) {
        insert(LOG, list);
    }

    public void createDeliveryTripImages(List<DeliveryTripImage> list) {
        insert(IMAGES, list);
    }

    public void createDeliveryTripReturn(List<DeliveryTripRetn> list) {
        insert(RETN, list);
    }

    public ArrayList<DeliveryTripDetl> getDeliveryTripDetls(String co, String branch, String sheetNo) {
        return select(DETL, DeliveryTripDetl.class, co, branch, sheetNo);
    }

    /** The sheet's logs; an empty txtp or docNo matches any. */
    public ArrayList<DeliveryTripLog> getDeliveryTripLogs(String co, String branch, String sheetNo, String txtp, String docNo) {
        // Filters come as column-value pairs. An empty txtp drops the TXTP condition, so passing
        // "" and "D1" filters by the sheet and by DOCNO=D1 only.
        return select(LOG, DeliveryTripLog.class, co, branch, sheetNo, "TXTP", txtp, "DOCNO", docNo);
    }

    /** The images of a log; an empty filter matches any. */
    public ArrayList<DeliveryTripImage> getDeliveryTripImages(String co, String branch, String sheetNo, String txtp, String docNo,
                                                              String logDate, String logTime, String action) {
        return select(IMAGES, DeliveryTripImage.class, co, branch, sheetNo, "TXTP", txtp, "DOCNO", docNo,
                "LOGDATE", logDate, "LOGTIME", logTime, "ACTION", action);
    }

    /** Empties every trip table. */
    public void ResetTrips() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row, while the tables themselves remain.
        for (String table : new String[]{HEAD, DETL, LOG, IMAGES, RETN}) db.delete(table, null, null);
    }
    //endregion

    //region MAPPING (model fields <-> columns)
    private static String[] args(String... values) {
        // Nulls are replaced by "" inside the varargs array itself, because a null bind argument
        // is rejected. As a result, a row whose key column is NULL is never matched.
        for (int i = 0; i < values.length; i++) if (values[i] == null) values[i] = "";
        return values;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        // getFields includes inherited public fields. Static ones are skipped so that constants do
        // not become columns. Columns are always addressed by name, so the order of the fields
        // does not matter.
        for (Field f : cls.getFields()) if (!Modifier.isStatic(f.getModifiers())) list.add(f);
        return list;
    }

    private static String createSql(String table, Class<?> cls) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
        for (Field f : fields(cls)) {
            Class<?> t = f.getType();
            // Names are quoted so that a field name matching an SQL keyword still works. String
            // maps to TEXT, byte[] to BLOB and double to REAL, and every other type, including
            // int, boolean and boxed types, maps to INTEGER.
            sql.append('"').append(f.getName()).append("\" ")
                    .append(t == String.class ? "TEXT" : t == byte[].class ? "BLOB" : t == double.class ? "REAL" : "INTEGER").append(',');
        }
        // Replaces the trailing comma with the closing parenthesis.
        sql.setCharAt(sql.length() - 1, ')');
        return sql.toString();
    }

    private static ContentValues values(Object o) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : fields(o.getClass())) {
            Object v = f.get(o);
            String name = f.getName();
            // Values of any other type are not put, so an insert leaves that column NULL and an
            // update leaves it as it was. Booleans are stored as 1 or 0, matching the != 0 check
            // in select.
            if (v == null) values.putNull(name);
            else if (v instanceof String) values.put(name, (String) v);
            else if (v instanceof Integer) values.put(name, (Integer) v);
            else if (v instanceof Double) values.put(name, (Double) v);
            else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
            else if (v instanceof byte[]) values.put(name, (byte[]) v);
        }
        return values;
    }

    private void insert(String table, List<?> list) {
        // A null or empty list returns before the database is opened.
        if (list == null || list.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // The whole list is one transaction. If any insertOrThrow fails, endTransaction runs
        // without setTransactionSuccessful and rolls back every row of the batch.
        db.beginTransaction();
        try {
            for (Object o : list) db.insertOrThrow(table, null, values(o));
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Rows of the sheet co/branch/sheetNo; further (column, value) pairs filter when the value is not empty. */
    private <T> ArrayList<T> select(String table, Class<T> cls, String co, String branch, String sheetNo, String... filters) {
        StringBuilder where = new StringBuilder(KEY);
        List<String> args = new ArrayList<>(Arrays.asList(args(co, branch, sheetNo)));
        // Walks the filters in pairs; an odd trailing entry is ignored.
        for (int i = 0; i + 1 < filters.length; i += 2) {
            // Column names are appended as SQL text and only the values are bound, so callers must
            // pass fixed column names.
            if (filters[i + 1] == null || filters[i + 1].isEmpty()) continue;
            where.append(" AND ").append(filters[i]).append("=?");
            args.add(filters[i + 1]);
        }
        ArrayList<T> list = new ArrayList<>();
        // Passing null for the columns selects all of them, and ordering by rowid returns rows in
        // insertion order.
        try (Cursor c = getReadableDatabase().query(table, null, where.toString(), args.toArray(new String[0]), null, null, "rowid")) {
            List<Field> fields = fields(cls);
            while (c.moveToNext()) {
                // Each model needs an accessible no-argument constructor. Reflection failures
                // surface as an IllegalStateException.
                T o = cls.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    // Columns the table lacks and NULL cells are skipped, so such fields keep the
                    // value the constructor gave them.
                    if (i < 0 || c.isNull(i)) continue;
                    Class<?> t = f.getType();
                    // Only String, primitive int, double and boolean, and byte[] fields are
                    // filled; fields of other types, boxed ones included, keep their constructor
                    // value.
                    if (t == String.class) f.set(o, c.getString(i));
                    else if (t == int.class) f.setInt(o, c.getInt(i));
                    else if (t == double.class) f.setDouble(o, c.getDouble(i));
                    else if (t == boolean.class) f.setBoolean(o, c.getInt(i) != 0);
                    else if (t == byte[].class) f.set(o, c.getBlob(i));
                }
                list.add(o);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }
    //endregion
}
