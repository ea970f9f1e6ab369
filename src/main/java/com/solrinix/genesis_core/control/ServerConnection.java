/*
 * Wraps each server endpoint in a method that builds a JSON params object, often starting from
 * paged or sheet. It sends that object through call, then turns the reply into a model, a typed
 * list (list) or a code-message-data map (result). call adds the session's client, company,
 * branch, app and device to every request, posts it and decides success from the reply's code.
 * ErrorMessage, TOTAL_PAGES and PAGE_NUM are instance state that each call overwrites, so read
 * them after a call and before the next one on the same object. Calls block on the network and
 * must run off Android's main thread, where the request would fail into ErrorMessage.
 */
package com.solrinix.genesis_core.control;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.solrinix.genesis_core.model.DEBDISPDET;
import com.solrinix.genesis_core.model.DEBDISPHDR;
import com.solrinix.genesis_core.model.DEBDISPINV;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.FLTEMPLOYEES;
import com.solrinix.genesis_core.model.FLTVEHICLES;
import com.solrinix.genesis_core.model.PostFileObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The company server's API: every call is a POST of a JSON object to ServerURL + "V1/" + method,
 * carrying the client, company and branch codes; the answer is {code, message, data, totalPages,
 * pageNum}. A failed call leaves its text in ErrorMessage; a good one empties it.
 */
public class ServerConnection {
    /**
     * Base address, which ends in "/" after the constructor runs, so call can append "V1/" plus
     * the method name.
     */
    public String ServerURL;
    /**
     * Paging figures of the latest call: reset to 0 when any call starts and filled from
     * totalPages and pageNum only on success, so read them right after a list call and before the
     * next one.
     */
    public int TOTAL_PAGES = 0, PAGE_NUM = 0;
    public String ErrorMessage = "";
    /**
     * One Gson serves both directions: it turns models and arrays into request members and turns
     * reply data into models.
     */
    private final Gson gson = new Gson();

    public ServerConnection(String serverURL) {
        // Adds a missing trailing slash, so "srv" becomes "srv/" and a Ping posts to
        // "srv/V1/Ping"; a URL already ending in "/" is kept as is.
        ServerURL = serverURL.endsWith("/") ? serverURL : serverURL + "/";
    }

