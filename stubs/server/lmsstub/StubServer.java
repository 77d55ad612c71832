/*
 * Loads seed.txt into tables of string rows, then answers each request under one lock, since
 * handle is synchronized. Paths under files/ or uploads/ get a generated PNG, a WAV tone or a font
 * read from fontDir. Every other path has its query and form body merged into one map and is
 * routed by name, and all but register, login and check_otp first need a user whose token equals
 * api_token. Replies are maps written out by the nested Json writer, a Reply carries a status
 * other than 200, and any runtime exception becomes a 500.
 */
package lmsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's REST server (stubs/): every endpoint a screen calls, answered from
 * in-memory state seeded from seed.txt, plus the files the app loads (generated PNGs, WAV tones,
 * template layers and fonts). JDK only. The SMS gateway is this console: login prints the OTP.
 * Payments stay unpaid: nothing here records a successful payment, so verify_payment refuses, and
 * activation codes (a licence check) are always refused.
 *
 * Run: java stubs/server/lmsstub/StubServer.java [port] (from the project root).
 */
public class StubServer {

    /** Rows of one seed table, each a column-name to value map. */
    public final Map<String, List<Map<String, String>>> seed = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    /** Orders created by payment/create_order, by order id. */
    public final Map<String, Order> orders = new HashMap<>();
    /** Payments the payment provider reported as captured: payment id to order id. */
    public final Map<String, String> capturedPayments = new HashMap<>();

    private final Path fontDir;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private String base;

    public static class User {
        public String contactNumber, name, email, token, otp;
        public final String referralCode;
        /** The plan of a verified payment, else null. */
        public Integer planId;
        public final Set<Integer> selectedCategories = new LinkedHashSet<>();
        public final Set<Integer> favoriteVideos = new LinkedHashSet<>(), favoriteAudios = new LinkedHashSet<>();
        public final Map<Integer, int[]> videoProgress = new HashMap<>(), audioProgress = new HashMap<>();

        User(String contactNumber, String name, String email) {
            this.contactNumber = contactNumber;
            this.name = name;
            this.email = email;
            this.referralCode = "REF" + contactNumber.substring(contactNumber.length() - 4);
        }
    }

    public static class Order {
        public final String id, token;
        public final int planId, amount;

        Order(String id, String token, int planId, int amount) {
            this.id = id;
            this.token = token;
            this.planId = planId;
            this.amount = amount;
        }
    }

