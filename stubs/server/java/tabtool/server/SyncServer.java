/*
 * Stand-in for the app's sync server (the real one cannot be had). A small HTTPS server that speaks
 * the protocol of notes/start-sync.md §5: /api/auth and /api/list, and under each package's
 * sync_url get_types, project_files/<project>, upload_asset_file, download_asset_file_raw and
 * report. Users, packages and projects come from stubs/server/seed.json, each package's
 * configuration from its own data file there; project data and asset files are kept in memory
 * for as long as it runs.
 */
package tabtool.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {

    private static final String DIR = "stubs/server/";

    /* Keys the client reads with getString when it inserts an entity; a missing one is sent as "" */
    private static final Map<String, String[]> KEYS = Map.of(
            "file", new String[] { "folder", "type" },
            "folder", new String[] { "project", "type", "identifier", "parent" },
            "relation", new String[] { "relation", "uuid", "uuid_super" },
            "attribute", new String[] { "attribute_instance", "file", "attribute", "value" },
            "notification", new String[] { "title", "text", "read", "action" },
            "asset.note", new String[] { "file", "name", "description", "structure_id" },
            "asset.signature", new String[] { "file", "signee", "filetype", "svg_path" },
            "asset.pin", new String[] { "file", "name", "description", "asset_id" });
    private static final String[] ASSET_KEYS = { "file", "name", "filetype", "description" };

    /* Asset kinds that come with a file */
    private static final List<String> FILE_ASSETS = List.of("asset.picture", "asset.document", "asset.report",
            "asset.audio", "asset.video", "asset.signature");

    private static SyncServer sServer;

    private final HttpsServer mHttp;
    private final Map<String, JsonObject> mUsers = new HashMap<>();
    private final Map<String, JsonObject> mSessions = new HashMap<>();
    private final Map<String, JsonObject> mPackages = new HashMap<>();
    private final Map<String, JsonObject> mConfigs = new HashMap<>();
    private final Map<String, String> mPatterns = new HashMap<>();
    private final Map<String, JsonObject> mAttributes = new HashMap<>();
    private final Map<String, Map<String, Entity>> mData = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private long mStamp = now();

    /* One stored entity with the server stamps of its creation, last change and deletion (0 = none) */
    private static class Entity {
        String type;
        JsonObject data = new JsonObject();
        long added, changed, deleted;
    }

    /** Starts the server alone, on the port given as argument (default 8443). */
    public static void main(String[] args) throws Exception {
        System.out.println("Sync server running at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8443));
    }

    /** Starts a fresh server (port 0 = a free port) and returns its base URL, "https://localhost:<port>". */
    public static String start(int port) throws Exception {
        sServer = new SyncServer(port);
        return "https://localhost:" + sServer.mHttp.getAddress().getPort();
    }

    public static void stop() {
        sServer.mHttp.stop(0);
        sServer = null;
    }

    private SyncServer(int port) throws Exception {
        JsonObject seed = read("seed.json");
        for (JsonElement user : seed.getAsJsonArray("users")) {
            mUsers.put(str(user.getAsJsonObject(), "email"), user.getAsJsonObject());
        }
        for (JsonElement element : seed.getAsJsonArray("packages")) {
            JsonObject pkg = element.getAsJsonObject();
            JsonObject config = read(str(pkg, "config"));
            // The ctag changes whenever the data file does
            config.addProperty("ctag", Integer.toHexString(config.toString().hashCode()));
            mPackages.put(str(pkg, "id"), pkg);
            mConfigs.put(str(pkg, "id"), config);
            List<JsonObject> types = new ArrayList<>();
            types.add(config.getAsJsonObject("project"));
            if (config.has("types")) {
                for (JsonElement type : config.getAsJsonArray("types")) {
                    types.add(type.getAsJsonObject());
                }
            }
            for (JsonObject type : types) {
                mPatterns.put(str(type, "id"), str(type, "pattern"));
                for (JsonElement group : type.getAsJsonArray("attributegroups")) {
                    for (JsonElement attribute : group.getAsJsonObject().getAsJsonArray("attributes")) {
                        mAttributes.put(str(attribute.getAsJsonObject(), "id"), attribute.getAsJsonObject());
                    }
                }
            }
            for (JsonElement project : pkg.getAsJsonArray("projects")) {
                seedProject(config.getAsJsonObject("project"), project.getAsJsonObject());
            }
        }

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Without an executor the requests are handled one after the other on the dispatcher thread
        mHttp = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttp.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    /**
     * The project's own attributes exist from the start: one instance per single-value group, its
     * atoms filled from "values" or the attribute's default. A "notification" becomes a notification
     * entity that opens the project.
     */
    private void seedProject(JsonObject projectType, JsonObject project) {
        String projectId = str(project, "id");
        Map<String, Entity> data = new LinkedHashMap<>();
        mData.put(projectId, data);
        JsonObject values = project.has("values") ? project.getAsJsonObject("values") : new JsonObject();
        for (JsonElement element : projectType.getAsJsonArray("attributegroups")) {
            JsonObject group = element.getAsJsonObject();
            if (str(group, "multi_value").equals("true")) {
                continue;
            }
            String instance = UUID.randomUUID().toString();
            for (JsonElement attribute : group.getAsJsonArray("attributes")) {
                String attributeId = str(attribute.getAsJsonObject(), "id");
                JsonObject atom = new JsonObject();
                atom.addProperty("id", UUID.randomUUID().toString());
                atom.addProperty("attribute", attributeId);
                atom.addProperty("attribute_instance", instance);
                atom.addProperty("file", projectId);
                atom.addProperty("value", values.has(attributeId) ? str(values, attributeId) : defaultValue(attribute.getAsJsonObject()));
                put(data, "attribute", atom, mStamp);
            }
        }
        if (project.has("notification")) {
            JsonObject notification = project.getAsJsonObject("notification").deepCopy();
            JsonObject action = new JsonObject();
            action.addProperty("type", "show_file");
            action.addProperty("file_id", projectId);
            notification.addProperty("id", UUID.randomUUID().toString());
            notification.addProperty("read", "false");
            notification.add("action", action);
            put(data, "notification", notification, mStamp);
        }
    }

    /* Same rule as the client's for new files: an empty default becomes a value of the attribute's type */
    private String defaultValue(JsonObject attribute) {
        String value = str(attribute, "default_value");
        if (!value.equals("")) {
            return value;
        }
        switch (str(attribute, "type")) {
            case "status":
                return "0";
            case "date":
            case "datetime":
            case "deadline":
                return String.valueOf(now());
            case "time":
            case "duration":
                return "0";
            case "boolean":
                return "false";
            default:
                return "";
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] request = exchange.getRequestBody().readAllBytes();
            JsonObject body = request.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();

            if (path.equals("/api/auth")) {
                auth(exchange, body);
                return;
            }

            String token = exchange.getRequestHeaders().getFirst("X-Session-Token");
            JsonObject user = mSessions.get(token != null ? token : str(body, "session_token"));
            if (user == null) {
                send(exchange, 403, answer("logon_failed", "Die Sitzung ist abgelaufen, bitte erneut anmelden."));
                return;
            }
            if (path.equals("/api/list")) {
                send(exchange, 200, list(user, exchange.getRequestHeaders().getFirst("Host")));
                return;
            }

            // /pkg/<package>/<call>[/<project>]
            String[] parts = path.split("/");
            if (parts.length < 4 || !parts[1].equals("pkg") || !user.getAsJsonArray("packages").contains(new JsonPrimitive(parts[2]))) {
                send(exchange, 404, answer("not_found", "Unbekanntes Paket."));
                return;
            }
            String packageId = parts[2];
            switch (parts[3]) {
                case "get_types":
                    JsonObject config = mConfigs.get(packageId);
                    if (str(config, "ctag").equals(exchange.getRequestHeaders().getFirst("X-CONFIG-CTAG"))) {
                        JsonObject unchanged = new JsonObject();
                        unchanged.add("ctag", config.get("ctag"));
                        send(exchange, 200, unchanged);
                    } else {
                        send(exchange, 200, config);
                    }
                    break;
                case "project_files":
                    String projectId = parts.length > 4 ? parts[4] : "";
                    if (!projectIds(packageId).contains(projectId)) {
                        send(exchange, 404, answer("not_found", "Unbekanntes Projekt."));
                    } else {
                        send(exchange, 200, projectFiles(projectId, body));
                    }
                    break;
                case "upload_asset_file":
                    byte[] content = Base64.getMimeDecoder().decode(str(body, "file_content"));
                    if (content.length == 0) {
                        send(exchange, 400, answer("upload_failed", "Die Datei ist leer."));
                    } else {
                        mFiles.put(str(body, "asset_uuid"), content);
                        send(exchange, 200, answer("upload_ok", ""));
                    }
                    break;
                case "download_asset_file_raw":
                    byte[] file = mFiles.get(str(body, "asset_uuid"));
                    if (file == null) {
                        send(exchange, 404, answer("not_found", "Die Datei liegt nicht vor."));
                    } else {
                        send(exchange, 200, file, "application/octet-stream");
                    }
                    break;
                case "report":
                    report(exchange, packageId, str(body, "file_uuid"));
                    break;
                default:
                    send(exchange, 404, answer("not_found", "Unbekannte Anfrage."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, answer("error", e.toString()));
        }
    }

    private void auth(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject user = mUsers.get(str(body, "email"));
        if (user == null || !str(user, "password").equals(str(body, "password"))) {
            send(exchange, 403, answer("logon_failed", "E-Mail-Adresse oder Passwort ist falsch."));
        } else if (user.has("twofactor") && !str(user, "twofactor").equals(str(body, "twofactor"))) {
            if (str(body, "action").equals("twofactor")) {
                send(exchange, 403, answer("logon_failed", "Der Code ist falsch."));
            } else {
                send(exchange, 403, answer("logon_twofactor_required", "Bitte den Code der Zwei-Faktor-Anmeldung eingeben."));
            }
        } else {
            String token = UUID.randomUUID().toString();
            mSessions.put(token, user);
            JsonObject result = new JsonObject();
            result.addProperty("user_id", str(user, "id"));
            result.addProperty("session_token", token);
            send(exchange, 200, result);
        }
    }

    private JsonObject list(JsonObject user, String host) {
        JsonArray packages = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("packages")) {
            JsonObject pkg = mPackages.get(id.getAsString());
            JsonArray projects = new JsonArray();
            for (String projectId : projectIds(id.getAsString())) {
                JsonObject project = new JsonObject();
                project.addProperty("id", projectId);
                project.addProperty("name", evalPattern(mPatterns.get(str(mConfigs.get(id.getAsString()).getAsJsonObject("project"), "id")), projectId, projectId));
                project.addProperty("user_contact_id", str(user, "id"));
                projects.add(project);
            }
            JsonObject entry = new JsonObject();
            entry.add("id", id);
            entry.add("name", pkg.get("name"));
            entry.addProperty("sync_url", "https://" + host + "/pkg/" + id.getAsString() + "/");
            entry.add("projects", projects);
            packages.add(entry);
        }
        JsonObject result = new JsonObject();
        result.add("packages", packages);
        return result;
    }

    /**
     * Hands out what changed since the client's server_last_synchronized, then stores what the client
     * sent under a new stamp, which goes back as server_last_synchronized. The client's own changes
     * carry that stamp and so never come back to it.
     */
    private JsonObject projectFiles(String projectId, JsonObject body) {
        Map<String, Entity> data = mData.get(projectId);
        long since = body.has("server_last_synchronized") ? body.get("server_last_synchronized").getAsLong() : 0;
        long stamp = nextStamp();

        JsonArray added = new JsonArray();
        JsonArray changed = new JsonArray();
        JsonArray deleted = new JsonArray();
        JsonArray missing = new JsonArray();
        for (Map.Entry<String, Entity> entry : data.entrySet()) {
            Entity entity = entry.getValue();
            if (entity.deleted > 0) {
                if (entity.added <= since && entity.deleted > since) {
                    JsonObject id = new JsonObject();
                    id.addProperty("id", entry.getKey());
                    deleted.add(wrap(entity.type, id));
                }
                continue;
            }
            if (entity.added > since) {
                added.add(wrap(entity.type, output(projectId, entity)));
            } else if (entity.changed > since) {
                changed.add(wrap(entity.type, output(projectId, entity)));
            }
            // Ask for files that never arrived; the client sends them again if it has them
            if (FILE_ASSETS.contains(entity.type) && !mFiles.containsKey(entry.getKey())) {
                JsonObject asset = new JsonObject();
                asset.addProperty("id", entry.getKey());
                asset.add("file", entity.data.get("file"));
                missing.add(wrap(entity.type, asset));
            }
        }

        for (String list : new String[] { "added_entities", "changed_entities" }) {
            for (JsonElement element : body.getAsJsonArray(list)) {
                String type = str(element.getAsJsonObject(), "type");
                // The project entity only tells its type, which the server already knows
                if (!type.equals("project")) {
                    put(data, type, element.getAsJsonObject().getAsJsonObject("entity"), stamp);
                }
            }
        }
        for (JsonElement element : body.getAsJsonArray("deleted_entities")) {
            Entity entity = data.get(str(element.getAsJsonObject().getAsJsonObject("entity"), "id"));
            if (entity != null && entity.deleted == 0) {
                entity.deleted = stamp;
            }
        }

        JsonObject result = new JsonObject();
        result.addProperty("action", "sync_ok");
        result.addProperty("server_last_synchronized", stamp);
        result.add("added_entities", added);
        result.add("changed_entities", changed);
        result.add("deleted_entities", deleted);
        result.add("missing_entities", missing);
        return result;
    }

    /* Stores a new entity or merges the fields into the stored one (a changed file comes without its folder) */
    private void put(Map<String, Entity> data, String type, JsonObject fields, long stamp) {
        String id = str(fields, "id");
        Entity entity = data.get(id);
        if (entity == null) {
            entity = new Entity();
            entity.type = type;
            entity.added = stamp;
            data.put(id, entity);
            entity.data.addProperty("created_at", now());
            entity.data.addProperty("changed_at", now());
        } else if (entity.deleted > 0) {
            return;
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            entity.data.add(field.getKey(), field.getValue());
        }
        entity.changed = stamp;
    }

    /* The entity as the client reads it: a file gets its name from its type's pattern and its status */
    private JsonObject output(String projectId, Entity entity) {
        JsonObject data = entity.data.deepCopy();
        for (String key : KEYS.getOrDefault(entity.type, ASSET_KEYS)) {
            if (!data.has(key)) {
                data.addProperty(key, "");
            }
        }
        if (entity.type.equals("file")) {
            String id = str(data, "id");
            data.addProperty("project", projectId);
            data.addProperty("identifier", evalPattern(mPatterns.getOrDefault(str(data, "type"), ""), projectId, id));
            data.addProperty("status", "0");
            for (Map.Entry<String, String> value : values(projectId, id).entrySet()) {
                if (str(mAttributes.getOrDefault(value.getKey(), new JsonObject()), "type").equals("status")) {
                    data.addProperty("status", value.getValue());
                }
            }
        }
        return data;
    }

    /* Attribute values of one entity (file or project), by attribute id */
    private Map<String, String> values(String projectId, String entityId) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Entity entity : mData.get(projectId).values()) {
            if (entity.deleted == 0 && entity.type.equals("attribute") && str(entity.data, "file").equals(entityId)) {
                values.put(str(entity.data, "attribute"), str(entity.data, "value"));
            }
        }
        return values;
    }

    /* "[attributeId]" placeholders replaced by the entity's values, as the client names files */
    private String evalPattern(String pattern, String projectId, String entityId) {
        Map<String, String> values = values(projectId, entityId);
        Matcher matcher = Pattern.compile("\\[([a-zA-Z0-9-]*)\\]").matcher(pattern);
        StringBuffer name = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(name, Matcher.quoteReplacement(values.getOrDefault(matcher.group(1), "")));
        }
        matcher.appendTail(name);
        return name.toString().trim();
    }

    /**
     * Builds a PDF for the file or project with its attribute values and adds it as an asset.report
     * of that entity, so the next project sync hands it out and download_asset_file_raw serves it.
     */
    private void report(HttpExchange exchange, String packageId, String entityId) throws IOException {
        for (String projectId : projectIds(packageId)) {
            Entity file = mData.get(projectId).get(entityId);
            String name;
            if (projectId.equals(entityId)) {
                name = evalPattern(mPatterns.get(str(mConfigs.get(packageId).getAsJsonObject("project"), "id")), projectId, projectId);
            } else if (file != null && file.type.equals("file") && file.deleted == 0) {
                name = evalPattern(mPatterns.getOrDefault(str(file.data, "type"), ""), projectId, entityId);
            } else {
                continue;
            }
            String date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
            List<String> lines = new ArrayList<>();
            lines.add("Bericht: " + name);
            lines.add("Erstellt am " + date);
            lines.add("");
            for (Map.Entry<String, String> value : values(projectId, entityId).entrySet()) {
                lines.add(str(mAttributes.getOrDefault(value.getKey(), new JsonObject()), "name") + ": " + value.getValue());
            }
            String id = UUID.randomUUID().toString();
            mFiles.put(id, pdf(lines));

            JsonObject report = new JsonObject();
            report.addProperty("id", id);
            report.addProperty("file", entityId);
            report.addProperty("name", "Bericht " + date);
            report.addProperty("description", name);
            report.addProperty("filetype", "pdf");
            report.addProperty("structure_id", "");
            put(mData.get(projectId), "asset.report", report, nextStamp());

            JsonObject result = answer("report_ok", "");
            result.addProperty("asset_uuid", id);
            send(exchange, 200, result);
            return;
        }
        send(exchange, 404, answer("not_found", "Unbekannte Akte."));
    }

    /* A one-page PDF with the lines in Helvetica */
    private static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 16 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
        // Latin-1 keeps one byte per character, so the string offsets are the byte offsets
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private List<String> projectIds(String packageId) {
        List<String> ids = new ArrayList<>();
        for (JsonElement project : mPackages.get(packageId).getAsJsonArray("projects")) {
            ids.add(str(project.getAsJsonObject(), "id"));
        }
        return ids;
    }

    /* Every change gets a stamp in seconds that is later than all before it */
    private long nextStamp() {
        mStamp = Math.max(now(), mStamp + 1);
        return mStamp;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static JsonObject read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DIR + name)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /* A member as text: strings as they are, objects and arrays as their JSON text, missing as "" */
    private static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static JsonObject wrap(String type, JsonObject entity) {
        JsonObject result = new JsonObject();
        result.addProperty("type", type);
        result.add("entity", entity);
        return result;
    }

    private static JsonObject answer(String action, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("action", action);
        result.addProperty("message", message);
        return result;
    }

    /* JSON with every non-ASCII character escaped, so the client reads it whatever its charset */
    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        StringBuilder text = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            text.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        send(exchange, status, text.toString().getBytes(StandardCharsets.US_ASCII), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
