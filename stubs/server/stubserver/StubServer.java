// Stands in for the app's backend (the *.example API hosts): a small HTTP server on 127.0.0.1 that
// routes by path only, whatever the host, and answers JSON from the in-memory Store.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

/**
 * Start with {@code StubServer.start()}, point the app at {@link #url()} (system property api.server),
 * stop with {@link #stop()}. The accessors below read or set server-side state for tests; none of them
 * is reachable over HTTP.
 */
public final class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store;
    private final HttpServer http;
    private final Map<String, Function<Map<String, String>, Object>> routes = new HashMap<>();
    private volatile String lateCourse;

    private StubServer(Store store) throws IOException {
        this.store = store;
        // account
        route("/Api/applogin.ashx", store::login);
        route("/Api/register_v2.ashx", store::register);
        route("/Api/mycourse.ashx", store::myCourses);
        route("/Api/mycourse_expired.ashx", store::myExpiredCourses);
        route("/App/loginout.ashx", store::logout);
        route("/Api/emailvalid/checkemail.ashx", store::checkEmail);
        route("/Api/emailvalid/sendyzm.ashx", store::sendEmailCode);
        route("/Api/emailvalid/checkyzm.ashx", store::checkEmailCode);
        route("/Api/editaccount.ashx", store::editAccount);
        route("/Api/getagreement.ashx", store::agreement);
        route("/Api/editnickname.ashx", store::editNickname);
        // exams and courses
        route("/App/getcategory.ashx", store::categories);
        route("/App/getcoursebycategory_v3.ashx", store::coursesByCategory);
        route("/Api/project/setproject.ashx", store::setProject);
        route("/signin/usersignin", store::signIn);
        route("/App/checkcourse_v7.ashx", store::checkCourse);
        // practice
        route("/App/getunit_v2.ashx", store::units);
        route("/App/getcrosstalkunit.ashx", store::crosstalkUnits);
        route("/app/showknowpoint/getsonnodelist.ashx", store::knowledgeNodes);
        route("/App/getlastpaper.ashx", store::lastPaper);
        route("/App/loadpaper/loadnewpaper.ashx", store::newPaper);
        route("/App/loadpaper/loadinit_v3.2.ashx", store::newPaper);
        route("/App/loadpaper/loadrecordpaper.ashx", store::recordPaper);
        route("/App/loadinitbylid_v2.ashx", store::recordPaper);
        route("/App/loadpaper/loadquestion_v2.3.ashx", store::questionDetail);
        route("/App/loadpaper/submitpaper.ashx", store::submitPaper);
        route("/App/comment/getcommentlist.ashx", store::comments);
        route("/App/comment/addreply.ashx", store::addReply);
        // personal centre
        route("/Api/mcinfo.ashx", store::centreInfo);
        route("/Api/mybalance.ashx", store::balance);
        route("/App/brushquestionmode/myset.ashx", store::brushSettings);
        route("/App/brushquestionmode/saveset.ashx", store::saveBrushSettings);
        route("/live/getlivelist", store::dayLives);
        route("/live/getnewlivelist", store::monthLives);
        // purchase
        route("/App/shoppingcart/productlist_v2.ashx", store::products);
        route("/Api/buycourse_v2.ashx", store::buyCourse);
        route("/Api/getupdatecourse.ashx", store::upgradableCourses);
        route("/Api/getupdateprice_v2.ashx", store::upgradePrices);
        route("/api/buyadded_v2.ashx", store::buyUpgrade);
        route("/Api/checkorder.ashx", store::checkOrder);
        route("/Api/getaddtimecourse.ashx", store::addTimeCourses);
        route("/Api/buyaddtime.ashx", store::buyAddTime);
        route("/Api/getorder.ashx", store::orderDetail);
        // live
        route("/appad/getlist", store::ads);
        route("/App/liveclass/getformalcourse_v3.ashx", store::formalCourse);
        route("/App/liveclass/getformalcourseterm.ashx", store::formalCourseTerms);
        route("/Api/checkfreelearningstate.ashx", store::checkFreeLearning);
        route("/Api/getchatroomtoken.ashx", store::chatToken);
        route("/live/addchatlog", store::addChatLog);
        route("/live/getwatchlivenum", store::watchCount);
        route("/live/heartbeat", store::heartbeat);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.createContext("/replay/", this::video);
        // A thread per exchange, so that a late answer keeps none of the others waiting.
        http.setExecutor(task -> { Thread t = new Thread(task); t.setDaemon(true); t.start(); });
        http.start();
    }

    /** Starts a server seeded from stubs/server/seed.json (or the file named by -Dstubserver.seed). */
    public static StubServer start() {
        try {
            return new StubServer(new Store(new String(Files.readAllBytes(findSeed()), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- test accessors (Java calls only) ----

    /** The last verification code "sent" to this e-mail address, or null. */
    public String lastEmailCode(String email) { synchronized (store) { return store.lastEmailCode(email); } }

    /** Marks an order paid: its courses (or upgrade) are granted and the balance/coins it used are taken. */
    public boolean markOrderPaid(String orderid) { synchronized (store) { return store.markOrderPaid(orderid); } }

    public boolean isOrderPaid(String orderid) { synchronized (store) { return store.isOrderPaid(orderid); } }

    /** The id of the account's newest order, or null. */
    public String lastOrderId(String uid) { synchronized (store) { return store.lastOrderId(uid); } }

    public double orderPrice(String orderid) { synchronized (store) { return store.orderPrice(orderid); } }

    /** The uid of the account with this mobile, user name or e-mail, or null. */
    public String uidOf(String user) { synchronized (store) { return store.uidOf(user); } }

    /** The uid a session id belongs to, or null once logged out (or never issued). */
    public String sessionUid(String sessionid) { synchronized (store) { return store.sessionUid(sessionid); } }

    public boolean passwordMatches(String uid, String password) { synchronized (store) { return store.passwordMatches(uid, password); } }

    /** username, mobile, nickname, email, emailvalid, linkman, tel, qq, idcard, address, project, brushquestion_number, brushquestion_mode */
    public String accountField(String uid, String field) { synchronized (store) { return store.accountField(uid, field); } }

    public boolean ownsValidCourse(String uid, int courseid) { synchronized (store) { return store.ownsValidCourse(uid, courseid); } }

    /** The package (coursetype) the account holds for a course, 0 if none. */
    public int ownedPackage(String uid, int courseid) { synchronized (store) { return store.ownedPackage(uid, courseid); } }

    /** Moves the expiry of an owned course: negative days make it expired. */
    public void setCourseDaysLeft(String uid, int courseid, int days) { synchronized (store) { store.setCourseDaysLeft(uid, courseid, days); } }

    public double balanceOf(String uid) { synchronized (store) { return store.balanceOf(uid); } }

    public int coinsOf(String uid) { synchronized (store) { return store.coinsOf(uid); } }

    /** The account's exam date (yyyy-MM-dd); the pre-exam predictions open 20 days before it. */
    public void setExamination(String uid, String date) { synchronized (store) { store.setExamination(uid, date); } }

    /** Whether everyone may watch the course's live classes (the free-learning check lets them in). */
    public void setFreeLive(int courseid, boolean free) { synchronized (store) { store.setFreeLive(courseid, free); } }

    /** Moves the lesson on this channel to another day (an offset from today). */
    public void setLessonDay(String channel, int day) { synchronized (store) { store.setLessonDay(channel, day); } }

    /** Takes the course's live classes (its terms and teacher) away. */
    public void dropLiveClasses(int courseid) { synchronized (store) { store.dropLiveClasses(courseid); } }

    /** Takes the package of this course type (1: the standard class) off the course's offer. */
    public void dropPackage(int courseid, int coursetype) { synchronized (store) { store.dropPackage(courseid, coursetype); } }

    /** From now on, answers to requests about this course (courseid) come half a second late. */
    public void answerLate(int courseid) { lateCourse = String.valueOf(courseid); }

    public void setBalance(String uid, double balance, int coins) { synchronized (store) { store.setBalance(uid, balance, coins); } }

    public int signInCount(String uid) { synchronized (store) { return store.signInCount(uid); } }

    /** The account's last paper for a course, unit and learn type, or null. */
    public String lastPaperId(String uid, int courseid, String unitid, String type) { synchronized (store) { return store.lastPaperId(uid, courseid, unitid, type); } }

    /** qid -> kept answer of a paper. */
    public Map<String, String> paperAnswers(String paperid) { synchronized (store) { return store.paperAnswers(paperid); } }

    public String chatTokenOf(String uid) { synchronized (store) { return store.chatTokenOf(uid); } }

    /** "nickname: text" lines logged for a live channel. */
    public List<String> chatLog(String channel) { synchronized (store) { return store.chatLog(channel); } }

    public int watcherCount(String channel) { synchronized (store) { return store.watcherCount(channel); } }

    // ---- HTTP ----

    private void route(String path, Function<Map<String, String>, Object> handler) {
        routes.put(path.toLowerCase(Locale.ROOT), handler);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        int status = 200;
        try {
            Function<Map<String, String>, Object> handler = routes.get(exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT));
            if (handler == null) {
                status = 404;
                answer = Store.map("errcode", 404, "errmsg", "no such endpoint");
            } else {
                Map<String, String> params = params(exchange);
                if (lateCourse != null && lateCourse.equals(params.get("courseid"))) LockSupport.parkNanos(500_000_000L);
                synchronized (store) {
                    answer = handler.apply(params);
                }
            }
        } catch (Store.ApiError e) {
            answer = Store.map("errcode", e.code, "errmsg", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = Store.map("errcode", 500, "errmsg", String.valueOf(e));
        }
        // Some callers URL-decode the body before parsing it: '%' and '+' only appear inside JSON
        // strings, so writing them as \\u escapes keeps them intact either way.
        String json = GSON.toJson(answer).replace("%", "\\u0025").replace("+", "\\u002b");
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /replay/...: the recorded video of a lesson (video/mp4), or 404. */
    private void video(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (store) {
            body = store.replayVideo(exchange.getRequestURI().getPath());
        }
        exchange.getRequestBody().readAllBytes();
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters, then the body's: form-encoded, or a JSON object (nested values as JSON text). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        if (type.contains("json") || body.startsWith("{")) {
            if (!body.isEmpty()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    if (!v.isJsonNull()) params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } else {
            decodeForm(body, params);
        }
        params.put("_remote", exchange.getRemoteAddress().getAddress().getHostAddress());
        return params;
    }

    private static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static Path findSeed() {
        String named = System.getProperty("stubserver.seed");
        if (named != null) return Paths.get(named);
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get(System.getProperty("user.dir")).toAbsolutePath());
        try {
            starts.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException e) {
            // only the working directory is searched
        }
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                Path seed = d.resolve("stubs/server/seed.json");
                if (Files.isRegularFile(seed)) return seed;
            }
        }
        throw new IllegalStateException("stubs/server/seed.json not found from " + starts);
    }
}
