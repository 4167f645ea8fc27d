/*
 * Maps the server's JSON objects to model records, and records back to JSON, by reflection,
 * pairing each key with a declared instance field of the same name. Every JSON2… wrapper only
 * picks the model class for JSON2, which builds an empty record and fills each field that Fields
 * lists. TOJSON walks the same list the other way. Nothing is kept between calls.
 */
package com.solrinix.genesis_core.control;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts the ERP server's JSON objects to the models and back. The keys are the models' field
 * names; a missing String reads "", a missing number 0.
 */
public class JSONObjectConvert {

    public static DEBMaster JSON2DEBTOR(JSONObject j) {
        return JSON2(DEBMaster.class, j);
    }

    public static StkMaster JSON2STOCK(JSONObject j) {
        return JSON2(StkMaster.class, j);
    }

    public static SysCompany JSON2COMPANY(JSONObject j) {
        return JSON2(SysCompany.class, j);
    }

    public static SysBranch JSON2BRANCH(JSONObject j) {
        return JSON2(SysBranch.class, j);
    }

    public static SYSWH JSON2WH(JSONObject j) {
        return JSON2(SYSWH.class, j);
    }

    public static SysSalesRep JSON2REP(JSONObject j) {
        return JSON2(SysSalesRep.class, j);
    }

    public static POSTillMaster JSON2TILL(JSONObject j) {
        return JSON2(POSTillMaster.class, j);
    }

    public static DOCHeader JSON2DOCUMENT(JSONObject j) {
        return JSON2(DOCHeader.class, j);
    }

    public static DOCDetails JSON2DETAILS(JSONObject j) {
        return JSON2(DOCDetails.class, j);
    }

    public static POSVoucher JSON2POSVOUCHER(JSONObject j) {
        return JSON2(POSVoucher.class, j);
    }

    /** A record (a trolley line, a payment, a serial) as the server takes it. */
    public static JSONObject TOJSON(Object record) throws JSONException {
        JSONObject j = new JSONObject();
        try {
            // Inherited fields are skipped. Private ones, such as TrolleyItem's, can be read
            // because Fields made them accessible.
            for (Field field : Fields(record.getClass())) {
                // A primitive float comes back boxed as a Float, so the check below catches it.
                // put throws JSONException for NaN or an infinite number, and a null value leaves
                // its key out.
                Object value = field.get(record);
                // A float goes as its shortest decimal: 0.1F as 0.1, not 0.10000000149011612.
                j.put(field.getName(), value instanceof Float ? Double.parseDouble(value.toString()) : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return j;
    }

    /**
     * Keys the model has no field for are ignored. Each field must be float, int or String: any
     * other type is handed a String by field.set, and the IllegalArgumentException this throws is
     * not wrapped.
     */
    private static <T> T JSON2(Class<T> type, JSONObject j) {
        try {
            // The model needs a no-argument constructor that can be called here; otherwise the
            // error surfaces as an IllegalStateException.
            T record = type.getDeclaredConstructor().newInstance();
            for (Field field : Fields(type)) {
                if (field.getType() == float.class) {
                    // optDouble also parses a numeric string: "12.5" gives 12.5F, while "abc"
                    // gives 0.
                    field.setFloat(record, (float) j.optDouble(field.getName(), 0));
                } else if (field.getType() == int.class) {
                    field.setInt(record, j.optInt(field.getName(), 0));
                } else {
                    field.set(record, j.optString(field.getName(), ""));
                }
            }
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> Fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            // Static and synthetic fields are left out, so constants never become keys.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
