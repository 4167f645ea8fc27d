package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.ConnectionProfile;

import org.json.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The process-wide state of the core: the connection profile and its ERP connection, the local
 * DB, the company and branch parameters of the signed-in user, and the device settings.
 */
public class GLOBAL_SESSION {
    public static final String PREFS_CONNECTION = "GENESIS_CONNECTION";
    public static final String PREFS_SETTINGS = "GENESIS_SETTINGS";

    public static ConnectionProfile CurrentProfile;
    public static ERPConnection connection;
    public static GenesisDB myDB;
    public static SparseArray<String> BR_Param = new SparseArray<>();
    public static SparseArray<String> CO_Param = new SparseArray<>();
    public static String ACCOUNT_COMPANY = "";
    public static String ACCOUNT_BRANCH = "";
    public static String APP_VERSION = "";
    public static String CURRENT_APPID = "";
    public static String CURRENT_MODULE = "";
    public static String Full_IMAGE_URL_360 = "";
    public static String PRINTER_DEVICE = "";
    public static String PRINTER_ADDRESS = "";
    public static boolean ASK_TO_CUT_SLIP = false;

    /**
     * Loads the stored connection profile (none without a server address), opens the local DB
     * and reads the device settings.
     */
    public static void ini(Context context, String appId) {
        if (appId != null && !appId.isEmpty()) {
            CURRENT_APPID = appId;
        }
        APP_VERSION = Utils.getMyVersion(context);

        SharedPreferences conn = context.getSharedPreferences(PREFS_CONNECTION, Context.MODE_PRIVATE);
        if (conn.getString("SERVER_ADDRESS", "").isEmpty()) {
            CurrentProfile = null;
            connection = null;
        } else {
            CurrentProfile = new ConnectionProfile();
            CurrentProfile.ServerAddress = conn.getString("SERVER_ADDRESS", "");
            CurrentProfile.Primary_DB_NAME = conn.getString("DB_NAME", "");
            connection = new ERPConnection(CurrentProfile, context.getApplicationContext());
        }
        if (myDB != null) {
            myDB.close();
        }
        myDB = new GenesisDB(context.getApplicationContext());

        SharedPreferences settings = context.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        PRINTER_DEVICE = settings.getString("PRINTER_DEVICE", "");
        PRINTER_ADDRESS = settings.getString("PRINTER_ADDRESS", "");
        ASK_TO_CUT_SLIP = settings.getBoolean("ASK_TO_CUT_SLIP", false);
    }

    /**
     * Signs the user in on the server and keeps on the device what the screens and
     * LoadLocalParameters read: the user's fields in the app's preferences, the company and branch
     * with their parameters in the local DB.
     */
    public static SparseArray<String> SignIn(Context context, String usercode, String password) throws Exception {
        SparseArray<String> result = connection.SignIn(usercode, password, CURRENT_APPID);
        if (!Utils.Number_Map_String(result, 0).equals("0")) {
            return result;
        }
        JSONObject answer = new JSONObject(Utils.Number_Map_String(result, 2));
        JSONObject user = answer.getJSONObject("user");
        JSONObject company = answer.getJSONObject("company");
        JSONObject branch = answer.getJSONObject("branch");

        myDB.updateSysCompany(JSONObjectConvert.JSON2COMPANY(company), company.optJSONObject("params"));
        myDB.updateSysBranch(JSONObjectConvert.JSON2BRANCH(branch), branch.optJSONObject("params"));

        SharedPreferences.Editor editor = LOCAL_SESSION.Prefs(context).edit();
        for (String key : new String[]{"USERCODE", "USERNAME", "DEFACCOUNT", "DEFSALESREP", "TILLNO", "PRICECODE", "VATINDICATOR", "BRANCH", "CO"}) {
            editor.putString(key, user.optString(key, ""));
        }
        editor.putString("APP_ID", CURRENT_APPID);
        editor.putString("IMAGE_URL", answer.optString("image_url", ""));
        editor.commit();
        return result;
    }

    /**
     * Reads the signed-in user's company and branch parameters from the local DB. Codes: "0"
     * loaded, "707" the user is not signed in on this device, "808" the company or branch the
     * sign-in kept is missing: the device then forgets the user, so the sign-in form shows next.
     */
    public static SparseArray<String> LoadLocalParameters(Context context, String usercode) {
        SparseArray<String> result = new SparseArray<>();
        SharedPreferences prefs = LOCAL_SESSION.Prefs(context);
        if (usercode == null || usercode.isEmpty() || !usercode.equalsIgnoreCase(prefs.getString("USERCODE", ""))) {
            result.put(0, "707");
            result.put(1, "User[" + usercode + "] is not signed in on this device!!");
            return result;
        }
        ACCOUNT_COMPANY = prefs.getString("CO", "");
        ACCOUNT_BRANCH = prefs.getString("BRANCH", "");
        if (myDB.getSysCompany(ACCOUNT_COMPANY) == null || myDB.getSysBranch(ACCOUNT_COMPANY, ACCOUNT_BRANCH) == null) {
            result.put(0, "808");
            result.put(1, "Company[" + ACCOUNT_COMPANY + "] Branch[" + ACCOUNT_BRANCH + "] parameters are missing, please sign in again!!");
            prefs.edit().putString("USERCODE", "").commit();
            return result;
        }
        CO_Param = myDB.getParams("CO:" + ACCOUNT_COMPANY);
        BR_Param = myDB.getParams("BR:" + ACCOUNT_COMPANY + ":" + ACCOUNT_BRANCH);

        String image = prefs.getString("IMAGE_URL", "");
        Full_IMAGE_URL_360 = image.isEmpty() || CurrentProfile == null ? "" : CurrentProfile.ServerAddress + image;

        result.put(0, "0");
        result.put(1, "Done");
        return result;
    }

    /**
     * Signs the user out on the server off the main thread. The device forgets the user first,
     * so the sign-in form shows next even when the server can't be reached.
     */
    public static void SignOut(Context context, String appId, ActionListenerCallback callback) {
        SharedPreferences prefs = LOCAL_SESSION.Prefs(context);
        String usercode = prefs.getString("USERCODE", "");
        prefs.edit().putString("USERCODE", "").putString("USERNAME", "").commit();

        Observable.fromCallable(() -> connection.SignOut(usercode, appId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onActionComplete, callback::onActionError);
    }
}
