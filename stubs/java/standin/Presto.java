// Stand-in for the hosted service's Presto endpoint: the statement protocol as the presto-jdbc driver speaks it
// (POST /v1/statement, then GET the nextUri it is given), answered by running the SQL on the stand-in's H2 database.
// Not a rebuild of the service: a plain local replacement so the connector can run. Also holds the type mapping used
// by query jobs.
package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Presto
{
    private static final String NAME = "\"(?:[^\"]|\"\")*\"|[\\w$]+";
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "(?is)^\\s*(?:--[^\\n]*\\n\\s*)*create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?((?:" + NAME + ")(?:\\s*\\.\\s*(?:" + NAME + "))*)");
    private static final Pattern WITH = Pattern.compile("(?is)^(.*\\))\\s*with\\s*\\((.*)\\)\\s*$");
    private static final Pattern BUCKETED_ON = Pattern.compile("(?is)bucketed_on\\s*=\\s*array\\s*\\[(.*?)\\]");
    private static final Pattern BUCKET_COUNT = Pattern.compile("(?is)bucket_count\\s*=\\s*(\\d+)");
    // REAL (a TD float column) is answered as double, which the connector reads as a double
    private static final Map<String, String> H2_TO_PRESTO = Map.of("BIGINT", "bigint", "INTEGER", "integer", "SMALLINT", "smallint",
            "TINYINT", "tinyint", "REAL", "double", "DOUBLE PRECISION", "double", "DECFLOAT", "double", "BOOLEAN", "boolean", "DATE", "date");
    // an H2 array type name, with its maximum cardinality when it has one: BIGINT ARRAY[2] ARRAY
    private static final Pattern H2_ARRAY = Pattern.compile("(.*) ARRAY(?:\\[\\d+\\])?");
    private static final Map<String, String> PRESTO_TO_TD = Map.of("bigint", "long", "integer", "int", "smallint", "int", "tinyint", "int",
            "double", "double");
    private static final Map<String, String> TD_TO_H2 = Map.of("int", "INT", "long", "BIGINT", "float", "REAL", "double", "DOUBLE PRECISION");
    private static final Pattern FIRST_WORDS = Pattern.compile("(?is)^\\s*(?:--[^\\n]*\\n\\s*)*(\\w+)(?:\\s+(\\w+))?");

    private final StandInService service;
    private final Map<String, Map<String, Object>> queries = new HashMap<>();
    private long counter;

    static final class Result
    {
        final List<String> names = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<List<Object>> rows = new ArrayList<>();
        boolean query;
        long updateCount;
    }

    Presto(StandInService service)
    {
        this.service = service;
    }

    /**
     * Runs one statement on H2 with the schema of the database as the current schema.
     */
    Result run(String schema, String sql)
            throws SQLException
    {
        try (Connection c = service.newConnection(); Statement st = c.createStatement()) {
            if (schema != null && !schema.isEmpty()) {
                st.execute("SET SCHEMA " + StandInService.q(schema));
            }
            Result r = new Result();
            r.query = st.execute(sql);
            if (!r.query) {
                r.updateCount = st.getUpdateCount();
                return r;
            }
            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    r.names.add(md.getColumnLabel(i));
                    r.types.add(prestoType(md, i));
                }
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.add(plain(rs.getObject(i), r.types.get(i - 1)));
                    }
                    r.rows.add(row);
                }
            }
            return r;
        }
    }

    StandInService.Answer handle(StandInService.Request req)
            throws Exception
    {
        if (req.method.equals("POST") && req.path.equals("/v1/statement")) {
            String id = String.format("standin_%d_%05d", System.currentTimeMillis(), ++counter);
            // The statement runs on H2 right here, before the first answer is sent, although that
            // answer still reports the QUEUED state; a Presto coordinator answers first and runs
            // the query afterwards.
            queries.put(id, execute(id, req.header("X-Presto-Schema"), new String(req.body, java.nio.charset.StandardCharsets.UTF_8)));
            return service.ok(Map.of("id", id, "infoUri", service.getEndpoint() + "/ui/query.html?" + id, "stats", stats("QUEUED"),
                    "nextUri", service.getEndpoint() + "/v1/statement/executing/" + id + "/1", "warnings", List.of()));
        }
        String[] p = req.path.split("/");
        // /v1/statement/executing/<id>/<token>
        String id = p.length > 4 ? p[4] : "";
        if (req.method.equals("DELETE")) {
            queries.remove(id);
            StandInService.Answer a = new StandInService.Answer();
            a.status = 204;
            return a;
        }
        Map<String, Object> results = queries.get(id);
        if (results == null) {
            throw new StandInService.HttpError(404, "no such query: " + id);
        }
        // Every GET for a known id gets the same final answer, holding all rows and no nextUri, so
        // the driver stops after one page; Presto may spread a result over many pages, each
        // reached through a new nextUri token.
        return service.ok(results);
    }

    /**
     * Runs the statement and gives the final answer of the query. A create table with bucketed_on and bucket_count
     * properties gets them stripped for H2 and recorded as the table's UDP keys and bucket count.
     */
    private Map<String, Object> execute(String id, String schema, String sql)
    {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("id", id);
        res.put("infoUri", service.getEndpoint() + "/ui/query.html?" + id);
        try {
            String db = schema;
            String table = null;
            boolean existed = false;
            Matcher create = CREATE_TABLE.matcher(sql);
            if (create.find()) {
                List<String> parts = new ArrayList<>();
                Matcher n = Pattern.compile(NAME).matcher(create.group(1));
                while (n.find()) {
                    String s = n.group();
                    parts.add(s.startsWith("\"") ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s.toLowerCase(Locale.ROOT));
                }
                table = parts.get(parts.size() - 1);
                db = parts.size() > 1 ? parts.get(parts.size() - 2) : schema;
                existed = db != null && service.tableExists(db, table);
            }
            List<String> keys = new ArrayList<>();
            int bucketCount = 0;
            Matcher with = WITH.matcher(sql.trim());
            if (table != null && with.matches()) {
                String props = with.group(2);
                sql = with.group(1);
                Matcher b = BUCKETED_ON.matcher(props);
                if (b.find()) {
                    Matcher k = Pattern.compile("'((?:[^']|'')*)'").matcher(b.group(1));
                    while (k.find()) {
                        keys.add(k.group(1).replace("''", "'").toLowerCase(Locale.ROOT));
                    }
                }
                Matcher c = BUCKET_COUNT.matcher(props);
                if (c.find()) {
                    bucketCount = Integer.parseInt(c.group(1));
                }
            }
            Result r = run(schema, sql);
            if (table != null && !existed && service.tableExists(db, table)) {
                // Presto folds column names to lower case, quoted or not
                for (String name : service.tdColumns(db, table).keySet()) {
                    if (!name.equals(name.toLowerCase(Locale.ROOT))) {
                        service.execute("ALTER TABLE " + StandInService.q(db) + "." + StandInService.q(table) + " ALTER COLUMN "
                                + StandInService.q(name) + " RENAME TO " + StandInService.q(name.toLowerCase(Locale.ROOT)));
                    }
                }
                service.tables.remove(db + "\0" + table);
                StandInService.TableMeta m = service.meta(db, table);
                m.keys = keys;
                m.bucketCount = bucketCount;
            }
            if (!r.query) {
                Matcher w = FIRST_WORDS.matcher(sql);
                String first = w.find() ? w.group(1).toUpperCase(Locale.ROOT) : "";
                boolean rows = first.equals("INSERT") || first.equals("UPDATE") || first.equals("DELETE") || first.equals("MERGE");
                String updateType = rows || w.group(2) == null ? first : first + " " + w.group(2).toUpperCase(Locale.ROOT);
                r.names.add(rows ? "rows" : "result");
                r.types.add(rows ? "bigint" : "boolean");
                r.rows.add(List.of(rows ? (Object) r.updateCount : (Object) Boolean.TRUE));
                res.put("updateType", updateType);
                if (rows) {
                    res.put("updateCount", r.updateCount);
                }
            }
            List<Map<String, Object>> columns = new ArrayList<>();
            for (int i = 0; i < r.names.size(); i++) {
                columns.add(Map.of("name", r.names.get(i), "type", r.types.get(i), "typeSignature", typeSignature(r.types.get(i))));
            }
            res.put("columns", columns);
            if (!r.rows.isEmpty()) {
                res.put("data", r.rows);
            }
            res.put("stats", stats("FINISHED"));
        }
        catch (SQLException e) {
            // Every H2 SQLException is reported as one generic user error carrying H2's message,
            // whereas Presto names the specific error and its type for each failure.
            res.put("stats", stats("FAILED"));
            String message = String.valueOf(e.getMessage());
            Map<String, Object> failure = Map.of("type", e.getClass().getName(), "message", message, "suppressed", List.of(), "stack", List.of());
            res.put("error", Map.of("message", message, "errorCode", 1, "errorName", "GENERIC_USER_ERROR", "errorType", "USER_ERROR",
                    "failureInfo", failure));
        }
        res.put("warnings", List.of());
        return res;
    }

    private static Map<String, Object> stats(String state)
    {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("state", state);
        s.put("queued", state.equals("QUEUED"));
        s.put("scheduled", !state.equals("QUEUED"));
        for (String k : new String[] {"nodes", "totalSplits", "queuedSplits", "runningSplits", "completedSplits", "cpuTimeMillis",
                "wallTimeMillis", "queuedTimeMillis", "elapsedTimeMillis", "processedRows", "processedBytes", "physicalInputBytes",
                "peakMemoryBytes", "spilledBytes"}) {
            s.put(k, 0);
        }
        return s;
    }

    private static Map<String, Object> typeSignature(String prestoType)
    {
        List<Map<String, Object>> args = new ArrayList<>();
        String raw = prestoType;
        if (prestoType.startsWith("array(")) {
            raw = "array";
            args.add(Map.of("kind", "TYPE", "value", typeSignature(elementType(prestoType))));
        }
        else if (prestoType.equals("varchar")) {
            args.add(Map.of("kind", "LONG", "value", Integer.MAX_VALUE));
        }
        else if (prestoType.startsWith("decimal(")) {
            raw = "decimal";
            for (String n : prestoType.substring(8, prestoType.length() - 1).split(",")) {
                args.add(Map.of("kind", "LONG", "value", Long.parseLong(n)));
            }
        }
        return Map.of("rawType", raw, "arguments", args);
    }

    // ---- type mapping: H2 → presto type names → TD type names; TD → H2

    static String prestoType(ResultSetMetaData md, int i)
            throws SQLException
    {
        return h2ToPresto(md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i));
    }

    private static String h2ToPresto(String h2Type, int precision, int scale)
    {
        Matcher array = H2_ARRAY.matcher(h2Type);
        if (array.matches()) {
            return "array(" + h2ToPresto(array.group(1), 0, 0) + ")";
        }
        if (h2Type.equals("NUMERIC")) {
            return scale == 0 ? "bigint" : "double";
        }
        if (h2Type.equals("DECIMAL")) {
            return "decimal(" + precision + "," + scale + ")";
        }
        return H2_TO_PRESTO.getOrDefault(h2Type, "varchar");
    }

    static String prestoToTd(String prestoType)
    {
        return prestoType.startsWith("array(") ? "array<" + prestoToTd(elementType(prestoType)) + ">" : PRESTO_TO_TD.getOrDefault(prestoType, "string");
    }

    static String tdToH2(String tdType)
    {
        String t = tdType.toLowerCase(Locale.ROOT);
        // string, and map<K,V> kept as JSON text, are VARCHAR
        return t.startsWith("array<") ? tdToH2(t.substring(6, t.length() - 1)) + " ARRAY" : TD_TO_H2.getOrDefault(t, "VARCHAR");
    }

    private static String elementType(String arrayType)
    {
        return arrayType.substring(6, arrayType.length() - 1);
    }

    /**
     * A JDBC value as a plain Java value of its presto type: Long, Integer, Double, Boolean, String or List.
     */
    static Object plain(Object v, String prestoType)
            throws SQLException
    {
        if (v instanceof java.sql.Array) {
            v = ((java.sql.Array) v).getArray();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof Object[]) {
            String element = prestoType.startsWith("array(") ? elementType(prestoType) : "varchar";
            List<Object> list = new ArrayList<>();
            for (Object e : (Object[]) v) {
                list.add(plain(e, element));
            }
            return list;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            return prestoType.equals("bigint") ? (Object) n.longValue() : prestoType.equals("double") ? (Object) n.doubleValue()
                    : prestoType.contains("int") ? (Object) n.intValue() : n.toString();
        }
        if (v instanceof Boolean || v instanceof String) {
            return v;
        }
        return v.toString();
    }
}
