// Stand-in for the hosted service's Plazma API and its file storage: transactions, partition upload and commit, and
// the file listing of a table. Not a rebuild of the service: a plain local replacement so the connector can run.
// Committed MPC1 files are decoded with the project's MPCFile reader and their rows inserted into the H2 table.
package standin;

import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.MPCFile;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

final class Plazma
{
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final StandInService service;
    private final File storageDir;
    // committed partitions (commit bodies) of each open transaction, by session id
    private final Map<String, List<Map<String, Object>>> transactions = new HashMap<>();
    // storage key of each prepared partition, by partition name
    private final Map<String, String> partitionKeys = new HashMap<>();

    Plazma(StandInService service)
    {
        this.service = service;
        this.storageDir = new File(service.dataDir, "storage");
    }

    StandInService.Answer handle(StandInService.Request req)
            throws Exception
    {
        Map<String, Object> body = req.method.equals("POST") ? service.bodyJson(req) : Map.of();
        switch (req.method + " " + req.path) {
            case "POST /v1/transaction/start": {
                String id = UUID.randomUUID().toString();
                transactions.put(id, new ArrayList<>());
                return service.ok(Map.of("unique_name", id, "status", "open", "update_xtime", Instant.now().toString()));
            }
            case "POST /v1/partition/prepare": {
                String name = UUID.randomUUID().toString();
                String key = body.get("session_id") + "/" + name;
                partitionKeys.put(name, key);
                return service.ok(Map.of("partition_name", name, "upload_url", url(key), "encrypt", false));
            }
            case "POST /v1/partition/prepare_multipart": {
                String name = UUID.randomUUID().toString();
                String key = body.get("session_id") + "/" + name;
                partitionKeys.put(name, key);
                List<Map<String, Object>> parts = new ArrayList<>();
                for (int i = 0; i < ((Number) body.get("num_parts")).intValue(); i++) {
                    parts.add(Map.of("upload_url", url(key + ".part" + i)));
                }
                return service.ok(Map.of("partition_name", name, "multipart_upload_id", UUID.randomUUID().toString(), "upload_parts", parts));
            }
            case "POST /v1/partition/commit":
                commitPartition(body);
                return service.ok(Map.of());
            case "POST /v1/transaction/commit":
                commitTransaction(body);
                return service.ok(Map.of());
            case "GET /v1/partition/list":
                return service.ok(Map.of("files", listFiles(req.query)));
            default:
                throw new StandInService.HttpError(404, "no such path: " + req.path);
        }
    }

    private String url(String key)
    {
        return service.getEndpoint() + "/storage/" + key;
    }

    private File file(String key)
    {
        return new File(storageDir, key);
    }

