// A small working stand-in for the company server: this part answers the calls from its H2 tables.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.h2.tools.RunScript;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The server's store: one H2 database; every call runs in one transaction, one call at a time. */
final class Store {
    private static final String TRIP = "SELECT CO, Branch AS BRANCH, SheetNo AS SHEETNO, TranDate AS TRANSDATE, TranTime AS TRANSTIME,"
            + " RegNo AS REGNO, Driver AS DRIVER, Assistant1 AS ASSISTANT1, Assistant2 AS ASSISTANT2, Comments AS COMMENTS,"
            + " Status AS STATUS, StartKM, EndKM";
    private static final String PLACE = "ACCOUNT, NAME, ADDRESS1, ADDRESS2, ADDRESS3, ADDRESS4, POSTCODE";
    private static final String ITEM = "SELECT STOCKCODE, LINKCODE, DESCRIPTION1, QUANTITY, WEIGHT";
    private final Gson gson = new Gson();
    private final Connection db;

    /** A call's refusal: its code and message. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    Store(Path dataDir) throws Exception {
        Files.createDirectories(dataDir);
        boolean fresh = !Files.exists(dataDir.resolve("company.mv.db"));
        db = DriverManager.getConnection("jdbc:h2:file:" + dataDir.resolve("company").toAbsolutePath()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", "sa", "");
        if (!fresh) return;
        try {
            seed();
        } catch (Exception e) {
            db.close();
            Files.delete(dataDir.resolve("company.mv.db"));
            throw e;
        }
    }

    private void seed() throws Exception {
        Path dir = sqlDir();
        for (String file : new String[]{"schema.sql", "seed.sql"}) {
            try (Reader in = Files.newBufferedReader(dir.resolve(file))) {
                RunScript.execute(db, in);
            }
        }
        for (JsonElement u : rows("SELECT UserCode FROM Users", List.of())) {
            String code = u.getAsJsonObject().get("UserCode").getAsString();
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.getHSBColor((code.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            update("UPDATE Users SET Picture=? WHERE UserCode=?", png.toByteArray(), code);
        }
    }

    /** The folder of schema.sql and seed.sql: -Dstubs.dir, else stubs/ above the working folder or the classes. */
    private static Path sqlDir() throws Exception {
        String set = System.getProperty("stubs.dir");
        if (set != null) return Paths.get(set);
        Path classes = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (Path start : new Path[]{Paths.get("").toAbsolutePath(), classes})
            for (Path d = start; d != null; d = d.getParent())
                if (Files.exists(d.resolve("stubs/schema.sql"))) return d.resolve("stubs");
        throw new FileNotFoundException("stubs/schema.sql");
    }

    /** Answers one protocol call: {code, message, data, totalPages, pageNum}. */
    synchronized JsonObject call(String method, JsonObject q) {
        try {
            db.setAutoCommit(false);
            JsonObject reply = answer(method, q);
            db.commit();
            return reply;
        } catch (Fail f) {
            return rollback(f.code, f.getMessage());
        } catch (SQLException e) {
            return rollback("E-0500", e.getMessage());
        } catch (RuntimeException e) {
            return rollback("E-0400", "Bad Request: " + e);
        }
    }

    private JsonObject rollback(String code, String message) {
        try {
            db.rollback();
        } catch (SQLException ignored) {
            // the reply already says what went wrong
        }
        return reply(code, message);
    }

