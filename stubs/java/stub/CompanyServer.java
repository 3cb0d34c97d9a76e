/*
 * Loads the data file into one JSON tree, records the highest client id so that addNew_Client can
 * number the next client, and gives each client a moms array if it lacks one, before starting an
 * HTTPS listener on the loopback address only. The request path, without its leading slash, picks
 * a branch in answer. handle turns a Refusal into its status and an error object, any other
 * runtime failure into 400, and a normal result into 200 JSON. The three write endpoints share
 * update, and every change stays in memory without being written back to the file.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the company server, which can't be had here. A small HTTPS server on this machine
 * that keeps the registered users, the remark and status options, the clients (each in one status
 * list, with its MOM entries) and the users' call records in memory, loaded from a JSON data file,
 * and answers the endpoints the app calls with the parameters and keys its callers use. sendOtp
 * stands in for the SMS gateway: it prints the code on the console.
 * Usage: CompanyServer PORT DATA_FILE [KEY_STORE]  (key store made by the build, password changeit)
 */
public class CompanyServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // Form parameters of updateAllData and addNew_Client, and the client keys they set.
    private static final Map<String, String> FORM = new LinkedHashMap<>();
    // Parameters of updateClientDetails, and the client keys they set.
    private static final Map<String, String> PART = new LinkedHashMap<>();
    private static final Set<String> TRACE_FIELDS = Set.of("mobile", "company_name", "contact_person");

    static {
        for (String key : new String[]{"company_name", "contact_person", "mobile2", "email2", "state", "city",
                "pincode", "website", "whatsapp", "department", "designation", "reff", "keyword"}) {
            FORM.put(key, key);
        }
        FORM.put("mobile1", "mobile");
        FORM.put("email1", "email");
        FORM.put("others", "other");
        FORM.put("lead_date", "leadDate");
        FORM.put("followup_date", "followUpDate");
        FORM.put("selectedRemark", "remark");
        PART.put("remark", "remark");
        PART.put("lead_date", "leadDate");
        PART.put("follow_up_date", "followUpDate");
    }

    private final JsonObject data;
    private final Map<String, String> otps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private int nextId;

    public CompanyServer(int port, Path dataFile, Path keyStore) throws Exception {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement client : data.getAsJsonArray("clients")) {
            nextId = Math.max(nextId, client.getAsJsonObject().get("id").getAsInt());
            if (!client.getAsJsonObject().has("moms")) client.getAsJsonObject().add("moms", new JsonArray());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Path keyStore = Paths.get(args.length > 2 ? args[2] : "target/stub-keystore.p12");
        CompanyServer server = new CompanyServer(Integer.parseInt(args[0]), Paths.get(args[1]), keyStore);
        System.out.println("Company server stand-in on https://localhost:" + server.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            body = answer(exchange.getRequestURI().getPath().substring(1), exchange).toString();
        } catch (Refusal refusal) {
            status = refusal.status;
            body = "{\"error\":\"" + refusal.getMessage() + "\"}";
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String endpoint, HttpExchange exchange) throws java.io.IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        switch (endpoint) {
            case "verifyUser":
            case "sendOtp": {
                String mobile = jsonBody(exchange).get("mobile").getAsString();
                if (user(mobile) == null) return outcome(false, "This mobile number is not registered");
                if (endpoint.equals("verifyUser")) return outcome(true, "User verified");
                String code = String.format("%06d", random.nextInt(1_000_000));
                otps.put(mobile, code);
                System.out.println("OTP for " + mobile + ": " + code);
                return outcome(true, "OTP sent");
            }
            case "verifyOtp": {
                JsonObject request = jsonBody(exchange);
                String mobile = request.get("mobile").getAsString();
                if (!request.get("otp").getAsString().equals(otps.get(mobile))) return outcome(false, "Wrong OTP");
                otps.remove(mobile);
                return outcome(true, "OTP verified");
            }
            case "getStatusData": {
                String table = require(q, "status");
                checkTable(table);
                JsonArray rows = new JsonArray();
                for (JsonElement client : data.getAsJsonArray("clients")) {
                    if (client.getAsJsonObject().get("table").getAsString().equals(table)) rows.add(client);
                }
                return rows;
            }
            case "getClientPartDetails": {
                JsonObject client = client(require(q, "client_id"), require(q, "status_name")).deepCopy();
                client.addProperty("status", statusOf(client.get("table").getAsString()));
                client.add("all_remark", options("remarks", "remark"));
                client.add("all_status", options("statuses", "stat"));
                return array(client);
            }
            case "updateClientDetails": {
                JsonObject client = client(require(q, "client_id"), require(q, "previousStatus"));
                update(client, q, PART, require(q, "status"), q.get("mom_data"));
                return outcome(true, "Client updated");
            }
            case "updateAllData": {
                JsonObject client = client(require(q, "client_id"), require(q, "previousStatus"));
                update(client, q, FORM, require(q, "selectedStatus"), q.get("momText"));
                return outcome(true, "Client updated");
            }
            case "addNew_Client": {
                JsonObject client = new JsonObject();
                client.addProperty("id", String.valueOf(nextId + 1));
                client.add("moms", new JsonArray());
                update(client, q, FORM, require(q, "selectedStatus"), q.get("momText"));
                nextId++;
                data.getAsJsonArray("clients").add(client);
                return outcome(true, "Client added");
            }
            case "custom_apis": {
                if (!"true".equals(q.get("fetch_statusAremark"))) throw new Refusal(400, "nothing asked");
                JsonObject lists = new JsonObject();
                lists.add("remarkAll", options("remarks", "remark"));
                lists.add("statusAll", options("statuses", "stat"));
                return array(lists);
            }
            case "fetch_mom_sec":
                return client(require(q, "client_id"), null).getAsJsonArray("moms");
            case "fetch_user_report":
                return report(require(q, "timefilter"), require(q, "registeredNumber"));
            case "trace_contact": {
                String field = require(q, "trace_by");
                if (!TRACE_FIELDS.contains(field)) throw new Refusal(400, "unknown trace_by");
                String value = require(q, "trace_value").toLowerCase();
                JsonArray rows = new JsonArray();
                for (JsonElement client : data.getAsJsonArray("clients")) {
                    JsonElement fieldValue = client.getAsJsonObject().get(field);
                    if (fieldValue != null && fieldValue.getAsString().toLowerCase().contains(value)) rows.add(client);
                }
                return rows;
            }
            default:
                throw new Refusal(404, "no such endpoint");
        }
    }

    /** Sets the mapped fields that the request carries, moves the client to the status's list and adds a MOM entry. */
    private void update(JsonObject client, Map<String, String> q, Map<String, String> fields, String status, String mom) {
        String table = "add" + status + "_Status";
        checkTable(table);
        fields.forEach((param, key) -> {
            if (q.containsKey(param)) client.addProperty(key, q.get(param));
        });
        client.addProperty("table", table);
        if (mom != null && !mom.isEmpty()) {
            JsonObject user = user(q.get("registered_number"));
            JsonArray moms = client.getAsJsonArray("moms");
            JsonObject entry = new JsonObject();
            entry.addProperty("id", String.valueOf(moms.size() + 1));
            entry.addProperty("by_name", user != null ? user.get("name").getAsString() : q.get("registered_number"));
            entry.addProperty("to_name", client.get("contact_person").getAsString());
            entry.addProperty("para", mom);
            entry.addProperty("created_at", LocalDateTime.now().format(CREATED));
            moms.add(entry);
        }
    }

    /** The eight counts of the number's calls within the period, or an empty array for a number without calls. */
    private JsonArray report(String period, String registeredNumber) {
        LocalDate today = LocalDate.now();
        LocalDate from;
        LocalDate until = today.plusDays(1);
        switch (period) {
            case "Today": from = today; break;
            case "Yesterday": from = today.minusDays(1); until = today; break;
            case "This Week": from = today.with(DayOfWeek.MONDAY); break;
            case "This Month": from = today.withDayOfMonth(1); break;
            default: throw new Refusal(400, "unknown timefilter");
        }
        JsonArray calls = data.getAsJsonObject("calls").getAsJsonArray(registeredNumber);
        if (calls == null) return new JsonArray();
        int total = 0, seconds = 0, connected = 0;
        Map<String, Integer> byType = new HashMap<>();
        Set<String> numbers = new HashSet<>();
        for (JsonElement element : calls) {
            JsonObject call = element.getAsJsonObject();
            LocalDate day = LocalDateTime.parse(call.get("time").getAsString()).toLocalDate();
            if (day.isBefore(from) || !day.isBefore(until)) continue;
            int duration = call.get("duration").getAsInt();
            total++;
            seconds += duration;
            if (duration > 0) connected++;
            numbers.add(call.get("number").getAsString());
            byType.merge(call.get("type").getAsString(), 1, Integer::sum);
        }
        JsonObject counts = new JsonObject();
        counts.addProperty("total_calls", total);
        counts.addProperty("call_duration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        counts.addProperty("unique_clients", numbers.size());
        counts.addProperty("connected_calls", connected);
        for (String type : new String[]{"incoming", "outgoing", "missed", "rejected"}) {
            counts.addProperty(type, byType.getOrDefault(type, 0));
        }
        return array(counts);
    }

    /** The client with that id; when table is given, only if it sits in that status list. */
    private JsonObject client(String id, String table) {
        for (JsonElement element : data.getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            if (client.get("id").getAsString().equals(id)
                    && (table == null || client.get("table").getAsString().equals(table))) {
                return client;
            }
        }
        throw new Refusal(404, "no such client");
    }

    private JsonObject user(String mobile) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("mobile").getAsString().equals(mobile)) return user.getAsJsonObject();
        }
        return null;
    }

    private void checkTable(String table) {
        if (!data.getAsJsonArray("statuses").contains(new JsonPrimitive(statusOf(table)))) {
            throw new Refusal(400, "unknown status list");
        }
    }

    private static String statusOf(String table) {
        return table.replaceFirst("^add", "").replaceFirst("_Status$", "");
    }

    /** The named option list as [{key: option}, ...]. */
    private JsonArray options(String list, String key) {
        JsonArray rows = new JsonArray();
        for (JsonElement option : data.getAsJsonArray(list)) {
            JsonObject row = new JsonObject();
            row.add(key, option);
            rows.add(row);
        }
        return rows;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject outcome(boolean success, String message) {
        JsonObject outcome = new JsonObject();
        outcome.addProperty("success", success);
        outcome.addProperty("message", message);
        return outcome;
    }

    private static JsonObject jsonBody(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String require(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) throw new Refusal(400, "missing " + name);
        return value;
    }

    /** A request the server turns down with an HTTP status. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
