// Stands in for the survey API server that api.IxtarelApi talks to: a small working replacement on a loopback port.
package surveyapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves every IxtarelApi route from a JSON data file (credentials, users, providers, surveys per
 * provider, offers, clicks, claims). Posted claims and profiles are kept in memory. Credentials come
 * from the query string or, for form posts, the form fields. The profile form is served at
 * "profile" and the external IP at "ip", both under {@link #baseUrl()}.
 */
public class SurveyApiServer {
    public static final String DEFAULT_DATA = "stubs/surveyapi/survey-data.json";
    private static final Gson GSON = new Gson();
    private final JsonObject data;
    private final JsonArray claims;
    private final Map<String, Map<String, String>> profiles = new HashMap<>();
    private HttpServer server;

    public SurveyApiServer() throws IOException {
        this(DEFAULT_DATA);
    }

    public SurveyApiServer(String dataPath) throws IOException {
        data = GSON.fromJson(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8), JsonObject.class);
        claims = data.getAsJsonArray("claims");
    }

    /** Starts on the loopback port given (0: a free one). */
    public SurveyApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port [data file]]; prints the base URL. */
    public static void main(String[] args) throws IOException {
        SurveyApiServer api = new SurveyApiServer(args.length > 1 ? args[1] : DEFAULT_DATA)
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(api.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(body));
        }
        if (!data.get("api_key").getAsString().equals(params.get("api_key"))
                || !data.get("api_secret").getAsString().equals(params.get("api_secret"))) {
            send(ex, 401, error("invalid api_key or api_secret"));
            return;
        }
        String subId = params.getOrDefault("sub_id", "");
        switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
            case "GET /surveys/users":
                JsonArray users = select(data.getAsJsonArray("users"), "sub_id", subId);
                if (users.size() == 0) {
                    send(ex, 404, error("unknown sub_id"));
                    return;
                }
                JsonObject user = users.get(0).getAsJsonObject().deepCopy();
                user.add("profile", GSON.toJsonTree(profiles.get(subId)));
                send(ex, 200, user);
                return;
            case "GET /claims/credited":
            case "GET /claims/pending":
                String status = ex.getRequestURI().getPath().substring("/claims/".length());
                send(ex, 200, select(select(claims, "sub_id", subId), "status", status));
                return;
            case "GET /claims/clicks":
                send(ex, 200, select(data.getAsJsonArray("clicks"), "sub_id", subId));
                return;
            case "GET /surveys/prv/list":
                send(ex, 200, data.get("providers"));
                return;
            case "GET /surveys/prv":
                JsonArray surveys = data.getAsJsonObject("surveys").getAsJsonArray(String.valueOf(params.get("provider_key")));
                if (surveys == null) {
                    send(ex, 404, error("unknown provider_key"));
                    return;
                }
                JsonArray answer = new JsonArray();
                for (JsonElement survey : surveys) {
                    JsonObject copy = survey.getAsJsonObject().deepCopy();
                    copy.addProperty("offer_url", copy.get("offer_url").getAsString().replace("{sub_id}", subId));
                    answer.add(copy);
                }
                send(ex, 200, answer);
                return;
            case "GET /offers":
                JsonArray offers = data.getAsJsonArray("offers");
                for (String filter : new String[]{"category", "device", "og"}) {
                    offers = select(offers, filter, params.get(filter));
                }
                send(ex, 200, offers);
                return;
            case "POST /claims":
                JsonObject claim = body.isEmpty() ? new JsonObject() : GSON.fromJson(body, JsonObject.class);
                claim.addProperty("id", claims.size() + 1);
                claim.addProperty("sub_id", subId);
                claim.addProperty("status", "pending");
                claims.add(claim);
                send(ex, 200, claim);
                return;
            case "GET /ip":
                JsonObject ip = new JsonObject();
                ip.addProperty("ip", ex.getRemoteAddress().getAddress().getHostAddress());
                send(ex, 200, ip);
                return;
            case "POST /profile":
                if (subId.isEmpty()) {
                    send(ex, 400, error("missing sub_id"));
                    return;
                }
                params.keySet().removeAll(List.of("api_key", "api_secret", "sub_id"));
                profiles.put(subId, params);
                reply(ex, 200, "text/plain", "OK");
                return;
            default:
                send(ex, 404, error("no such route"));
        }
    }

    /** The elements whose field equals value; all of them when value is null or an element lacks the field. */
    private static JsonArray select(JsonArray items, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            JsonElement got = item.getAsJsonObject().get(field);
            if (value == null || got == null || got.getAsString().equals(value)) {
                out.add(item);
            }
        }
        return out;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        reply(ex, code, "application/json", GSON.toJson(json));
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
