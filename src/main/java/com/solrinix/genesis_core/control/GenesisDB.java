/*
 * Keeps records sent by the server in SQLite by mapping each model class to a table through
 * reflection. onCreate builds one table per TABLES entry from the class's public fields, Save
 * writes a record's fields into a row with insert-or-replace, and Find reads rows back into new
 * instances. The getters and updaters are thin wrappers over First, Find and Save. Parameters live
 * apart in SysParams, keyed by an owner string and a number, and updating a company or branch
 * replaces all of that owner's parameters. Find looks up a column for every public field, so a
 * model's fields and its table's columns must match.
 */
package com.solrinix.genesis_core.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The core's local DB (GLOBAL_SESSION.myDB): company, branch, warehouse and sales reps kept from
 * the server, their parameters, and the headers of the documents saved on this device. Each
 * record table has one column per public field of its model, named as the field.
 */
public class GenesisDB extends SQLiteOpenHelper {
    /**
     * Each entry pairs a model class, whose simple name is also the table name, with its
     * primary-key column list; the key columns must be names of that class's public fields.
     */
    private static final Object[][] TABLES = {
            {SysCompany.class, "CO"},
            {SysBranch.class, "CO, Branch"},
            {SYSWH.class, "WH"},
            {SysSalesRep.class, "RepCode"},
            {DOCHeader.class, "TXTP, DOCNO"}};

    public GenesisDB(Context context) {
        // Version 1; raising it makes onUpgrade drop and rebuild every table, so all kept records
        // are lost.
        super(context, "genesis_core.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Object[] table : TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + ((Class<?>) table[0]).getSimpleName() + " (");
            for (Field field : ((Class<?>) table[0]).getFields()) {
                // float fields become REAL columns and all others TEXT; Find writes a String into
                // every non-float field, so the other fields are expected to be Strings.
                sql.append(field.getName()).append(field.getType() == float.class ? " REAL, " : " TEXT, ");
            }
            // The trailing ", " after the last column is followed by the key clause, giving e.g.
            // "CREATE TABLE SysCompany (CO TEXT, ..., PRIMARY KEY (CO))".
            db.execSQL(sql.append("PRIMARY KEY (").append(table[1]).append("))").toString());
        }
        db.execSQL("CREATE TABLE SysParams (OWNER TEXT, PARAMNO INTEGER, VALUE TEXT, PRIMARY KEY (OWNER, PARAMNO))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // What the DB keeps comes back from the server at the next sign-in: build it anew.
        for (Object[] table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + ((Class<?>) table[0]).getSimpleName());
        }
        db.execSQL("DROP TABLE IF EXISTS SysParams");
        // onCreate recreates every table empty.
        onCreate(db);
    }

    public SysCompany getSysCompany(String co) {
        return First(SysCompany.class, "CO = ?", co);
    }

    public SysBranch getSysBranch(String co, String branch) {
        return First(SysBranch.class, "CO = ? AND Branch = ?", co, branch);
    }

    public SYSWH getWH(String wh) {
        return First(SYSWH.class, "WH = ?", wh);
    }

    public SysSalesRep getSalesReps(String repCode) {
        return First(SysSalesRep.class, "RepCode = ?", repCode);
    }

    /** The saved headers of the given types whose number, account, name or reference holds the word, newest first. */
    public List<DOCHeader> getDOCHeaders(String word, String[] txtps) {
        StringBuilder where = new StringBuilder("TXTP IN (");
        List<String> args = new ArrayList<>(Arrays.asList(txtps));
        // One placeholder per type: two types give "TXTP IN (?, ?)", and the type values already
        // lead args, so they bind first.
        for (int i = 0; i < txtps.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
        }
        where.append(")");
        // A null or blank word adds no text filter, so every saved header of those types is
        // returned.
        if (word != null && !word.trim().isEmpty()) {
            where.append(" AND (DOCNO LIKE ? OR ACCOUNT LIKE ? OR NAME LIKE ? OR REFERENCE LIKE ?)");
            // The word may match anywhere in the column: "12" becomes "%12%", bound once to each
            // of the four LIKE placeholders after the type values.
            String like = "%" + word.trim() + "%";
            args.addAll(Arrays.asList(like, like, like, like));
        }
        // The order compares the stored date and time as text.
        return Find(DOCHeader.class, where.toString(), args.toArray(new String[0]), "TRANDATE DESC, TRANTIME DESC, DOCNO DESC");
    }

    public void updateDOCHeader(DOCHeader header) {
        Save(header);
    }

    public void updateSalesRep(SysSalesRep rep) {
        Save(rep);
    }

    public void updateSysCompany(SysCompany company, JSONObject params) {
        Save(company);
        // The params are kept under the company code of the record just saved.
        updateParams("CO:" + company.CO, params);
    }

    public void updateSysBranch(SysBranch branch, JSONObject params) {
        Save(branch);
        updateParams("BR:" + branch.CO + ":" + branch.Branch, params);
    }

    /** The parameters kept for an owner ("CO:<co>" or "BR:<co>:<branch>"), by number. */
    public SparseArray<String> getParams(String owner) {
        SparseArray<String> params = new SparseArray<>();
        // The cursor is closed by try-with-resources; an owner with no rows gives an empty array.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT PARAMNO, VALUE FROM SysParams WHERE OWNER = ?", new String[]{owner})) {
            while (c.moveToNext()) {
                params.put(c.getInt(0), c.getString(1));
            }
        }
        return params;
    }

