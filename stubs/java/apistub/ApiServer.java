// Stand-in for the app's API server (it can't be had here): a small working replacement that serves
// the catalogue in stubs/data/catalogue.json over HTTP on this machine. POST forms in, JSON out, as
// the app's callers read them; favourites, ratings, comments, nicknames and download counts are
// kept in memory. /files/<file_id>.mp3 and /uploads/<name>.mp3 serve silent MPEG-1 Layer III
// frames at the record's bitrate, as many bytes as its size in KB, at about 640 KB/s.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ApiServer {
    private static final String[] SORT_FIELDS = {"rating", "duration", "downloads", "comments_total", "streaming_date", "title"};
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final JSONObject data;
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final Map<String, String> nicknames = new HashMap<>();
    private HttpServer server;

    public ApiServer(File catalogue) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
        JSONObject users = data.getJSONObject("users");
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            String id = it.next();
            nicknames.put(id, users.getString(id));
        }
    }

    /** Listens on 127.0.0.1:port; false when the port is taken (a server is already there). */
    public boolean start(int port) throws IOException {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException taken) {
            return false;
        }
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return true;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(new File(args.length > 0 ? args[0] : "stubs/data/catalogue.json"));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        System.out.println(api.start(port) ? "API stand-in on 127.0.0.1:" + port : "port " + port + " is taken");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/") || path.startsWith("/uploads/")) {
                audio(ex, path);
                return;
            }
            Map<String, String> form = form(ex);
            String answer;
            synchronized (this) {
                answer = api(path.replaceAll("^/api/|/$", ""), form);
            }
            send(ex, answer == null ? 404 : 200, answer == null ? "Error: unknown method" : answer, "application/json; charset=utf-8");
        } catch (Exception e) {
            send(ex, 500, "Error: " + e, "text/plain; charset=utf-8");
        }
    }

    String api(String method, Map<String, String> form) throws JSONException {
        String user = form.getOrDefault("android_id", "");
        switch (method) {
            case "get_news":
                return data.getJSONArray("news").toString();
            case "get_tags": {
                Set<String> tags = new TreeSet<>();
                JSONArray records = data.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    JSONArray t = records.getJSONObject(i).getJSONArray("tags");
                    for (int j = 0; j < t.length(); j++) tags.add(t.getString(j));
                }
                return new JSONArray(tags).toString();
            }
            case "get_authors": {
                JSONArray out = new JSONArray();
                String start = lower(form.getOrDefault("start_like", ""));
                JSONArray authors = data.getJSONArray("authors");
                for (int i = 0; i < authors.length(); i++)
                    if (lower(authors.getJSONObject(i).getString("title")).startsWith(start)) out.put(authors.getJSONObject(i));
                return out.toString();
            }
            case "get_records":
            case "get_records_search":
                return records(method.equals("get_records_search"), form, user);
            case "get_record_file": {
                JSONObject record = recordByFile(form.get("file_id"));
                if (record == null) return "{}";
                return new JSONObject().put("link", "http://media.example/files/" + form.get("file_id") + ".mp3").toString();
            }
            case "add_user_favorite":
            case "del_user_favorite": {
                if (record(form.get("record_id")) == null || user.isEmpty()) return "Error: unknown record";
                Set<String> mine = favourites.computeIfAbsent(user, k -> new HashSet<>());
                boolean changed = method.startsWith("add") ? mine.add(form.get("record_id")) : mine.remove(form.get("record_id"));
                return changed ? "OK" : "Error: already done";
            }
            case "update_record_rating": {
                JSONObject record = record(form.get("record_id"));
                double rating;
                try {
                    rating = Double.parseDouble(form.getOrDefault("rating", ""));
                } catch (NumberFormatException e) {
                    return "Error: rating";
                }
                if (record == null || user.isEmpty() || rating < 1 || rating > 5) return "Error: rating";
                record.getJSONObject("ratings").put(user, rating);
                return "OK";
            }
            case "update_record_comment": {
                String text = form.getOrDefault("text", "").trim();
                if (record(form.get("record_id")) == null || text.isEmpty()) return "Error: comment";
                data.getJSONArray("comments").put(new JSONObject().put("record_id", form.get("record_id"))
                        .put("nickname", nicknames.getOrDefault(user, "Гость")).put("text", text)
                        .put("creation_date", new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new java.util.Date())));
                return "OK";
            }
            case "get_tags_comments": {
                JSONObject record = record(form.get("record_id"));
                if (record == null) return "Error: unknown record";
                JSONArray comments = new JSONArray();
                JSONArray all = data.getJSONArray("comments");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    if (c.getString("record_id").equals(record.getString("record_id")))
                        comments.put(new JSONObject().put("text", c.getString("text"))
                                .put("user", new JSONObject().put("nickname", c.getString("nickname")))
                                .put("creation_date", c.getString("creation_date")));
                }
                return new JSONObject().put("description", record.getString("description"))
                        .put("tags", record.getJSONArray("tags")).put("comments", comments).toString();
            }
            case "update_user": {
                String nickname = form.getOrDefault("nickname", "").trim();
                if (user.isEmpty() || nickname.isEmpty()) return "Error: nickname";
                for (Map.Entry<String, String> e : nicknames.entrySet())
                    if (e.getValue().equalsIgnoreCase(nickname) && !e.getKey().equals(user)) return "Error: nickname is taken";
                nicknames.put(user, nickname);
                return "OK";
            }
            case "increase_download": {
                JSONObject record = record(form.get("record_id"));
                if (record == null) return "Error: unknown record";
                record.put("downloads", record.getInt("downloads") + 1);
                return "OK";
            }
            default:
                return null;
        }
    }

    private String records(boolean search, Map<String, String> form, String user) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray records = data.getJSONArray("records");
        String query = lower(form.getOrDefault("search", ""));
        Set<String> mine = favourites.getOrDefault(user, Collections.emptySet());
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = view(records.getJSONObject(i), mine);
            String author = r.getJSONArray("author").getJSONObject(0).getString("title");
            if (search) {
                if (query.isEmpty() || !(lower(r.getString("title")).contains(query) || lower(author).contains(query))) continue;
            } else {
                JSONObject src = records.getJSONObject(i);
                if (form.containsKey("tag") && !src.getJSONArray("tags").toString().contains("\"" + form.get("tag") + "\"")) continue;
                if (form.containsKey("start_like") && !lower(r.getString("title")).startsWith(lower(form.get("start_like")))) continue;
                if (form.containsKey("streaming_year") && !r.getString("streaming_date").startsWith(form.get("streaming_year"))) continue;
                if (form.containsKey("author_id") && !src.getString("author_id").equals(form.get("author_id"))) continue;
                if ("1".equals(form.get("favourites")) && !mine.contains(r.getString("record_id"))) continue;
            }
            out.add(r);
        }
        String[] sort = form.getOrDefault("sort", "").trim().split("\\s+");
        for (String field : SORT_FIELDS) {
            if (!field.equals(sort[0])) continue;
            Comparator<JSONObject> by = Comparator.comparing(r -> sortKey(r, field));
            out.sort(sort.length > 1 && sort[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        int limit = Integer.parseInt(form.getOrDefault("limit", "500"));
        return new JSONArray(out.subList(0, Math.min(limit, out.size()))).toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(JSONObject r, String field) {
        try {
            if (field.equals("duration")) return r.getJSONObject("file").getInt("duration");
            if (field.equals("title") || field.equals("streaming_date")) return r.getString(field);
            return r.getDouble(field);
        } catch (JSONException e) {
            return 0;
        }
    }

    /** A record as the app reads it: average rating, comment count, favourite flag, author array. */
    private JSONObject view(JSONObject src, Set<String> mine) throws JSONException {
        JSONObject ratings = src.getJSONObject("ratings");
        double sum = 0;
        for (Iterator<String> it = ratings.keys(); it.hasNext(); ) sum += ratings.getDouble(it.next());
        double rating = ratings.length() == 0 ? 0 : Math.round(sum / ratings.length() * 10) / 10.0;
        int comments = 0;
        JSONArray all = data.getJSONArray("comments");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("record_id").equals(src.getString("record_id"))) comments++;
        return new JSONObject().put("record_id", src.getString("record_id")).put("title", src.getString("title"))
                .put("rating", rating).put("comments_total", comments).put("downloads", src.getInt("downloads"))
                .put("streaming_date", src.getString("streaming_date"))
                .put("favorite", mine.contains(src.getString("record_id")) ? 1 : 0)
                .put("author", new JSONArray().put(new JSONObject().put("title", author(src.getString("author_id")))))
                .put("file", src.getJSONObject("file"));
    }

    private String author(String id) throws JSONException {
        JSONArray authors = data.getJSONArray("authors");
        for (int i = 0; i < authors.length(); i++)
            if (authors.getJSONObject(i).getString("author_id").equals(id)) return authors.getJSONObject(i).getString("title");
        return "";
    }

    private JSONObject record(String id) throws JSONException {
        JSONArray records = data.getJSONArray("records");
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).getString("record_id").equals(id)) return records.getJSONObject(i);
        return null;
    }

    private JSONObject recordByFile(String fileId) throws JSONException {
        JSONArray records = data.getJSONArray("records");
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).getJSONObject("file").getString("file_id").equals(fileId)) return records.getJSONObject(i);
        return null;
    }

    private void audio(HttpExchange ex, String path) throws IOException, JSONException {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".mp3", "");
        JSONObject file = null;
        if (path.startsWith("/files/")) {
            JSONObject record = recordByFile(name);
            if (record != null) file = record.getJSONObject("file");
        } else {
            file = data.getJSONObject("samples").optJSONObject(name);
        }
        if (file == null) {
            send(ex, 404, "Error: no such file", "text/plain");
            return;
        }
        byte[] body = silentMp3(file.getInt("size") * 1024, file.getInt("bitrate"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, body.length);
        // At about 640 KB/s, as a mobile network would bring it.
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = 0; at < body.length; at += 16384) {
                out.write(body, at, Math.min(16384, body.length - at));
                out.flush();
                Thread.sleep(25);
            }
        } catch (IOException | InterruptedException clientLeft) {
        }
    }

    /** Unpadded 44.1 kHz frames of the given bitrate; the last frame is cut at the length. */
    static byte[] silentMp3(int length, int kbps) {
        int index = 0;
        while (index < BITRATES.length - 1 && BITRATES[index] != kbps) index++;
        int frame = 144 * BITRATES[index] * 1000 / 44100;
        byte[] body = new byte[length];
        for (int at = 0; at + 4 <= length; at += frame) {
            body[at] = (byte) 0xFF;
            body[at + 1] = (byte) 0xFB;
            body[at + 2] = (byte) (index << 4);
            body[at + 3] = (byte) 0xC4;
        }
        return body;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            body = buf.toString("UTF-8");
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                // The app appends its fixed parameters to every request, so a repeated name keeps its first value.
                form.putIfAbsent(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String lower(String s) {
        return s.toLowerCase(new Locale("ru"));
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