    /** Posts the call; answers the whole reply, or null with ErrorMessage set. */
    private JsonObject call(String method, JsonObject params) {
        // Cleared first so that a failing call never leaves the figures of an earlier one behind.
        TOTAL_PAGES = 0;
        PAGE_NUM = 0;
        try {
            // Adds the session's identity to the caller's own params object, so that object gains
            // these members; the values are read from GLOBAL_SESSION at call time.
            params.addProperty("client", GLOBAL_SESSION.SERVER_CODE);
            params.addProperty("co", GLOBAL_SESSION.ACCOUNT_COMPANY);
            params.addProperty("branch", GLOBAL_SESSION.ACCOUNT_BRANCH);
            params.addProperty("appid", GLOBAL_SESSION.CURRENT_APPID);
            params.addProperty("device", GLOBAL_SESSION.DEVICEID);
            HttpURLConnection http = (HttpURLConnection) new URL(ServerURL + "V1/" + method).openConnection();
            // Allows 5 s to connect and 30 s for each read; a timeout throws and ends in the
            // Connection Error branch.
            http.setConnectTimeout(5000);
            http.setReadTimeout(30000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the body stream here finishes the request before getResponseCode waits for
            // the answer.
            try (OutputStream out = http.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = http.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream; getErrorStream may give
            // null, which is read as an empty body.
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            // An empty body becomes an empty object; a body that is not a JSON object throws and
            // is reported as a Connection Error.
            JsonObject reply = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String code = text(reply, "code");
            // Only code "0" counts as success; a missing code reads as "" and fails, so an empty
            // 500 reply gives "Server Error 500".
            if (!code.equals("0")) {
                ErrorMessage = reply.has("message") ? text(reply, "message") : "Server Error " + status;
                return null;
            }
            TOTAL_PAGES = reply.has("totalPages") ? reply.get("totalPages").getAsInt() : 0;
            PAGE_NUM = reply.has("pageNum") ? reply.get("pageNum").getAsInt() : 0;
            ErrorMessage = "";
            return reply;
        } catch (Exception ex) {
            // Covers network failures, timeouts, bad JSON and non-numeric paging members; a null
            // exception message gives "Connection Error: null".
            ErrorMessage = "Connection Error: " + ex.getMessage();
            return null;
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and then closes it; Utils.getImageBytes uses
     * it too.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        in.close();
        return buf.toByteArray();
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing member or JSON null gives "", so callers can compare without null checks; a
        // number such as 0 comes back as "0".
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /**
     * Failure and a reply without data both give an empty list, so a caller can tell an error from
     * no rows only by a non-empty ErrorMessage.
     */
    private <T> ArrayList<T> list(String method, JsonObject params, Type type) {
        JsonObject reply = call(method, params);
        if (reply == null || !reply.has("data")) return new ArrayList<>();
        return gson.fromJson(reply.get("data"), type);
    }

    /**
     * Key 0 is "0", or "E-0001" on failure; key 1 is the reply's message or ErrorMessage; key 2
     * holds the data as text only when present, and Utils.Number_Map_String reads a missing key as
     * "".
     */
    private SparseArray<String> result(JsonObject reply) {
        SparseArray<String> res = new SparseArray<>();
        res.put(0, reply == null ? "E-0001" : "0");
        res.put(1, reply == null ? ErrorMessage : text(reply, "message"));
        if (reply != null && reply.has("data")) res.put(2, text(reply, "data"));
        return res;
    }

    /**
     * Holds the search and paging members shared by the list endpoints; callers add their own
     * members to the returned object.
     */
    private JsonObject paged(String word, int page, int pageMax, boolean paginate) {
        JsonObject p = new JsonObject();
        p.addProperty("word", word);
        p.addProperty("page", page);
        p.addProperty("pageMax", pageMax);
        p.addProperty("paginate", paginate);
        return p;
    }

    private JsonObject sheet(String sheetNo) {
        JsonObject p = new JsonObject();
        p.addProperty("sheetNo", sheetNo);
        return p;
    }

    //region SESSION
    /** Answers the user's USERCODE, USERNAME, ACCESS ("107,110") and IMAGE (a V1/ path), or null. */
    public JsonObject SignIn(String userCode, String password) {
        JsonObject p = new JsonObject();
        p.addProperty("user", userCode);
        p.addProperty("password", password);
        JsonObject reply = call("SignIn", p);
        // A reply without data also gives null, since getAsJsonObject answers null for a missing
        // member.
        return reply == null ? null : reply.getAsJsonObject("data");
    }

    public boolean SignOut(String userCode) {
        JsonObject p = new JsonObject();
        p.addProperty("user", userCode);
        // Only success matters here; the reply body is dropped.
        return call("SignOut", p) != null;
    }

    public boolean Ping() {
        return call("Ping", new JsonObject()) != null;
    }
    //endregion

    //region TRIPS
    public ArrayList<DeliveryTrip> GetDeliveryTrips(String version, String word, int statusLevel, int page, int pageMax, boolean paginate) {
        JsonObject p = paged(word, page, pageMax, paginate);
        p.addProperty("version", version);
        p.addProperty("level", statusLevel);
        // The anonymous TypeToken subclass keeps the element type, which a plain ArrayList.class
        // would lose, so Gson builds DeliveryTrip objects rather than maps.
        return list("Trips", p, new TypeToken<ArrayList<DeliveryTrip>>() {}.getType());
    }

    /** The trip with that sheet number, or null. */
    public DeliveryTrip GetDeliveryTrip(String version, String sheetNo) {
        JsonObject p = sheet(sheetNo);
        p.addProperty("version", version);
        JsonObject reply = call("Trip", p);
        // Gson answers null for a missing data member, so failure and an empty reply both give
        // null.
        return reply == null ? null : gson.fromJson(reply.get("data"), DeliveryTrip.class);
    }

    /** Saves a trip head; a new trip (empty SHEETNO) gets its number: {0 code, 1 message, 2 sheet number}. */
    public SparseArray<String> SaveTripHeader(DeliveryTrip trip, String lines, String action, String comment) {
        JsonObject p = new JsonObject();
        p.add("trip", gson.toJsonTree(trip));
        p.addProperty("lines", lines);
        p.addProperty("action", action);
        p.addProperty("comment", comment);
        // The acting user comes from the session, not from the trip.
        p.addProperty("user", GLOBAL_SESSION.USERCODE);
        return result(call("SaveTripHeader", p));
    }

    public ArrayList<DeliveryTripDetl> GetDeliveryTripDetls(String sheetNo) {
        // Uses the app's version, no search word, page 1, pageMax 0, paginate false and an empty
        // status array, so the request asks for the sheet's lines unpaged and unfiltered.
        return GetDeliveryTripDetls(GLOBAL_SESSION.APP_VERSION, sheetNo, "", 1, 0, false, new String[0]);
    }

    public ArrayList<DeliveryTripDetl> GetDeliveryTripDetls(String version, String sheetNo, String word, int page, int pageMax, boolean paginate, String[] statuses) {
        JsonObject p = paged(word, page, pageMax, paginate);
        p.addProperty("version", version);
        p.addProperty("sheetNo", sheetNo);
        // Serialized as a JSON array, so no statuses go out as [].
        p.add("statuses", gson.toJsonTree(statuses));
        return list("TripLines", p, new TypeToken<ArrayList<DeliveryTripDetl>>() {}.getType());
    }

    public ArrayList<DeliveryTripLog> GetDeliveryTripLogs(String sheetNo) {
        return list("TripLogs", sheet(sheetNo), new TypeToken<ArrayList<DeliveryTripLog>>() {}.getType());
    }

    /** The images' records, without their bytes (those come from V1/LOCAL-IMAGE). */
    public ArrayList<DeliveryTripImage> GetDeliveryTripImages(String sheetNo) {
        return list("TripImages", sheet(sheetNo), new TypeToken<ArrayList<DeliveryTripImage>>() {}.getType());
    }

    /** Runs a T-SQL batch on the server and stores the files with the logs they name. */
    public SparseArray<String> SaveTripFull(ArrayList<PostFileObject> files, String sql) {
        JsonObject p = new JsonObject();
        p.addProperty("sql", sql);
        // Shares the SaveTripFull endpoint with the other overload; this one sends a files member,
        // the other a lines member.
        p.add("files", gson.toJsonTree(files));
        return result(call("SaveTripFull", p));
    }

    /** Runs a T-SQL batch, then each line's statement, on the server. */
    public SparseArray<String> SaveTripFull(List<String> lineSql, String sql) {
        JsonObject p = new JsonObject();
        p.addProperty("sql", sql);
        // Sends the per-line statements as a JSON array of strings, in list order.
        p.add("lines", gson.toJsonTree(lineSql));
        return result(call("SaveTripFull", p));
    }

    /** Adds a document to a trip as a line. */
    public SparseArray<String> AddTripLine(DeliveryTripDetl line) {
        JsonObject p = new JsonObject();
        p.add("line", gson.toJsonTree(line));
        p.addProperty("user", GLOBAL_SESSION.USERCODE);
        return result(call("AddTripLine", p));
    }

    /** Records a line's delivery: recipient, comment and photos; the line goes to status 9. */
    public SparseArray<String> SaveDelivery(DeliveryTripDetl line, String recipient, String comment, ArrayList<PostFileObject> files) {
        JsonObject p = new JsonObject();
        p.add("line", gson.toJsonTree(line));
        p.addProperty("recipient", recipient);
        p.addProperty("comment", comment);
        p.addProperty("user", GLOBAL_SESSION.USERCODE);
        // The position is the one last stored in the session, not measured here.
        p.addProperty("latitude", GLOBAL_SESSION.LATITUDE);
        p.addProperty("longitude", GLOBAL_SESSION.LONGITUDE);
        p.add("files", gson.toJsonTree(files));
        return result(call("SaveDelivery", p));
    }
    //endregion

    //region FLEET
    public ArrayList<FLTVEHICLES> GetTrucks(String word, int page, int pageMax, boolean paginate) {
        return list("Trucks", paged(word, page, pageMax, paginate), new TypeToken<ArrayList<FLTVEHICLES>>() {}.getType());
    }

    /** Employees of a role ("DRIVER" or "ASSISTANT"), leaving out the one named by ignore. */
    public ArrayList<FLTEMPLOYEES> GetEmployees(String role, String word, String ignore, int page, int pageMax, boolean paginate) {
        JsonObject p = paged(word, page, pageMax, paginate);
        p.addProperty("role", role);
        p.addProperty("ignore", ignore);
        return list("Employees", p, new TypeToken<ArrayList<FLTEMPLOYEES>>() {}.getType());
    }
    //endregion

    //region DOCUMENTS
    public ArrayList<DEBDISPHDR> GetDebDispHdr_All(String version, String word, String[] statuses, int page, int pageMax, boolean paginate) {
        JsonObject p = paged(word, page, pageMax, paginate);
        p.addProperty("version", version);
        p.add("statuses", gson.toJsonTree(statuses));
        return list("DispatchNotes", p, new TypeToken<ArrayList<DEBDISPHDR>>() {}.getType());
    }

    public ArrayList<DOCHeader> SearchOrders(String[] txtps, String word, String[] statuses, String docType, int page, int pageMax, boolean paginate) {
        // SearchOrders and SearchInvoices post the same Documents request; only the txtps,
        // statuses and docType the caller passes tell them apart.
        return SearchDocuments(txtps, word, statuses, docType, page, pageMax, paginate);
    }

    public ArrayList<DOCHeader> SearchInvoices(String[] txtps, String word, String[] statuses, String docType, int page, int pageMax, boolean paginate) {
        return SearchDocuments(txtps, word, statuses, docType, page, pageMax, paginate);
    }

    private ArrayList<DOCHeader> SearchDocuments(String[] txtps, String word, String[] statuses, String docType, int page, int pageMax, boolean paginate) {
        JsonObject p = paged(word, page, pageMax, paginate);
        p.add("txtps", gson.toJsonTree(txtps));
        p.add("statuses", gson.toJsonTree(statuses));
        p.addProperty("docType", docType);
        return list("Documents", p, new TypeToken<ArrayList<DOCHeader>>() {}.getType());
    }

    public ArrayList<DOCDetails> GetDocDetails(String txtp, String docNo) {
        JsonObject p = new JsonObject();
        p.addProperty("txtp", txtp);
        p.addProperty("docNo", docNo);
        return list("DocLines", p, new TypeToken<ArrayList<DOCDetails>>() {}.getType());
    }

    public ArrayList<DEBDISPDET> GetDispatchDetails(int dispatchNo) {
        JsonObject p = new JsonObject();
        // The dispatch number goes out as a JSON number, not as text.
        p.addProperty("dispatchNo", dispatchNo);
        return list("DispatchLines", p, new TypeToken<ArrayList<DEBDISPDET>>() {}.getType());
    }

    public ArrayList<DEBDISPINV> GetDispatchInvoices(int dispatchNo) {
        JsonObject p = new JsonObject();
        p.addProperty("dispatchNo", dispatchNo);
        return list("DispatchInvoices", p, new TypeToken<ArrayList<DEBDISPINV>>() {}.getType());
    }
    //endregion
}