    private void updateParams(String owner, JSONObject params) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first keeps parameters absent from the new JSON from surviving; a null params
        // object leaves the owner with none.
        db.delete("SysParams", "OWNER = ?", new String[]{owner});
        if (params == null) {
            return;
        }
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ContentValues values = new ContentValues();
            values.put("OWNER", owner);
            // JSON keys must be decimal integers; a non-numeric key throws NumberFormatException
            // after the delete, keeping only the rows inserted so far.
            values.put("PARAMNO", Integer.parseInt(key));
            values.put("VALUE", params.optString(key, ""));
            db.insert("SysParams", null, values);
        }
    }

    private void Save(Object record) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : record.getClass().getFields()) {
                Object value = field.get(record);
                // Floats go in as numbers and everything else as its text, with null stored as "",
                // so String fields never read back as null.
                if (value instanceof Float) {
                    values.put(field.getName(), (Float) value);
                } else {
                    values.put(field.getName(), value == null ? "" : value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // CONFLICT_REPLACE swaps out any row with the same primary key, so saving an existing
        // record updates it.
        getWritableDatabase().insertWithOnConflict(record.getClass().getSimpleName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private <T> T First(Class<T> type, String where, String... args) {
        List<T> found = Find(type, where, args, null);
        // null when no row matches.
        return found.isEmpty() ? null : found.get(0);
    }

    private <T> List<T> Find(Class<T> type, String where, String[] args, String orderBy) {
        List<T> records = new ArrayList<>();
        // A null column list selects every column; a null orderBy leaves the row order to SQLite.
        try (Cursor c = getReadableDatabase().query(type.getSimpleName(), null, where, args, null, null, orderBy)) {
            while (c.moveToNext()) {
                // Each model needs an accessible no-argument constructor.
                T record = type.getDeclaredConstructor().newInstance();
                for (Field field : type.getFields()) {
                    // A field without a column throws IllegalArgumentException, e.g. one added to
                    // a model while the DB version stayed 1.
                    int column = c.getColumnIndexOrThrow(field.getName());
                    if (field.getType() == float.class) {
                        field.setFloat(record, c.getFloat(column));
                    } else {
                        // NULL columns read back as "".
                        field.set(record, c.isNull(column) ? "" : c.getString(column));
                    }
                }
                records.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return records;
    }
}
