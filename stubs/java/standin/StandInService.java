// Stand-in for the hosted data service (TD API, Plazma API with its file storage, Presto statement protocol and
// usage logging). Not a rebuild of it: a plain local replacement on one loopback port so the connector can run.
// Tables live in an embedded H2 database, one schema per database.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StandInService
        implements AutoCloseable
{
    private static final AtomicLong DB_COUNTER = new AtomicLong();

    final ObjectMapper json = new ObjectMapper();
    final File dataDir;
    private final String dbUrl;
    private final Connection keepAlive;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Plazma plazma;
    private final Presto presto;

    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> partitionCommits = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> transactionCommits = new CopyOnWriteArrayList<>();
    private final Map<String, List<Map<String, Object>>> loggedRecords = new ConcurrentHashMap<>();
    // TD column types, UDP keys, bucket count and files of each table, by db + "\0" + table; the columns themselves are
    // those of the H2 table
    final Map<String, TableMeta> tables = new HashMap<>();
    private final Map<String, Map<String, Object>> jobs = new LinkedHashMap<>();
    private final AtomicLong jobCounter = new AtomicLong();
    // All requests but storage ones run one at a time
    final Object lock = new Object();

    static final class TableMeta
    {
        final Map<String, String> types = new HashMap<>();
        List<String> keys = new ArrayList<>();
        int bucketCount;
        final List<Map<String, Object>> files = new ArrayList<>();
    }

    static final class HttpError
            extends RuntimeException
    {
        final int status;

        HttpError(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    static final class Answer
    {
        int status = 200;
        byte[] body = new byte[0];
        String contentType = "application/json";
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    static final class Request
    {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        HttpExchange exchange;
        byte[] body;
        String apiKey;

        String header(String name)
        {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    private StandInService(int port, File dataDir)
            throws Exception
    {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        this.dbUrl = "jdbc:h2:mem:standin" + DB_COUNTER.incrementAndGet() + "_" + System.nanoTime()
                + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH";
        this.keepAlive = DriverManager.getConnection(dbUrl);
        this.plazma = new Plazma(this);
        this.presto = new Presto(this);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInService start(int port, File dataDir)
            throws Exception
    {
        return new StandInService(port, dataDir);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String getEndpoint()
    {
        return "http://127.0.0.1:" + getPort();
    }

    public Connection newConnection()
            throws SQLException
    {
        return DriverManager.getConnection(dbUrl);
    }

    public List<String> requestLog()
    {
        return new ArrayList<>(requestLog);
    }

    public List<Map<String, Object>> partitionCommits()
    {
        return new ArrayList<>(partitionCommits);
    }

    public List<Map<String, Object>> transactionCommits()
    {
        return new ArrayList<>(transactionCommits);
    }

    public List<Map<String, Object>> loggedRecords(String table)
    {
        return new ArrayList<>(loggedRecords.getOrDefault(table, List.of()));
    }

    @Override
    public void close()
    {
        server.stop(0);
        executor.shutdownNow();
        try (Statement st = keepAlive.createStatement()) {
            st.execute("SHUTDOWN");
        }
        catch (SQLException e) {
            // already closed
        }
    }

    public static void main(String[] args)
            throws Exception
    {
        StandInService service = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in service listening on " + service.getEndpoint());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex)
            throws IOException
    {
        Answer answer;
        try {
            Request req = new Request();
            req.exchange = ex;
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String kv : rawQuery.split("&")) {
                    int eq = kv.indexOf('=');
                    String k = eq < 0 ? kv : kv.substring(0, eq);
                    String v = eq < 0 ? "" : kv.substring(eq + 1);
                    req.query.put(decode(k), decode(v));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                req.body = in.readAllBytes();
            }
            String auth = req.header("Authorization");
            req.apiKey = req.path.startsWith("/v1/statement") ? req.header("X-Presto-User")
                    : auth != null && auth.startsWith("TD1 ") ? auth.substring(4).trim() : null;
            requestLog.add(req.method + " " + req.path + (rawQuery == null ? "" : "?" + rawQuery) + " apikey=" + (req.apiKey == null ? "" : req.apiKey));
            answer = dispatch(req);
        }
        catch (HttpError e) {
            answer = error(e.status, e.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
            answer = error(500, String.valueOf(e));
        }
        answer.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (answer.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", answer.contentType);
        }
        boolean noBody = answer.body.length == 0 || ex.getRequestMethod().equals("HEAD") || answer.status == 204;
        ex.sendResponseHeaders(answer.status, noBody ? -1 : answer.body.length);
        if (!noBody) {
            ex.getResponseBody().write(answer.body);
        }
        ex.close();
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private Answer dispatch(Request req)
            throws Exception
    {
        if (req.path.startsWith("/storage/")) {
            return plazma.storage(req, decode(req.path.substring("/storage/".length())));
        }
        if (req.apiKey == null || req.apiKey.isEmpty()) {
            throw new HttpError(401, "missing API key");
        }
        synchronized (lock) {
            if (req.path.startsWith("/v3/")) {
                return tdApi(req, Arrays.stream(req.path.substring(4).split("/")).map(StandInService::decode).collect(Collectors.toList()));
            }
            if (req.path.startsWith("/v1/statement")) {
                return presto.handle(req);
            }
            if (req.path.startsWith("/v1/transaction/") || req.path.startsWith("/v1/partition/")) {
                return plazma.handle(req);
            }
            if (req.path.startsWith("/api/logging/table/") && req.method.equals("POST")) {
                return usageLog(decode(req.path.substring("/api/logging/table/".length())), req);
            }
        }
        throw new HttpError(404, "no such path: " + req.path);
    }

    Answer ok(Object body)
            throws IOException
    {
        Answer a = new Answer();
        a.body = json.writeValueAsBytes(body);
        return a;
    }

    private Answer error(int status, String message)
            throws IOException
    {
        Answer a = ok(Map.of("error", String.valueOf(message)));
        a.status = status;
        return a;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> bodyJson(Request req)
            throws IOException
    {
        return req.body.length == 0 ? new HashMap<>() : json.readValue(req.body, Map.class);
    }

    // ---- TD API

    private Answer tdApi(Request req, List<String> p)
            throws Exception
    {
        String route = req.method + " " + p.get(0) + "/" + (p.size() > 1 ? p.get(1) : "");
        switch (route) {
            case "GET database/list":
                return ok(Map.of("databases", listDatabases().stream().map(db -> Map.of("name", db)).collect(Collectors.toList())));
            case "GET database/show":
                requireDatabase(p.get(2));
                return ok(Map.of("name", p.get(2)));
            case "POST database/create":
                if (databaseExists(p.get(2))) {
                    throw new HttpError(409, "database exists: " + p.get(2));
                }
                execute("CREATE SCHEMA " + q(p.get(2)));
                return ok(Map.of());
            case "POST database/delete":
                requireDatabase(p.get(2));
                execute("DROP SCHEMA " + q(p.get(2)) + " CASCADE");
                tables.keySet().removeIf(k -> k.startsWith(p.get(2) + "\0"));
                return ok(Map.of());
            case "GET table/list": {
                requireDatabase(p.get(2));
                List<Map<String, Object>> list = new ArrayList<>();
                for (String t : listTables(p.get(2))) {
                    list.add(tableJson(p.get(2), t));
                }
                return ok(Map.of("tables", list));
            }
            case "GET table/show":
                requireTable(p.get(2), p.get(3));
                return ok(tableJson(p.get(2), p.get(3)));
            case "POST table/create": {
                String db = p.get(2);
                String t = p.get(3);
                requireDatabase(db);
                if (tableExists(db, t)) {
                    throw new HttpError(409, "table exists: " + db + "." + t);
                }
                execute("CREATE TABLE " + q(db) + "." + q(t) + " (time BIGINT)");
                tables.remove(db + "\0" + t);
                meta(db, t).types.put("time", "long");
                return ok(Map.of());
            }
            case "POST table/delete":
                requireTable(p.get(2), p.get(3));
                execute("DROP TABLE " + q(p.get(2)) + "." + q(p.get(3)));
                tables.remove(p.get(2) + "\0" + p.get(3));
                return ok(Map.of());
            case "POST table/swap": {
                String db = p.get(2);
                String t1 = p.get(3);
                String t2 = p.get(4);
                requireTable(db, t1);
                requireTable(db, t2);
                String tmp = "swap_" + System.nanoTime();
                execute("ALTER TABLE " + q(db) + "." + q(t1) + " RENAME TO " + q(tmp));
                execute("ALTER TABLE " + q(db) + "." + q(t2) + " RENAME TO " + q(t1));
                execute("ALTER TABLE " + q(db) + "." + q(tmp) + " RENAME TO " + q(t2));
                TableMeta m1 = tables.remove(db + "\0" + t1);
                TableMeta m2 = tables.remove(db + "\0" + t2);
                if (m1 != null) {
                    tables.put(db + "\0" + t2, m1);
                }
                if (m2 != null) {
                    tables.put(db + "\0" + t1, m2);
                }
                return ok(Map.of());
            }
            case "POST job/issue":
                return ok(Map.of("job_id", runJob(p.get(2), p.get(3), String.valueOf(bodyJson(req).get("query")))));
            case "GET job/status": {
                Map<String, Object> job = job(p.get(2));
                return ok(Map.of("job_id", job.get("job_id"), "status", job.get("status")));
            }
            case "GET job/show": {
                Map<String, Object> info = new LinkedHashMap<>(job(p.get(2)));
                info.remove("rows");
                return ok(info);
            }
            case "GET job/result": {
                Answer a = new Answer();
                a.contentType = "application/octet-stream";
                a.body = msgpackGz(job(p.get(2)).get("rows"));
                return a;
            }
            default:
                throw new HttpError(404, "no such path: " + req.path);
        }
    }

    /**
     * The query runs to completion inside this call, so each job is stored already finished as
     * success or error and job/status never reports the queued or running states that the hosted
     * service reports while a job is still in progress.
     */
    private String runJob(String engine, String db, String query)
    {
        String id = String.valueOf(jobCounter.incrementAndGet());
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("job_id", id);
        job.put("type", engine);
        job.put("database", db);
        job.put("query", query);
        job.put("result_schema", null);
        job.put("error", null);
        try {
            Presto.Result r = presto.run(db, query);
            List<List<String>> schema = new ArrayList<>();
            for (int i = 0; i < r.names.size(); i++) {
                schema.add(List.of(r.names.get(i), r.types.get(i)));
            }
            job.put("result_schema", json.writeValueAsString(schema));
            job.put("rows", r.rows);
            job.put("status", "success");
        }
        catch (SQLException | IOException e) {
            job.put("status", "error");
            job.put("error", e.getMessage());
        }
        jobs.put(id, job);
        return id;
    }

    private Map<String, Object> job(String id)
    {
        Map<String, Object> job = jobs.get(id);
        if (job == null) {
            throw new HttpError(404, "no such job: " + id);
        }
        return job;
    }

    @SuppressWarnings("unchecked")
    private static byte[] msgpackGz(Object rows)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MessagePacker packer = MessagePack.newDefaultPacker(new GZIPOutputStream(out))) {
            for (Object row : rows == null ? List.of() : (List<Object>) rows) {
                packer.packValue(toValue(row));
            }
        }
        return out.toByteArray();
    }

    private static Value toValue(Object v)
    {
        return v == null ? ValueFactory.newNil()
                : v instanceof Long || v instanceof Integer ? ValueFactory.newInteger(((Number) v).longValue())
                : v instanceof Float || v instanceof Double ? ValueFactory.newFloat(((Number) v).doubleValue())
                : v instanceof Boolean ? ValueFactory.newBoolean((Boolean) v)
                : v instanceof List ? ValueFactory.newArray(((List<?>) v).stream().map(StandInService::toValue).collect(Collectors.toList()))
                : ValueFactory.newString(v.toString());
    }

    // ---- usage logging

    private Answer usageLog(String table, Request req)
            throws IOException
    {
        List<Map<String, Object>> records = new ArrayList<>();
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(new GZIPInputStream(new ByteArrayInputStream(req.body)))) {
            while (unpacker.hasNext()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> record = (Map<String, Object>) toJava(unpacker.unpackValue());
                records.add(record);
            }
        }
        loggedRecords.computeIfAbsent(table, k -> new CopyOnWriteArrayList<>()).addAll(records);
        System.out.println("usage log: table=" + table + " uniqueId=" + req.query.get("uniqueId") + " records=" + records.size());
        return ok(Map.of());
    }

    /**
     * A msgpack value as plain Java values: Map, List, Integer/Long, Double, String, Boolean or null.
     */
    Object toJava(Value v)
            throws IOException
    {
        return json.readValue(v.toJson(), Object.class);
    }

    // ---- H2 helpers

    static String q(String identifier)
    {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    void execute(String sql)
            throws SQLException
    {
        try (Connection c = newConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    private List<String> strings(String sql, String... params)
            throws SQLException
    {
        try (Connection c = newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            List<String> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1));
                }
            }
            return out;
        }
    }

    List<String> listDatabases()
            throws SQLException
    {
        return strings("SELECT schema_name FROM information_schema.schemata"
                + " WHERE schema_name NOT IN ('public', 'information_schema', 'pg_catalog') ORDER BY schema_name");
    }

    boolean databaseExists(String db)
            throws SQLException
    {
        return listDatabases().contains(db);
    }

    private List<String> listTables(String db)
            throws SQLException
    {
        return strings("SELECT table_name FROM information_schema.tables WHERE table_schema = ? ORDER BY table_name", db);
    }

    boolean tableExists(String db, String table)
            throws SQLException
    {
        return listTables(db).contains(table);
    }

    private void requireDatabase(String db)
            throws SQLException
    {
        if (!databaseExists(db)) {
            throw new HttpError(404, "no such database: " + db);
        }
    }

    void requireTable(String db, String table)
            throws SQLException
    {
        if (!tableExists(db, table)) {
            throw new HttpError(404, "no such table: " + db + "." + table);
        }
    }

    TableMeta meta(String db, String table)
    {
        return tables.computeIfAbsent(db + "\0" + table, k -> new TableMeta());
    }

    /**
     * The columns of the H2 table, in order, with their TD type names: the recorded one, else one from the H2 type.
     */
    LinkedHashMap<String, String> tdColumns(String db, String table)
            throws SQLException
    {
        TableMeta m = meta(db, table);
        LinkedHashMap<String, String> cols = new LinkedHashMap<>();
        try (Connection c = newConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + q(db) + "." + q(table) + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String name = md.getColumnLabel(i);
                cols.put(name, m.types.getOrDefault(name, Presto.prestoToTd(Presto.prestoType(md, i))));
            }
        }
        return cols;
    }

    private Map<String, Object> tableJson(String db, String table)
            throws SQLException
    {
        TableMeta m = meta(db, table);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (Map.Entry<String, String> e : tdColumns(db, table).entrySet()) {
            columns.add(Map.of("name", e.getKey(), "type", e.getValue(), "key", m.keys.contains(e.getKey())));
        }
        return Map.of("name", table, "columns", columns, "bucket_count", m.bucketCount);
    }
}
