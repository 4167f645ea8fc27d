package com.solrinix.genempties.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrinix.genesis_core.model.TrolleyItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local trolley: one row per line, one column per field of TrolleyItem, RecID the key.
 * A line is one stock code, link code, barcode and PIN.
 */
public class SQLliteDB extends SQLiteOpenHelper {
    private static final String TABLE = "Trolley";
    private static final String SAME_ITEM = "StockCode = ? AND LinkCode = ? AND Barcode = ? AND Pin = ?";

    public SQLliteDB(Context context) {
        super(context, "genempties.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (RecID INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : Columns()) {
            sql.append(", ").append(field.getName()).append(field.getType() == String.class ? " TEXT" : field.getType() == float.class ? " REAL" : " INTEGER");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The trolley only holds the document being keyed in: build it anew.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Every line, ordered by RecID ("ASC" or "DESC"). */
    public List<TrolleyItem> getTrolleyItems(String order) {
        return Find(null, null, "RecID " + ("DESC".equalsIgnoreCase(order) ? "DESC" : "ASC"));
    }

    /** The line that holds the item (and, with recID above 0, has that RecID), or null. */
    public TrolleyItem getTrolleyItemEditable(String stockCode, String linkCode, String barcode, int recID, String pin) {
        String where = SAME_ITEM + (recID > 0 ? " AND RecID = " + recID : "");
        List<TrolleyItem> found = Find(where, new String[]{stockCode, linkCode, barcode, pin}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Writes the line. byItem finds the row by the item (stock code, link code, barcode, PIN),
     * else by RecID; none found adds a row. replaceQuantity keeps the item's quantity, else it is
     * added to the row's.
     */
    public void updateTrolleyItem(TrolleyItem item, boolean replaceQuantity, boolean byItem) {
        TrolleyItem line = byItem ? getTrolleyItemEditable(item.getStockCode(), item.getLinkCode(), item.getBarcode(), 0, item.getPin())
                : item.getRecID() > 0 ? getTrolleyItemEditable(item.getStockCode(), item.getLinkCode(), item.getBarcode(), item.getRecID(), item.getPin()) : null;
        if (line == null) {
            item.setRecID((int) getWritableDatabase().insertOrThrow(TABLE, null, Values(item)));
            return;
        }
        if (!replaceQuantity) {
            item.setQuantity(item.getQuantity() + line.getQuantity());
        }
        item.setRecID(line.getRecID());
        getWritableDatabase().update(TABLE, Values(item), "RecID = ?", new String[]{String.valueOf(line.getRecID())});
    }

    /** Writes a line edited from the list over its own row. */
    public void updateTrolleyItem_Editable(TrolleyItem item) {
        updateTrolleyItem(item, true, false);
    }

    public void deleteTrolley(int recID) {
        getWritableDatabase().delete(TABLE, "RecID = ?", new String[]{String.valueOf(recID)});
    }

    public void clearTrolley() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    private static List<Field> Columns() {
        List<Field> fields = new ArrayList<>();
        for (Field field : TrolleyItem.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.getName().equals("RecID")) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static ContentValues Values(TrolleyItem item) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : Columns()) {
                Object value = field.get(item);
                if (value instanceof Float) {
                    values.put(field.getName(), (Float) value);
                } else if (value instanceof Integer) {
                    values.put(field.getName(), (Integer) value);
                } else {
                    values.put(field.getName(), value == null ? "" : value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private List<TrolleyItem> Find(String where, String[] args, String orderBy) {
        List<TrolleyItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, null, where, args, null, null, orderBy)) {
            while (c.moveToNext()) {
                TrolleyItem item = new TrolleyItem();
                item.setRecID(c.getInt(c.getColumnIndexOrThrow("RecID")));
                for (Field field : Columns()) {
                    int column = c.getColumnIndexOrThrow(field.getName());
                    if (field.getType() == float.class) {
                        field.setFloat(item, c.getFloat(column));
                    } else if (field.getType() == int.class) {
                        field.setInt(item, c.getInt(column));
                    } else {
                        field.set(item, c.isNull(column) ? "" : c.getString(column));
                    }
                }
                items.add(item);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return items;
    }
}
