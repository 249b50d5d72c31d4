// Stand-in for a MaxKB server: a small working replacement, on the JDK's HttpServer, for the calls
// that the plug-in's MaxKBClientImpl makes. It keeps its data in memory, seeded from a JSON file.
package stubs.maxkb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MaxKBServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern HEADING =
        Pattern.compile("<h([1-6])[^>]*>(.*?)</h\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PART_NAME =
        Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    private final JsonNode seed;
    private final Set<String> tokens = new HashSet<>();
    /**
     * Dataset id to its documents, by document id.
     */
    private final ObjectNode documents = JSON.createObjectNode();
    private final HttpServer server;

    public MaxKBServer(int port, JsonNode seed) throws IOException {
        this.seed = seed;
        seed.get("datasets").forEach(dataset ->
            documents.putObject(dataset.get("id").asText()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Usage: MaxKBServer port [seed.json]; without a seed file it takes maxkb-seed.json.
     */
    public static void main(String[] args) throws IOException {
        var server = new MaxKBServer(Integer.parseInt(args[0]),
            args.length > 1 ? JSON.readTree(Files.readString(Path.of(args[1]))) : defaultSeed());
        System.out.println("MaxKB stand-in on http://127.0.0.1:" + server.port());
    }

    public static JsonNode defaultSeed() throws IOException {
        try (InputStream in = MaxKBServer.class.getResourceAsStream("/maxkb-seed.json")) {
            return JSON.readTree(in);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A stored document, as {id, name, is_active, paragraphs: [{..., problems}]}, or null.
     */
    public synchronized JsonNode document(String datasetId, String documentId) {
        return documents.path(datasetId).get(documentId);
    }

    /**
     * The tokens handed out by login since this server started.
     */
    public synchronized int sessions() {
        return tokens.size();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (route.equals("POST /api/user/login")) {
                login(exchange, JSON.readTree(body));
            } else if (!tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, 401, "未登录或登录已过期", null);
            } else {
                reply(exchange, 200, 200, "成功", answer(exchange, route, body));
            }
        } catch (NotFound e) {
            reply(exchange, 404, 404, e.getMessage(), null);
        }
    }

    private void login(HttpExchange exchange, JsonNode credentials) throws IOException {
        // Only the one seed user can log in, and its tokens stay valid until this server stops,
        // while a MaxKB server checks its own user accounts.
        JsonNode user = seed.get("user");
        if (!user.get("username").equals(credentials.get("username"))
            || !user.get("password").equals(credentials.get("password"))) {
            reply(exchange, 200, 1005, "用户名或者密码不正确", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply(exchange, 200, 200, "成功", JSON.valueToTree(token));
    }

    private JsonNode answer(HttpExchange exchange, String route, byte[] body) throws IOException {
        String[] p;
        if (route.equals("GET /api/application")) {
            ArrayNode apps = JSON.createArrayNode();
            seed.get("applications").forEach(app ->
                apps.add(((ObjectNode) app.deepCopy()).without("datasets")));
            return apps;
        }
        if ((p = match(route, "GET /api/application/{}/list_dataset")) != null) {
            ArrayNode datasets = JSON.createArrayNode();
            application(p[0]).get("datasets").forEach(id -> datasets.add(dataset(id.asText())));
            return datasets;
        }
        if ((p = match(route, "GET /api/application/{}/access_token")) != null) {
            ObjectNode app = application(p[0]);
            if (!app.has("access_token")) {
                app.put("access_token", UUID.randomUUID().toString().replace("-", ""));
            }
            return JSON.createObjectNode().put("application_id", p[0])
                .put("access_token", app.get("access_token").asText()).put("is_active", true);
        }
        if (route.equals("POST /api/dataset/document/split")) {
            return split(exchange.getRequestHeaders().getFirst("Content-Type"),
                new String(body, StandardCharsets.UTF_8));
        }
        if ((p = match(route, "POST /api/dataset/{}/document")) != null) {
            return createDocument(p[0], JSON.readTree(body));
        }
        if ((p = match(route, "PUT /api/dataset/{}/document/{}")) != null) {
            return documentOf(p[0], p[1]).setAll((ObjectNode) JSON.readTree(body));
        }
        if ((p = match(route, "DELETE /api/dataset/{}/document/{}")) != null) {
            documentOf(p[0], p[1]);
            return JSON.valueToTree(((ObjectNode) documents.get(p[0])).remove(p[1]) != null);
        }
        if ((p = match(route, "GET /api/dataset/{}/document/{}/paragraph")) != null) {
            ArrayNode paragraphs = JSON.createArrayNode();
            documentOf(p[0], p[1]).get("paragraphs").forEach(paragraph ->
                paragraphs.add(((ObjectNode) paragraph.deepCopy()).without("problems")));
            return paragraphs;
        }
        if ((p = match(route, "GET /api/dataset/{}/document/{}/paragraph/{}/problem")) != null) {
            for (JsonNode paragraph : documentOf(p[0], p[1]).get("paragraphs")) {
                if (paragraph.get("id").asText().equals(p[2])) {
                    return paragraph.get("problems");
                }
            }
            throw new NotFound("段落不存在");
        }
        if ((p = match(route, "DELETE /api/dataset/{}/problem/_batch")) != null) {
            dataset(p[0]);
            List<String> ids = List.of(JSON.readValue(body, String[].class));
            documents.get(p[0]).forEach(document -> document.get("paragraphs").forEach(
                paragraph -> ((ArrayNode) paragraph.get("problems"))
                    .removeIf(problem -> ids.contains(problem.get("id").asText()))));
            return JSON.valueToTree(true);
        }
        throw new NotFound("接口不存在");
    }

    private JsonNode createDocument(String datasetId, JsonNode request) {
        dataset(datasetId);
        // Paragraphs and problems are stored as plain text with no embedding step, whereas MaxKB
        // also vectorizes the paragraphs of a new document so that they can be searched.
        String id = UUID.randomUUID().toString();
        ObjectNode document = JSON.createObjectNode().put("id", id)
            .put("name", request.get("name").asText()).put("is_active", true);
        ArrayNode paragraphs = document.putArray("paragraphs");
        request.get("paragraphs").forEach(item -> {
            ArrayNode problems = JSON.createArrayNode();
            item.path("problem_list").forEach(problem -> problems.addObject()
                .put("id", UUID.randomUUID().toString())
                .put("content", problem.get("content").asText()));
            paragraphs.addObject().put("id", UUID.randomUUID().toString())
                .put("title", item.path("title").asText())
                .put("content", item.get("content").asText())
                .put("is_active", true)
                .set("problems", problems);
        });
        ((ObjectNode) documents.get(datasetId)).set(id, document);
        return JSON.createObjectNode().put("id", id).put("name", document.get("name").asText())
            .put("paragraph_count", String.valueOf(paragraphs.size()));
    }

    /**
     * Splits the uploaded HTML where its patterns match, at its headings when none are given: the
     * match's text is a title, and the text up to the next match is its content, cut into pieces
     * of at most limit characters. Text before the first match has an empty title. with_filter
     * false keeps the text's whitespace as it is.
     */
    private JsonNode split(String contentType, String body) {
        // The upload is read as UTF-8 text and split as HTML by this hand-written multipart
        // parser, while MaxKB's own split endpoint also reads other file formats such as PDF and
        // Word.
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, List<String>> fields = new HashMap<>();
        Map<String, String> uploads = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headerEnd < 0 || !name.find()) {
                continue;
            }
            String value = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            if (name.group(1).equals("file")) {
                uploads.put(name.group(3) == null ? "" : name.group(3), value);
            } else {
                fields.computeIfAbsent(name.group(1), key -> new ArrayList<>()).add(value);
            }
        }
        Pattern sections = fields.containsKey("patterns")
            ? Pattern.compile(String.join("|", fields.get("patterns")), Pattern.MULTILINE)
            : HEADING;
        int limit = Integer.parseInt(fields.getOrDefault("limit", List.of("4096")).get(0));
        boolean filter = !fields.getOrDefault("with_filter", List.of("true")).get(0).equals("false");
        ArrayNode files = JSON.createArrayNode();
        uploads.forEach((filename, html) -> {
            ArrayNode content = JSON.createArrayNode();
            Matcher heading = sections.matcher(html);
            String title = "";
            int last = 0;
            while (heading.find()) {
                addSection(content, title, text(html.substring(last, heading.start()), filter),
                    limit);
                title = text(heading.group(), true);
                last = heading.end();
            }
            addSection(content, title, text(html.substring(last), filter), limit);
            files.addObject().put("name", filename).set("content", content);
        });
        return files;
    }

    private static void addSection(ArrayNode content, String title, String text, int limit) {
        List<String> pieces = new ArrayList<>();
        for (int start = 0; start < text.length(); start += limit) {
            pieces.add(text.substring(start, Math.min(text.length(), start + limit)));
        }
        if (pieces.isEmpty() && !title.isEmpty()) {
            pieces.add("");
        }
        pieces.forEach(piece -> content.addObject().put("title", title).put("content", piece));
    }

    private static String text(String html, boolean filter) {
        String text = html.replaceAll("<[^>]*>", " ");
        return filter ? text.replaceAll("\\s+", " ").trim() : text;
    }

    private ObjectNode application(String id) {
        for (JsonNode app : seed.get("applications")) {
            if (app.get("id").asText().equals(id)) {
                return (ObjectNode) app;
            }
        }
        throw new NotFound("应用不存在");
    }

    private JsonNode dataset(String id) {
        for (JsonNode dataset : seed.get("datasets")) {
            if (dataset.get("id").asText().equals(id)) {
                return dataset;
            }
        }
        throw new NotFound("知识库不存在");
    }

    private ObjectNode documentOf(String datasetId, String documentId) {
        dataset(datasetId);
        JsonNode document = documents.get(datasetId).get(documentId);
        if (document == null) {
            throw new NotFound("文档不存在");
        }
        return (ObjectNode) document;
    }

    /**
     * The path segments that stand at {} in the pattern, or null when the route does not match.
     */
    private static String[] match(String route, String pattern) {
        Matcher matcher = Pattern.compile(Pattern.quote(pattern).replace("{}", "\\E([^/]+)\\Q"))
            .matcher(route);
        if (!matcher.matches()) {
            return null;
        }
        String[] segments = new String[matcher.groupCount()];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = matcher.group(i + 1);
        }
        return segments;
    }

    private static void reply(HttpExchange exchange, int status, int code, String message,
        JsonNode data) throws IOException {
        ObjectNode envelope = JSON.createObjectNode().put("code", code).put("message", message);
        envelope.set("data", data);
        byte[] bytes = JSON.writeValueAsBytes(envelope);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static class NotFound extends RuntimeException {
        NotFound(String message) {
            super(message);
        }
    }
}
