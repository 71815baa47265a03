/*
 * Stand-in (stubs/) for the blog's WordPress server and its contact form, which can't be had here.
 * An HTTPS server on this machine answering just what the app calls, computed from a data file
 * (site.json beside this file; -Dstubs.site or start(file) gives another): posts, categories, tags,
 * the Relevanssi search, one post with its author and terms, media and their files, and the order
 * form (a contact form of the data's "forms"), whose accepted orders go to the folder
 * -Dstubs.orders names (target/orders). The hosts the
 * app's URLs name point here through stubs/hosts (-Djdk.net.hosts.file), and the certificate that
 * tools/aapt.sh makes (target/stubs.p12) is the trust store of the JVM that runs the app.
 * Run alone: java -cp <classes and android-all> example.SiteServer
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
    private static final Pattern ONE_POST = Pattern.compile("/wp-json/wp/v2/posts/(\\d+)/?");
    private static HttpsServer server;
    private static File dataFile;
    private static JSONObject data;
    private static int orders;

    private SiteServer() {
    }

    public static void main(String[] args) throws Exception {
        start(new File(System.getProperty("stubs.site", "stubs/example/site.json")));
        System.out.println("The stand-in answers on port " + server.getAddress().getPort());
    }

    /**
     * Starts the server on port 443 (-Dstubs.port) or, when it runs already in this JVM or another
     * class loader of it, only loads this data file into the running one.
     */
    public static synchronized void start(File file) throws Exception {
        dataFile = file;
        orders = 0;
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (server != null) return;
        char[] password = "stubstub".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 443)), 16);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", SiteServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String host = "https://" + exchange.getRequestHeaders().getFirst("Host").replaceAll(":443$", "");
            Matcher one = ONE_POST.matcher(path);
            // Every POST is treated as a contact form submission, whatever its path, whereas
            // WordPress routes a POST by its path like any other request.
            if ("POST".equals(exchange.getRequestMethod())) {
                order(exchange);
            } else if (path.matches("/wp-json/wp/v2/posts/?") || path.equals("/wp-json/relevanssi/v1/search")) {
                List<JSONObject> posts = new ArrayList<>();
                for (JSONObject post : list("posts")) {
                    if (matches(post, query, path.contains("search"))) posts.add(post);
                }
                posts.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
                JSONArray page = page(exchange, posts, query);
                if (page == null) return;
                JSONArray out = new JSONArray();
                // Each list item carries only id, date, link and title, unlike WordPress, which
                // returns the full post object; list answers here never include _embedded.
                for (int i = 0; i < page.length(); ++i) out.put(summary(page.getJSONObject(i), host));
                send(exchange, 200, out.toString());
            } else if (path.matches("/wp-json/wp/v2/(categories|tags)/?")) {
                List<JSONObject> terms = list(path.contains("tags") ? "tags" : "categories");
                terms.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
                JSONArray page = page(exchange, terms, query);
                if (page != null) send(exchange, 200, page.toString());
            } else if (one.matches()) {
                JSONObject post = find("posts", Long.parseLong(one.group(1)));
                if (post == null) {
                    error(exchange, 404, "rest_post_invalid_id", "Invalid post ID.");
                    return;
                }
                // _embedded is always added to a single post here, while WordPress adds it only
                // when the query asks for _embed.
                JSONObject embedded = new JSONObject()
                        .put("author", new JSONArray().put(new JSONObject().put("name", post.optString("author"))))
                        .put("wp:term", new JSONArray().put(terms(post, "categories")).put(terms(post, "tags")));
                send(exchange, 200, summary(post, host).put("content", new JSONObject().put("rendered", post.optString("content")))
                        .put("_embedded", embedded).toString());
            } else if (path.equals("/wp-json/wp/v2/media")) {
                JSONArray out = new JSONArray();
                for (JSONObject media : list("media")) {
                    // Every media item of the parent comes back in one answer without X-WP-Total
                    // headers, unlike WordPress, which pages media like posts (10 a page by
                    // default).
                    if (String.valueOf(media.optLong("parent")).equals(query.get("parent"))) {
                        out.put(new JSONObject().put("type", "attachment").put("source_url", host + "/wp-content/uploads/" + media.getString("file")));
                    }
                }
                send(exchange, 200, out.toString());
            } else if (path.startsWith("/wp-content/uploads/") && mediaFile(path).isFile()) {
                String type = Files.probeContentType(mediaFile(path).toPath());
                send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(mediaFile(path).toPath()));
            } else {
                error(exchange, 404, "rest_no_route", "No route was found matching the URL and request method.");
            }
        } catch (Exception e) {
            error(exchange, 500, "internal_error", String.valueOf(e));
        }
    }

    private static File mediaFile(String path) {
        return new File(new File(dataFile.getParentFile(), "media"), new File(path).getName());
    }

    private static boolean matches(JSONObject post, Map<String, String> query, boolean search) {
        if (search) {
            String keyword = query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            return (post.optString("title") + " " + post.optString("content")).toLowerCase(Locale.ROOT).contains(keyword);
        }
        for (String taxonomy : new String[]{"categories", "tags"}) {
            String id = query.get(taxonomy);
            JSONArray ids = post.optJSONArray(taxonomy);
            boolean found = false;
            // A categories or tags filter matches exactly one id here; WordPress also accepts a
            // comma-separated list of ids, and such a list matches no post in this stub.
            for (int i = 0; id != null && ids != null && i < ids.length(); ++i) found |= id.equals(ids.optString(i));
            if (id != null && !found) return false;
        }
        return true;
    }

    private static JSONObject summary(JSONObject post, String host) throws JSONException {
        return new JSONObject().put("id", post.getLong("id")).put("date", post.getString("date"))
                .put("link", host + "/?p=" + post.getLong("id"))
                .put("title", new JSONObject().put("rendered", post.getString("title")));
    }

    private static JSONArray terms(JSONObject post, String taxonomy) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray ids = post.optJSONArray(taxonomy);
        for (int i = 0; ids != null && i < ids.length(); ++i) {
            JSONObject term = find(taxonomy, ids.getLong(i));
            if (term != null) out.put(new JSONObject().put("id", term.getLong("id")).put("name", term.getString("name"))
                    .put("taxonomy", taxonomy.equals("tags") ? "post_tag" : "category"));
        }
        return out;
    }

    /**
     * One page as WordPress pages it (10 a page unless per_page, at most 100), with the total
     * number of pages in X-WP-TotalPages; a page past the last answers 400. Null when so answered.
     */
    private static JSONArray page(HttpExchange exchange, List<JSONObject> all, Map<String, String> query) throws IOException {
        // A per_page or page that is not a number throws here and is answered 500 by handle, where
        // WordPress answers 400 rest_invalid_param.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        if (perPage < 1 || perPage > 100 || page < 1) {
            error(exchange, 400, "rest_invalid_param", "Invalid parameter(s): per_page, page");
            return null;
        }
        int pages = (all.size() + perPage - 1) / perPage;
        if (page > Math.max(pages, 1)) {
            error(exchange, 400, "rest_post_invalid_page_number", "The page number requested is larger than the number of pages available.");
            return null;
        }
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); ++i) out.put(all.get(i));
        exchange.getResponseHeaders().set("X-WP-Total", String.valueOf(all.size()));
        exchange.getResponseHeaders().set("X-WP-TotalPages", String.valueOf(pages));
        return out;
    }

    private static synchronized List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = data.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); ++i) out.add(array.getJSONObject(i));
        return out;
    }

    private static JSONObject find(String name, long id) throws JSONException {
        for (JSONObject item : list(name)) if (item.getLong("id") == id) return item;
        return null;
    }

    /**
     * The contact form: checks what it requires, keeps an accepted order (fields.txt and its file)
     * in a folder of its own, and answers as the form does, also when the order can't be kept.
     */
    private static void order(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> fields = new HashMap<>();
        String[] file = new String[1];
        byte[][] fileBytes = new byte[1][];
        parseMultipart(exchange, fields, file, fileBytes);
        boolean known = false;
        // The form is looked up only by the _wpcf7 field of the body; the request path plays no
        // part.
        for (JSONObject form : list("forms")) known |= String.valueOf(form.optLong("id")).equals(fields.get("_wpcf7"));
        if (!known) {
            error(exchange, 404, "wpcf7_not_found", "The requested contact form was not found.");
            return;
        }
        JSONArray invalids = new JSONArray();
        if (fields.getOrDefault("your-name", "").isEmpty()) invalid(invalids, "your-name", "The field is required.");
        if (fields.getOrDefault("your-email", "").isEmpty()) invalid(invalids, "your-email", "The field is required.");
        else if (!fields.get("your-email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) invalid(invalids, "your-email", "The e-mail address entered is invalid.");
        // The quiz answer only has to be non-empty, unlike Contact Form 7, which checks it against
        // the quiz's expected answer.
        if (fields.getOrDefault("quiz-39", "").isEmpty()) invalid(invalids, "quiz-39", "The answer to the quiz is incorrect.");
        if (fields.getOrDefault("url-545", "").isEmpty() && file[0] == null) invalid(invalids, "url-545", "A link or a file is required.");
        JSONObject answer = new JSONObject().put("into", "#" + fields.getOrDefault("_wpcf7_unit_tag", "wpcf7"));
        if (invalids.length() > 0) {
            send(exchange, 200, answer.put("mailSent", false).put("invalids", invalids)
                    .put("message", "One or more fields have an error. Please check and try again.").toString());
            return;
        }
        File folder;
        boolean made;
        synchronized (SiteServer.class) {
            do {
                folder = new File(System.getProperty("stubs.orders", "target/orders"), "order-" + ++orders);
            } while (folder.exists());
            made = folder.mkdirs();
        }
        // An order that can't be kept is a mail the form failed to send.
        if (!made) {
            send(exchange, 200, answer.put("mailSent", false)
                    .put("message", "There was an error trying to send your message. Please try again later.").toString());
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) text.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        Files.write(new File(folder, "fields.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        if (file[0] != null) Files.write(new File(folder, new File(file[0]).getName()).toPath(), fileBytes[0]);
        send(exchange, 200, answer.put("mailSent", true).put("message", "Thank you for your message. It has been sent.").toString());
    }

    private static void invalid(JSONArray invalids, String field, String message) throws JSONException {
        invalids.put(new JSONObject().put("into", "span.wpcf7-form-control-wrap." + field).put("message", message));
    }

    /**
     * Reads a multipart/form-data body: text fields into fields, the one file part (file-568) into
     * file and fileBytes.
     */
    private static void parseMultipart(HttpExchange exchange, Map<String, String> fields, String[] file, byte[][] fileBytes) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) return;
        byte[] body = readAll(exchange.getRequestBody());
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (fileName.find()) {
                    file[0] = fileName.group(1);
                    fileBytes[0] = content;
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; ++i) {
            for (int j = 0; j < pattern.length; ++j) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("code", code).put("message", message)
                    .put("data", new JSONObject().put("status", status)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
