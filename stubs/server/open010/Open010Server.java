package open010;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Stand-in for the Open010 server (the maker's JSON backend, which can't be had): a small
 * in-memory server on the JDK's HttpServer, seeded from stubs/server/seed.json, answering the
 * paths of Open010Service with the shapes the app parses.
 */
public class Open010Server {

    static final String SEED = "stubs/server/seed.json";
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor;
    private final String url;
    private final Map<String, JsonObject> jurisdictions = new LinkedHashMap<>();
    private final Map<String, StoredRequest> requests = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, Map<String, String>> profiles = new HashMap<>();
    private final Set<String> blockedUsers = new HashSet<>();
    private Map<String, String> lastLogin;
    private boolean outOfService;
    private int lastNumber = 1000;

    /** A request with what the server keeps beside its JSON: owner, who did what, comments. */
    static class StoredRequest {
        JsonObject json;
        String owner;
        final Set<String> followers = new HashSet<>();
        final Set<String> supporters = new HashSet<>();
        final Set<String> complainers = new HashSet<>();
        final List<JsonObject> comments = new ArrayList<>();
    }

    public static void main(String[] args) throws IOException {
        Open010Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8010);
        System.out.println("Open010 stand-in server at " + server.getUrl());
    }

    public static Open010Server start(int port) throws IOException {
        return new Open010Server(port);
    }

    private Open010Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        url = "http://localhost:" + http.getAddress().getPort();
        String seedText = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        JsonObject seed = JsonParser.parseString(seedText.replace("{server}", url)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> file : seed.getAsJsonObject("files").entrySet()) {
            files.put(file.getKey(), Base64.getDecoder().decode(file.getValue().getAsString()));
        }
        for (JsonElement user : seed.getAsJsonArray("blocked_users")) {
            blockedUsers.add(user.getAsString());
        }
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("jurisdictions").entrySet()) {
            JsonObject jurisdiction = entry.getValue().getAsJsonObject();
            jurisdictions.put(entry.getKey(), jurisdiction);
            for (JsonElement element : jurisdiction.remove("requests").getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                StoredRequest request = new StoredRequest();
                if (json.has("comments")) {
                    for (JsonElement comment : json.remove("comments").getAsJsonArray()) {
                        request.comments.add(comment.getAsJsonObject());
                    }
                }
                json.addProperty("jurisdiction_id", entry.getKey());
                json.add("status", statusNode(jurisdiction, json.get("status").getAsString()));
                request.json = json;
                requests.put(json.get("token").getAsString(), request);
                lastNumber = Math.max(lastNumber, json.get("service_request_id").getAsInt());
            }
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "open010");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The form fields of the last Google login. */
    public synchronized Map<String, String> getLastLogin() {
        return lastLogin;
    }

    /** The access token of a user, made as a Google login would make it. */
    public synchronized String accessTokenFor(String userId) {
        return users.computeIfAbsent(userId, id -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(token, id);
            return token;
        });
    }

    /** A copy of a stored request (answers under attributes, media_url, medias, device fields). */
    public synchronized JsonObject getRequest(String token) {
        StoredRequest request = requests.get(token);
        return request == null ? null : view(request, null);
    }

    /** The stored comments of a request. */
    public synchronized List<JsonObject> getComments(String token) {
        return new ArrayList<>(requests.get(token).comments);
    }

    /** The bytes the server serves at one of its own file URLs. */
    public synchronized byte[] getFile(String fileUrl) {
        return files.get(fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
    }

    /** While out of service every call answers 503 with the error object the app parses. */
    public synchronized void setOutOfService(boolean outOfService) {
        this.outOfService = outOfService;
    }

    /** One exchange: method, path segments, query and form fields, and the caller's user. */
    private static class Call {
        HttpExchange exchange;
        String method;
        String[] path;
        Map<String, List<String>> query;
        Map<String, List<String>> form = new LinkedHashMap<>();
        byte[] body;
        String user;

        String param(String name) {
            List<String> values = query.containsKey(name) ? query.get(name) : form.get(name);
            return values == null ? null : values.get(0);
        }

        boolean is(String method, String... path) {
            if (!this.method.equals(method) || this.path.length != path.length) return false;
            for (int i = 0; i < path.length; i++) {
                if (!path[i].equals("*") && !path[i].equals(this.path[i])) return false;
            }
            return true;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Call c = new Call();
            c.exchange = exchange;
            c.method = exchange.getRequestMethod();
            c.path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            c.query = decodeForm(exchange.getRequestURI().getRawQuery());
            c.body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                c.form = decodeForm(new String(c.body, StandardCharsets.UTF_8));
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("Bearer ")) {
                c.user = accessTokens.get(authorization.substring(7));
            }
            if (outOfService && !c.is("GET", "files", "*")) {
                fault(c, 503, "The server is out of service");
            } else {
                route(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void route(Call c) throws IOException {
        if (c.is("GET", "jurisdictions", "*")) {
            JsonObject jurisdiction = jurisdictions.get(c.path[1]);
            if (jurisdiction == null) fault(c, 404, "Unknown jurisdiction " + c.path[1]);
            else send(c, 200, jurisdiction.get("details"));
        } else if (c.is("GET", "services")) {
            services(c, jurisdiction(c, "jurisdiction_ids"));
        } else if (c.is("GET", "services", "*")) {
            serviceMetadata(c, jurisdiction(c, "jurisdiction_id"), c.path[1]);
        } else if (c.is("GET", "requests")) {
            listRequests(c, jurisdiction(c, "jurisdiction_ids"));
        } else if (c.is("POST", "requests")) {
            createRequest(c, jurisdiction(c, "jurisdiction_ids"));
        } else if (c.is("GET", "requests", "*")) {
            StoredRequest request = requests.get(c.path[1]);
            if (request == null) errors(c, 404, "request_not_found", "No request with token " + c.path[1]);
            else send(c, 200, view(request, c.user));
        } else if (c.is("POST", "requests", "*", "reiterations")) {
            supportOrComplain(c, "supporting");
        } else if (c.is("POST", "requests", "*", "complaints")) {
            supportOrComplain(c, "complaining");
        } else if (c.is("GET", "me", "requests") || c.is("GET", "me", "follows")) {
            myRequests(c, c.path[1].equals("follows"));
        } else if (c.is("POST", "following")) {
            follow(c);
        } else if (c.is("GET", "requests_comments") || c.is("POST", "requests_comments")) {
            comments(c);
        } else if (c.is("POST", "requests_medias")) {
            media(c);
        } else if (c.is("GET", "news_categories")) {
            newsCategories(c, jurisdiction(c, "jurisdiction_id"));
        } else if (c.is("GET", "rss", "*")) {
            rss(c, c.path[1]);
        } else if (c.is("GET", "alert_categories")) {
            alertCategories(c, jurisdiction(c, "jurisdiction_id"));
        } else if (c.is("GET", "alerts")) {
            JsonObject jurisdiction = jurisdiction(c, "jurisdiction_id");
            if (jurisdiction != null) send(c, 200, jurisdiction.get("alerts"));
        } else if (c.is("POST", "login", "google")) {
            loginGoogle(c);
        } else if (c.is("GET", "files", "*")) {
            String name = c.path[1];
            if (!files.containsKey(name)) fault(c, 404, "No file " + name);
            else sendBytes(c, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", files.get(name));
        } else {
            fault(c, 501, "Not implemented: " + c.method + " " + c.exchange.getRequestURI().getPath());
        }
    }

    /** The jurisdiction named by the query parameter, or null after a 404 answer. */
    private JsonObject jurisdiction(Call c, String parameter) throws IOException {
        String id = c.param(parameter);
        JsonObject jurisdiction = id == null ? null : jurisdictions.get(id);
        if (jurisdiction == null) fault(c, 404, "Unknown jurisdiction " + id);
        return jurisdiction;
    }

    // Services

    private void services(Call c, JsonObject jurisdiction) throws IOException {
        if (jurisdiction == null) return;
        JsonArray services = jurisdiction.getAsJsonArray("services");
        JsonArray answer = new JsonArray();
        if (c.param("lat") == null) {
            for (JsonElement service : services) answer.add(serviceView(service.getAsJsonObject()));
        } else if (inPerimeter(jurisdiction, Double.parseDouble(c.param("lat")), Double.parseDouble(c.param("long")))) {
            String typologies = c.param("typology_ids");
            Set<String> ids = new HashSet<>();
            for (JsonElement element : services) {
                JsonObject service = element.getAsJsonObject();
                if (typologies == null || typologies.isEmpty()
                        || ("," + typologies + ",").contains("," + service.getAsJsonObject("typology").get("id").getAsString() + ",")) {
                    ids.add(service.get("id").getAsString());
                    ids.add(service.get("group").getAsString());
                }
            }
            for (JsonElement service : services) {
                if (ids.contains(service.getAsJsonObject().get("id").getAsString())) answer.add(serviceView(service.getAsJsonObject()));
            }
        }
        send(c, 200, answer);
    }

    private JsonObject serviceView(JsonObject service) {
        JsonObject view = service.deepCopy();
        view.addProperty("metadata", view.has("attributes"));
        view.remove("attributes");
        return view;
    }

    private void serviceMetadata(Call c, JsonObject jurisdiction, String serviceId) throws IOException {
        if (jurisdiction == null) return;
        JsonObject service = service(jurisdiction, serviceId);
        if (service == null) {
            errors(c, 404, "service_not_found", "No service " + serviceId);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", serviceId);
        JsonArray attributes = new JsonArray();
        int sequence = 0;
        for (JsonElement element : attributes(service)) {
            JsonObject attribute = element.getAsJsonObject().deepCopy();
            attribute.addProperty("service_metadata_code", serviceId + "_" + attribute.get("code").getAsString());
            attribute.addProperty("sequence", ++sequence);
            attributes.add(attribute);
        }
        answer.add("attributes", attributes);
        send(c, 200, answer);
    }

    private static JsonArray attributes(JsonObject service) {
        return service.has("attributes") ? service.getAsJsonArray("attributes") : new JsonArray();
    }

    private static JsonObject service(JsonObject jurisdiction, String serviceId) {
        for (JsonElement service : jurisdiction.getAsJsonArray("services")) {
            if (service.getAsJsonObject().get("id").getAsString().equals(serviceId)) return service.getAsJsonObject();
        }
        return null;
    }

    /** Ray casting over the jurisdiction's perimeter. */
    private static boolean inPerimeter(JsonObject jurisdiction, double lat, double lng) {
        JsonArray perimeter = jurisdiction.getAsJsonObject("details").getAsJsonArray("geo_perimeter");
        boolean inside = false;
        for (int i = 0, j = perimeter.size() - 1; i < perimeter.size(); j = i++) {
            JsonObject a = perimeter.get(i).getAsJsonObject(), b = perimeter.get(j).getAsJsonObject();
            double latA = a.get("lat").getAsDouble(), lngA = a.get("long").getAsDouble();
            double latB = b.get("lat").getAsDouble(), lngB = b.get("long").getAsDouble();
            if ((latA > lat) != (latB > lat) && lng < (lngB - lngA) * (lat - latA) / (latB - latA) + lngA) {
                inside = !inside;
            }
        }
        return inside;
    }

    // Requests

    private static JsonObject statusNode(JsonObject jurisdiction, String nodeId) {
        for (JsonElement element : jurisdiction.getAsJsonObject("details").getAsJsonArray("typology_nodes")) {
            JsonObject node = element.getAsJsonObject();
            if (node.get("id").getAsString().equals(nodeId)) {
                JsonObject status = new JsonObject();
                status.addProperty("id", nodeId);
                status.addProperty("typologyNodeId", nodeId);
                status.add("visibleName", node.get("visibleName"));
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown typology node " + nodeId);
    }

    /** The request as the given user (null: nobody signed in) sees it, with its media list (empty without photos). */
    private JsonObject view(StoredRequest request, String user) {
        JsonObject view = request.json.deepCopy();
        if (!view.has("medias")) view.add("medias", new JsonArray());
        String who = user != null ? user : "";
        view.addProperty("supporting", request.supporters.contains(who));
        view.addProperty("complaining", request.complainers.contains(who));
        view.addProperty("comments_count", request.comments.size());
        JsonObject following = new JsonObject();
        boolean isFollowing = request.followers.contains(who);
        following.addProperty("isFollowing", isFollowing);
        JsonObject channels = new JsonObject();
        channels.addProperty("email", isFollowing);
        channels.addProperty("push", isFollowing);
        following.add("channels", channels);
        view.add("following", following);
        return view;
    }

    private void listRequests(Call c, JsonObject jurisdiction) throws IOException {
        if (jurisdiction == null) return;
        String jurisdictionId = jurisdiction.getAsJsonObject("details").get("jurisdiction_id").getAsString();
        List<StoredRequest> list = new ArrayList<>();
        for (StoredRequest request : requests.values()) {
            if (request.json.get("public").getAsBoolean() && request.json.get("jurisdiction_id").getAsString().equals(jurisdictionId)) {
                list.add(request);
            }
        }
        if (c.param("lat") != null) {
            double lat = Double.parseDouble(c.param("lat")), lng = Double.parseDouble(c.param("long"));
            list.sort(Comparator.comparingDouble(r -> distance(r.json, lat, lng)));
        } else {
            list.sort(Comparator.comparing((StoredRequest r) -> date(r.json.get("requested_datetime").getAsString())).reversed());
        }
        int limit = c.param("limit") != null ? Integer.parseInt(c.param("limit")) : 50;
        int page = c.param("page") != null ? Integer.parseInt(c.param("page")) : 1;
        JsonArray answer = new JsonArray();
        for (int i = (page - 1) * limit; i >= 0 && i < Math.min(list.size(), page * limit); i++) {
            answer.add(view(list.get(i), c.user));
        }
        putHeaderAsSpelled(c.exchange.getResponseHeaders(), "X-Last-Page", String.valueOf(Math.max(1, (list.size() + limit - 1) / limit)));
        send(c, 200, answer);
    }

    private static double distance(JsonObject request, double lat, double lng) {
        double dLat = request.get("lat").getAsDouble() - lat;
        double dLng = (request.get("long").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLng * dLng;
    }

    private void createRequest(Call c, JsonObject jurisdiction) throws IOException {
        if (jurisdiction == null) return;
        JsonObject details = jurisdiction.getAsJsonObject("details");
        if (c.user == null && details.get("only_registered_users").getAsBoolean()) {
            errors(c, 401, "invalid_token", "Sign in to send a request");
            return;
        }
        JsonObject service = service(jurisdiction, c.param("service_id") == null ? "" : c.param("service_id"));
        String description = c.param("description");
        if (service == null || description == null || description.isEmpty() || c.param("lat") == null || c.param("long") == null) {
            errors(c, 400, "invalid_request", "service_id, description, lat and long are required");
            return;
        }
        double lat = Double.parseDouble(c.param("lat")), lng = Double.parseDouble(c.param("long"));
        if (!inPerimeter(jurisdiction, lat, lng)) {
            errors(c, 400, "out_of_bounds", "The place is outside the jurisdiction");
            return;
        }
        JsonObject answers = new JsonObject();
        for (JsonElement element : attributes(service)) {
            JsonObject attribute = element.getAsJsonObject();
            String code = attribute.get("code").getAsString();
            List<String> values = attribute.get("datatype").getAsString().equals("multivaluelist")
                    ? c.form.get("attribute[" + code + "][]") : c.form.get("attribute[" + code + "]");
            if (values == null && attribute.get("required").getAsBoolean()) {
                errors(c, 400, "missing_attribute", attribute.get("description").getAsString() + " is required");
                return;
            }
            if (values != null) {
                answers.add(code, attribute.get("datatype").getAsString().equals("multivaluelist") ? gson.toJsonTree(values) : gson.toJsonTree(values.get(0)));
            }
        }
        String typologyId = service.getAsJsonObject("typology").get("id").getAsString();
        String firstNode = null;
        for (JsonElement node : details.getAsJsonArray("typology_nodes")) {
            if (firstNode == null && node.getAsJsonObject().getAsJsonObject("typology").get("id").getAsString().equals(typologyId)) {
                firstNode = node.getAsJsonObject().get("id").getAsString();
            }
        }
        String now = format(new Date());
        JsonObject json = new JsonObject();
        json.addProperty("token", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        json.addProperty("service_request_id", String.valueOf(++lastNumber));
        json.addProperty("jurisdiction_id", details.get("jurisdiction_id").getAsString());
        json.addProperty("service_id", service.get("id").getAsString());
        json.addProperty("description", description);
        json.addProperty("address", c.param("address_string"));
        json.addProperty("lat", lat);
        json.addProperty("long", lng);
        json.addProperty("public", "true".equals(c.param("public")) && service.get("public_requests").getAsBoolean());
        json.add("status", statusNode(jurisdiction, firstNode));
        json.addProperty("requested_datetime", now);
        json.addProperty("updated_datetime", now);
        json.addProperty("supporting_count", 0);
        json.addProperty("complaining_count", 0);
        json.addProperty("following_count", 0);
        json.add("attributes", answers);
        json.add("medias", new JsonArray());
        json.addProperty("device_id", c.param("device_id"));
        json.addProperty("device_type", c.param("device_type"));
        json.addProperty("app_key", c.param("app_key"));
        StoredRequest request = new StoredRequest();
        request.json = json;
        request.owner = c.user;
        requests.put(json.get("token").getAsString(), request);
        JsonArray answer = new JsonArray();
        answer.add(view(request, c.user));
        send(c, 200, answer);
    }

    private void myRequests(Call c, boolean follows) throws IOException {
        if (c.user == null) {
            errors(c, 401, "invalid_token", "Sign in to see your requests");
            return;
        }
        JsonArray answer = new JsonArray();
        for (StoredRequest request : requests.values()) {
            if (follows ? request.followers.contains(c.user) : c.user.equals(request.owner)) answer.add(view(request, c.user));
        }
        send(c, 200, answer);
    }

    private void follow(Call c) throws IOException {
        StoredRequest request = null;
        for (StoredRequest candidate : requests.values()) {
            if (candidate.json.get("service_request_id").getAsString().equals(c.param("service_request_id"))) request = candidate;
        }
        if (c.user == null) {
            errors(c, 401, "invalid_token", "Sign in to follow a request");
        } else if (request == null) {
            errors(c, 404, "request_not_found", "No request " + c.param("service_request_id"));
        } else {
            int count = request.json.get("following_count").getAsInt();
            if (request.followers.remove(c.user)) {
                request.json.addProperty("following_count", count - 1);
            } else {
                request.followers.add(c.user);
                request.json.addProperty("following_count", count + 1);
            }
            send(c, 200, view(request, c.user));
        }
    }

    /** A reiteration (support) or complaint: once per user, or once for everybody not signed in. */
    private void supportOrComplain(Call c, String what) throws IOException {
        StoredRequest request = requests.get(c.path[1]);
        if (request == null) {
            errors(c, 404, "request_not_found", "No request with token " + c.path[1]);
            return;
        }
        if (!(what.equals("supporting") ? request.supporters : request.complainers).add(c.user != null ? c.user : "")) {
            errors(c, 409, "already_" + what, "Already done for this request");
            return;
        }
        request.json.addProperty(what + "_count", request.json.get(what + "_count").getAsInt() + 1);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", UUID.randomUUID().toString());
        answer.addProperty("datetime", format(new Date()));
        answer.add("request", view(request, c.user));
        send(c, 200, answer);
    }

    private void comments(Call c) throws IOException {
        StoredRequest request = c.param("token") == null ? null : requests.get(c.param("token"));
        if (request == null) {
            errors(c, 404, "request_not_found", "No request with token " + c.param("token"));
        } else if (c.method.equals("GET")) {
            send(c, 200, gson.toJsonTree(request.comments));
        } else {
            JsonObject comment = new JsonObject();
            comment.addProperty("comment_code", "c-" + (++lastNumber));
            comment.addProperty("description", c.param("description"));
            comment.addProperty("created_datetime", format(new Date()));
            if (c.user != null) {
                Map<String, String> login = profiles.getOrDefault(c.user, new HashMap<>());
                JsonObject user = new JsonObject();
                user.addProperty("avatar", login.getOrDefault("avatar", ""));
                user.addProperty("nickname", login.getOrDefault("username", c.user));
                user.addProperty("visible_name", (login.getOrDefault("first_name", "") + " " + login.getOrDefault("last_name", "")).trim());
                comment.add("user", user);
            }
            request.comments.add(comment);
            request.json.addProperty("updated_datetime", comment.get("created_datetime").getAsString());
            send(c, 200, comment);
        }
    }

    /** The multipart upload of a request's photo: stores the file and serves it under /files/. */
    private void media(Call c) throws IOException {
        String contentType = c.exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> partTypes = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            String content = part.substring(headersEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            partTypes.put(name, headers.replaceAll("(?si).*content-type:\\s*([^\\r\\n]*).*", "$1"));
        }
        StoredRequest request = parts.containsKey("token") ? requests.get(new String(parts.get("token"), StandardCharsets.UTF_8)) : null;
        if (request == null || !parts.containsKey("media")) {
            errors(c, 400, "invalid_media", "A media file and the token of a known request are required");
            return;
        }
        String code = "m-" + (++lastNumber);
        String name = code + (partTypes.get("media").contains("png") ? ".png" : ".jpg");
        files.put(name, parts.get("media"));
        JsonObject media = new JsonObject();
        media.addProperty("media_code", code);
        media.addProperty("type", parts.containsKey("type") ? new String(parts.get("type"), StandardCharsets.UTF_8) : partTypes.get("media"));
        media.addProperty("media_url", url + "/files/" + name);
        media.addProperty("created_at", format(new Date()));
        if (!request.json.has("medias")) request.json.add("medias", new JsonArray());
        request.json.getAsJsonArray("medias").add(media);
        request.json.addProperty("media_url", media.get("media_url").getAsString());
        send(c, 200, media);
    }

    // News and alerts

    private void newsCategories(Call c, JsonObject jurisdiction) throws IOException {
        if (jurisdiction == null) return;
        JsonArray answer = jurisdiction.getAsJsonArray("news_categories").deepCopy();
        for (JsonElement category : answer) {
            for (JsonElement source : category.getAsJsonObject().getAsJsonArray("sources")) {
                source.getAsJsonObject().remove("items");
            }
        }
        send(c, 200, answer);
    }

    /** An RSS 2.0 feed of one news source's items. */
    private void rss(Call c, String sourceId) throws IOException {
        JsonObject source = null;
        for (JsonObject jurisdiction : jurisdictions.values()) {
            for (JsonElement category : jurisdiction.getAsJsonArray("news_categories")) {
                for (JsonElement candidate : category.getAsJsonObject().getAsJsonArray("sources")) {
                    if (candidate.getAsJsonObject().get("id").getAsString().equals(sourceId)) source = candidate.getAsJsonObject();
                }
            }
        }
        if (source == null) {
            fault(c, 404, "No news source " + sourceId);
            return;
        }
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>\n");
        xml.append("<title>").append(escape(source.get("name").getAsString())).append("</title><link>")
                .append(escape(url + "/rss/" + sourceId)).append("</link>\n");
        for (JsonElement element : source.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            String image = item.get("image").getAsString();
            xml.append("<item><title>").append(escape(item.get("title").getAsString())).append("</title>")
                    .append("<link>").append(escape(item.get("link").getAsString())).append("</link>");
            if (item.has("author")) xml.append("<author>").append(escape(item.get("author").getAsString())).append("</author>");
            if (item.has("creator")) xml.append("<dc:creator>").append(escape(item.get("creator").getAsString())).append("</dc:creator>");
            xml.append("<description>").append(escape("<p><img src=\"" + image + "\"/></p><p>" + item.get("description").getAsString() + "</p>"))
                    .append("</description><pubDate>").append(rfc822.format(date(item.get("pub_date").getAsString()))).append("</pubDate>")
                    .append("<enclosure url=\"").append(escape(image)).append("\" length=\"").append(getFile(image).length)
                    .append("\" type=\"image/png\"/></item>\n");
        }
        xml.append("</channel></rss>\n");
        sendBytes(c, 200, "application/rss+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** In the hierarchy format one root whose children are the categories, else the list itself. */
    private void alertCategories(Call c, JsonObject jurisdiction) throws IOException {
        if (jurisdiction == null) return;
        JsonArray categories = jurisdiction.getAsJsonArray("alert_categories");
        if ("hierarchy".equals(c.param("format"))) {
            JsonObject root = new JsonObject();
            root.addProperty("id", "0");
            root.add("name", jurisdiction.getAsJsonObject("details").get("name"));
            root.add("children", categories);
            send(c, 200, root);
        } else {
            send(c, 200, categories);
        }
    }

    // Login

    private static String loginUser(Map<String, String> form) {
        return form.containsKey("user_id") ? form.get("user_id") : form.get("username");
    }

    private void loginGoogle(Call c) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> field : c.form.entrySet()) form.put(field.getKey(), field.getValue().get(0));
        String googleToken = form.get("google_token");
        if (googleToken == null || googleToken.isEmpty() || googleToken.equals("invalid") || loginUser(form) == null) {
            errors(c, 400, "invalid_grant", "invalid_grant: the google_token was not accepted");
            return;
        }
        if (blockedUsers.contains(form.get("username"))) {
            errors(c, 403, "invalid_grant", "invalid_grant: this account may not sign in");
            return;
        }
        lastLogin = form;
        profiles.put(loginUser(form), form);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessTokenFor(loginUser(form)));
        send(c, 200, answer);
    }

    // Plumbing

    /** An error as the app reads it on 4xx: an array of error objects. */
    private void errors(Call c, int status, String error, String description) throws IOException {
        JsonObject object = new JsonObject();
        object.addProperty("error", error);
        object.addProperty("description", description);
        JsonArray array = new JsonArray();
        array.add(object);
        send(c, status, array);
    }

    /** An error as the app reads it on 501 and above: one object whose error is the numeric code. */
    private void fault(Call c, int status, String description) throws IOException {
        JsonObject object = new JsonObject();
        object.addProperty("error", String.valueOf(status));
        object.addProperty("description", description);
        send(c, status, object);
    }

    private void send(Call c, int status, JsonElement json) throws IOException {
        sendBytes(c, status, "application/json; charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(Call c, int status, String contentType, byte[] bytes) throws IOException {
        c.exchange.getResponseHeaders().set("Content-Type", contentType);
        c.exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = c.exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Headers.set would send the name as "X-last-page", but the app reads the header map of the
     * JDK's HttpURLConnection, whose keys are case-sensitive, under "X-Last-Page". So the name goes
     * into the Headers' own map as it is, through sun.misc.Unsafe (the field is not open to
     * reflection).
     */
    @SuppressWarnings("unchecked")
    private static void putHeaderAsSpelled(Headers headers, String name, String value) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
            Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
            map.put(name, Collections.singletonList(value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<String>> decodeForm(String text) throws IOException {
        Map<String, List<String>> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            fields.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