    private String key(Map<String, Object> partition)
    {
        String key = partitionKeys.get(String.valueOf(partition.get("partition_name")));
        if (key == null) {
            throw new StandInService.HttpError(404, "no such partition: " + partition.get("partition_name"));
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    private void commitPartition(Map<String, Object> body)
            throws IOException
    {
        service.partitionCommits.add(body);
        List<Map<String, Object>> committed = transactions.get(String.valueOf(body.get("session_id")));
        if (committed == null) {
            throw new StandInService.HttpError(404, "no open transaction: " + body.get("session_id"));
        }
        String key = key(body);
        if (body.get("multipart_id") != null) {
            // a part's position is the index of its upload URL in prepare_multipart's answer
            List<Map<String, Object>> parts = new ArrayList<>((List<Map<String, Object>>) body.get("multiparts"));
            parts.sort(Comparator.comparingLong(m -> number(m.get("position"))));
            try (OutputStream out = new FileOutputStream(file(key))) {
                for (Map<String, Object> m : parts) {
                    File part = file(key + ".part" + number(m.get("position")));
                    Files.copy(part.toPath(), out);
                    part.delete();
                }
            }
        }
        committed.add(body);
    }

    @SuppressWarnings("unchecked")
    private void commitTransaction(Map<String, Object> body)
            throws Exception
    {
        service.transactionCommits.add(body);
        String db = String.valueOf(body.get("database"));
        String table = String.valueOf(body.get("table"));
        List<Map<String, Object>> partitions = transactions.remove(String.valueOf(body.get("session_id")));
        if (partitions == null) {
            throw new StandInService.HttpError(404, "no open transaction: " + body.get("session_id"));
        }
        if (!service.tableExists(db, table)) {
            service.execute("CREATE TABLE " + StandInService.q(db) + "." + StandInService.q(table) + " (time BIGINT)");
            service.tables.remove(db + "\0" + table);
            service.meta(db, table).types.put("time", "long");
        }
        StandInService.TableMeta meta = service.meta(db, table);
        Map<String, String> columns = service.tdColumns(db, table);
        List<Map<String, Object>> schema = (List<Map<String, Object>>) body.getOrDefault("schema", List.of());
        for (Map<String, Object> col : schema) {
            String name = String.valueOf(col.get("name"));
            String type = String.valueOf(col.get("type"));
            if (!columns.containsKey(name)) {
                service.execute("ALTER TABLE " + StandInService.q(db) + "." + StandInService.q(table)
                        + " ADD COLUMN " + StandInService.q(name) + " " + Presto.tdToH2(type));
                meta.types.put(name, type);
                columns.put(name, type);
            }
        }
        for (Map<String, Object> p : partitions) {
            if (p.get("table") != null && !table.equals(p.get("table"))) {
                continue;
            }
            String key = key(p);
            File f = file(key);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("url", url(key));
            entry.put("size", f.length());
            entry.put("record_count", number(p.get("record_count")));
            entry.put("first_index_key", number(p.get("first_index_key")));
            entry.put("last_index_key", number(p.get("last_index_key")));
            entry.put("bucket_number", p.get("bucket_number") == null ? null : number(p.get("bucket_number")));
            meta.files.add(entry);
            insertRows(db, table, columns, f);
        }
    }

    private static long number(Object o)
    {
        return o == null ? 0L : o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString());
    }

    private List<Map<String, Object>> listFiles(Map<String, String> q)
    {
        long from = q.containsKey("from") ? Long.parseLong(q.get("from")) : Long.MIN_VALUE;
        long to = q.containsKey("to") ? Long.parseLong(q.get("to")) : Long.MAX_VALUE;
        // files whose newest record is older than expiration_sec seconds before now are expired
        long expiredBefore = q.containsKey("expiration_sec") ? Instant.now().getEpochSecond() - Long.parseLong(q.get("expiration_sec")) : Long.MIN_VALUE;
        Set<Long> buckets = new HashSet<>();
        for (String b : q.getOrDefault("bucket_numbers", "").split(",")) {
            if (!b.trim().isEmpty()) {
                buckets.add(Long.parseLong(b.trim()));
            }
        }
        List<Map<String, Object>> files = new ArrayList<>();
        StandInService.TableMeta meta = service.tables.get(q.get("database") + "\0" + q.get("table"));
        for (Map<String, Object> f : meta == null ? List.<Map<String, Object>>of() : meta.files) {
            boolean inRange = (Long) f.get("first_index_key") < to && (Long) f.get("last_index_key") >= Math.max(from, expiredBefore);
            if (inRange && (buckets.isEmpty() || buckets.contains(f.get("bucket_number")))) {
                files.add(Map.of("url", f.get("url"), "size", f.get("size"), "record_count", f.get("record_count")));
            }
        }
        return files;
    }

    /**
     * Decodes the columns of an MPC1 file (each block: msgpack values, one per row, gzip-compressed) and inserts its rows
     * into the H2 table; file columns the table does not have are left out.
     */
    private void insertRows(String db, String table, Map<String, String> columns, File f)
            throws IOException, SQLException
    {
        List<String> names = new ArrayList<>();
        List<List<Value>> values = new ArrayList<>();
        int rows = 0;
        try (FileChannel ch = FileChannel.open(f.toPath())) {
            MPCFile.HeaderAndColumnInfo info = MPCFile.readHeaderAndColumnInfo(ch, ch.size());
            boolean gzip = info.getHeader().getSimpleBlockData().getCompressionCodec() == CompressionType.GZIP;
            for (MPCFile.ColumnInfo ci : info.getColumnList()) {
                String name = new String(ci.getName(), StandardCharsets.UTF_8);
                if (!columns.containsKey(name)) {
                    continue;
                }
                ByteBuffer buf = ByteBuffer.allocate((int) ci.getSize());
                while (buf.hasRemaining() && ch.read(buf, ci.getOffset() + buf.position()) >= 0) {
                    // read the whole block
                }
                InputStream in = new ByteArrayInputStream(buf.array());
                List<Value> column = new ArrayList<>();
                try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(gzip ? new GZIPInputStream(in) : in)) {
                    while (unpacker.hasNext()) {
                        column.add(unpacker.unpackValue());
                    }
                }
                names.add(name);
                values.add(column);
                rows = Math.max(rows, column.size());
            }
        }
        if (names.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("INSERT INTO " + StandInService.q(db) + "." + StandInService.q(table) + " (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(StandInService.q(names.get(i)));
        }
        sql.append(") VALUES (").append("?, ".repeat(names.size() - 1)).append("?)");
        try (Connection c = service.newConnection(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int r = 0; r < rows; r++) {
                for (int i = 0; i < names.size(); i++) {
                    List<Value> column = values.get(i);
                    ps.setObject(i + 1, r < column.size() ? toSql(column.get(r), columns.get(names.get(i))) : null);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * A msgpack value as a JDBC parameter for a column of the TD type: arrays as Object[], maps as JSON text.
     */
    private Object toSql(Value v, String tdType)
            throws IOException
    {
        if (v.isNilValue()) {
            return null;
        }
        String t = tdType.toLowerCase(Locale.ROOT);
        if (t.startsWith("array<") && v.isArrayValue()) {
            String element = t.substring(6, t.length() - 1);
            List<Object> list = new ArrayList<>();
            for (Value e : v.asArrayValue()) {
                list.add(toSql(e, element));
            }
            return list.toArray();
        }
        switch (t) {
            case "int":
            case "long":
                return v.isNumberValue() ? (Object) v.asNumberValue().toLong() : service.toJava(v);
            case "float":
            case "double":
                return v.isNumberValue() ? (Object) v.asNumberValue().toDouble() : service.toJava(v);
            default:
                // string, map<K,V> and anything else as text
                return v.isRawValue() ? v.asRawValue().asString() : v.toJson();
        }
    }

    // ---- storage

    StandInService.Answer storage(StandInService.Request req, String key)
            throws Exception
    {
        File f = file(key);
        StandInService.Answer a = new StandInService.Answer();
        a.contentType = "application/octet-stream";
        if (req.method.equals("PUT")) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), req.body);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(req.body)) {
                md5.append(String.format("%02x", b));
            }
            a.headers.put("ETag", "\"" + md5 + "\"");
            return a;
        }
        if (!f.isFile()) {
            throw new StandInService.HttpError(404, "no such object: " + key);
        }
        long size = f.length();
        long start = 0;
        long end = size - 1;
        String range = req.header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Only the single forms bytes=start- and bytes=start-end are honoured; a suffix range such
        // as bytes=-500, which HTTP defines as the last 500 bytes, or a multi-range header does
        // not match, so the whole object is returned with status 200.
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
            a.status = 206;
            a.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        a.headers.put("Accept-Ranges", "bytes");
        byte[] bytes = new byte[(int) Math.max(0, end - start + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(start);
            raf.readFully(bytes);
        }
        a.body = bytes;
        return a;
    }
}
