// Stand-in for the app's online services beside content delivery: search and completions (both
// the DHA and the other flavour's forms), bookmarks and history kept per account, category
// exclusions, custom documents (custom skills), topic notes, CME credits and pages, the network
// sign-in, the AI widget and its token, the drug interaction checker, help and share pages, and
// analytics events. Answers are computed per request from the content ContentBuilder made and from
// corpus/online.json (with corpus/pages/ and corpus/custom/).
package contentservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Routes (accounts are the "sub" of the bearer JWT, read without checking its signature: tests make
 * the tokens; the content searched is the default content plus the token's "search:&lt;id&gt;" scopes):
 * <pre>
 * POST /medsapi/1/search           DHA search: {query, fields, sort (relevancy|title|categoryPath), aggregations, filters}; ?page=n
 * GET  /medsapi/1/search           other flavour: ?term [&amp;types=image] [&amp;id] [&amp;offset]
 * GET  /medsapi/1/completions      ?query (DHA: items by suggestionType) or ?term&amp;domains (topics, terms)
 * GET  /medsapi/1/trusted-app-token  ?tokenConsumer&amp;expirationInSeconds: {token} for the AI widget
 * GET|POST|DELETE /bookmarks       [{an}] newest first; {topicId, selectedOption}; {topicId}
 * POST /history, GET /history?limit=n   DHA {items} or other flavour [..] form (the form last uploaded)
 * GET  /category-exclusions        {items:[{article:{id}}]}: documents of the categories excluded for the customer
 * GET  /custom-documents[/{id}]    {items:[{id,title,status,links,lastUpdate}]}; {id,title,text}
 * GET  /topic-notes/{id}           {items:[{article:{id},lastUpdate:{timestamp},text}]}, 304 with If-Modified-Since
 * GET  /cme/credits, GET|POST /cme/claim, GET /cme/about
 * GET  /network/1/login            {access_token} for the account a test registered, else 401
 * GET  /widget/?jws=..[&amp;q=..], GET /widget/mmx/{docId}
 * GET  /tools/drug-interactions[?drug=..], /help/, /topics/{id};  POST /amplitude (kept)
 * </pre>
 */
final class OnlineServices {

    private static final String TOKEN_CLAIM = "https://dhgateway.com/token";

    private final ContentServer server;
    private final Path corpus;
    private final JsonObject online;
    volatile ContentServer.Account networkAccount;
    volatile boolean failSearch;
    volatile boolean failBookmarkChanges;
    /** Account to followed topics ({an, selectedOption}), newest first. */
    private final Map<String, List<JsonObject>> bookmarks = new ConcurrentHashMap<>();
    /** Account to (upper-case syvirex id to {id, contentId, title, time}), in upload order. */
    private final Map<String, Map<String, JsonObject>> history = new ConcurrentHashMap<>();
    private final Map<String, String> historyForms = new ConcurrentHashMap<>();
    /** Account to the syvirex ids of each history upload it made, in upload order. */
    private final Map<String, List<List<String>>> historyUploads = new ConcurrentHashMap<>();
    private final Map<String, Double> claimedCredits = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> exclusions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> topicNotes = new ConcurrentHashMap<>();
    private final List<JsonObject> amplitudeEvents = Collections.synchronizedList(new ArrayList<>());

    OnlineServices(ContentServer server, Path corpus) throws IOException {
        this.server = server;
        this.corpus = corpus;
        online = ContentBuilder.readJson(corpus.resolve("online.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : online.getAsJsonObject("category_exclusions").entrySet()) {
            for (JsonElement identifier : e.getValue().getAsJsonArray()) {
                excludeCategory(e.getKey(), identifier.getAsString());
            }
        }
        for (Map.Entry<String, JsonElement> e : online.getAsJsonObject("topic_notes").entrySet()) {
            topicNotes.put(e.getKey().toUpperCase(), e.getValue().getAsJsonObject());
        }
    }

    void excludeCategory(String customer, String categoryIdentifier) {
        exclusions.computeIfAbsent(customer, k -> ConcurrentHashMap.newKeySet()).add(categoryIdentifier);
    }

    void setTopicNote(String syvirexId, String text) {
        JsonObject note = new JsonObject();
        note.addProperty("last_update", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        note.addProperty("text", text);
        topicNotes.put(syvirexId.toUpperCase(), note);
    }

    List<JsonObject> amplitudeEvents() {
        synchronized (amplitudeEvents) {
            return new ArrayList<>(amplitudeEvents);
        }
    }

    List<String> bookmarks(String account) {
        List<String> ids = new ArrayList<>();
        for (JsonObject b : bookmarks.getOrDefault(account, List.of())) {
            ids.add(b.get("an").getAsString());
        }
        return ids;
    }

    List<List<String>> historyUploads(String account) {
        return new ArrayList<>(historyUploads.getOrDefault(account, List.of()));
    }

    List<String> history(String account) {
        List<String> ids = new ArrayList<>();
        for (JsonObject h : sortedHistory(account)) {
            ids.add(h.get("id").getAsString());
        }
        return ids;
    }

    /** Answers the request if one of these routes takes it; false leaves it to the caller (404). */
    boolean handle(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        Map<String, List<String>> query = query(exchange);
        JsonObject claims = bearerClaims(exchange);
        boolean get = method.equals("GET");
        if (failSearch && (path.equals("/medsapi/1/search") || path.equals("/medsapi/1/completions"))) {
            ContentServer.sendError(exchange, 503, "service-unavailable", "Search is unavailable");
        } else if (failBookmarkChanges && path.equals("/bookmarks") && !get) {
            ContentServer.sendError(exchange, 503, "service-unavailable", "Bookmarks cannot be changed now");
        } else if (path.equals("/medsapi/1/search") && (get || method.equals("POST"))) {
            if (authorized(exchange, claims)) {
                if (get) {
                    dmpSearch(exchange, claims, query);
                } else {
                    dhaSearch(exchange, claims, query, ContentServer.parseObject(body));
                }
            }
        } else if (path.equals("/medsapi/1/completions") && get) {
            if (authorized(exchange, claims)) {
                completions(exchange, claims, query);
            }
        } else if (path.equals("/medsapi/1/trusted-app-token") && get) {
            if (authorized(exchange, claims)) {
                JsonObject token = new JsonObject();
                long seconds = Long.parseLong(first(query, "expirationInSeconds", "3600"));
                token.addProperty("sub", claims.get("sub").getAsString());
                token.addProperty("aud", first(query, "tokenConsumer", ""));
                token.addProperty("iat", Instant.now().getEpochSecond());
                token.addProperty("exp", Instant.now().getEpochSecond() + seconds);
                token.addProperty("scope", str(claims, "scope"));
                JsonObject answer = new JsonObject();
                answer.addProperty("token", server.signedJwt(token));
                answer.addProperty("expiresIn", seconds);
                ContentServer.sendJson(exchange, 200, answer);
            }
        } else if (path.equals("/bookmarks")) {
            if (authorized(exchange, claims)) {
                bookmarks(exchange, method, claims, ContentServer.parseObject(body));
            }
        } else if (path.equals("/history") && (get || method.equals("POST"))) {
            if (authorized(exchange, claims)) {
                if (get) {
                    downloadHistory(exchange, claims, Integer.parseInt(first(query, "limit", "40")));
                } else {
                    uploadHistory(exchange, claims, body);
                }
            }
        } else if (path.equals("/category-exclusions") && get) {
            if (authorized(exchange, claims)) {
                categoryExclusions(exchange, claims);
            }
        } else if ((path.equals("/custom-documents") || path.startsWith("/custom-documents/")) && get) {
            if (authorized(exchange, claims)) {
                customDocuments(exchange, path.substring("/custom-documents".length()).replaceFirst("^/", ""));
            }
        } else if (path.startsWith("/topic-notes/") && get) {
            if (authorized(exchange, claims)) {
                topicNote(exchange, claims, path.substring("/topic-notes/".length()));
            }
        } else if (path.startsWith("/cme/")) {
            cme(exchange, method, path.substring("/cme/".length()), claims);
        } else if (path.equals("/network/1/login") && get) {
            ContentServer.Account account = networkAccount;
            if (account == null) {
                ContentServer.sendError(exchange, 401, "not-on-network", "This network is not registered for access");
            } else {
                Instant expires = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(server.loginValidDays(), ChronoUnit.DAYS);
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", server.accessToken(account, "ip", expires));
                answer.addProperty("token_type", "Bearer");
                answer.addProperty("expires_in", expires.getEpochSecond() - Instant.now().getEpochSecond());
                ContentServer.sendJson(exchange, 200, answer);
            }
        } else if (path.startsWith("/widget/mmx/") && get) {
            if (authorized(exchange, claims)) {
                ContentBuilder.Doc doc = docs(claims).get(path.substring("/widget/mmx/".length()).toUpperCase());
                if (doc == null) {
                    ContentServer.sendError(exchange, 404, "not-found", "No document " + path);
                } else {
                    JsonObject article = new JsonObject();
                    article.addProperty("id", doc.syvirexId);
                    article.addProperty("title", doc.title);
                    JsonObject answer = new JsonObject();
                    answer.add("article", article);
                    ContentServer.sendJson(exchange, 200, answer);
                }
            }
        } else if (path.equals("/widget/") && get) {
            widget(exchange, query);
        } else if (path.equals("/tools/drug-interactions") && get) {
            drugInteractions(exchange, query);
        } else if (path.equals("/help/") && get) {
            StringBuilder list = new StringBuilder("<ul>\n");
            for (ContentBuilder.Content c : server.contents()) {
                ContentBuilder.Revision r = server.latest(c);
                list.append("<li>").append(html(c.id)).append(": ").append(r.docs.size()).append(" documents, version ")
                        .append(html(r.version)).append("</li>\n");
            }
            sendHtml(exchange, 200, page("help.html").replace("{{contents}}", list.append("</ul>")));
        } else if (path.startsWith("/topics/") && get) {
            ContentBuilder.Doc doc = allDocs().get(path.substring("/topics/".length()).toUpperCase());
            if (doc == null) {
                sendHtml(exchange, 404, simplePage("Topic not found", "<p>No topic " + html(path.substring(8)) + ".</p>"));
            } else {
                sendHtml(exchange, 200, simplePage(doc.title, "<p class=\"type\">" + html(doc.pubType) + "</p>\n<p>" + html(doc.description) + "</p>"));
            }
        } else if (path.equals("/amplitude") && method.equals("POST")) {
            amplitude(exchange, body);
        } else {
            return false;
        }
        return true;
    }

    // ---- search ------------------------------------------------------------------------------

    private static final class Hit {
        final ContentBuilder.Doc doc;
        final int score;

        Hit(ContentBuilder.Doc doc, int score) {
            this.doc = doc;
            this.score = score;
        }
    }

    /** Documents holding every word of the query in title or text; title words weigh 1000, text words 1. */
    private static List<Hit> match(Map<String, ContentBuilder.Doc> docs, String query, Predicate<ContentBuilder.Doc> keep) {
        List<String> words = ContentBuilder.words(query == null ? "" : query);
        List<Hit> hits = new ArrayList<>();
        for (ContentBuilder.Doc doc : docs.values()) {
            if (words.isEmpty() || !keep.test(doc)) {
                continue;
            }
            List<String> title = ContentBuilder.words(doc.title);
            List<String> text = ContentBuilder.words(doc.text);
            int score = 0;
            for (String word : words) {
                int t = Collections.frequency(title, word);
                int b = Collections.frequency(text, word);
                score = t + b == 0 || score < 0 ? -1 : score + t * 1000 + b;
            }
            if (score > 0) {
                hits.add(new Hit(doc, score));
            }
        }
        hits.sort(Comparator.comparingInt((Hit h) -> -h.score).thenComparing(h -> h.doc.title));
        return hits;
    }

    private List<String> facet(ContentBuilder.Doc doc, String field) {
        if (field.equals("categoryPath")) {
            return doc.categoryPaths;
        }
        JsonObject facets = online.getAsJsonObject("facets").getAsJsonObject(doc.syvirexId);
        List<String> values = new ArrayList<>();
        if (facets != null && facets.has(field)) {
            facets.getAsJsonArray(field).forEach(v -> values.add(v.getAsString()));
        }
        return values;
    }

    /** True when the document has one of the chosen values of every filtered field but `except`. */
    private boolean passes(ContentBuilder.Doc doc, Map<String, Set<String>> filters, String except) {
        for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
            if (!f.getKey().equals(except) && !f.getValue().isEmpty() && Collections.disjoint(f.getValue(), facet(doc, f.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private void dhaSearch(HttpExchange exchange, JsonObject claims, Map<String, List<String>> query, JsonObject request) throws IOException {
        Map<String, Set<String>> filters = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> f : ContentServer.object(request, "filters").entrySet()) {
            String field = f.getKey().equals("categoryPaths") ? "categoryPath" : f.getKey().equals("genders") ? "gender" : f.getKey();
            Set<String> values = new LinkedHashSet<>();
            if (f.getValue().isJsonArray()) {
                f.getValue().getAsJsonArray().forEach(v -> values.add(v.getAsString()));
            }
            filters.put(field, values);
        }
        List<Hit> hits = match(docs(claims), ContentServer.string(request, "query"), d -> true);
        List<Hit> shown = new ArrayList<>(hits.stream().filter(h -> passes(h.doc, filters, null)).toList());
        String sort = ContentServer.string(request, "sort");
        if ("title".equals(sort) || "categoryPath".equals(sort)) {
            shown.sort(Comparator.comparing((Hit h) -> "title".equals(sort) || h.doc.categoryPaths.isEmpty() ? "" : h.doc.categoryPaths.get(0))
                    .thenComparing(h -> h.doc.title));
        }
        int pageSize = online.get("search_page_size").getAsInt();
        int totalPages = Math.max(1, (shown.size() + pageSize - 1) / pageSize);
        int page = Math.min(Math.max(1, Integer.parseInt(first(query, "page", "1"))), totalPages);

        Set<String> fields = new LinkedHashSet<>();
        if (request.has("fields") && request.get("fields").isJsonArray()) {
            request.getAsJsonArray("fields").forEach(f -> fields.add(f.getAsString()));
        }
        JsonArray items = new JsonArray();
        for (Hit hit : shown.subList(Math.min((page - 1) * pageSize, shown.size()), Math.min(page * pageSize, shown.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", hit.doc.syvirexId);
            if (fields.isEmpty() || fields.contains("title")) {
                item.addProperty("title", hit.doc.title);
            }
            if (fields.isEmpty() || fields.contains("description")) {
                item.addProperty("description", hit.doc.description);
            }
            if (fields.isEmpty() || fields.contains("type")) {
                JsonObject pubType = new JsonObject();
                pubType.addProperty("id", hit.doc.pubType);
                item.add("pubType", pubType);
            }
            JsonArray links = new JsonArray();
            links.add(link("self", baseUrl(exchange) + "/topics/" + hit.doc.syvirexId, "GET"));
            item.add("links", links);
            items.add(item);
        }

        JsonArray aggregations = new JsonArray();
        if (request.has("aggregations") && request.get("aggregations").isJsonArray()) {
            for (JsonElement a : request.getAsJsonArray("aggregations")) {
                String field = a.getAsString();
                Map<String, Integer> counts = new TreeMap<>();
                for (Hit hit : hits) {
                    if (passes(hit.doc, filters, field)) {
                        facet(hit.doc, field).forEach(v -> counts.merge(v, 1, Integer::sum));
                    }
                }
                JsonObject aggregation = new JsonObject();
                aggregation.addProperty("field", field);
                JsonObject countsJson = new JsonObject();
                counts.forEach(countsJson::addProperty);
                aggregation.add("counts", countsJson);
                aggregations.add(aggregation);
            }
        }
        String self = baseUrl(exchange) + "/medsapi/1/search";
        JsonArray links = new JsonArray();
        links.add(link("self", self + "?page=" + page, "POST"));
        if (page < totalPages) {
            links.add(link("next", self + "?page=" + (page + 1), "POST"));
        }
        if (page > 1) {
            links.add(link("prev", self + "?page=" + (page - 1), "POST"));
        }
        JsonObject metadata = new JsonObject();
        metadata.add("request", request);
        metadata.add("links", links);
        metadata.add("aggregations", aggregations);
        metadata.addProperty("pageToken", ContentBuilder.md5((ContentServer.string(request, "query") + ContentServer.object(request, "filters"))
                .getBytes(StandardCharsets.UTF_8)).substring(0, 16));
        metadata.addProperty("totalItems", shown.size());
        metadata.addProperty("totalPages", totalPages);
        metadata.addProperty("page", page);
        metadata.addProperty("pageSize", pageSize);
        JsonObject answer = new JsonObject();
        answer.add("_metadata", metadata);
        answer.add("items", items);
        ContentServer.sendJson(exchange, 200, answer);
    }

    private void dmpSearch(HttpExchange exchange, JsonObject claims, Map<String, List<String>> query) throws IOException {
        long start = System.currentTimeMillis();
        String term = first(query, "term", "");
        boolean images = "image".equals(first(query, "types", ""));
        List<Hit> hits = match(docs(claims), term, d -> images == (d.type == ContentBuilder.TYPE_IMAGE));
        int pageSize = online.get("search_page_size").getAsInt();
        int offset = Math.min(Integer.parseInt(first(query, "offset", "0")), hits.size());
        List<Hit> page = hits.subList(offset, Math.min(offset + pageSize, hits.size()));
        List<String> words = ContentBuilder.words(term);

        JsonArray records = new JsonArray();
        for (Hit hit : page) {
            JsonArray sections = new JsonArray();
            for (Map.Entry<String, String[]> s : hit.doc.sections.entrySet()) {
                if (!Collections.disjoint(words, ContentBuilder.words(s.getValue()[1]))) {
                    JsonObject section = new JsonObject();
                    section.addProperty("header", s.getValue()[0]);
                    JsonArray sectionPath = new JsonArray();
                    sectionPath.add(hit.doc.title);
                    sectionPath.add(s.getValue()[0]);
                    section.add("path", sectionPath);
                    section.addProperty("anchor", hit.doc.syvirexId + "#" + s.getKey());
                    sections.add(section);
                }
            }
            JsonObject content = new JsonObject();
            content.addProperty("type", hit.doc.pubType);
            content.addProperty("title", hit.doc.title);
            content.addProperty("description", hit.doc.description);
            content.add("sections", sections);
            JsonObject record = new JsonObject();
            record.addProperty("rrScore", (float) hit.score / hits.get(0).score);
            record.addProperty("id", hit.doc.syvirexId);
            record.add("content", content);
            records.add(record);
        }
        JsonObject recordSet = new JsonObject();
        recordSet.addProperty("nextOffset", offset + page.size() < hits.size() ? offset + page.size() : 0);
        recordSet.addProperty("size", page.size());
        recordSet.add("records", records);
        JsonArray recordSets = new JsonArray();
        recordSets.add(recordSet);
        JsonObject callStatus = new JsonObject();
        callStatus.addProperty("status", 200);
        callStatus.addProperty("message", "OK");
        JsonObject searchInfo = new JsonObject();
        searchInfo.addProperty("presentedAs", images ? "images" : "results");
        searchInfo.addProperty("resultSetId", ContentBuilder.md5((term + "|" + images).getBytes(StandardCharsets.UTF_8)).substring(0, 16));
        searchInfo.addProperty("searchTimeInMs", System.currentTimeMillis() - start);
        searchInfo.addProperty("totalHits", hits.size());
        JsonObject answer = new JsonObject();
        answer.add("callStatus", callStatus);
        answer.add("searchInfo", searchInfo);
        answer.add("recordSets", recordSets);
        ContentServer.sendJson(exchange, 200, answer);
    }

    /**
     * Titles whose words hold every typed word (the last one as a prefix), and terms: search-table
     * phrases and titles starting with the typed text, then the typed text with its last word completed.
     */
    private void completions(HttpExchange exchange, JsonObject claims, Map<String, List<String>> query) throws IOException {
        boolean dha = query.containsKey("query");
        String typed = String.join(" ", ContentBuilder.words(first(query, dha ? "query" : "term", "")));
        Map<String, ContentBuilder.Doc> docs = docs(claims);
        if (!dha && query.containsKey("domains")) {
            List<String> domains = List.of(first(query, "domains", "").split(","));
            docs.values().removeIf(d -> !domains.contains(d.contentId));
        }
        int limit = online.get("completions_limit").getAsInt();
        List<String> words = ContentBuilder.words(typed);
        List<ContentBuilder.Doc> titles = new ArrayList<>();
        Set<String> terms = new LinkedHashSet<>();
        if (!words.isEmpty()) {
            String last = words.get(words.size() - 1);
            for (ContentBuilder.Doc doc : docs.values()) {
                List<String> titleWords = ContentBuilder.words(doc.title);
                if (doc.type == ContentBuilder.TYPE_ARTICLE && titleWords.containsAll(words.subList(0, words.size() - 1))
                        && titleWords.stream().anyMatch(w -> w.startsWith(last))) {
                    titles.add(doc);
                }
            }
            titles.sort(Comparator.comparing(d -> d.title));
            List<String> candidates = new ArrayList<>();
            for (String contentId : contentIds(claims)) {
                ContentBuilder.Content c = server.content(contentId);
                if (c != null && docs.values().stream().anyMatch(d -> d.contentId.equals(contentId))) {
                    candidates.addAll(server.latest(c).phrases);
                }
            }
            docs.values().forEach(d -> candidates.add(String.join(" ", ContentBuilder.words(d.title))));
            candidates.stream().filter(p -> p.toLowerCase().startsWith(typed)).forEach(terms::add);
            Map<String, Integer> completed = new TreeMap<>();
            for (ContentBuilder.Doc doc : docs.values()) {
                for (String w : ContentBuilder.words(doc.title + " " + doc.text)) {
                    if (w.startsWith(last)) {
                        completed.merge(w, 1, Integer::sum);
                    }
                }
            }
            String before = String.join(" ", words.subList(0, words.size() - 1));
            completed.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                    .forEach(e -> terms.add(before.isEmpty() ? e.getKey() : before + " " + e.getKey()));
        }
        JsonArray termsJson = new JsonArray();
        JsonArray titlesJson = new JsonArray();
        for (String term : terms.stream().limit(limit).toList()) {
            JsonObject t = new JsonObject();
            t.addProperty(dha ? "completedPhrase" : "suggestion", term);
            termsJson.add(t);
        }
        for (ContentBuilder.Doc doc : titles.stream().limit(limit).toList()) {
            JsonObject resource = new JsonObject();
            resource.addProperty("id", doc.contentId + ":" + doc.syvirexId);
            resource.addProperty("slug", doc.title.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
            if (dha) {
                JsonObject t = new JsonObject();
                t.addProperty("completedPhrase", doc.title);
                t.add("resource", resource);
                titlesJson.add(t);
            } else {
                resource.addProperty("suggestion", doc.title);
                titlesJson.add(resource);
            }
        }
        JsonObject answer = new JsonObject();
        if (dha) {
            JsonArray items = new JsonArray();
            items.add(suggestions("term", termsJson));
            items.add(suggestions("title", titlesJson));
            answer.add("items", items);
        } else {
            answer.add("topics", titlesJson);
            answer.add("terms", termsJson);
        }
        ContentServer.sendJson(exchange, 200, answer);
    }

    private static JsonObject suggestions(String type, JsonArray suggestions) {
        JsonObject item = new JsonObject();
        item.addProperty("suggestionType", type);
        item.add("suggestions", suggestions);
        return item;
    }

    // ---- per-account data --------------------------------------------------------------------

    private void bookmarks(HttpExchange exchange, String method, JsonObject claims, JsonObject request) throws IOException {
        List<JsonObject> list = bookmarks.computeIfAbsent(claims.get("sub").getAsString(), k -> Collections.synchronizedList(new ArrayList<>()));
        if (method.equals("GET")) {
            JsonArray answer = new JsonArray();
            synchronized (list) {
                list.forEach(answer::add);
            }
            ContentServer.sendJson(exchange, 200, answer);
            return;
        }
        String topicId = ContentServer.string(request, "topicId");
        if (topicId == null || resolve(claims, topicId) == null || !(method.equals("POST") || method.equals("DELETE"))) {
            ContentServer.sendError(exchange, topicId == null ? 400 : 404, "unknown-topic", "No topic " + topicId);
            return;
        }
        String an = topicId.toLowerCase();
        boolean removed;
        synchronized (list) {
            removed = list.removeIf(b -> b.get("an").getAsString().equals(an));
            if (method.equals("POST")) {
                JsonObject bookmark = new JsonObject();
                bookmark.addProperty("an", an);
                bookmark.addProperty("selectedOption", ContentServer.string(request, "selectedOption"));
                list.add(0, bookmark);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("an", an);
        answer.addProperty(method.equals("POST") ? "followed" : "removed", method.equals("POST") || removed);
        ContentServer.sendJson(exchange, 200, answer);
    }

    /** Takes the DHA form {items:[{article:{id,title},eventType,timestamp}]} or the other form [{eventType,itemId,itemName,userLocalTime}]. */
    private void uploadHistory(HttpExchange exchange, JsonObject claims, byte[] body) throws IOException {
        JsonElement payload;
        try {
            payload = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            payload = null;
        }
        boolean dha = payload != null && payload.isJsonObject() && payload.getAsJsonObject().has("items");
        if (payload == null || !(dha || payload.isJsonArray())) {
            ContentServer.sendError(exchange, 400, "bad-request", "Expected {items:[..]} or [..]");
            return;
        }
        String account = claims.get("sub").getAsString();
        Map<String, JsonObject> entries = history.computeIfAbsent(account, k -> new ConcurrentHashMap<>());
        int accepted = 0;
        List<String> uploaded = new ArrayList<>();
        for (JsonElement e : dha ? payload.getAsJsonObject().getAsJsonArray("items") : payload.getAsJsonArray()) {
            JsonObject event = e.getAsJsonObject();
            JsonObject article = ContentServer.object(event, "article");
            String id = dha ? ContentServer.string(article, "id") : ContentServer.string(event, "itemId");
            ContentBuilder.Doc doc = id == null ? null : resolve(claims, id);
            if (doc == null || !"OPEN_ITEM".equals(ContentServer.string(event, "eventType"))) {
                continue;
            }
            String title = dha ? ContentServer.string(article, "title") : ContentServer.string(event, "itemName");
            JsonObject entry = new JsonObject();
            entry.addProperty("id", doc.syvirexId);
            entry.addProperty("contentId", doc.contentId);
            entry.addProperty("title", title == null || title.isEmpty() ? doc.title : title);
            entry.addProperty("time", time(ContentServer.string(event, dha ? "timestamp" : "userLocalTime")).toString());
            entries.put(doc.syvirexId.toUpperCase(), entry);
            uploaded.add(doc.syvirexId);
            accepted++;
        }
        historyUploads.computeIfAbsent(account, k -> Collections.synchronizedList(new ArrayList<>())).add(uploaded);
        historyForms.put(account, dha ? "dha" : "dmp");
        JsonObject answer = new JsonObject();
        answer.addProperty("accepted", accepted);
        ContentServer.sendJson(exchange, 200, answer);
    }

    private List<JsonObject> sortedHistory(String account) {
        List<JsonObject> entries = new ArrayList<>(history.getOrDefault(account, Map.of()).values());
        entries.sort(Comparator.comparing(h -> Instant.parse(h.get("time").getAsString())));
        return entries;
    }

    /** The `limit` latest views, in the form the account last uploaded (else online.json "history_form"). */
    private void downloadHistory(HttpExchange exchange, JsonObject claims, int limit) throws IOException {
        String account = claims.get("sub").getAsString();
        List<JsonObject> entries = sortedHistory(account);
        entries = entries.subList(Math.max(0, entries.size() - limit), entries.size());
        if (historyForms.getOrDefault(account, online.get("history_form").getAsString()).equals("dha")) {
            JsonArray items = new JsonArray();
            for (JsonObject h : entries) {
                JsonObject item = new JsonObject();
                item.addProperty("id", h.get("id").getAsString());
                item.addProperty("title", h.get("title").getAsString());
                item.addProperty("lastViewTimestamp", h.get("time").getAsString());
                items.add(item);
            }
            JsonObject answer = new JsonObject();
            answer.add("items", items);
            ContentServer.sendJson(exchange, 200, answer);
        } else {
            JsonArray answer = new JsonArray();
            for (int i = entries.size() - 1; i >= 0; i--) {
                JsonObject h = entries.get(i);
                JsonObject item = new JsonObject();
                item.addProperty("eventType", "OPEN_ITEM");
                item.addProperty("itemId", (h.get("contentId").getAsString() + ":" + h.get("id").getAsString()).toUpperCase());
                item.addProperty("itemName", h.get("title").getAsString());
                item.addProperty("userLocalTime", h.get("time").getAsString());
                answer.add(item);
            }
            ContentServer.sendJson(exchange, 200, answer);
        }
    }

    /** The documents of the categories excluded for the token's customer (its current profile's custId) or account. */
    private void categoryExclusions(HttpExchange exchange, JsonObject claims) throws IOException {
        Set<String> excluded = new LinkedHashSet<>(exclusions.getOrDefault(claims.get("sub").getAsString(), Set.of()));
        String profile = str(ContentServer.object(claims, TOKEN_CLAIM), "currentProfId");
        if (!profile.isEmpty()) {
            excluded.addAll(exclusions.getOrDefault(profile.split("\\.")[0], Set.of()));
        }
        JsonArray items = new JsonArray();
        for (ContentBuilder.Doc doc : docs(claims).values()) {
            for (String identifier : doc.categoryIds) {
                if (excluded.contains(identifier)) {
                    JsonObject article = new JsonObject();
                    article.addProperty("id", doc.syvirexId);
                    JsonObject category = new JsonObject();
                    category.addProperty("identifier", identifier);
                    JsonObject item = new JsonObject();
                    item.add("article", article);
                    item.add("category", category);
                    items.add(item);
                    break;
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        ContentServer.sendJson(exchange, 200, answer);
    }

    private void customDocuments(HttpExchange exchange, String id) throws IOException {
        JsonArray items = new JsonArray();
        for (JsonElement e : online.getAsJsonArray("custom_documents")) {
            JsonObject d = e.getAsJsonObject();
            String docId = d.get("id").getAsString();
            if (!id.isEmpty()) {
                if (docId.equals(id) && d.get("status").getAsString().equals("PUBLISHED")) {
                    JsonObject skill = new JsonObject();
                    skill.addProperty("id", docId);
                    skill.addProperty("title", d.get("title").getAsString());
                    skill.addProperty("text", Files.readString(corpus.resolve(d.get("file").getAsString())));
                    ContentServer.sendJson(exchange, 200, skill);
                    return;
                }
                continue;
            }
            JsonArray links = new JsonArray();
            links.add(link("self", baseUrl(exchange) + "/custom-documents/" + docId, "GET"));
            JsonObject lastUpdate = new JsonObject();
            lastUpdate.addProperty("timestamp", d.get("last_update").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("id", docId);
            item.addProperty("title", d.get("title").getAsString());
            item.addProperty("status", d.get("status").getAsString());
            item.add("links", links);
            item.add("lastUpdate", lastUpdate);
            items.add(item);
        }
        if (!id.isEmpty()) {
            ContentServer.sendError(exchange, 404, "not-found", "No published custom document " + id);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        ContentServer.sendJson(exchange, 200, answer);
    }

    private void topicNote(HttpExchange exchange, JsonObject claims, String id) throws IOException {
        ContentBuilder.Doc doc = resolve(claims, id);
        if (doc == null) {
            ContentServer.sendError(exchange, 404, "unknown-topic", "No topic " + id);
            return;
        }
        JsonObject note = topicNotes.get(doc.syvirexId.toUpperCase());
        JsonArray items = new JsonArray();
        if (note != null) {
            Instant updated = Instant.parse(note.get("last_update").getAsString());
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && !updated.isAfter(ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            JsonObject article = new JsonObject();
            article.addProperty("id", doc.syvirexId);
            JsonObject lastUpdate = new JsonObject();
            lastUpdate.addProperty("timestamp", updated.toString());
            JsonObject item = new JsonObject();
            item.add("article", article);
            item.add("lastUpdate", lastUpdate);
            item.addProperty("text", note.get("text").getAsString());
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        ContentServer.sendJson(exchange, 200, answer);
    }

    /** Credits: online.json cme.credit_per_topic for every distinct topic in the account's history, less what was claimed. */
    private void cme(HttpExchange exchange, String method, String page, JsonObject claims) throws IOException {
        double perTopic = online.getAsJsonObject("cme").get("credit_per_topic").getAsDouble();
        if (page.equals("about") && method.equals("GET")) {
            sendHtml(exchange, 200, page("cme-about.html").replace("{{credit_per_topic}}", Double.toString(perTopic)));
            return;
        }
        if (!(page.equals("credits") && method.equals("GET")) && !page.equals("claim")) {
            ContentServer.sendError(exchange, 404, "not-found", "No CME page " + page);
            return;
        }
        if (claims == null) {
            if (page.equals("claim") && method.equals("GET")) {
                sendHtml(exchange, 401, simplePage("Claim CME credits", "<p>Sign in with your personal account to claim your credits.</p>"));
            } else {
                authorized(exchange, null);
            }
            return;
        }
        String account = claims.get("sub").getAsString();
        long topics = sortedHistory(account).stream().filter(h -> resolve(claims, h.get("id").getAsString()) != null
                && resolve(claims, h.get("id").getAsString()).type == ContentBuilder.TYPE_ARTICLE).count();
        double earned = topics * perTopic;
        double claimed = claimedCredits.getOrDefault(account, 0.0);
        if (page.equals("claim") && method.equals("POST")) {
            claimedCredits.put(account, earned);
            claimed = earned;
        }
        if (page.equals("claim") && method.equals("GET")) {
            sendHtml(exchange, 200, simplePage("Claim CME credits", "<p>Available: " + (earned - claimed) + " credits.</p>\n"
                    + "<form method=\"post\"><button type=\"submit\">Claim</button></form>"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("available", earned - claimed);
        answer.addProperty("earned", earned);
        answer.addProperty("claimed", claimed);
        ContentServer.sendJson(exchange, 200, answer);
    }

    // ---- pages -------------------------------------------------------------------------------

    /** The AI widget: needs a token from trusted-app-token; answers a question with the best matching topics. */
    private void widget(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        JsonObject claims = server.verifiedClaims(first(query, "jws", null));
        if (claims == null) {
            sendHtml(exchange, 401, simplePage("Assistant unavailable", "<p>The widget token is missing, invalid or expired.</p>"));
            return;
        }
        String question = first(query, "q", "");
        StringBuilder body = new StringBuilder("<form><input type=\"hidden\" name=\"jws\" value=\"" + html(first(query, "jws", "")) + "\">"
                + "<input name=\"q\" value=\"" + html(question) + "\"><button type=\"submit\">Ask</button></form>\n");
        List<Hit> hits = match(docs(claims), question, d -> d.type == ContentBuilder.TYPE_ARTICLE);
        for (Hit hit : hits.stream().limit(3).toList()) {
            body.append("<p><button data-title=\"").append(html(question)).append("\" data-doc=\"").append(html(hit.doc.syvirexId.toLowerCase()))
                    .append("\" onclick=\"go(this)\">").append(html(hit.doc.title)).append("</button> ").append(html(hit.doc.description)).append("</p>\n");
        }
        if (!question.isEmpty() && hits.isEmpty()) {
            body.append("<p>No answer found.</p>\n");
        }
        body.append("<script>function go(b) { window.postMessage({name: 'MDXWatsonExternalNavigate', title: b.dataset.title, "
                + "navType: 'indepthAnswers', indepthAnswersDocId: b.dataset.doc, quickAnswersDocId: b.dataset.doc}, window.location.origin); }</script>");
        sendHtml(exchange, 200, simplePage("Assistant", body.toString()));
    }

    /** Lists the drug monographs and the interactions (online.json) among the drugs named by "drug" parameters. */
    private void drugInteractions(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
        List<String> chosen = new ArrayList<>();
        query.getOrDefault("drug", List.of()).forEach(d -> chosen.add(d.trim().toLowerCase()));
        StringBuilder body = new StringBuilder("<form><input name=\"drug\" list=\"drugs\"><input name=\"drug\" list=\"drugs\">"
                + "<button type=\"submit\">Check</button></form>\n<datalist id=\"drugs\">");
        allDocs().values().stream().filter(d -> "drug".equals(d.pubType))
                .forEach(d -> body.append("<option value=\"").append(html(d.title)).append("\">"));
        body.append("</datalist>\n<ul>\n");
        int found = 0;
        for (JsonElement e : online.getAsJsonArray("drug_interactions")) {
            JsonObject interaction = e.getAsJsonObject();
            List<String> drugs = new ArrayList<>();
            interaction.getAsJsonArray("drugs").forEach(d -> drugs.add(d.getAsString()));
            if (chosen.containsAll(drugs)) {
                found++;
                body.append("<li class=\"").append(html(interaction.get("severity").getAsString())).append("\">").append(html(String.join(" + ", drugs)))
                        .append(": ").append(html(interaction.get("advice").getAsString())).append("</li>\n");
            }
        }
        body.append("</ul>\n");
        if (chosen.size() > 1 && found == 0) {
            body.append("<p>No interactions found.</p>\n");
        }
        sendHtml(exchange, 200, simplePage("Drug interactions", body.toString()));
    }

    /** Amplitude's upload (form fields v, client, e, upload_time, checksum): keeps every event of "e". */
    private void amplitude(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, List<String>> form = parse(new String(body, StandardCharsets.UTF_8));
        JsonElement events;
        try {
            events = JsonParser.parseString(first(form, "e", ""));
        } catch (RuntimeException e) {
            events = null;
        }
        byte[] answer = (events != null && events.isJsonArray() ? "success" : "invalid_event_format").getBytes(StandardCharsets.UTF_8);
        if (events != null && events.isJsonArray()) {
            for (JsonElement event : events.getAsJsonArray()) {
                if (event.isJsonObject()) {
                    // Whatever the "client" field holds is copied onto each kept event as its
                    // api_key, with no check. Amplitude itself turns away an upload whose key
                    // belongs to no project, but this stub never refuses an upload for its key.
                    event.getAsJsonObject().addProperty("api_key", first(form, "client", ""));
                    amplitudeEvents.add(event.getAsJsonObject());
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(events != null && events.isJsonArray() ? 200 : 400, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The claims of the bearer JWT when it is well formed and has a "sub"; the signature is not checked. */
    private static JsonObject bearerClaims(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = header == null || !header.startsWith("Bearer ") ? new String[0] : header.substring(7).trim().split("\\.", -1);
        try {
            JsonElement claims = parts.length == 3 ? JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)) : null;
            return claims != null && claims.isJsonObject() && claims.getAsJsonObject().has("sub") ? claims.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean authorized(HttpExchange exchange, JsonObject claims) throws IOException {
        if (claims == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            ContentServer.sendError(exchange, 401, "unauthorized", "A bearer access token is needed");
        }
        return claims != null;
    }

    /** The default content id and the ids of the token's "search:<id>" scopes. */
    private Set<String> contentIds(JsonObject claims) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(server.defaultContentId());
        for (String scope : str(claims, "scope").split(" ")) {
            if (scope.startsWith("search:") && scope.split(":").length > 1) {
                ids.add(scope.split(":")[1]);
            }
        }
        return ids;
    }

    /** Upper-case syvirex id to document, over the contents the token may search (the first content wins). */
    private Map<String, ContentBuilder.Doc> docs(JsonObject claims) {
        Map<String, ContentBuilder.Doc> docs = new LinkedHashMap<>();
        for (String id : contentIds(claims)) {
            ContentBuilder.Content content = server.content(id);
            if (content != null) {
                server.latest(content).docs.forEach(docs::putIfAbsent);
            }
        }
        return docs;
    }

    private Map<String, ContentBuilder.Doc> allDocs() {
        Map<String, ContentBuilder.Doc> docs = new LinkedHashMap<>();
        for (ContentBuilder.Content content : server.contents()) {
            server.latest(content).docs.forEach(docs::putIfAbsent);
        }
        return docs;
    }

    /** The document of an id as the app sends it ("dha:t900001", "T900001"): the part after the last ':' . */
    private ContentBuilder.Doc resolve(JsonObject claims, String id) {
        return docs(claims).get(id.substring(id.lastIndexOf(':') + 1).toUpperCase());
    }

    private static Instant time(String text) {
        try {
            return Instant.parse(text).truncatedTo(ChronoUnit.SECONDS);
        } catch (RuntimeException e) {
            return Instant.now().truncatedTo(ChronoUnit.SECONDS);
        }
    }

    private static String str(JsonObject o, String key) {
        String value = o == null ? null : ContentServer.string(o, key);
        return value == null ? "" : value;
    }

    private static JsonObject link(String rel, String href, String method) {
        JsonObject link = new JsonObject();
        link.addProperty("rel", rel);
        link.addProperty("href", href);
        link.addProperty("method", method);
        return link;
    }

    private static String baseUrl(HttpExchange exchange) {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static Map<String, List<String>> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return parse(raw == null ? "" : raw);
    }

    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String first(Map<String, List<String>> values, String key, String fallback) {
        List<String> list = values.get(key);
        return list == null || list.isEmpty() ? fallback : list.get(0);
    }

    private String page(String name) throws IOException {
        return Files.readString(corpus.resolve("pages").resolve(name));
    }

    private static String simplePage(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>\n<body>\n<h1>"
                + html(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendHtml(HttpExchange exchange, int status, String page) throws IOException {
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