    static JsonObject reply(String code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message == null ? "" : message);
        return r;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject r = reply("0", "Success");
        if (data != null) r.add("data", data);
        r.addProperty("totalPages", 0);
        r.addProperty("pageNum", 0);
        return r;
    }

    private JsonObject answer(String method, JsonObject q) throws Fail, SQLException {
        String co = str(q, "co"), br = str(q, "branch"), user = str(q, "user"), word = str(q, "word");
        LocalDateTime now = LocalDateTime.now();
        String date = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        switch (method) {
            case "Ping":
            case "SignOut":
                return ok(null);
            case "SignIn": {
                JsonArray u = rows("SELECT UserCode AS USERCODE, UserName AS USERNAME, Access AS ACCESS FROM Users"
                        + " WHERE UPPER(UserCode)=UPPER(?) AND Password=?", List.of(user, str(q, "password")));
                if (u.isEmpty()) throw new Fail("E-0101", "Invalid User Or Password");
                JsonObject me = u.get(0).getAsJsonObject();
                me.addProperty("IMAGE", "V1/USER-IMAGE/" + me.get("USERCODE").getAsString() + "?h=360");
                return ok(me);
            }
            case "Trips":
                return page(q, TRIP, "FROM DELTripSheetHead", new Where(co, br, "Branch").and("Status=?", str(q, "level"))
                        .word(word, "SheetNo", "RegNo", "Driver", "Assistant1", "Assistant2", "Comments"), "SheetNo");
            case "Trip": {
                JsonArray t = rows(TRIP + " FROM DELTripSheetHead WHERE CO=? AND Branch=? AND SheetNo=?", List.of(co, br, str(q, "sheetNo")));
                if (t.isEmpty()) throw new Fail("E-0404", "Trip Not Found");
                return ok(t.get(0));
            }
            case "SaveTripHeader":
                return ok(new JsonPrimitive(saveTripHeader(q, co, br, date, time)));
            case "TripLines":
                return page(q, "SELECT d.CO, d.BRANCH, SHEETNO, d.TXTP, t.Description AS TXTP_DESC, DOCNO, DISPATCHNO, " + PLACE
                                + ", COMMENT, STATUS, RecipientName, RecipientDate, RecipientTime",
                        "FROM DELTripSheetDetl d LEFT JOIN TxTypes t ON t.TXTP=d.TXTP",
                        new Where(co, br, "d.BRANCH").and("SHEETNO=?", str(q, "sheetNo")).in("STATUS", q.get("statuses"))
                                .word(word, "DOCNO", "d.TXTP", "ACCOUNT", "NAME", "ADDRESS1"), "RecID");
            case "TripLogs":
                return ok(rows("SELECT l.CO, l.Branch AS BRANCH, SheetNo AS SHEETNO, l.TxTp AS TXTP, t.Description AS TXTP_DESC,"
                        + " DocNo AS DOCNO, CAST(COALESCE(NULLIF(DispatchNo, ''), '0') AS INT) AS DISPATCHNO, LogDate AS LOGDATE,"
                        + " LogTime AS LOGTIME, LogUser AS LOGUSER, Action AS ACTION, ActionValue AS ACTIONVALUE, Comment AS COMMENT,"
                        + " Longitude AS LONGITUDE, Latitude AS LATITUDE, (SELECT COUNT(*) FROM DELTripSheetImages i WHERE i.CO=l.CO"
                        + " AND i.BRANCH=l.Branch AND i.SHEETNO=l.SheetNo AND i.TXTP=l.TxTp AND i.DOCNO=l.DocNo"
                        + " AND i.DISPATCHNO=CAST(COALESCE(NULLIF(l.DispatchNo, ''), '0') AS INT) AND i.LOGDATE=l.LogDate"
                        + " AND i.LOGTIME=l.LogTime AND i.ACTION=l.Action) AS IMAGES"
                        + " FROM DELTripSheetLog l LEFT JOIN TxTypes t ON t.TXTP=l.TxTp"
                        + " WHERE l.CO=? AND l.Branch=? AND SheetNo=? ORDER BY LogDate, LogTime, RecID", List.of(co, br, str(q, "sheetNo"))));
            case "TripImages":
                return ok(rows("SELECT RecID AS recID, RecID AS LINENO, DISPATCHNO, CO, BRANCH, SHEETNO, TXTP, DOCNO, LOGDATE, LOGTIME,"
                        + " ACTION, ImageType FROM DELTripSheetImages WHERE CO=? AND BRANCH=? AND SHEETNO=? ORDER BY RecID",
                        List.of(co, br, str(q, "sheetNo"))));
            case "SaveTripFull":
                TSql.run(db, str(q, "sql"));
                for (JsonElement line : list(q, "lines")) TSql.run(db, line.getAsString());
                for (JsonElement f : list(q, "files")) saveImage(f.getAsJsonObject());
                return ok(null);
            case "AddTripLine":
                addTripLine(q, date, time);
                return ok(null);
            case "SaveDelivery":
                saveDelivery(q, date, time);
                return ok(null);
            case "Trucks":
                return page(q, "SELECT RegisterNo, Description, Make, Model", "FROM FLTVehicles",
                        new Where(co, br, "BRANCH").word(word, "RegisterNo", "Description", "Make", "Model"), "RegisterNo");
            case "Employees": {
                Where w = new Where(co, br, "BRANCH").and("UPPER(Role)=UPPER(?)", str(q, "role"));
                if (!str(q, "ignore").isEmpty()) w.and("EmplNo<>?", str(q, "ignore"));
                return page(q, "SELECT EmplNo, FirstName, SurName, Role", "FROM FLTEmployees",
                        w.word(word, "EmplNo", "FirstName", "SurName"), "EmplNo");
            }
            case "DispatchNotes":
                return page(q, "SELECT DISPATCHNO, TXTP, DOCNO, " + PLACE + ", WHNAME, NOTES, STATUS", "FROM DEBDispHdr",
                        new Where(co, br, "BRANCH").in("STATUS", q.get("statuses"))
                                .word(word, "CAST(DISPATCHNO AS VARCHAR)", "DOCNO", "ACCOUNT", "NAME", "ADDRESS1", "NOTES"), "DISPATCHNO");
            case "Documents": {
                Where w = new Where(co, br, "BRANCH").in("TXTP", q.get("txtps")).in("STATUS", q.get("statuses"));
                if (!str(q, "docType").isEmpty()) w.and("DOCTYPE=?", str(q, "docType"));
                return page(q, "SELECT TXTP, DOCNO, " + PLACE + ", DETAILS, REFERENCE, UFIELD1, STATUS, TOTALEXCL, TOTALINCL",
                        "FROM DOCHeader", w.word(word, "DOCNO", "ACCOUNT", "NAME", "DETAILS", "REFERENCE"), "TXTP, DOCNO");
            }
            case "DocLines":
                return ok(rows(ITEM + ", TXTP, DOCNO FROM DOCDetails WHERE CO=? AND BRANCH=? AND TXTP=? AND DOCNO=? ORDER BY LINENO",
                        List.of(co, br, str(q, "txtp"), str(q, "docNo"))));
            case "DispatchLines":
                return ok(rows(ITEM + ", DISPATCHNO FROM DEBDispDet WHERE CO=? AND BRANCH=? AND DISPATCHNO=? ORDER BY LINENO",
                        List.of(co, br, num(q, "dispatchNo"))));
            case "DispatchInvoices":
                return ok(rows("SELECT DISPATCHNO, TXTP, DOCNO, ACCOUNT, NAME FROM DEBDispInv WHERE CO=? AND BRANCH=? AND DISPATCHNO=?"
                        + " ORDER BY DOCNO", List.of(co, br, num(q, "dispatchNo"))));
            default:
                throw new Fail("E-0404", "Unknown Method " + method);
        }
    }

    private String saveTripHeader(JsonObject q, String co, String br, String date, String time) throws Fail, SQLException {
        JsonObject t = q.getAsJsonObject("trip");
        String sheet = str(t, "SHEETNO"), user = str(q, "user"), device = str(q, "device");
        if (sheet.isEmpty()) {
            sheet = rows("SELECT CAST(COALESCE(MAX(CAST(SheetNo AS INT)), 1000) + 1 AS VARCHAR) AS N FROM DELTripSheetHead"
                    + " WHERE CO=? AND Branch=?", List.of(co, br)).get(0).getAsJsonObject().get("N").getAsString();
            update("INSERT INTO DELTripSheetHead(CO, Branch, SheetNo, TranDate, TranTime, RegNo, Driver, Assistant1, Assistant2,"
                            + " StartKM, EndKM, Status, Comments, DTODate, DTOTime, DTOUser, DTOMacID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    co, br, sheet, date, time, str(t, "REGNO"), str(t, "DRIVER"), str(t, "ASSISTANT1"), str(t, "ASSISTANT2"),
                    num(t, "StartKM"), num(t, "EndKM"), str(t, "STATUS"), str(t, "COMMENTS"), date, time, user, device);
            log(q, co, br, sheet, "", "", "", str(q, "action"), "", str(q, "comment"), date, time);
        } else if (update("UPDATE DELTripSheetHead SET RegNo=?, Driver=?, Assistant1=?, Assistant2=?, Comments=?, Status=?,"
                        + " DTODate=?, DTOTime=?, DTOUser=?, DTOMacID=? WHERE CO=? AND Branch=? AND SheetNo=?",
                str(t, "REGNO"), str(t, "DRIVER"), str(t, "ASSISTANT1"), str(t, "ASSISTANT2"), str(t, "COMMENTS"), str(t, "STATUS"),
                date, time, user, device, co, br, sheet) == 0) {
            throw new Fail("E-0404", "Trip Not Found");
        }
        return sheet;
    }

    private void addTripLine(JsonObject q, String date, String time) throws Fail, SQLException {
        JsonObject l = q.getAsJsonObject("line");
        String co = or(str(l, "CO"), str(q, "co")), br = or(str(l, "BRANCH"), str(q, "branch")), sheet = str(l, "SHEETNO");
        String txtp = str(l, "TXTP"), docNo = str(l, "DOCNO");
        int dispatch = num(l, "DISPATCHNO");
        if (rows("SELECT 1 FROM DELTripSheetHead WHERE CO=? AND Branch=? AND SheetNo=?", List.of(co, br, sheet)).isEmpty())
            throw new Fail("E-0404", "Trip Not Found");
        if (!rows("SELECT 1 FROM DELTripSheetDetl WHERE CO=? AND BRANCH=? AND SHEETNO=? AND TXTP=? AND DOCNO=? AND DISPATCHNO=?",
                List.of(co, br, sheet, txtp, docNo, dispatch)).isEmpty())
            throw new Fail("E-0409", "Document Already On Trip");
        update("INSERT INTO DELTripSheetDetl(CO, BRANCH, SHEETNO, TXTP, DOCNO, DISPATCHNO, " + PLACE + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                co, br, sheet, txtp, docNo, dispatch, str(l, "ACCOUNT"), str(l, "NAME"), str(l, "ADDRESS1"), str(l, "ADDRESS2"),
                str(l, "ADDRESS3"), str(l, "ADDRESS4"), str(l, "POSTCODE"));
        log(q, co, br, sheet, String.valueOf(dispatch), txtp, docNo, "ADD-DOC", docNo, "Document Added To Trip", date, time);
    }

    private void saveDelivery(JsonObject q, String date, String time) throws Fail, SQLException {
        JsonObject l = q.getAsJsonObject("line");
        String co = or(str(l, "CO"), str(q, "co")), br = or(str(l, "BRANCH"), str(q, "branch")), sheet = str(l, "SHEETNO");
        String txtp = str(l, "TXTP"), docNo = str(l, "DOCNO"), recipient = str(q, "recipient"), comment = str(q, "comment");
        int dispatch = num(l, "DISPATCHNO");
        if (update("UPDATE DELTripSheetDetl SET RecipientName=?, RecipientDate=?, RecipientTime=?, COMMENT=?, STATUS='9'"
                        + " WHERE CO=? AND BRANCH=? AND SHEETNO=? AND TXTP=? AND DOCNO=? AND DISPATCHNO=?",
                recipient, date, time, comment, co, br, sheet, txtp, docNo, dispatch) == 0)
            throw new Fail("E-0404", "Trip Line Not Found");
        log(q, co, br, sheet, String.valueOf(dispatch), txtp, docNo, "DELIVERED", recipient, comment, date, time);
        for (JsonElement e : list(q, "files")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            String[][] key = {{"CO", co}, {"BRANCH", br}, {"SHEETNO", sheet}, {"TXTP", txtp}, {"DOCNO", docNo},
                    {"LOGDATE", date}, {"LOGTIME", time}, {"ACTION", "DELIVERED"}};
            for (String[] kv : key) f.addProperty(kv[0], kv[1]);
            f.addProperty("DISPATCHNO", dispatch);
            saveImage(f);
        }
    }

    private void log(JsonObject q, String co, String br, String sheet, String dispatch, String txtp, String docNo,
                     String action, String value, String comment, String date, String time) throws SQLException {
        update("INSERT INTO DELTripSheetLog(CO, Branch, SheetNo, DispatchNo, TxTp, DocNo, LogDate, LogTime, LogUser, Action,"
                        + " ActionValue, Comment, Longitude, Latitude, DTODate, DTOTime, DTOUser, DTOMacID)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                co, br, sheet, dispatch, txtp, docNo, date, time, str(q, "user"), action, value, comment,
                str(q, "longitude"), str(q, "latitude"), date, time, str(q, "user"), str(q, "device"));
    }

    /** Stores a PostFileObject as an image of the log it names. */
    private void saveImage(JsonObject f) throws SQLException {
        String name = str(f, "FileName"), type = str(f, "FileType");
        if (type.isEmpty() && name.contains(".")) type = name.substring(name.lastIndexOf('.') + 1);
        update("INSERT INTO DELTripSheetImages(CO, BRANCH, SHEETNO, DISPATCHNO, TXTP, DOCNO, LOGDATE, LOGTIME, ACTION, FileName,"
                        + " ImageType, ImageData) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                str(f, "CO"), str(f, "BRANCH"), str(f, "SHEETNO"), num(f, "DISPATCHNO"), str(f, "TXTP"), str(f, "DOCNO"),
                str(f, "LOGDATE"), str(f, "LOGTIME"), str(f, "ACTION"), name, type, gson.fromJson(f.get("FileData"), byte[].class));
    }

    /** The bytes of a trip image (of that company and branch when they are given), or null. */
    synchronized byte[] tripImage(String recId, String co, String br) throws SQLException {
        return bytes("SELECT ImageData FROM DELTripSheetImages WHERE CAST(RecID AS VARCHAR)=? AND (?='' OR CO=?) AND (?='' OR BRANCH=?)",
                recId, co, co, br, br);
    }

    synchronized byte[] userImage(String user) throws SQLException {
        return bytes("SELECT Picture FROM Users WHERE UPPER(UserCode)=UPPER(?)", user);
    }

    private byte[] bytes(String sql, Object... args) throws SQLException {
        db.setAutoCommit(true);
        try (PreparedStatement ps = prepare(sql, Arrays.asList(args)); ResultSet rs = ps.executeQuery()) {
            byte[] b = rs.next() ? rs.getBytes(1) : null;
            return b == null || b.length == 0 ? null : b;
        }
    }

    /** Filters of a list: company and branch first, then more conditions, each with its values. */
    private static final class Where {
        final StringBuilder sql = new StringBuilder(" WHERE CO=?");
        final List<Object> args = new ArrayList<>();

        Where(String co, String br, String branchColumn) {
            args.add(co);
            and(branchColumn + "=?", br);
        }

        Where and(String condition, Object... values) {
            sql.append(" AND ").append(condition);
            args.addAll(Arrays.asList(values));
            return this;
        }

        Where in(String column, JsonElement values) {
            if (values == null || !values.isJsonArray() || values.getAsJsonArray().isEmpty()) return this;
            List<String> marks = new ArrayList<>();
            for (JsonElement v : values.getAsJsonArray()) {
                marks.add("?");
                args.add(v.getAsString());
            }
            sql.append(" AND ").append(column).append(" IN (").append(String.join(",", marks)).append(")");
            return this;
        }

        /** Case-insensitive LIKE %word% on any of the columns; an empty word keeps all. */
        Where word(String word, String... columns) {
            if (word.isBlank()) return this;
            List<String> likes = new ArrayList<>();
            for (String c : columns) {
                likes.add("LOWER(" + c + ") LIKE ?");
                args.add("%" + word.trim().toLowerCase() + "%");
            }
            sql.append(" AND (").append(String.join(" OR ", likes)).append(")");
            return this;
        }
    }

    /** A list call: all rows, or page `page` of `pageMax` rows with totalPages and pageNum. */
    private JsonObject page(JsonObject q, String select, String from, Where w, String order) throws SQLException {
        int max = num(q, "pageMax"), page = Math.max(1, num(q, "page"));
        boolean paged = q.has("paginate") && q.get("paginate").getAsBoolean() && max > 0;
        List<Object> args = new ArrayList<>(w.args);
        String sql = select + " " + from + w.sql + " ORDER BY " + order;
        if (paged) {
            sql += " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
            args.add((page - 1) * max);
            args.add(max);
        }
        JsonObject r = ok(rows(sql, args));
        if (paged) {
            int count = rows("SELECT COUNT(*) AS N " + from + w.sql, w.args).get(0).getAsJsonObject().get("N").getAsInt();
            r.addProperty("totalPages", (count + max - 1) / max);
            r.addProperty("pageNum", page);
        }
        return r;
    }

    /** The rows of a query as JSON objects keyed by the column labels; null values are left out. */
    private JsonArray rows(String sql, List<?> args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            JsonArray out = new JsonArray();
            while (rs.next()) {
                JsonObject o = new JsonObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof Number) o.addProperty(md.getColumnLabel(i), (Number) v);
                    else if (v != null) o.addProperty(md.getColumnLabel(i), v.toString());
                }
                out.add(o);
            }
            return out;
        }
    }

    private int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, Arrays.asList(args))) {
            return ps.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, List<?> args) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
        return ps;
    }

    private static JsonArray list(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        String s = str(o, key).trim();
        return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }

    private static String or(String a, String b) {
        return a.isEmpty() ? b : a;
    }
}