    public StubServer(Path seedFile, Path fontDir) throws IOException {
        this.fontDir = fontDir;
        String table = null;
        String[] header = null;
        for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                table = line.substring(1, line.length() - 1);
                header = null;
                seed.put(table, new ArrayList<>());
            } else if (header == null) {
                header = line.split("\\|", -1);
            } else {
                String[] cells = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i] : "");
                seed.get(table).add(row);
            }
        }
        for (Map<String, String> u : rows("users")) {
            users.put(u.get("contact_number"), new User(u.get("contact_number"), u.get("name"), u.get("email")));
        }
    }

    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL the app's API setting takes, ending in "/". */
    public String baseUrl() {
        return base;
    }

    public User user(String contactNumber) {
        return users.get(contactNumber);
    }

    private List<Map<String, String>> rows(String table) {
        return seed.getOrDefault(table, List.of());
    }

    private static int num(Map<String, String> row, String key) {
        return Integer.parseInt(row.get(key));
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/") || path.startsWith("uploads/")) {
                serveFile(ex, path);
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            Object reply = route(path, p);
            if (reply instanceof Reply) {
                send(ex, ((Reply) reply).code, Json.write(((Reply) reply).body), "application/json");
            } else {
                send(ex, 200, Json.write(reply), "application/json");
            }
        } catch (RuntimeException e) {
            send(ex, 500, Json.write(failure(500, "Server error: " + e).body), "application/json");
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> action(boolean ok, String message) {
        return map("result", ok ? "1" : "0", "message", message);
    }

    private static Map<String, Object> list(String message, Object data) {
        return map("status", "success", "message", message, "data", data);
    }

    private static Reply failure(int code, String message) {
        return new Reply(code, map("result", "0", "message", message, "message_type", "error"));
    }

    private Object route(String path, Map<String, String> p) {
        switch (path) {
            case "register": return register(p);
            case "login": return login(p.get("contact_number"));
            case "check_otp": return checkOtp(p.get("contact_number"), p.get("otp"));
            default: break;
        }
        User u = null;
        for (User candidate : users.values()) {
            if (candidate.token != null && candidate.token.equals(p.get("api_token"))) u = candidate;
        }
        if (u == null) return failure(401, "Session expired. Please login again.");
        switch (path) {
            case "logout":
                u.token = null;
                return action(true, "Logged out");
            case "categories": return list("", categories(u, null, null));
            case "selection-categories": return selectCategories(u, p);
            case "homepage": return map("status", "success", "message", "",
                    "data", map("banners", banners(), "categories", categories(u, null, p.get("search"))));
            case "my-courses": return myCourses(u);
            case "audio-categories": return list("", categories(u, "audio", p.get("search")));
            case "subcategories": return list("", subcategories(u, p.get("category_id")));
            case "audio-subcategories": return list("", subcategories(u, p.get("id")));
            case "videos": return list("", items(u, "videos", p.get("subcategory_id")));
            case "audio-books": return list("", items(u, "audio_books", p.get("subcategory_id")));
            case "video/save_progress": return saveProgress(u.videoProgress, "videos", p.get("video_id"), p);
            case "audio/save_progress": return saveProgress(u.audioProgress, "audio_books", p.get("audio_book_id"), p);
            case "video/favorite": return favorite(u, p);
            case "video/favorite_videos": return list("", favoriteGroups(u));
            case "plans": return list("", plans());
            case "payment/create_order": return createOrder(u, p.get("plan_id"));
            case "payment/verify_payment": return verifyPayment(u, p);
            case "activate_code": return action(false, "Invalid activation code");
            case "image_store": return imageStore(p.get("page"));
            case "graphics": return graphics();
            default: return failure(404, "Unknown endpoint " + path);
        }
    }

    // ---------------------------------------------------------------- sign-in

    private Object register(Map<String, String> p) {
        String name = p.getOrDefault("name", "").strip();
        String number = p.getOrDefault("contact_number", "").strip();
        if (name.isEmpty() || number.length() < 10) return action(false, "Name and a valid mobile number are required");
        if (p.get("activation_code") != null) return action(false, "Invalid activation code");
        if (users.containsKey(number)) return action(false, "This number is already registered. Please login.");
        users.put(number, new User(number, name, p.get("email")));
        sendOtp(users.get(number));
        return action(true, "Registered. OTP sent to " + number);
    }

    private Object login(String number) {
        User u = number == null ? null : users.get(number.strip());
        if (u == null) return action(false, "This number is not registered. Please sign up.");
        sendOtp(u);
        return action(true, "OTP sent to " + u.contactNumber);
    }

    private void sendOtp(User u) {
        u.otp = String.format("%04d", random.nextInt(10000));
        System.out.println("[sms] OTP for " + u.contactNumber + ": " + u.otp);
    }

    private Object checkOtp(String number, String otp) {
        User u = number == null ? null : users.get(number);
        if (u == null || u.otp == null || !u.otp.equals(otp)) return action(false, "Invalid OTP");
        u.otp = null;
        u.token = UUID.randomUUID().toString();
        Map<String, Object> reply = action(true, "Verified");
        reply.put("data", map("api_token", u.token, "name", u.name, "contact_number", u.contactNumber,
                "email", u.email, "referral_code", u.referralCode, "coins", 0,
                "user_type", u.planId == null ? "Free" : "Paid", "pin_key_id", null,
                "selection_limit", selectionLimit(u), "selected_count", u.selectedCategories.size()));
        return reply;
    }

    private int selectionLimit(User u) {
        for (Map<String, String> plan : rows("plans")) {
            if (u.planId != null && num(plan, "id") == u.planId) return num(plan, "course_count");
        }
        return 0;
    }

    // ---------------------------------------------------------------- catalogue

    private String fileUrl(String name) {
        return base + "files/img/" + name + ".png";
    }

    private List<Object> banners() {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> b : rows("banners")) {
            out.add(map("id", num(b, "id"), "banner_url", fileUrl("banner-" + b.get("id")), "link", b.get("link")));
        }
        return out;
    }

    private List<Object> categories(User u, String type, String search) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : rows("categories")) {
            if (type != null && !type.equals(c.get("type"))) continue;
            if (search != null && !c.get("name").toLowerCase(Locale.ROOT).contains(search.strip().toLowerCase(Locale.ROOT))) continue;
            out.add(category(u, c));
        }
        return out;
    }

    private Map<String, Object> category(User u, Map<String, String> c) {
        return map("id", num(c, "id"), "name", c.get("name"), "image_url", fileUrl("category-" + c.get("id")),
                "type", c.get("type"), "is_purchased", u.selectedCategories.contains(num(c, "id")));
    }

    private Object selectCategories(User u, Map<String, String> p) {
        Set<Integer> picked = new LinkedHashSet<>();
        for (String key : new String[]{"category_ids", "audio_category_ids"}) {
            for (String id : p.getOrDefault(key, "").split(",")) {
                if (!id.isBlank()) picked.add(Integer.parseInt(id.strip()));
            }
        }
        int limit = selectionLimit(u);
        if (limit == 0) return map("status", "error", "message", "Your plan does not include a category selection");
        if (u.selectedCategories.size() + picked.size() > limit) {
            return map("status", "error", "message", "You can select only " + limit + " categories");
        }
        u.selectedCategories.addAll(picked);
        return map("status", "success", "message", "Categories saved",
                "data", map("limit", limit, "selected_count", u.selectedCategories.size(),
                        "selected_ids", new ArrayList<>(u.selectedCategories)));
    }

    private Object myCourses(User u) {
        List<Object> all = new ArrayList<>(), video = new ArrayList<>(), audio = new ArrayList<>();
        for (Map<String, String> c : rows("categories")) {
            if (!u.selectedCategories.contains(num(c, "id"))) continue;
            all.add(category(u, c));
            ("audio".equals(c.get("type")) ? audio : video).add(category(u, c));
        }
        return map("status", "success", "message", "", "data", map("limit", selectionLimit(u),
                "selected_video_count", video.size(), "selected_audio_count", audio.size(),
                "total_selected_count", all.size(), "video_courses", video, "audio_courses", audio, "courses", all));
    }

    private List<Object> subcategories(User u, String categoryId) {
        boolean audio = false;
        for (Map<String, String> c : rows("categories")) {
            if (c.get("id").equals(categoryId)) audio = "audio".equals(c.get("type"));
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, String> s : rows("subcategories")) {
            if (!s.get("category_id").equals(categoryId)) continue;
            int total = 0, done = 0;
            for (Map<String, String> item : rows(audio ? "audio_books" : "videos")) {
                if (!item.get("subcategory_id").equals(s.get("id"))) continue;
                total++;
                int[] progress = (audio ? u.audioProgress : u.videoProgress).get(num(item, "id"));
                if (progress != null && progress[1] == 1) done++;
            }
            out.add(map("id", num(s, "id"), "name", s.get("name"), "instructor_name", s.get("instructor_name"),
                    "image_url", fileUrl("subcategory-" + s.get("id")), "type", s.get("type"),
                    "progress", total == 0 ? 0.0 : done * 100.0 / total));
        }
        return out;
    }

    private static String duration(int seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private Map<String, Object> item(User u, String table, Map<String, String> row) {
        int id = num(row, "id");
        boolean audio = table.equals("audio_books");
        int[] progress = (audio ? u.audioProgress : u.videoProgress).getOrDefault(id, new int[]{0, 0});
        String media = base + "files/media/" + (audio ? "audio-" : "lesson-") + id + ".wav";
        Map<String, Object> m = map("id", id, "name", row.get("name"), "duration", duration(num(row, "seconds")),
                "is_favorite", (audio ? u.favoriteAudios : u.favoriteVideos).contains(id),
                "is_completed", progress[1] == 1, "last_position", progress[0], "is_video", audio ? 0 : 1);
        if (audio) {
            m.put("audio_url", media);
            m.put("thumb_url", fileUrl("audio-" + id));
        } else {
            m.put("video_url", media);
            m.put("thumb_url", fileUrl("lesson-" + id));
        }
        return m;
    }

    private List<Object> items(User u, String table, String subcategoryId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> row : rows(table)) {
            if (row.get("subcategory_id").equals(subcategoryId)) out.add(item(u, table, row));
        }
        return out;
    }

    private Map<String, String> find(String table, String id) {
        for (Map<String, String> row : rows(table)) {
            if (row.get("id").equals(id)) return row;
        }
        return null;
    }

    private Object saveProgress(Map<Integer, int[]> progress, String table, String id, Map<String, String> p) {
        if (id == null || find(table, id) == null) return failure(404, "No such item");
        int key = Integer.parseInt(id);
        int[] old = progress.getOrDefault(key, new int[]{0, 0});
        int completed = old[1] == 1 || "1".equals(p.get("is_completed")) ? 1 : 0;
        progress.put(key, new int[]{Integer.parseInt(p.getOrDefault("last_position", "0")), completed});
        return action(true, "Progress saved");
    }

    private Object favorite(User u, Map<String, String> p) {
        boolean video = p.get("video_id") != null;
        String id = video ? p.get("video_id") : p.get("audio_book_id");
        if (id == null || find(video ? "videos" : "audio_books", id) == null) return failure(404, "No such item");
        Set<Integer> set = video ? u.favoriteVideos : u.favoriteAudios;
        int key = Integer.parseInt(id);
        boolean added = set.add(key);
        if (!added) set.remove(key);
        return map("status", "success", "message", added ? "Added to favourites" : "Removed from favourites");
    }

    private List<Object> favoriteGroups(User u) {
        List<Object> groups = new ArrayList<>();
        for (Map<String, String> s : rows("subcategories")) {
            List<Object> videos = new ArrayList<>();
            for (String table : new String[]{"videos", "audio_books"}) {
                Set<Integer> favs = table.equals("videos") ? u.favoriteVideos : u.favoriteAudios;
                for (Map<String, String> row : rows(table)) {
                    if (row.get("subcategory_id").equals(s.get("id")) && favs.contains(num(row, "id"))) {
                        videos.add(item(u, table, row));
                    }
                }
            }
            if (!videos.isEmpty()) {
                groups.add(map("id", num(s, "id"), "name", s.get("name"),
                        "is_video", ((Map<?, ?>) videos.get(0)).get("is_video"), "videos", videos));
            }
        }
        return groups;
    }

    // ---------------------------------------------------------------- plans and payments

    private List<Object> plans() {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> plan : rows("plans")) out.add(plan(plan));
        return out;
    }

    private Map<String, Object> plan(Map<String, String> plan) {
        return map("id", num(plan, "id"), "name", plan.get("name"), "price", num(plan, "price"),
                "course_count", num(plan, "course_count"), "days", num(plan, "days"),
                "image_url", fileUrl("plan-" + plan.get("id")));
    }

    private Object createOrder(User u, String planId) {
        Map<String, String> plan = planId == null ? null : find("plans", planId);
        if (plan == null) return action(false, "No such plan");
        Order order = new Order("order_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14),
                u.token, num(plan, "id"), num(plan, "price") * 100);
        orders.put(order.id, order);
        Map<String, Object> reply = action(true, "Order created");
        reply.put("order", map("id", order.id, "amount", order.amount, "currency", "INR"));
        reply.put("plan", plan(plan));
        return reply;
    }

    private Object verifyPayment(User u, Map<String, String> p) {
        Order order = orders.get(p.getOrDefault("razorpay_order_id", ""));
        String paymentId = p.getOrDefault("razorpay_payment_id", "");
        if (order == null || !order.token.equals(u.token) || !order.id.equals(capturedPayments.get(paymentId))
                || !signature(order.id, paymentId).equals(p.get("razorpay_signature"))) {
            return action(false, "Payment could not be verified");
        }
        u.planId = order.planId;
        return action(true, "Payment verified. Your plan is active.");
    }

    /** The signature a captured payment carries: derived from the order and payment ids. */
    public static String signature(String orderId, String paymentId) {
        return Integer.toHexString((orderId + "|" + paymentId).hashCode());
    }

    // ---------------------------------------------------------------- image store

    private static final int PAGE_SIZE = 2;

    private Object imageStore(String pageParam) {
        List<Map<String, String>> all = rows("templates");
        int page = pageParam == null ? 1 : Math.max(1, Integer.parseInt(pageParam));
        int last = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            Map<String, String> t = all.get(i);
            String zip = t.get("zip");
            data.add(map("id", num(t, "id"), "image_url", fileUrl("template-" + t.get("id")),
                    "thumb_image_url", fileUrl("template-" + t.get("id")), "image_type", t.get("image_type"),
                    "ratio", t.get("ratio"), "zip", zip, "json", Json.write(templateJson(t))));
        }
        return map("status", "success", "records", map("current_page", page, "last_page", last, "data", data));
    }

    /** A template of three layers: background, a photo and a title, in 1080 x 1350 template px. */
    private static Map<String, Object> templateJson(Map<String, String> t) {
        List<Object> layers = new ArrayList<>();
        layers.add(map("type", "image", "name", "bg", "width", 1080, "height", 1350, "x", 0, "y", 0,
                "src", "/images/bg.png"));
        layers.add(map("type", "image", "name", "photo", "width", 540, "height", 540, "x", 270, "y", 300,
                "src", "/images/photo.png", "rotation", "0", "opacity", "255",
                "flipX", Boolean.parseBoolean(t.get("flip_x")), "flipY", false));
        layers.add(map("type", "text", "name", "title", "width", 900, "height", 160, "x", 90, "y", 950,
                "color", t.get("color"), "font", t.get("font"), "text", t.get("title"), "size", 72,
                "rotation", "0", "justification", "center", "curve", "0", "uppercase", false,
                "effects", map("frameFX", map("lineSize", 2, "color", "0x000000", "alpha", 100),
                        "dropShadow", map("distance", 4, "angle", 45, "blurX", 4, "alpha", 100, "color", "0x000000"))));
        return map("layers", layers);
    }

    private Object graphics() {
        List<Object> data = new ArrayList<>();
        for (Map<String, String> g : rows("graphics")) {
            data.add(map("id", num(g, "id"), "image_url", fileUrl("graphic-" + g.get("id")),
                    "thumb_image_url", fileUrl("graphic-" + g.get("id"))));
        }
        return map("status", "success", "records", map("data", data));
    }

    // ---------------------------------------------------------------- files

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("files/img/") || (path.startsWith("uploads/template/") && path.contains("/images/"))) {
            send(ex, 200, png(path), "image/png");
        } else if (path.startsWith("files/media/") && name.endsWith(".wav")) {
            String id = name.substring(name.indexOf('-') + 1, name.length() - 4);
            Map<String, String> row = find(name.startsWith("audio-") ? "audio_books" : "videos", id);
            if (row == null) {
                send(ex, 404, "not found", "text/plain");
            } else {
                send(ex, 200, wav(num(row, "seconds")), "audio/wav");
            }
        } else if (path.startsWith("uploads/template/") && path.contains("/fonts/")
                && Files.isRegularFile(fontDir.resolve(name)) && !name.contains("..")) {
            send(ex, 200, Files.readAllBytes(fontDir.resolve(name)), "font/ttf");
        } else {
            send(ex, 404, "not found", "text/plain");
        }
    }

    /** A solid PNG whose colour and shape follow from its path, so different files look different. */
    static byte[] png(String path) throws IOException {
        boolean background = path.endsWith("/bg.png");
        int w = background ? 1080 / 4 : 160, h = background ? 1350 / 4 : 120;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f));
        if (path.contains("graphic-") || path.endsWith("/photo.png")) {
            g.fillOval(0, 0, w, h);
        } else {
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A 16-bit mono PCM WAV tone of the given length, 8 kHz. */
    static byte[] wav(int seconds) {
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StubServer server = new StubServer(Path.of("stubs/server/seed.txt"), Path.of("src/main/assets")).start(port);
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    /** The JSON writer the replies need: maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof Collection) {
                sb.append('[');
                boolean first = true;
                for (Object item : (Collection<?>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(item, sb);
                }
                sb.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else {
                sb.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
    }
}
