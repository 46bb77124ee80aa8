// Stand-in for the app's content service (content updates, content files and assets, topic
// changes, article bodies, app version, sign-in token check, image cookie, feedback, telemetry,
// notification registration, kill switch). One HTTP server on 127.0.0.1; every answer is computed
// at start-up or per request from the fixture corpus in stubs/server/corpus (see ContentBuilder).
package contentservice;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Routes ({appid} is any value; the content id comes from the envelope's environment "contentid"):
 * <pre>
 * POST /mobl-content/{appid}/4/updates        update check: full | incremental | none, force-full
 * POST /mobl-content/{appid}/4/content-sizes  sizes of the lite and full databases and of the bundles
 * POST /mobl-content/{appid}/4/topic-changes  changes, update types, ppc threshold
 * POST /mobl-content/{appid}/4/document       zlib HTML of the article "document-id"
 * GET  /miscellaneous/{appid}/1/latest-version/android
 * GET  /syvirex/{appid}/3/cldtoken            image cookie
 * POST /syvirex/{appid}/4/validate-login-token  refuses tokens no test registered
 * GET  /files/{cid}/{version}/...             databases, changes database, bundle zips (update "location"s)
 * GET  /assets/{cid}/{version}/{category}/{asset_id}  single assets (the databases' "asset-base")
 * POST /feedback, /telemetry, /mobl-notifications/1/{pkg}/notifications, /notifications/{appid}/1/register
 * GET  /miscellaneous/1/killswitch            404 unless a test set an answer
 * and the online services of OnlineServices (search, completions, bookmarks, history, network sign-in, ...).
 * </pre>
 * start(port) and stop() for tests, main(port [corpus]) to run it alone.
 */
public final class ContentServer {

    public static final int DEFAULT_PORT = 18765;

    private static final Pattern MOBL_CONTENT = Pattern.compile("^/mobl-content/[^/]+/4/(updates|content-sizes|topic-changes|document)$");
    private static final Pattern LATEST_VERSION = Pattern.compile("^/miscellaneous/[^/]+/1/latest-version/([^/]+)$");
    private static final Pattern SYVIREX = Pattern.compile("^/syvirex/[^/]+/(3/cldtoken|4/validate-login-token)$");
    private static final Pattern FILES = Pattern.compile("^/(files|assets)/.+");

    /** An account a test hands over for one login token. */
    public static final class Account {
        public String accountId;
        public String custId;
        public String groupId = "main";
        public String profileId = "pf1";
        public String interfaceId = "dmp";
        public String profNumber = "1";
        public String userId;
        /** Scopes of the access token; extra content ids are added as "search:<id>". */
        public List<String> scopes = new ArrayList<>();
        /** Extra content ids granted as "search:<id>" scopes. */
        public List<String> contentIds = new ArrayList<>();

        public Account(String accountId, String custId) {
            this.accountId = accountId;
            this.custId = custId;
            this.userId = accountId;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path workDir;
    private final JsonObject service;
    private final String defaultContentId;
    private final Map<String, ContentBuilder.Content> contents;
    private final Map<String, Integer> published = new ConcurrentHashMap<>();
    private final Map<String, ContentBuilder.Served> files = new ConcurrentHashMap<>();
    private final Map<String, Account> loginTokens = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> feedback = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> telemetry = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> notificationRegistrations = Collections.synchronizedList(new ArrayList<>());
    private final byte[] tokenKey = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private volatile JsonObject killSwitch;
    private volatile String fault;
    private volatile boolean refuseFeedback;
    private final OnlineServices online;

    private ContentServer(int port, Path corpus) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        workDir = Files.createTempDirectory("content-service");
        random.nextBytes(tokenKey);
        service = ContentBuilder.readJson(corpus.resolve("service.json")).getAsJsonObject();
        defaultContentId = service.get("default_content_id").getAsString();
        try {
            contents = new ContentBuilder(corpus, workDir, baseUrl, service.get("ppc_threshold_days").getAsInt()).buildAll();
        } catch (java.sql.SQLException e) {
            throw new IOException("Building the content from " + corpus + " failed", e);
        }
        for (ContentBuilder.Content content : contents.values()) {
            published.put(content.id, content.revisions.size());
            for (ContentBuilder.Revision r : content.revisions) {
                for (ContentBuilder.Served s : new ContentBuilder.Served[]{r.fullDb, r.liteDb, r.incremental, r.incrementalLite, r.changesDb}) {
                    if (s != null) {
                        files.put(s.path, s);
                    }
                }
                for (ContentBuilder.Served s : r.bundles.values()) {
                    files.put(s.path, s);
                }
                for (ContentBuilder.Served s : r.caches.values()) {
                    files.put(s.path, s);
                }
                for (ContentBuilder.Served s : r.assetFiles.values()) {
                    files.put(s.path, s);
                }
            }
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-service");
            thread.setDaemon(true);
            return thread;
        });
        online = new OnlineServices(this, corpus);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on 127.0.0.1:port (0 picks a free port) with the corpus found from the working directory. */
    public static ContentServer start(int port) throws IOException {
        return start(port, findCorpus());
    }

    public static ContentServer start(int port, Path corpus) throws IOException {
        return new ContentServer(port, corpus);
    }

    public static ContentServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (Stream<Path> paths = Files.walk(workDir)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException ignored) {
            // The temp folder is only a cache of what was built.
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Makes only the first `count` revisions of a content id public (all are, at start). */
    public void publish(String contentId, int count) {
        ContentBuilder.Content content = contents.get(contentId);
        published.put(contentId, Math.max(1, Math.min(count, content.revisions.size())));
    }

    public void registerLoginToken(String token, Account account) {
        loginTokens.put(token, account);
    }

    public void registerLoginToken(String token, String accountId, String custId) {
        registerLoginToken(token, new Account(accountId, custId));
    }

    /**
     * A fault of the update service for tests: "checksum" (update answers carry a wrong database
     * checksum), "missing" (the file routes answer 404), "failure" (update answers are success: false),
     * "migration" (an incremental answer names the whole new database, which no migration can apply),
     * "changes" (the topic changes request answers 503); null (the default) none.
     */
    public void setFault(String fault) {
        this.fault = fault;
    }

    /** The kill-switch answer; null (the default) answers 404. */
    public void setKillSwitchResponse(JsonObject response) {
        killSwitch = response;
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** While true, the online search and completions APIs answer 503 (the app then searches locally). */
    public void failOnlineSearch(boolean fail) {
        online.failSearch = fail;
    }

    /** While true, follows and unfollows answer 503 and change nothing. */
    public void failBookmarkChanges(boolean fail) {
        online.failBookmarkChanges = fail;
    }

    /** While true, feedback is refused (HTTP 503 with an error payload) and not kept. */
    public void refuseFeedback(boolean refuse) {
        refuseFeedback = refuse;
    }

    public List<JsonObject> feedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    public List<JsonObject> telemetry() {
        synchronized (telemetry) {
            return new ArrayList<>(telemetry);
        }
    }

    public List<JsonObject> notificationRegistrations() {
        synchronized (notificationRegistrations) {
            return new ArrayList<>(notificationRegistrations);
        }
    }

    /** The account the network sign-in answers for (the caller is "on the network"); null (the default) refuses. */
    public void registerNetworkAccount(Account account) {
        online.networkAccount = account;
    }

    /** Excludes the documents of a category (its identifier in categories.json) for a customer id or account "sub". */
    public void excludeCategory(String customer, String categoryIdentifier) {
        online.excludeCategory(customer, categoryIdentifier);
    }

    /** Sets the note of a topic, last updated now. */
    public void setTopicNote(String syvirexId, String text) {
        online.setTopicNote(syvirexId, text);
    }

    /** The analytics events received on /amplitude, each as sent. */
    public List<JsonObject> amplitudeEvents() {
        return online.amplitudeEvents();
    }

    /** The topic ids an account ("sub" of its access token) follows, newest first. */
    public List<String> bookmarks(String account) {
        return online.bookmarks(account);
    }

    /** The history of an account: syvirex ids, oldest view first. */
    public List<String> history(String account) {
        return online.history(account);
    }

    /** The syvirex ids each history upload of an account carried, in upload order. */
    public List<List<String>> historyUploads(String account) {
        return online.historyUploads(account);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ContentServer server = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
        System.out.println("Content service stand-in on " + server.baseUrl());
        for (ContentBuilder.Content c : server.contents.values()) {
            for (ContentBuilder.Revision r : c.revisions) {
                System.out.println("  " + c.id + " " + r.version + " db " + r.fullDb.bytes.length + " bytes");
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    private static Path findCorpus() throws IOException {
        String property = System.getProperty("dmp.corpus");
        if (property != null) {
            return Path.of(property);
        }
        for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            for (Path candidate : new Path[]{dir.resolve("stubs/server/corpus"), dir.resolve("corpus")}) {
                if (Files.isRegularFile(candidate.resolve("service.json"))) {
                    return candidate;
                }
            }
        }
        throw new IOException("No corpus found: set -Ddmp.corpus=<path to stubs/server/corpus>");
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + exchange.getRequestURI());
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher m;
            if (method.equals("GET") && FILES.matcher(path).matches()) {
                serveFile(exchange, path);
            } else if (method.equals("POST") && (m = MOBL_CONTENT.matcher(path)).matches()) {
                JsonObject payload = parseObject(body);
                switch (m.group(1)) {
                    case "updates" -> updates(exchange, payload);
                    case "content-sizes" -> contentSizes(exchange, payload);
                    case "topic-changes" -> topicChanges(exchange, payload);
                    default -> document(exchange, payload);
                }
            } else if (method.equals("GET") && LATEST_VERSION.matcher(path).matches()) {
                JsonObject answer = new JsonObject();
                answer.addProperty("latest_version", service.get("latest_app_version").getAsInt());
                sendJson(exchange, 200, answer);
            } else if ((m = SYVIREX.matcher(path)).matches()) {
                if (m.group(1).equals("3/cldtoken") && method.equals("GET")) {
                    cldtoken(exchange);
                } else if (method.equals("POST") && m.group(1).equals("4/validate-login-token")) {
                    validateLoginToken(exchange, parseObject(body));
                } else {
                    sendError(exchange, 405, "method-not-allowed", method + " " + path);
                }
            } else if (method.equals("POST") && (path.equals("/feedback") || path.startsWith("/feedback/")) && refuseFeedback) {
                sendError(exchange, 503, "service-unavailable", "Feedback cannot be taken now");
            } else if (method.equals("POST") && (path.equals("/feedback") || path.startsWith("/feedback/"))) {
                feedback.add(received(exchange, body));
                sendJson(exchange, 200, success(null));
            } else if (method.equals("POST") && (path.equals("/telemetry") || path.startsWith("/telemetry/"))) {
                telemetry.add(received(exchange, body));
                sendJson(exchange, 200, success(null));
            } else if (method.equals("POST") && (path.matches("^/notifications/[^/]+/1/register$") || path.matches("^/mobl-notifications/1/[^/]+/notifications$"))) {
                notificationRegistrations.add(received(exchange, body));
                sendJson(exchange, 200, success(null));
            } else if (method.equals("GET") && path.equals("/miscellaneous/1/killswitch")) {
                JsonObject answer = killSwitch;
                if (answer == null) {
                    sendError(exchange, 404, "not-found", "No kill switch is set");
                } else {
                    sendJson(exchange, 200, answer);
                }
            } else if (!online.handle(exchange, method, path, body)) {
                sendError(exchange, 404, "not-found", "No route for " + method + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, "internal-error", e.toString());
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        ContentBuilder.Served file = files.get(path);
        if (file == null || "missing".equals(fault)) {
            sendError(exchange, 404, "not-found", "No file " + path);
            return;
        }
        // Always the whole file with its exact length: the app accepts only 200 and divides by the length.
        exchange.getResponseHeaders().set("Content-Type", file.contentType);
        exchange.sendResponseHeaders(200, file.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file.bytes);
        }
    }

    /**
     * The update check. The envelope's environment names the content ("contentid"), the installed
     * database ("content-version", absent when none) and the storage option ("storage-option":
     * minimal gets the lite database, partial and complete the full one); the request may ask for a
     * full database ("force-full"). Answers "none" when the installed version is the latest,
     * "incremental" when it is the one before, otherwise "full".
     */
    private void updates(HttpExchange exchange, JsonObject payload) throws IOException {
        ContentBuilder.Content content = contentFor(exchange, payload);
        if (content == null) {
            return;
        }
        if ("failure".equals(fault)) {
            sendError(exchange, 200, "update-unavailable", "Updates are unavailable");
            return;
        }
        ContentBuilder.Revision latest = latest(content);
        JsonObject environment = object(payload, "environment");
        JsonObject request = object(payload, "request");
        String installed = string(environment, "content-version");
        String storageOption = string(environment, "storage-option");
        boolean installedLite = installed != null && installed.endsWith("-lite");
        boolean lite = storageOption == null || storageOption.equals("unknown") ? installedLite : storageOption.equals("minimal");
        boolean force = request.has("force-full") && request.get("force-full").getAsBoolean();

        String style;
        ContentBuilder.Served db;
        if (force || installed == null || installedLite != lite) {
            style = "full";
            db = lite ? latest.liteDb : latest.fullDb;
        } else if (installed.equals(latest.version + (lite ? "-lite" : ""))) {
            style = "none";
            db = lite ? latest.liteDb : latest.fullDb;
        } else if (latest.previous != null && installed.equals(latest.previous.version + (lite ? "-lite" : ""))) {
            style = "incremental";
            db = "migration".equals(fault) ? latest.fullDb : lite ? latest.incrementalLite : latest.incremental;
        } else {
            style = "full";
            db = lite ? latest.liteDb : latest.fullDb;
        }

        JsonObject response = new JsonObject();
        response.addProperty("contentid", content.id);
        response.addProperty("update-style", style);
        response.addProperty("version", latest.version + (lite ? "-lite" : ""));
        response.addProperty("size", db.bytes.length);
        response.addProperty("location", url(exchange, db));
        response.addProperty("checksum", "checksum".equals(fault) ? ContentBuilder.md5(new byte[0]) : db.md5);
        response.add("changes", asset(exchange, latest.changesDb));
        JsonObject assets = new JsonObject();
        for (String category : ContentBuilder.CATEGORIES) {
            assets.add(category, asset(exchange, latest.bundles.get(category)));
        }
        response.add("assets", assets);
        JsonObject caches = new JsonObject();
        for (Map.Entry<String, ContentBuilder.Served> cache : latest.caches.entrySet()) {
            caches.add(cache.getKey(), asset(exchange, cache.getValue()));
        }
        response.add("caches", caches);
        sendJson(exchange, 200, success(response));
    }

    private void contentSizes(HttpExchange exchange, JsonObject payload) throws IOException {
        ContentBuilder.Content content = contentFor(exchange, payload);
        if (content == null) {
            return;
        }
        ContentBuilder.Revision latest = latest(content);
        JsonObject databases = new JsonObject();
        databases.addProperty("lite", latest.liteDb.bytes.length);
        databases.addProperty("full", latest.fullDb.bytes.length);
        JsonObject assets = new JsonObject();
        for (String category : ContentBuilder.CATEGORIES) {
            assets.addProperty(category, latest.bundles.get(category).bytes.length);
        }
        JsonObject response = new JsonObject();
        response.add("databases", databases);
        response.add("assets", assets);
        sendJson(exchange, 200, success(response));
    }

    /**
     * The changes published so far. When the environment names the installed database, only the
     * changes of that build and later ones (the app re-inserts every change it is sent).
     */
    private void topicChanges(HttpExchange exchange, JsonObject payload) throws IOException {
        ContentBuilder.Content content = contentFor(exchange, payload);
        if (content == null) {
            return;
        }
        if ("changes".equals(fault)) {
            sendError(exchange, 503, "service-unavailable", "Changes are unavailable");
            return;
        }
        ContentBuilder.Revision latest = latest(content);
        String since = string(object(payload, "environment"), "content-version");
        JsonArray changes = new JsonArray();
        for (ContentBuilder.Change c : latest.changes) {
            if (since != null && c.version.compareTo(since.replace("-lite", "")) < 0) {
                continue;
            }
            JsonObject change = new JsonObject();
            change.addProperty("uid", c.uid);
            change.addProperty("date", c.date);
            change.addProperty("anchor", c.anchor);
            change.addProperty("description", c.description);
            change.addProperty("syvirex_id", c.syvirexId);
            change.addProperty("update_type", c.updateType);
            change.addProperty("update_priority", c.updatePriority);
            change.addProperty("version", c.version);
            changes.add(change);
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("ppc-threshold", service.get("ppc_threshold_days").getAsString());
        JsonObject updateTypes = new JsonObject();
        content.updateTypes.forEach(updateTypes::addProperty);
        JsonObject response = new JsonObject();
        response.add("metadata", metadata);
        response.add("update_types", updateTypes);
        response.add("changes", changes);
        sendJson(exchange, 200, success(response));
    }

    /** The zlib-compressed HTML of the article whose packed id the request carries. */
    private void document(HttpExchange exchange, JsonObject payload) throws IOException {
        ContentBuilder.Content content = contentFor(exchange, payload);
        if (content == null) {
            return;
        }
        JsonObject request = object(payload, "request");
        Integer packedId = request.has("document-id") ? request.get("document-id").getAsInt() : null;
        String html = packedId == null ? null : latest(content).articleHtml.get(packedId);
        if (html == null) {
            sendError(exchange, 404, "document-not-found", "No article " + packedId + " in " + content.id);
            return;
        }
        byte[] bytes = ContentBuilder.deflate(html);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void cldtoken(HttpExchange exchange) throws IOException {
        byte[] value = new byte[24];
        random.nextBytes(value);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(value);
        Instant expiration = Instant.now().plus(service.get("cldtoken_valid_minutes").getAsLong(), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
        JsonObject response = new JsonObject();
        response.addProperty("cldtoken", service.get("cldtoken_cookie_name").getAsString() + "=" + token);
        response.addProperty("domain", "127.0.0.1");
        response.addProperty("expiration", expiration.toString());
        sendJson(exchange, 200, success(response));
    }

    /** Accepts only tokens a test registered; answers with a signed access token for that account. */
    private void validateLoginToken(HttpExchange exchange, JsonObject payload) throws IOException {
        JsonObject request = object(payload, "request");
        String token = string(request, "token");
        String kind = string(request, "type");
        Account account = token == null ? null : loginTokens.get(token);
        if (account == null) {
            sendError(exchange, 401, "invalid-login-token", "The login token is not valid");
            return;
        }
        Instant expires = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(service.get("login_valid_days").getAsLong(), ChronoUnit.DAYS);
        JsonObject response = new JsonObject();
        response.addProperty("authen_expires_on", expires.toString());
        response.addProperty("alert_days", service.get("login_alert_days").getAsString());
        response.addProperty("account_id", account.accountId);
        response.addProperty("access_token", accessToken(account, kind == null ? "access-link" : kind, expires));
        sendJson(exchange, 200, success(response));
    }

    /** A signed access token for an account, in the form the app's DMPJWT reads. */
    String accessToken(Account account, String authMethod, Instant expires) {
        JsonObject profile = new JsonObject();
        profile.addProperty("custId", account.custId);
        profile.addProperty("groupId", account.groupId);
        profile.addProperty("profileId", account.profileId);
        profile.addProperty("interfaceId", account.interfaceId);
        profile.addProperty("profNumber", account.profNumber);
        JsonArray profiles = new JsonArray();
        profiles.add(profile);
        JsonObject tokenClaim = new JsonObject();
        tokenClaim.add("profiles", profiles);
        tokenClaim.addProperty("currentProfId", account.custId + "." + account.groupId + "." + account.profileId);
        tokenClaim.addProperty("currentProfNum", account.profNumber);
        tokenClaim.addProperty("authMethod", authMethod);
        JsonObject idClaim = new JsonObject();
        idClaim.addProperty("syvirex_pua_id", account.userId);
        List<String> scope = new ArrayList<>(account.scopes);
        for (String contentId : account.contentIds) {
            scope.add("search:" + contentId);
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", account.accountId);
        claims.addProperty("iat", Instant.now().getEpochSecond());
        claims.addProperty("exp", expires.getEpochSecond());
        claims.addProperty("scope", String.join(" ", scope));
        claims.add("https://dhgateway.com/token", tokenClaim);
        claims.add("https://dhgateway.com/idtoken", idClaim);
        return signedJwt(claims);
    }

    String signedJwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + body + "." + signature(header + "." + body);
    }

    private String signature(String signedPart) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(signedPart.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The claims of a token this service signed and that has not expired, else null. */
    JsonObject verifiedClaims(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean signed = MessageDigest.isEqual(signature(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                    parts[2].getBytes(StandardCharsets.UTF_8));
            return signed && claims.has("exp") && claims.get("exp").getAsLong() > Instant.now().getEpochSecond() ? claims : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    long loginValidDays() {
        return service.get("login_valid_days").getAsLong();
    }

    String defaultContentId() {
        return defaultContentId;
    }

    ContentBuilder.Content content(String contentId) {
        return contents.get(contentId);
    }

    List<ContentBuilder.Content> contents() {
        return new ArrayList<>(contents.values());
    }

    // ------------------------------------------------------------------------------------------

    ContentBuilder.Revision latest(ContentBuilder.Content content) {
        return content.revisions.get(published.get(content.id) - 1);
    }

    /** The content named by the environment's "contentid" (the default content when absent); unknown ids get an error. */
    private ContentBuilder.Content contentFor(HttpExchange exchange, JsonObject payload) throws IOException {
        String contentId = string(object(payload, "environment"), "contentid");
        if (contentId == null) {
            contentId = string(object(payload, "request"), "contentid");
        }
        if (contentId == null) {
            contentId = defaultContentId;
        }
        ContentBuilder.Content content = contents.get(contentId);
        if (content == null) {
            sendError(exchange, 404, "unknown-content", "No content " + contentId);
        }
        return content;
    }

    static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    static String string(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    static JsonObject parseObject(byte[] body) {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /**
     * What a feedback, telemetry or registration POST carried, kept for tests: the path, and the
     * JSON body, or for a multipart body its parts (name, file name, type, size, and JSON parts parsed).
     */
    private static JsonObject received(HttpExchange exchange, byte[] body) {
        JsonObject kept = new JsonObject();
        kept.addProperty("path", exchange.getRequestURI().toString());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        kept.addProperty("content-type", type == null ? "" : type);
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/") && boundary.find()) {
            JsonArray parts = new JsonArray();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String[] chunks = text.split("--" + Pattern.quote(boundary.group(1)));
            for (int i = 1; i < chunks.length; i++) {
                int split = chunks[i].indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = chunks[i].substring(0, split);
                String content = chunks[i].substring(split + 4).replaceFirst("\r\n$", "");
                JsonObject part = new JsonObject();
                Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher partType = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
                part.addProperty("name", name.find() ? name.group(1) : "");
                part.addProperty("filename", file.find() ? file.group(1) : "");
                part.addProperty("content-type", partType.find() ? partType.group(1) : "");
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                part.addProperty("size", bytes.length);
                if (part.get("content-type").getAsString().contains("json")) {
                    part.add("json", parseJson(new String(bytes, StandardCharsets.UTF_8)));
                }
                parts.add(part);
            }
            kept.add("parts", parts);
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            kept.addProperty("body", text);
            if (type != null && type.contains("json")) {
                kept.add("json", parseJson(text));
            }
        }
        return kept;
    }

    private static JsonElement parseJson(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return new JsonPrimitive(text);
        }
    }

    private static String url(HttpExchange exchange, ContentBuilder.Served file) {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + file.path;
    }

    private static JsonObject asset(HttpExchange exchange, ContentBuilder.Served file) {
        JsonObject asset = new JsonObject();
        asset.addProperty("checksum", file.md5);
        asset.addProperty("location", url(exchange, file));
        asset.addProperty("size", file.bytes.length);
        return asset;
    }

    static JsonObject success(JsonObject response) {
        JsonObject payload = new JsonObject();
        payload.addProperty("success", true);
        if (response != null) {
            payload.add("response", response);
        }
        return payload;
    }

    static void sendError(HttpExchange exchange, int status, String type, String description) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("description", description);
        error.addProperty("details", description);
        JsonObject payload = new JsonObject();
        payload.addProperty("success", false);
        payload.add("error", error);
        sendJson(exchange, status, payload);
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement payload) throws IOException {
        byte[] bytes = new GsonBuilder().disableHtmlEscaping().create().toJson(payload).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
