// Stand-in for the app's content service: builds, from the fixture corpus in stubs/server/corpus,
// every file the service hands out (content databases, incremental databases, changes databases,
// asset zips, single assets), with the sizes and MD5s of the exact bytes that are served.
package contentservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ContentBuilder {

    /** Asset categories as the app numbers them (AssetCategories), in the app's declaration order. */
    static final String[] CATEGORIES = {"css", "thumbnail", "image", "calculator", "script", "templates"};
    static final int[] CATEGORY_BITS = {1, 2, 4, 8, 16, 64};

    static final int TYPE_ARTICLE = 1;
    static final int TYPE_IMAGE = 2;
    static final int TYPE_CALCULATOR = 3;

    private static final Pattern SECTION = Pattern.compile("<h2 id=\"([^\"]+)\">(.*?)</h2>", Pattern.DOTALL);
    private static final Pattern IMAGE_REF = Pattern.compile("image=\"([^\"]+)\"");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /** One file as served: its bytes, their MD5 and the URL path it is served under. */
    static final class Served {
        final String path;
        final byte[] bytes;
        final String md5;
        final String contentType;

        Served(String path, byte[] bytes, String contentType) {
            this.path = path;
            this.bytes = bytes;
            this.md5 = md5(bytes);
            this.contentType = contentType;
        }
    }

    /** One topic change, as stored in topic_changes.db and sent by /topic-changes. */
    static final class Change {
        String uid, date, anchor, description, syvirexId, updateType, updatePriority, version;
    }

    /** One document as the online services see it (search, completions, share page, widget, exclusions). */
    static final class Doc {
        String contentId, syvirexId, title, description, pubType, text;
        int type;
        /** Section anchor to {title, plain text}, in document order. */
        Map<String, String[]> sections = new LinkedHashMap<>();
        /** Category identifiers and category paths ("Cardiology", "Parent > Child") holding the document. */
        List<String> categoryIds = new ArrayList<>(), categoryPaths = new ArrayList<>();
    }

    static final class Revision {
        int index;
        String folder;
        String time;
        String version;
        Revision previous;
        Map<String, byte[]> tree = new TreeMap<>();
        Served fullDb, liteDb, incremental, incrementalLite, changesDb;
        Map<String, Served> bundles = new LinkedHashMap<>();
        Map<String, Served> caches = new LinkedHashMap<>();
        /** "<category>/<asset_id>" to the file or zip served for that single asset. */
        Map<String, Served> assetFiles = new LinkedHashMap<>();
        /** Packed article id to the article HTML as it would be stored in the full database. */
        Map<Integer, String> articleHtml = new LinkedHashMap<>();
        /** Syvirex id to (anchor to section HTML), used to find the anchor of a change. */
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        /** All changes published up to and including this revision. */
        List<Change> changes = new ArrayList<>();
        /** The documents of the full database, and the phrases of its search table. */
        Map<String, Doc> docs = new LinkedHashMap<>();
        List<String> phrases = new ArrayList<>();
    }

    static final class Content {
        String id;
        Map<String, String> updateTypes = new LinkedHashMap<>();
        List<Revision> revisions = new ArrayList<>();
        /** Stable ids across revisions, so that diffs only hold what changed. */
        Map<String, Integer> wordIds = new LinkedHashMap<>();
        Map<String, Integer> assetRowIds = new LinkedHashMap<>();
    }

    private final Path corpus;
    private final Path workDir;
    private final String baseUrl;
    private final int ppcThresholdDays;

    ContentBuilder(Path corpus, Path workDir, String baseUrl, int ppcThresholdDays) {
        this.corpus = corpus;
        this.workDir = workDir;
        this.baseUrl = baseUrl;
        this.ppcThresholdDays = ppcThresholdDays;
    }

    /** Builds every content set found under corpus/content. */
    Map<String, Content> buildAll() throws IOException, SQLException {
        Map<String, Content> contents = new LinkedHashMap<>();
        try (Stream<Path> dirs = Files.list(corpus.resolve("content"))) {
            for (Path dir : dirs.sorted().toList()) {
                if (Files.isRegularFile(dir.resolve("revisions.json"))) {
                    Content content = buildContent(dir);
                    contents.put(content.id, content);
                }
            }
        }
        return contents;
    }

    private Content buildContent(Path dir) throws IOException, SQLException {
        Content content = new Content();
        content.id = dir.getFileName().toString();
        JsonObject spec = readJson(dir.resolve("revisions.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : spec.getAsJsonObject("update_types").entrySet()) {
            content.updateTypes.put(e.getKey(), e.getValue().getAsString());
        }
        Revision previous = null;
        for (JsonElement element : spec.getAsJsonArray("revisions")) {
            JsonObject r = element.getAsJsonObject();
            Revision revision = new Revision();
            revision.index = content.revisions.size();
            revision.folder = r.get("folder").getAsString();
            revision.time = r.get("time").getAsString();
            revision.version = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
                    .format(Instant.parse(revision.time));
            revision.previous = previous;
            if (previous != null) {
                revision.tree.putAll(previous.tree);
                revision.changes.addAll(previous.changes);
            }
            Path folder = dir.resolve(revision.folder);
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    revision.tree.put(folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                }
            }
            buildRevision(content, revision, r.has("changes") ? r.getAsJsonArray("changes") : new JsonArray());
            content.revisions.add(revision);
            previous = revision;
        }
        return content;
    }

    private String fileUrlPath(Content content, Revision revision, String name) {
        return "/files/" + content.id + "/" + revision.version + "/" + name;
    }

    private void buildRevision(Content content, Revision revision, JsonArray changes) throws IOException, SQLException {
        long time = Instant.parse(revision.time).toEpochMilli();

        // Asset bundles, one zip per category with the top folder content/, and the single assets.
        Map<String, List<String[]>> assetRows = new LinkedHashMap<>();
        for (int c = 0; c < CATEGORIES.length; c++) {
            String category = CATEGORIES[c];
            boolean plainFiles = category.equals("image") || category.equals("thumbnail");
            Map<String, byte[]> bundle = new TreeMap<>();
            List<String[]> rows = new ArrayList<>();
            for (Map.Entry<String, byte[]> e : revision.tree.entrySet()) {
                if (!e.getKey().startsWith(category + "/")) {
                    continue;
                }
                String inFolder = e.getKey().substring(category.length() + 1);
                bundle.put(inFolder, e.getValue());
                if (category.equals("calculator")) {
                    continue;
                }
                String assetId = inFolder;
                Served single = plainFiles
                        ? new Served("/assets/" + content.id + "/" + revision.version + "/" + category + "/" + assetId,
                                e.getValue(), plainFiles && assetId.endsWith(".png") ? "image/png" : "application/octet-stream")
                        : zipServed(content, revision, category, assetId, Map.of(inFolder, e.getValue()), time);
                revision.assetFiles.put(category + "/" + assetId, single);
                rows.add(new String[]{assetId, Integer.toString(single.bytes.length), plainFiles ? "0" : "1"});
            }
            if (category.equals("calculator")) {
                for (JsonElement element : jsonArray(revision, "calculators.json")) {
                    String filename = element.getAsJsonObject().get("filename").getAsString();
                    String inFolder = "resources/" + filename + ".htm";
                    Served single = zipServed(content, revision, category, filename, Map.of(inFolder, revision.tree.get("calculator/" + inFolder)), time);
                    revision.assetFiles.put(category + "/" + filename, single);
                    rows.add(new String[]{filename, Integer.toString(single.bytes.length), "1"});
                }
            }
            if (!plainFiles) {
                // The app counts a zipped asset as present when <asset_id>.sentinel is in the folder.
                for (String[] row : rows) {
                    bundle.put(row[0] + ".sentinel", new byte[0]);
                }
            }
            assetRows.put(category, rows);
            revision.bundles.put(category, new Served(fileUrlPath(content, revision, category + ".zip"), zip(bundle, time), "application/zip"));
        }
        Map<String, Map<String, byte[]>> caches = new TreeMap<>();
        for (Map.Entry<String, byte[]> e : revision.tree.entrySet()) {
            String[] parts = e.getKey().split("/", 3);
            if (parts[0].equals("caches") && parts.length == 3) {
                caches.computeIfAbsent(parts[1], k -> new TreeMap<>()).put(parts[2], e.getValue());
            }
        }
        for (Map.Entry<String, Map<String, byte[]>> e : caches.entrySet()) {
            revision.caches.put(e.getKey(), new Served(fileUrlPath(content, revision, "caches-" + e.getKey() + ".zip"), zip(e.getValue(), time), "application/zip"));
        }

        // The content database, full and lite, then the diffs from the revision before.
        Path full = buildDatabase(content, revision, assetRows, false);
        Path lite = buildDatabase(content, revision, assetRows, true);
        revision.fullDb = new Served(fileUrlPath(content, revision, "dmpremier.db"), Files.readAllBytes(full), "application/octet-stream");
        revision.liteDb = new Served(fileUrlPath(content, revision, "dmpremier-lite.db"), Files.readAllBytes(lite), "application/octet-stream");
        if (revision.previous != null) {
            Revision p = revision.previous;
            revision.incremental = new Served(fileUrlPath(content, revision, "incremental-" + p.version + ".db"),
                    buildDiff(dbPath(content, p, false), full, dbPath(content, revision, false) + ".diff"), "application/octet-stream");
            revision.incrementalLite = new Served(fileUrlPath(content, revision, "incremental-" + p.version + "-lite.db"),
                    buildDiff(dbPath(content, p, true), lite, dbPath(content, revision, true) + ".diff"), "application/octet-stream");
        }

        // Topic changes of this revision; the anchor is the first section that differs from the revision before.
        for (JsonElement element : changes) {
            JsonObject c = element.getAsJsonObject();
            Change change = new Change();
            change.syvirexId = c.get("syvirex_id").getAsString();
            change.version = revision.version;
            change.uid = md5((revision.version + ":" + change.syvirexId).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
            change.date = revision.time;
            change.description = c.get("description").getAsString();
            change.updateType = c.get("update_type").getAsString();
            change.updatePriority = c.get("priority").getAsString();
            change.anchor = "";
            Map<String, String> now = revision.sections.getOrDefault(change.syvirexId, Map.of());
            Map<String, String> before = revision.previous == null ? null : revision.previous.sections.get(change.syvirexId);
            if (before != null) {
                for (Map.Entry<String, String> s : now.entrySet()) {
                    if (!s.getValue().equals(before.get(s.getKey()))) {
                        change.anchor = s.getKey();
                        break;
                    }
                }
            }
            revision.changes.add(change);
        }
        revision.changesDb = new Served(fileUrlPath(content, revision, "topic_changes.db"), buildChangesDatabase(content, revision), "application/octet-stream");
    }

    private Path dbPath(Content content, Revision revision, boolean lite) {
        return workDir.resolve(content.id + "-" + revision.version + (lite ? "-lite" : "") + ".db");
    }

    private Served zipServed(Content content, Revision revision, String category, String assetId, Map<String, byte[]> files, long time) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>(files);
        entries.put(assetId + ".sentinel", new byte[0]);
        return new Served("/assets/" + content.id + "/" + revision.version + "/" + category + "/" + assetId, zip(entries, time), "application/zip");
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)",
            "CREATE TABLE content_schema (name TEXT PRIMARY KEY, value TEXT NOT NULL)",
            "CREATE TABLE assets (id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER NOT NULL, asset_id TEXT NOT NULL, size INTEGER NOT NULL, did_finish_download INTEGER NOT NULL)",
            "CREATE TABLE document (document_id INTEGER NOT NULL, type INTEGER NOT NULL, syvirex_id TEXT NOT NULL, PRIMARY KEY (document_id, type))",
            "CREATE TABLE article_types (article_type_id INTEGER PRIMARY KEY, label TEXT NOT NULL, pubtype TEXT NOT NULL, template TEXT NOT NULL)",
            "CREATE TABLE article (article_id INTEGER PRIMARY KEY, title TEXT NOT NULL, topic_leader_text TEXT NOT NULL, body BLOB NOT NULL, article_type_id INTEGER NOT NULL)",
            "CREATE TABLE article_images (article_id INTEGER NOT NULL, image_id INTEGER NOT NULL, full_filename TEXT NOT NULL)",
            "CREATE TABLE article_full_section (article_id INTEGER NOT NULL, title TEXT NOT NULL, anchor_id INTEGER NOT NULL, index_id INTEGER NOT NULL)",
            "CREATE TABLE article_section_anchor (article_id INTEGER NOT NULL, anchor_id INTEGER NOT NULL, anchor_name TEXT NOT NULL)",
            "CREATE TABLE image (image_id INTEGER PRIMARY KEY, title TEXT NOT NULL, description TEXT NOT NULL, copyright TEXT NOT NULL, full_filename TEXT NOT NULL, thumbnail_filename TEXT NOT NULL, source TEXT NOT NULL)",
            "CREATE TABLE calculator (calculator_id INTEGER PRIMARY KEY, title TEXT NOT NULL, filename TEXT NOT NULL, description TEXT NOT NULL)",
            "CREATE TABLE categories (category_id INTEGER PRIMARY KEY, title TEXT NOT NULL, parent_id INTEGER NOT NULL, identifier TEXT NOT NULL)",
            "CREATE TABLE category_documents (document_id TEXT NOT NULL, parent_id INTEGER NOT NULL)",
            "CREATE TABLE search (id INTEGER PRIMARY KEY, phrase TEXT NOT NULL)",
            "CREATE TABLE search_results (search_id INTEGER NOT NULL, document_id INTEGER NOT NULL, type INTEGER NOT NULL, ordinal INTEGER NOT NULL)",
            "CREATE TABLE search_result_sections (search_id INTEGER NOT NULL, document_id INTEGER NOT NULL, ordinal INTEGER NOT NULL, path TEXT NOT NULL, anchor TEXT NOT NULL)",
            "CREATE TABLE concordance_wordmap (word TEXT NOT NULL, word_id INTEGER PRIMARY KEY, title_count INTEGER NOT NULL)",
            "CREATE TABLE concordance_docmap (document_id INTEGER NOT NULL, word_id INTEGER NOT NULL, title_count INTEGER NOT NULL, body_count INTEGER NOT NULL)",
            "CREATE TABLE word_synonyms (word_id INTEGER NOT NULL, synonym_word_id INTEGER NOT NULL)",
            "CREATE TABLE search_languages (code TEXT PRIMARY KEY, name TEXT NOT NULL, placeholder TEXT NOT NULL)",
    };

    private Path buildDatabase(Content content, Revision revision, Map<String, List<String[]>> assetRows, boolean lite) throws IOException, SQLException {
        Path path = dbPath(content, revision, lite);
        Files.deleteIfExists(path);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            try (Statement st = db.createStatement()) {
                st.execute("PRAGMA page_size = 512");
            }
            db.setAutoCommit(false);
            try (Statement st = db.createStatement()) {
                for (String sql : SCHEMA) {
                    st.execute(sql);
                }
            }
            insert(db, "content_schema", "layout", "1");
            insert(db, "metadata", "version", revision.version + (lite ? "-lite" : ""));
            insert(db, "metadata", "asset-base", baseUrl + "/assets/" + content.id + "/" + revision.version + "/");
            insert(db, "metadata", "image-table-supports-source-field", "1");

            for (int c = 0; c < CATEGORIES.length; c++) {
                for (String[] row : assetRows.get(CATEGORIES[c])) {
                    int id = content.assetRowIds.computeIfAbsent(CATEGORY_BITS[c] + "/" + row[0], k -> content.assetRowIds.size() + 1);
                    insert(db, "assets", id, CATEGORY_BITS[c], row[0], Long.parseLong(row[1]), Integer.parseInt(row[2]));
                }
            }

            Map<Integer, String> pubTypes = new TreeMap<>();
            for (JsonElement e : jsonArray(revision, "article_types.json")) {
                JsonObject t = e.getAsJsonObject();
                pubTypes.put(t.get("article_type_id").getAsInt(), str(t, "pubtype"));
                insert(db, "article_types", t.get("article_type_id").getAsInt(), str(t, "label"), str(t, "pubtype"), str(t, "template"));
            }

            // Images first: articles refer to them by syvirex id.
            Map<String, Integer> imageIds = new LinkedHashMap<>();
            Map<String, String> imageFiles = new LinkedHashMap<>();
            Map<Integer, String[]> documentText = new TreeMap<>();
            for (JsonElement e : jsonArray(revision, "images.json")) {
                JsonObject i = e.getAsJsonObject();
                int documentId = i.get("document_id").getAsInt();
                int packed = TYPE_IMAGE << 24 | documentId;
                imageIds.put(str(i, "syvirex_id"), packed);
                imageFiles.put(str(i, "syvirex_id"), str(i, "file"));
                insert(db, "document", documentId, TYPE_IMAGE, str(i, "syvirex_id"));
                insert(db, "image", packed, str(i, "title"), str(i, "description"), str(i, "copyright"), str(i, "file"), str(i, "thumbnail"), str(i, "source"));
                documentText.put(packed, new String[]{str(i, "title"), str(i, "description")});
                doc(content, revision, lite, str(i, "syvirex_id"), TYPE_IMAGE, str(i, "title"), str(i, "description"), "image", str(i, "description"));
            }
            for (JsonElement e : jsonArray(revision, "calculators.json")) {
                JsonObject c = e.getAsJsonObject();
                int documentId = c.get("document_id").getAsInt();
                int packed = TYPE_CALCULATOR << 24 | documentId;
                insert(db, "document", documentId, TYPE_CALCULATOR, str(c, "syvirex_id"));
                insert(db, "calculator", packed, str(c, "title"), str(c, "filename"), str(c, "description"));
                documentText.put(packed, new String[]{str(c, "title"), str(c, "description")});
                doc(content, revision, lite, str(c, "syvirex_id"), TYPE_CALCULATOR, str(c, "title"), str(c, "description"), "calculator", str(c, "description"));
            }
            for (JsonElement e : jsonArray(revision, "articles.json")) {
                JsonObject a = e.getAsJsonObject();
                int documentId = a.get("document_id").getAsInt();
                int packed = TYPE_ARTICLE << 24 | documentId;
                String syvirexId = str(a, "syvirex_id");
                String source = text(revision, str(a, "file"));
                StringBuilder html = new StringBuilder();
                Matcher m = IMAGE_REF.matcher(source);
                while (m.find()) {
                    Integer imageId = imageIds.get(m.group(1));
                    if (imageId == null) {
                        throw new IOException("Unknown image " + m.group(1) + " in " + str(a, "file"));
                    }
                    m.appendReplacement(html, "id=\"" + imageId + "\"");
                    insert(db, "article_images", packed, imageId, imageFiles.get(m.group(1)));
                }
                m.appendTail(html);
                String body = html.toString();
                revision.articleHtml.put(packed, body);

                Map<String, String> sections = new LinkedHashMap<>();
                Matcher s = SECTION.matcher(body);
                List<int[]> starts = new ArrayList<>();
                int index = 0;
                while (s.find()) {
                    index++;
                    insert(db, "article_full_section", packed, TAG.matcher(s.group(2)).replaceAll("").trim(), index, index);
                    insert(db, "article_section_anchor", packed, index, s.group(1));
                    starts.add(new int[]{s.start(), s.end()});
                    sections.put(s.group(1), "");
                }
                List<String> anchors = new ArrayList<>(sections.keySet());
                for (int i = 0; i < starts.size(); i++) {
                    int end = i + 1 < starts.size() ? starts.get(i + 1)[0] : body.length();
                    sections.put(anchors.get(i), body.substring(starts.get(i)[0], end));
                }
                revision.sections.put(syvirexId, sections);

                boolean empty = lite || (a.has("online_only") && a.get("online_only").getAsBoolean());
                insert(db, "document", documentId, TYPE_ARTICLE, syvirexId);
                insert(db, "article", packed, str(a, "title"), str(a, "leader"), empty ? new byte[0] : deflate(body), a.get("article_type_id").getAsInt());
                documentText.put(packed, new String[]{str(a, "title"), TAG.matcher(body).replaceAll(" ")});
                Doc doc = doc(content, revision, lite, syvirexId, TYPE_ARTICLE, str(a, "title"), str(a, "leader"),
                        pubTypes.get(a.get("article_type_id").getAsInt()), TAG.matcher(body).replaceAll(" "));
                for (int i = 0; doc != null && i < anchors.size(); i++) {
                    String section = sections.get(anchors.get(i));
                    Matcher title = SECTION.matcher(section);
                    doc.sections.put(anchors.get(i), new String[]{title.find() ? TAG.matcher(title.group(2)).replaceAll("").trim() : anchors.get(i),
                            TAG.matcher(section).replaceAll(" ")});
                }
            }

            Map<Integer, JsonObject> categories = new TreeMap<>();
            for (JsonElement e : jsonArray(revision, "categories.json")) {
                categories.put(e.getAsJsonObject().get("category_id").getAsInt(), e.getAsJsonObject());
            }
            for (JsonObject c : categories.values()) {
                int categoryId = c.get("category_id").getAsInt();
                insert(db, "categories", categoryId, str(c, "title"), c.get("parent_id").getAsInt(), str(c, "identifier"));
                if (c.has("documents")) {
                    String categoryPath = str(c, "title");
                    for (JsonObject p = categories.get(c.get("parent_id").getAsInt()); p != null && p.get("parent_id").getAsInt() != 0;
                         p = categories.get(p.get("parent_id").getAsInt())) {
                        categoryPath = str(p, "title") + " > " + categoryPath;
                    }
                    for (JsonElement d : c.getAsJsonArray("documents")) {
                        insert(db, "category_documents", d.getAsString(), categoryId);
                        Doc doc = revision.docs.get(d.getAsString().toUpperCase());
                        if (!lite && doc != null) {
                            doc.categoryIds.add(str(c, "identifier"));
                            doc.categoryPaths.add(categoryPath);
                        }
                    }
                }
            }

            int searchId = 0;
            for (JsonElement e : jsonArray(revision, "search.json")) {
                JsonObject phrase = e.getAsJsonObject();
                searchId++;
                insert(db, "search", searchId, str(phrase, "phrase"));
                if (!lite) {
                    revision.phrases.add(str(phrase, "phrase"));
                }
                int ordinal = 0;
                for (JsonElement r : phrase.getAsJsonArray("results")) {
                    JsonObject result = r.getAsJsonObject();
                    int[] document = findDocument(db, str(result, "syvirex_id"));
                    insert(db, "search_results", searchId, document[0], document[1], ordinal++);
                    int sectionOrdinal = 0;
                    for (JsonElement section : result.getAsJsonArray("sections")) {
                        JsonObject so = section.getAsJsonObject();
                        insert(db, "search_result_sections", searchId, document[0], sectionOrdinal++, so.getAsJsonArray("path").toString(), str(so, "anchor"));
                    }
                }
            }

            // Concordance: words of titles and bodies, counted per document.
            Map<Integer, Integer> wordTitleCounts = new TreeMap<>();
            for (Map.Entry<Integer, String[]> d : documentText.entrySet()) {
                Map<Integer, int[]> counts = new TreeMap<>();
                for (int part = 0; part < 2; part++) {
                    for (String word : words(d.getValue()[part])) {
                        int wordId = content.wordIds.computeIfAbsent(word, k -> content.wordIds.size() + 1);
                        counts.computeIfAbsent(wordId, k -> new int[2])[part]++;
                    }
                }
                for (Map.Entry<Integer, int[]> c : counts.entrySet()) {
                    insert(db, "concordance_docmap", d.getKey(), c.getKey(), c.getValue()[0], c.getValue()[1]);
                    wordTitleCounts.merge(c.getKey(), c.getValue()[0], Integer::sum);
                }
            }
            for (Map.Entry<String, Integer> w : content.wordIds.entrySet()) {
                if (wordTitleCounts.containsKey(w.getValue())) {
                    insert(db, "concordance_wordmap", w.getKey(), w.getValue(), wordTitleCounts.get(w.getValue()));
                }
            }
            for (JsonElement e : jsonArray(revision, "synonyms.json")) {
                JsonArray pair = e.getAsJsonArray();
                Integer a = content.wordIds.get(pair.get(0).getAsString());
                Integer b = content.wordIds.get(pair.get(1).getAsString());
                if (a != null && b != null && wordTitleCounts.containsKey(a) && wordTitleCounts.containsKey(b)) {
                    insert(db, "word_synonyms", a, b);
                    insert(db, "word_synonyms", b, a);
                }
            }
            for (JsonElement e : jsonArray(revision, "search_languages.json")) {
                JsonObject l = e.getAsJsonObject();
                insert(db, "search_languages", str(l, "code"), str(l, "name"), str(l, "placeholder"));
            }
            db.commit();
        }
        return path;
    }

    /** Records a document of the full database for the online services (none for the lite one). */
    private static Doc doc(Content content, Revision revision, boolean lite, String syvirexId, int type, String title, String description, String pubType, String text) {
        if (lite) {
            return null;
        }
        Doc doc = new Doc();
        doc.contentId = content.id;
        doc.syvirexId = syvirexId;
        doc.type = type;
        doc.title = title;
        doc.description = description;
        doc.pubType = pubType;
        doc.text = text;
        revision.docs.put(syvirexId.toUpperCase(), doc);
        return doc;
    }

    private static int[] findDocument(Connection db, String syvirexId) throws SQLException, IOException {
        try (PreparedStatement ps = db.prepareStatement("SELECT document_id, type FROM document WHERE syvirex_id = ? COLLATE NOCASE")) {
            ps.setString(1, syvirexId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IOException("search.json names an unknown document " + syvirexId);
                }
                return new int[]{rs.getInt(1), rs.getInt(2)};
            }
        }
    }

    /**
     * The incremental database the app's migration reads: for every table T, __deletions__T holds
     * the key columns (primary key, or every column) of the rows removed or changed, __insertions__T
     * every column of the rows added or changed; _sqlite_sequence is the new sqlite_sequence.
     */
    private static byte[] buildDiff(Path oldDb, Path newDb, String diffPath) throws IOException, SQLException {
        Path path = Path.of(diffPath);
        Files.deleteIfExists(path);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            try (Statement st = db.createStatement()) {
                st.execute("PRAGMA page_size = 512");
                st.execute("ATTACH DATABASE '" + oldDb + "' AS o");
                st.execute("ATTACH DATABASE '" + newDb + "' AS n");
                List<String> tables = new ArrayList<>();
                try (ResultSet rs = st.executeQuery("SELECT name FROM n.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' ORDER BY rowid")) {
                    while (rs.next()) {
                        tables.add(rs.getString(1));
                    }
                }
                db.setAutoCommit(false);
                for (String table : tables) {
                    List<String> keys = new ArrayList<>();
                    List<String> all = new ArrayList<>();
                    try (ResultSet rs = st.executeQuery("PRAGMA n.table_info(" + table + ")")) {
                        while (rs.next()) {
                            all.add(rs.getString("name"));
                            if (rs.getInt("pk") > 0) {
                                keys.add(rs.getString("name"));
                            }
                        }
                    }
                    String keyList = String.join(", ", keys.isEmpty() ? all : keys);
                    st.execute("CREATE TABLE __insertions__" + table + " AS SELECT * FROM n." + table + " WHERE 0");
                    st.execute("INSERT INTO __insertions__" + table + " SELECT * FROM n." + table + " EXCEPT SELECT * FROM o." + table);
                    st.execute("CREATE TABLE __deletions__" + table + " AS SELECT " + keyList + " FROM o." + table + " WHERE 0");
                    st.execute("INSERT INTO __deletions__" + table + " SELECT " + keyList
                            + " FROM (SELECT * FROM o." + table + " EXCEPT SELECT * FROM n." + table + ")");
                }
                st.execute("CREATE TABLE _sqlite_sequence (name TEXT, seq INTEGER)");
                st.execute("INSERT INTO _sqlite_sequence (name, seq) SELECT name, seq FROM n.sqlite_sequence");
                db.commit();
                db.setAutoCommit(true);
                st.execute("DETACH DATABASE o");
                st.execute("DETACH DATABASE n");
            }
        }
        return Files.readAllBytes(path);
    }

    /** topic_changes.db with the schema the app itself creates, holding every change so far. */
    private byte[] buildChangesDatabase(Content content, Revision revision) throws IOException, SQLException {
        Path path = workDir.resolve(content.id + "-" + revision.version + "-topic_changes.db");
        Files.deleteIfExists(path);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            try (Statement st = db.createStatement()) {
                st.execute("PRAGMA page_size = 512");
            }
            db.setAutoCommit(false);
            try (Statement st = db.createStatement()) {
                st.execute("CREATE TABLE changes (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, date TEXT NOT NULL, "
                        + "syvirex_id TEXT NOT NULL, description TEXT NOT NULL, version TEXT NOT NULL, anchor TEXT NOT NULL, "
                        + "is_viewed INT NOT NULL, has_notified INT NOT NULL, update_type TEXT NOT NULL, update_priority TEXT NOT NULL, "
                        + "UNIQUE (uid, syvirex_id))");
                st.execute("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
                st.execute("CREATE TABLE update_types (key TEXT PRIMARY KEY, label TEXT NOT NULL)");
                st.execute("CREATE INDEX changes_uid_idx ON changes (uid)");
                st.execute("CREATE INDEX changes_date_idx ON changes (date)");
                st.execute("CREATE INDEX changes_syvirex_id_idx ON changes (syvirex_id)");
                st.execute("CREATE INDEX changes_update_type_idx ON changes (update_type)");
                st.execute("CREATE INDEX changes_update_priority_idx ON changes (update_priority)");
            }
            for (Change c : revision.changes) {
                try (PreparedStatement ps = db.prepareStatement("INSERT INTO changes (uid, date, syvirex_id, description, version, anchor, "
                        + "is_viewed, has_notified, update_type, update_priority) VALUES (?, ?, ?, ?, ?, ?, 0, 0, ?, ?)")) {
                    Object[] values = {c.uid, c.date, c.syvirexId, c.description, c.version, c.anchor, c.updateType, c.updatePriority};
                    for (int i = 0; i < values.length; i++) {
                        ps.setObject(i + 1, values[i]);
                    }
                    ps.executeUpdate();
                }
            }
            insert(db, "metadata", "ppc-threshold", Integer.toString(ppcThresholdDays));
            for (Map.Entry<String, String> t : content.updateTypes.entrySet()) {
                insert(db, "update_types", t.getKey(), t.getValue());
            }
            db.commit();
        }
        return Files.readAllBytes(path);
    }

    private static void insert(Connection db, String table, Object... values) throws SQLException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        try (PreparedStatement ps = db.prepareStatement(sql.append(")").toString())) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase().split("[^a-z0-9]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String text(Revision revision, String name) throws IOException {
        byte[] bytes = revision.tree.get(name);
        if (bytes == null) {
            throw new IOException("Revision " + revision.folder + " has no " + name);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static JsonArray jsonArray(Revision revision, String name) throws IOException {
        return revision.tree.containsKey(name) ? JsonParser.parseString(text(revision, name)).getAsJsonArray() : new JsonArray();
    }

    static JsonElement readJson(Path path) throws IOException {
        return JsonParser.parseString(Files.readString(path));
    }

    /** zlib stream, as the app's Inflater expects. */
    static byte[] deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** A zip whose single top-level folder is content/. */
    private static byte[] zip(Map<String, byte[]> files, long time) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            TreeSet<String> folders = new TreeSet<>();
            folders.add("content/");
            for (String name : files.keySet()) {
                for (int i = name.indexOf('/'); i >= 0; i = name.indexOf('/', i + 1)) {
                    folders.add("content/" + name.substring(0, i + 1));
                }
            }
            for (String folder : folders) {
                ZipEntry entry = new ZipEntry(folder);
                entry.setTime(time);
                zip.putNextEntry(entry);
                zip.closeEntry();
            }
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry("content/" + file.getKey());
                entry.setTime(time);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
