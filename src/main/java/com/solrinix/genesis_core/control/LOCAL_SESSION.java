package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's and the current document's values, read from the app's preferences file
 * (named by the app's label, R.string.app_name), the one the screens write. A key nothing wrote
 * reads "".
 */
public class LOCAL_SESSION {
    public final String APP_ID, USERCODE, USERNAME, DEFACCOUNT, DEFSALESREP, TILLNO, PRICECODE, VATINDICATOR, BRANCH;
    public final String ACCOUNT, ACCOUNT_PRICECODE, DEBGROUPCODE, NAME, DOC_REF;
    public final String CURRENT_ADDRESS1, CURRENT_ADDRESS2, CURRENT_ADDRESS3, CURRENT_ADDRESS4, CURRENT_TEL, CURRENT_EMAIL;

    public LOCAL_SESSION(Context context) {
        SharedPreferences p = Prefs(context);
        APP_ID = p.getString("APP_ID", "");
        USERCODE = p.getString("USERCODE", "");
        USERNAME = p.getString("USERNAME", "");
        DEFACCOUNT = p.getString("DEFACCOUNT", "");
        DEFSALESREP = p.getString("DEFSALESREP", "");
        TILLNO = p.getString("TILLNO", "");
        PRICECODE = p.getString("PRICECODE", "");
        VATINDICATOR = p.getString("VATINDICATOR", "");
        BRANCH = p.getString("BRANCH", "");
        ACCOUNT = p.getString("ACCOUNT", "");
        ACCOUNT_PRICECODE = p.getString("ACCOUNT_PRICECODE", "");
        DEBGROUPCODE = p.getString("DEBGROUPCODE", "");
        NAME = p.getString("NAME", "");
        DOC_REF = p.getString("DOC_REF", "");
        CURRENT_ADDRESS1 = p.getString("CURRENT_ADDRESS1", "");
        CURRENT_ADDRESS2 = p.getString("CURRENT_ADDRESS2", "");
        CURRENT_ADDRESS3 = p.getString("CURRENT_ADDRESS3", "");
        CURRENT_ADDRESS4 = p.getString("CURRENT_ADDRESS4", "");
        CURRENT_TEL = p.getString("CURRENT_TEL", "");
        CURRENT_EMAIL = p.getString("CURRENT_EMAIL", "");
    }

    /** The app's preferences file: its name is the app's label. */
    public static SharedPreferences Prefs(Context context) {
        return context.getSharedPreferences(context.getString(context.getApplicationInfo().labelRes), Context.MODE_PRIVATE);
    }
}
