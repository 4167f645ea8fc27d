package com.solrinix.genesis_core.control;

import android.content.Context;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.ConnectionProfile;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.model.TrolleyItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ERP server's client: each method posts a JSON object to {ServerAddress}/api/{Method} with
 * the profile's database in the X-Database header. The answer's "code" is "0" when it went well,
 * otherwise its "message" says why. ErrorMessage is emptied at the start of every call and then
 * holds that call's error. Lookups give null on error, lists an empty list.
 */
public class ERPConnection {
    private static final int TIMEOUT_MS = 5000;

    public StringBuilder ErrorMessage = new StringBuilder();
    private final ConnectionProfile profile;
    private final Context context;

    public ERPConnection(ConnectionProfile profile, Context context) {
        this.profile = profile;
        this.context = context;
    }

    /** Posts the body and returns the server's answer; throws when there is no JSON answer. */
    private JSONObject exchange(String method, JSONObject body) throws Exception {
        String address = profile.ServerAddress.trim().replaceAll("/+$", "");
        if (!address.contains("://")) {
            address = "http://" + address;
        }
        HttpURLConnection con = (HttpURLConnection) new URL(address + "/api/" + method).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("X-Database", profile.Primary_DB_NAME);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception(method + ": the server answered HTTP " + con.getResponseCode());
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            con.disconnect();
        }
    }

    /** A JSON object of name, value pairs (a null value goes as ""). */
    private static JSONObject object(Object... pairs) throws JSONException {
        JSONObject body = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return body;
    }

    /** An answer for a call that went wrong on this side. */
    private static JSONObject failure(String code, String message) {
        Map<String, String> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        return new JSONObject(answer);
    }

    /**
     * One call with its arguments as name, value pairs. A call that gets no answer comes back as
     * code "E-CONN"; ErrorMessage holds the error of any failed call.
     */
    private JSONObject call(String method, Object... args) {
        ErrorMessage.setLength(0);
        JSONObject answer;
        try {
            answer = exchange(method, object(args));
        } catch (Exception e) {
            answer = failure("E-CONN", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        if (!ok(answer)) {
            String message = answer.optString("message", "");
            ErrorMessage.append(message.isEmpty() ? method + " failed: " + answer.optString("code") : message);
        }
        return answer;
    }

    private static boolean ok(JSONObject answer) {
        return answer.optString("code", "").equals("0");
    }

    /** The answer's object under key, or null (with ErrorMessage set) when the call failed. */
    private JSONObject record(String key, String method, Object... args) {
        JSONObject answer = call(method, args);
        if (!ok(answer)) {
            return null;
        }
        JSONObject rec = answer.optJSONObject(key);
        if (rec == null) {
            ErrorMessage.append(method).append(": the answer has no ").append(key);
        }
        return rec;
    }

    /** The answer's array under key; empty when the call failed. */
    private JSONArray list(String key, String method, Object... args) {
        JSONObject answer = call(method, args);
        JSONArray array = ok(answer) ? answer.optJSONArray(key) : null;
        return array == null ? new JSONArray() : array;
    }

    /** Slots 0 code and 1 message, then the answer's parts under keys in slots 2, 3... when it went well. */
    private static SparseArray<String> result(JSONObject answer, String... keys) {
        SparseArray<String> result = new SparseArray<>();
        result.put(0, answer.optString("code", ""));
        result.put(1, answer.optString("message", ""));
        if (ok(answer)) {
            for (int i = 0; i < keys.length; i++) {
                Object part = answer.opt(keys[i]);
                result.put(i + 2, part == null ? "" : part.toString());
            }
        }
        return result;
    }

    /**
     * True when the server answers with code "0". Leaves ErrorMessage alone, because the network
     * check pings on its own thread while the screens read the last call's error.
     */
    public boolean Ping() {
        try {
            return ok(exchange("Ping", new JSONObject()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Slot 2 holds the whole answer (user, company, branch, image_url) when the sign-in went well. */
    public SparseArray<String> SignIn(String usercode, String password, String appId) {
        JSONObject answer = call("SignIn", "usercode", usercode, "password", password, "appid", appId);
        SparseArray<String> result = result(answer);
        if (ok(answer)) {
            result.put(2, answer.toString());
        }
        return result;
    }

    public SparseArray<String> SignOut(String usercode, String appId) {
        return result(call("SignOut", "usercode", usercode, "appid", appId));
    }

    public SysCompany GetCompany(String co) {
        JSONObject rec = record("company", "GetCompany", "co", co);
        return rec == null ? null : JSONObjectConvert.JSON2COMPANY(rec);
    }

    public SysBranch GetBranch(String branch) {
        JSONObject rec = record("branch", "GetBranch", "branch", branch);
        return rec == null ? null : JSONObjectConvert.JSON2BRANCH(rec);
    }

    public DEBMaster GetDebtor(String appVersion, String account) {
        JSONObject rec = record("debtor", "GetDebtor", "appversion", appVersion, "account", account);
        return rec == null ? null : JSONObjectConvert.JSON2DEBTOR(rec);
    }

    public POSTillMaster GetPOSTill(String tillno) {
        JSONObject rec = record("till", "GetPOSTill", "tillno", tillno);
        return rec == null ? null : JSONObjectConvert.JSON2TILL(rec);
    }

    public SYSWH GetWH(String wh) {
        JSONObject rec = record("wh", "GetWH", "wh", wh);
        return rec == null ? null : JSONObjectConvert.JSON2WH(rec);
    }

    public List<DEBMaster> SearchDebtors(String word) {
        List<DEBMaster> debtors = new ArrayList<>();
        JSONArray array = list("debtors", "SearchDebtors", "word", word);
        for (int i = 0; i < array.length(); i++) {
            debtors.add(JSONObjectConvert.JSON2DEBTOR(array.optJSONObject(i)));
        }
        return debtors;
    }

    /** Fetches the sales reps and keeps each in the local DB (GLOBAL_SESSION.myDB). */
    public List<SysSalesRep> GetSaleReps(int start, int count, boolean inactive) {
        List<SysSalesRep> reps = new ArrayList<>();
        JSONArray array = list("reps", "GetSaleReps", "start", start, "count", count, "inactive", inactive);
        try {
            for (int i = 0; i < array.length(); i++) {
                SysSalesRep rep = JSONObjectConvert.JSON2REP(array.optJSONObject(i));
                GLOBAL_SESSION.myDB.updateSalesRep(rep);
                reps.add(rep);
            }
        } catch (Exception e) {
            ErrorMessage.append("GetSaleReps: ").append(e.getMessage());
        }
        return reps;
    }

    /**
     * Stock matching word: an exact stock code, link code or barcode, else every item whose
     * description holds all its words. The flags and paging are search options passed on as given.
     */
    public List<StkMaster> SearchStock(String account, String pricecode, String wh, String word, boolean byCode,
                                       boolean allStores, boolean withBalance, boolean serialsOnly, boolean scaleOnly,
                                       boolean activeOnly, int page, int pageSize, boolean withImages) {
        List<StkMaster> items = new ArrayList<>();
        JSONArray array = list("stock", "SearchStock", "account", account, "pricecode", pricecode, "wh", wh,
                "word", word, "bycode", byCode, "allstores", allStores, "withbalance", withBalance,
                "serialsonly", serialsOnly, "scaleonly", scaleOnly, "activeonly", activeOnly, "page", page,
                "pagesize", pageSize, "withimages", withImages);
        for (int i = 0; i < array.length(); i++) {
            items.add(JSONObjectConvert.JSON2STOCK(array.optJSONObject(i)));
        }
        return items;
    }

    /**
     * Saves a document: the header fields (its reference is the session's DOC_REF), the trolley
     * lines, payments and serials. The server numbers it and works out the totals. Slots: 0 code,
     * 1 message, 2 header object, 3 details, 4 journals, 5 payments, 6 vouchers (JSON text).
     */
    public SparseArray<String> SaveDocument(String name, String address1, String address2, String address3,
                                            String address4, String tel, String email, String txtp, String account,
                                            String debGroupCode, String tillNo, String wh, String supervisor,
                                            String repCode, String branch, String vatIndicator, List<TrolleyItem> lines,
                                            List<TempPayments> payments, List<TempSerials> serials, int preAuthRecId,
                                            String returnInvoice, String emptiesTill, float rounding) {
        JSONObject header;
        JSONArray jLines = new JSONArray(), jPayments = new JSONArray(), jSerials = new JSONArray();
        try {
            header = object("REFERENCE", new LOCAL_SESSION(context).DOC_REF, "NAME", name, "ADDRESS1", address1,
                    "ADDRESS2", address2, "ADDRESS3", address3,
                    "ADDRESS4", address4, "TEL", tel, "EMAIL", email, "TXTP", txtp, "ACCOUNT", account,
                    "DEBGROUPCODE", debGroupCode, "TILLNO", tillNo, "WH", wh, "SUPERVISOR", supervisor,
                    "REPCODE", repCode, "BRANCH", branch, "VATINDICATOR", vatIndicator, "PREAUTHRECID", preAuthRecId,
                    "RETURNINVOICE", returnInvoice, "EMPTIESTILL", emptiesTill, "ROUNDING", (double) rounding);
            for (TrolleyItem line : lines) {
                jLines.put(JSONObjectConvert.TOJSON(line));
            }
            for (TempPayments payment : payments) {
                jPayments.put(JSONObjectConvert.TOJSON(payment));
            }
            for (TempSerials serial : serials) {
                jSerials.put(JSONObjectConvert.TOJSON(serial));
            }
        } catch (JSONException e) {
            ErrorMessage.setLength(0);
            ErrorMessage.append("SaveDocument: ").append(e.getMessage());
            return result(failure("E-JSON", ErrorMessage.toString()));
        }
        return result(call("SaveDocument", "header", header, "lines", jLines, "payments", jPayments,
                "serials", jSerials), "header", "details", "journals", "payments", "vouchers");
    }

    /** A saved document in full: slots as SaveDocument, plus 7 the till array. */
    public SparseArray<String> GetFULLDocument(String txtp, String docno) {
        return result(call("GetFULLDocument", "txtp", txtp, "docno", docno),
                "header", "details", "journals", "payments", "vouchers", "till");
    }
}
