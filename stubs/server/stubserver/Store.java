// Stands in for the app's backend (the *.example API hosts): the in-memory state and the work of
// every endpoint. Seeded from stubs/server/seed.json; StubServer routes HTTP requests here.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Store {
    /** The key string the app hands to loader.CryptoUtil for passwords. */
    static final String CRYPTO_KEY = "<encryption-key>";
    /** errcode the app treats as "session expired" (CourseListFragment, PaperLoader, LiveHomeFragment). */
    static final int SESSION_EXPIRED = 40051;
    /** A watcher counts for a channel while its last heartbeat is younger than this. */
    static final long WATCH_WINDOW_MS = 180_000;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final String[] MODULES = {"2", "3", "5", "6", "7", "11", "14", "15", "16", "17", "18", "22", "23", "24", "25", "26", "30", "31"};
    private static final List<String> BRUSH_NUMBERS = Arrays.asList("5", "10", "20", "30");
    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};

    /** An answer with a non-zero errcode. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- seed model (read by Gson from seed.json) ----
    static final class Category { String id, title; List<Category> smallclass = new ArrayList<>(); }
    static final class Pack {
        int coursetype; double price;
        String title, attribution, youxiaoqi, xueshi, module, restudytimes, refunds, yati;
        boolean hasModule(String code) { return Arrays.asList(module.split(",")).contains(code); }
    }
    static final class Unit { int unitid; String title, content, time; }
    static final class Question {
        String qid, kind, title, material, answer, analysis, knowpoint;
        int unitid;
        List<String> options, optionids;
        List<Question> subs;
    }
    static final class Knowledge { String NodeId, NodeName, ParentId, Content; int unitid; }
    static final class Crosstalk { String crosstalk_id, crosstalk_title, crosstalk_content, crosstalk_timelength; }
    static final class Lesson { String title, remark, group, starttime, endtime, channelnumber, chatroomid, videocode; int day; }
    static final class Term { int id; String title, subtitle; List<Lesson> lessons = new ArrayList<>(); }
    static final class Course {
        int id; String title, categoryid, teacher; boolean freelive;
        List<Pack> packages = new ArrayList<>();
        List<Unit> units = new ArrayList<>();
        List<Knowledge> knowledge = new ArrayList<>();
        List<Crosstalk> crosstalk = new ArrayList<>();
        List<Question> questions = new ArrayList<>();
        List<Term> terms = new ArrayList<>();
    }
    /** A comment on a practice question (有问必答), or a reply to one; day is an offset from the server's start day. */
    static final class Comment { String id, qid, petname, userphoto, content, time; int day; List<Comment> replies = new ArrayList<>(); }
    static final class Teacher { String id, icon, truename, jieshao; }
    static final class Ad { String title, link, imglink, market; }
    static final class Owned {
        int courseid, coursetype, days;
        transient LocalDate start, end;
    }
    static final class Account {
        String uid, username, mobile, password, nickname, email, linkman, tel, qq, idcard, address, icon, project, examination;
        int emailvalid, bkgold;
        double balance;
        List<Owned> courses = new ArrayList<>();
        transient int brushNumber = 10, brushMode = 1;
    }
    static final class Seed {
        List<Category> categories; List<Teacher> teachers; List<Ad> ads; String agreement;
        List<Course> courses; List<Account> accounts; List<Comment> comments;
    }

    // ---- state kept while the server runs ----
    static final class Order {
        String orderid, orderguid, uid, kind;
        List<int[]> items = new ArrayList<>(); // {courseid, coursetype}
        double price, balanceUsed;
        int bkgoldUsed;
        boolean paid;
    }
    static final class Paper {
        String paperid, uid, unitid, unitname, type;
        int courseid;
        List<Question> questions;
        Map<String, String> answers = new LinkedHashMap<>();
    }
    static final class EmailToken { String uid, email, code; }
    static final class ChatLine { int id; String uid, nickname, content, time, icon; }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Seed seed;
    /** Live lesson dates are day offsets from this day. */
    private final LocalDate baseDay = LocalDate.now();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Paper> papers = new LinkedHashMap<>();
    private final Map<String, String> lastPapers = new HashMap<>();
    private final Map<String, Map<String, Boolean>> results = new HashMap<>();
    private final Map<String, EmailToken> emailTokens = new HashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final Set<String> signIns = new LinkedHashSet<>();
    private final Map<String, String> chatTokens = new HashMap<>();
    private final Map<String, List<ChatLine>> chatLogs = new HashMap<>();
    private final Map<String, Map<String, Long>> watchers = new HashMap<>();
    private final Map<String, String> upgradeTokens = new HashMap<>();
    private int nextUid = 10001, nextOrder = 1, nextPaper = 1, nextChat = 1;

    Store(String seedJson) {
        seed = gson.fromJson(seedJson, Seed.class);
        for (Account a : seed.accounts) {
            for (Owned o : a.courses) {
                o.end = LocalDate.now().plusDays(o.days);
                o.start = o.end.minusDays(Integer.parseInt(pack(course(o.courseid), o.coursetype).youxiaoqi));
            }
            accounts.put(a.uid, a);
            nextUid = Math.max(nextUid, Integer.parseInt(a.uid) + 1);
        }
    }

    // ================================================================ account

    Object login(Map<String, String> p) {
        Account a = findAccount(p.get("user"));
        if (a == null) throw new ApiError(1, "账号不存在");
        if (!a.password.equals(decrypt(p.get("pwd")))) throw new ApiError(2, "密码错误");
        String sessionid = hex(16);
        sessions.put(sessionid, a.uid);
        Map<String, Object> r = accountJson(a);
        r.put("sessionid", sessionid);
        return r;
    }

    Object register(Map<String, String> p) {
        String mobile = orEmpty(p.get("mobile")).trim();
        String user = orEmpty(p.get("user")).trim();
        if (user.isEmpty()) user = mobile;
        if (!mobile.matches("1\\d{10}")) throw new ApiError(1, "手机号格式不正确");
        if (findAccount(mobile) != null || findAccount(user) != null) throw new ApiError(2, "该手机号已注册");
        String password = decrypt(p.get("pwd"));
        if (password == null || password.length() < 6) throw new ApiError(3, "密码长度低于6位");
        Account a = new Account();
        a.uid = String.valueOf(nextUid++);
        a.username = user;
        a.mobile = mobile;
        a.password = password;
        a.nickname = a.email = a.linkman = a.qq = a.idcard = a.address = a.icon = a.examination = "";
        a.tel = mobile;
        a.project = "";
        a.emailvalid = -1;
        accounts.put(a.uid, a);
        return ok("errmsg", "注册成功", "uid", a.uid, "username", a.username);
    }

    Object logout(Map<String, String> p) {
        sessions.remove(orEmpty(p.get("sessionid")));
        return ok("errmsg", "已退出");
    }

    Object myCourses(Map<String, String> p) {
        return courseList(session(p), p, true);
    }

    Object myExpiredCourses(Map<String, String> p) {
        return courseList(session(p), p, false);
    }

    private Object courseList(Account a, Map<String, String> p, boolean valid) {
        List<Object> list = new ArrayList<>();
        for (Owned o : a.courses) {
            if (isValid(o) == valid) list.add(ownedJson(o));
        }
        int size = Math.max(1, intOr(p.get("pagesize"), 100));
        int page = Math.max(1, intOr(p.get("pagecurrent"), 1));
        int from = Math.min(list.size(), (page - 1) * size);
        return ok("total", list.size(), "courselist", new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
    }

    Object checkEmail(Map<String, String> p) {
        Account a = session(p);
        String email = orEmpty(p.get("email")).trim();
        if (!isEmail(email)) throw new ApiError(1, "邮箱格式不正确");
        EmailToken t = new EmailToken();
        t.uid = a.uid;
        t.email = email;
        String token = hex(12);
        emailTokens.put(token, t);
        int isvalid = a.email.isEmpty() ? -1 : email.equalsIgnoreCase(a.email) ? Math.max(0, a.emailvalid) : 0;
        return ok("isvalid", isvalid, "token", token, "email", email);
    }

    Object sendEmailCode(Map<String, String> p) {
        EmailToken t = emailToken(session(p), p.get("token"));
        // No mail is sent. The code is only kept in emailCodes for lastEmailCode to read back,
        // whereas the real service mails it to the address.
        t.code = String.format("%06d", random.nextInt(1_000_000));
        emailCodes.put(t.email.toLowerCase(), t.code);
        return ok("errmsg", "验证码已发送");
    }

    Object checkEmailCode(Map<String, String> p) {
        Account a = session(p);
        EmailToken t = emailToken(a, p.get("token"));
        if (t.code == null) throw new ApiError(2, "请先获取验证码");
        if (!t.code.equals(orEmpty(p.get("yzm")).trim())) throw new ApiError(3, "验证码错误");
        t.code = null;
        a.email = t.email;
        a.emailvalid = 1;
        return ok("errmsg", "邮箱验证成功", "email", a.email, "isvalid", 1);
    }

    private EmailToken emailToken(Account a, String token) {
        EmailToken t = emailTokens.get(orEmpty(token));
        if (t == null || !t.uid.equals(a.uid)) throw new ApiError(1, "验证信息已失效，请重新获取");
        return t;
    }

    Object editAccount(Map<String, String> p) {
        Account a = session(p);
        if (p.containsKey("email")) {
            String email = p.get("email").trim();
            if (!email.isEmpty() && !isEmail(email)) throw new ApiError(1, "邮箱格式不正确");
            if (!email.equalsIgnoreCase(a.email)) a.emailvalid = email.isEmpty() ? -1 : 0;
            a.email = email;
        }
        if (p.containsKey("linkman")) a.linkman = p.get("linkman").trim();
        if (p.containsKey("tel")) a.tel = p.get("tel").trim();
        if (p.containsKey("qq")) a.qq = p.get("qq").trim();
        if (p.containsKey("idcard")) a.idcard = p.get("idcard").trim();
        if (p.containsKey("address")) a.address = p.get("address").trim();
        Map<String, Object> r = accountJson(a);
        r.put("errmsg", "保存成功");
        return r;
    }

    Object editNickname(Map<String, String> p) {
        Account a = session(p);
        String nickname = orEmpty(p.get("nickname")).trim();
        if (nickname.isEmpty()) throw new ApiError(1, "昵称不能为空");
        if (nickname.length() > 16) throw new ApiError(2, "昵称不能超过16个字");
        for (Account other : accounts.values()) {
            if (other != a && nickname.equals(other.nickname)) throw new ApiError(3, "该昵称已被使用");
        }
        a.nickname = nickname;
        return ok("errmsg", "修改成功", "nickname", nickname);
    }

    Object agreement(Map<String, String> p) {
        Course c = course(p.get("courseid"));
        return ok("courseid", c.id, "agreement", seed.agreement);
    }

    // ================================================================ exams and courses

    Object categories(Map<String, String> p) {
        return ok("bigclass", seed.categories);
    }

    Object coursesByCategory(Map<String, String> p) {
        Category cat = category(p.get("categoryid"));
        List<Object> list = new ArrayList<>();
        for (Course c : seed.courses) {
            if (c.categoryid.equals(cat.id)) list.add(map("categoryid", c.categoryid, "id", c.id, "title", c.title));
        }
        return ok("categoryid", cat.id, "categoryname", cat.title, "courselist", list, "coursetype", "");
    }

    Object setProject(Map<String, String> p) {
        Account a = session(p);
        a.project = orEmpty(p.get("project")).trim();
        return ok("project", a.project);
    }

    Object signIn(Map<String, String> p) {
        Account a = session(p);
        Course c = course(p.get("courseid"));
        Owned o = owned(a, c.id);
        if (o == null) throw new ApiError(1, "您尚未购买此课程，购买后即可签到");
        if (!isValid(o)) throw new ApiError(2, "您的课程已过期，续费后即可签到");
        LocalDate today = LocalDate.now();
        if (!signIns.add(a.uid + "|" + today)) throw new ApiError(3, "您今天已经签到过了");
        int total = 0;
        for (String s : signIns) if (s.startsWith(a.uid + "|")) total++;
        int continuous = 0;
        while (signIns.contains(a.uid + "|" + today.minusDays(continuous))) continuous++;
        return ok("errmsg", "签到成功", "signdate", today.format(DAY), "signdays", total, "continuousdays", continuous);
    }

    /** Module switches of a course for this account: "1" open, "2" trial/upgrade, "-1" expired, "0" hidden. */
    Object checkCourse(Map<String, String> p) {
        Account a = session(p);
        Course c = course(p.get("courseid"));
        Owned o = owned(a, c.id);
        Pack pk = o == null ? null : pack(c, o.coursetype);
        Set<String> offered = modules(c);
        Map<String, Object> r = ok("courseid", c.id);
        for (String code : MODULES) {
            String v;
            if (!offered.contains(code)) v = "0";
            else if (o != null && isValid(o)) v = pk.hasModule(code) ? ("15".equals(code) ? "0" : "6".equals(code) && examFarOff(a) ? "3" : "1") : "2";
            else if (o != null) v = "15".equals(code) ? "0" : "-1";
            else v = "15".equals(code) ? "1" : "2";
            r.put("m" + code, v);
        }
        r.put("changekaoqitimes", 0);
        r.put("state", o == null ? 0 : isValid(o) ? 1 : -1);
        r.put("endtime", o == null ? "" : o.end.format(DAY));
        return r;
    }

    /** The pre-exam predictions (m6) come out 20 days before the account's exam date (examination). */
    private static boolean examFarOff(Account a) {
        return !orEmpty(a.examination).trim().isEmpty() && date(a.examination).isAfter(LocalDate.now().plusDays(20));
    }

    // ================================================================ practice

    Object units(Map<String, String> p) {
        Course c = course(p.get("courseid"));
        String type = orEmpty(p.get("type"));
        Account a = optSession(p);
        List<Object> val = new ArrayList<>();
        for (Unit u : c.units) {
            int count = 0, done = 0, right = 0;
            for (Question q : c.questions) {
                if (q.unitid != u.unitid) continue;
                Boolean r = a == null ? null : result(a, q);
                if ("7".equals(type)) {
                    if (Boolean.FALSE.equals(r)) count++;
                } else if (!"12".equals(type) && !"13".equals(type)) {
                    count++;
                }
                if (r != null) done++;
                if (Boolean.TRUE.equals(r)) right++;
            }
            val.add(map("unitid", u.unitid, "title", u.title, "content", u.content, "time", u.time,
                    "quecount", count, "donecount", done, "rightcount", right, "watchstate", "0"));
        }
        return ok("courseid", c.id, "val", val);
    }

    Object crosstalkUnits(Map<String, String> p) {
        Course c = course(p.get("courseid"));
        List<Object> list = new ArrayList<>();
        for (Crosstalk t : c.crosstalk) {
            list.add(map("crosstalk_id", t.crosstalk_id, "crosstalk_title", t.crosstalk_title,
                    "crosstalk_content", t.crosstalk_content, "crosstalk_timelength", t.crosstalk_timelength,
                    "crosstalk_watchstate", "0"));
        }
        return ok("list", list);
    }

    /** Knowledge points: those of a unit, the children of a node, or the course's top level. */
    Object knowledgeNodes(Map<String, String> p) {
        Course c = course(p.get("courseid"));
        String id = orEmpty(p.get("unitid"));
        Unit u = unit(c, id);
        boolean isNode = false;
        for (Knowledge k : c.knowledge) isNode |= k.NodeId.equals(id);
        List<Object> list = new ArrayList<>();
        for (Knowledge k : c.knowledge) {
            boolean take = u != null ? k.unitid == u.unitid && "0".equals(k.ParentId)
                    : isNode ? k.ParentId.equals(id) : "0".equals(k.ParentId);
            if (!take) continue;
            boolean hasChild = false;
            for (Knowledge child : c.knowledge) hasChild |= child.ParentId.equals(k.NodeId);
            list.add(map("NodeId", k.NodeId, "NodeName", k.NodeName, "ParentId", k.ParentId, "UnitId", String.valueOf(k.unitid),
                    "Content", k.Content, "HasChild", hasChild ? "1" : "0", "quecount", nodeQuestions(c, k.NodeId).size()));
        }
        return ok("list", list);
    }

    Object lastPaper(Map<String, String> p) {
        Account a = session(p);
        Course c = course(p.get("courseid"));
        String id = lastPapers.get(paperKey(a.uid, c.id, orEmpty(p.get("unitid")), orEmpty(p.get("type"))));
        return ok("paperid", id == null ? "0" : id);
    }

    /** Builds a new paper from the unit's (or knowledge point's, or course's) questions. */
    Object newPaper(Map<String, String> p) {
        Account a = session(p);
        Course c = course(p.get("courseid"));
        String type = orEmpty(p.get("type"));
        String unitid = orEmpty(p.get("unitid"));
        checkStudy(a, c, type, unitid);
        Unit u = unit(c, unitid);
        List<Question> pool = new ArrayList<>();
        if (u != null && !"30".equals(type)) {
            for (Question q : c.questions) if (q.unitid == u.unitid) pool.add(q);
        } else if (!nodeQuestions(c, unitid).isEmpty()) {
            pool.addAll(nodeQuestions(c, unitid));
        } else if (intOr(unitid, 0) <= 0 || "30".equals(type)) {
            pool.addAll(c.questions);
        }
        int limit = intOr(p.get("questionnumber"), 0);
        switch (type) {
            case "7": // wrong-question review
                pool.removeIf(q -> !Boolean.FALSE.equals(result(a, q)));
                break;
            case "12": // favourites and notes: none are kept
            case "13":
                pool.clear();
                break;
            case "30": // guess your mistakes: the wrong and the untried ones
                pool.removeIf(q -> Boolean.TRUE.equals(result(a, q)));
                pool.sort((x, y) -> rank(a, x) - rank(a, y));
                limit = a.brushNumber;
                break;
            case "31": // smart practice: in order, or the weak ones first
                String order = p.containsKey("isorder") ? p.get("isorder") : a.brushMode == 2 ? "1" : "0";
                if (!"1".equals(order)) pool.sort((x, y) -> rank(a, x) - rank(a, y));
                limit = a.brushNumber;
                break;
            default:
                break;
        }
        if (limit > 0 && pool.size() > limit) pool = new ArrayList<>(pool.subList(0, limit));
        Paper paper = new Paper();
        paper.uid = a.uid;
        paper.courseid = c.id;
        paper.unitid = unitid;
        paper.type = type;
        paper.unitname = u != null ? u.title : "30".equals(type) ? "猜你会错" : nodeName(c, unitid, c.title);
        paper.questions = pool;
        paper.paperid = pool.isEmpty() ? "0" : String.valueOf(nextPaper++);
        if (!pool.isEmpty()) {
            papers.put(paper.paperid, paper);
            lastPapers.put(paperKey(a.uid, c.id, unitid, type), paper.paperid);
        }
        return paperJson(paper);
    }

    /** The paper as it was last answered. */
    Object recordPaper(Map<String, String> p) {
        Account a = session(p);
        Paper paper = paper(a, p.get("paperid"));
        checkStudy(a, course(String.valueOf(paper.courseid)), paper.type, paper.unitid);
        return paperJson(paper);
    }

    /** Details of one question of a paper; a composite one gives its first part in mainque and the rest in branchque. */
    Object questionDetail(Map<String, String> p) {
        Account a = session(p);
        Paper paper = paper(a, p.get("paperid"));
        String qid = orEmpty(p.get("qid"));
        for (Question q : paper.questions) {
            if (!q.qid.equals(qid)) continue;
            Course c = course(String.valueOf(paper.courseid));
            if (!"composite".equals(q.kind)) {
                return ok("mainque", list(detailJson(c, paper, q, null, q.unitid)), "branchque", new ArrayList<>());
            }
            List<Object> branch = new ArrayList<>();
            for (int i = 1; i < q.subs.size(); i++) branch.add(detailJson(c, paper, q.subs.get(i), q, q.unitid));
            return ok("mainque", list(detailJson(c, paper, q.subs.get(0), q, q.unitid)), "branchque", branch);
        }
        throw new ApiError(2, "试题不存在");
    }

    /**
     * Keeps the answers of a paper: either "answers" = [{"qid","useranswer"}...] or one "qid" and "useranswer".
     * A composite question is answered part by part (the qids of its sub-questions).
     */
    Object submitPaper(Map<String, String> p) {
        Account a = session(p);
        Paper paper = paper(a, p.get("paperid"));
        Map<String, String> given = new LinkedHashMap<>();
        if (p.containsKey("answers")) {
            for (JsonElement e : JsonParser.parseString(p.get("answers")).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                given.put(o.get("qid").getAsString(), o.has("useranswer") ? o.get("useranswer").getAsString() : "");
            }
        } else if (p.containsKey("qid")) {
            given.put(p.get("qid"), orEmpty(p.get("useranswer")));
        }
        Map<String, Question> leaves = new LinkedHashMap<>();
        for (Question q : paper.questions) {
            if ("composite".equals(q.kind)) for (Question s : q.subs) leaves.put(s.qid, s);
            else leaves.put(q.qid, q);
        }
        for (String qid : given.keySet()) {
            if (!leaves.containsKey(qid)) throw new ApiError(2, "试题不在本试卷中：" + qid);
        }
        Map<String, Boolean> mine = results.computeIfAbsent(a.uid, k -> new HashMap<>());
        for (Map.Entry<String, String> e : given.entrySet()) {
            String answer = normalize(e.getValue());
            if (answer.isEmpty()) {
                paper.answers.remove(e.getKey());
            } else {
                paper.answers.put(e.getKey(), answer);
                mine.put(e.getKey(), answer.equals(normalize(leaves.get(e.getKey()).answer)));
            }
        }
        int right = 0;
        List<Object> list = new ArrayList<>();
        for (Question q : leaves.values()) {
            String ua = orEmpty(paper.answers.get(q.qid));
            boolean isRight = !ua.isEmpty() && ua.equals(normalize(q.answer));
            if (isRight) right++;
            list.add(map("qid", q.qid, "useranswer", ua, "answer", normalize(q.answer), "isright", ua.isEmpty() ? "0" : isRight ? "1" : "2"));
        }
        return ok("paperid", paper.paperid, "total", leaves.size(), "answered", paper.answers.size(), "rightcount", right, "list", list);
    }

    private void checkStudy(Account a, Course c, String type, String unitid) {
        Owned o = owned(a, c.id);
        if (o != null && isValid(o)) {
            if (modules(c).contains(type) && !pack(c, o.coursetype).hasModule(type)) {
                throw new ApiError(3, "您购买的班型没有此功能，建议升级班型");
            }
            return;
        }
        // The free trial covers the first unit only.
        if ("15".equals(type) && !c.units.isEmpty() && String.valueOf(c.units.get(0).unitid).equals(unitid)) return;
        throw o != null ? new ApiError(2, "您的课程已过期") : new ApiError(1, "您尚未购买此课程");
    }

    private Paper paper(Account a, String paperid) {
        Paper paper = papers.get(orEmpty(paperid));
        if (paper == null || !paper.uid.equals(a.uid)) throw new ApiError(1, "试卷不存在");
        return paper;
    }

    private Map<String, Object> paperJson(Paper paper) {
        List<Object> list = new ArrayList<>();
        for (Question q : paper.questions) list.add(questionJson(paper, q, null));
        // ebookunitid: the unit whose key points (the book's chapter) go with the paper.
        return ok("paperid", paper.paperid, "courseid", paper.courseid, "unitid", paper.unitid, "unitname", paper.unitname,
                "ebookunitid", paper.questions.isEmpty() ? "" : String.valueOf(paper.questions.get(0).unitid),
                "type", paper.type, "total", list.size(), "questionlist", list);
    }

    private String nodeName(Course c, String nodeId, String otherwise) {
        for (Knowledge k : c.knowledge) if (k.NodeId.equals(nodeId)) return k.NodeName;
        return otherwise;
    }

    private Map<String, Object> questionJson(Paper paper, Question q, Question parent) {
        Map<String, Object> j = map("qid", q.qid, "parentqid", parent == null ? "" : parent.qid, "unitid", String.valueOf(parent == null ? q.unitid : parent.unitid));
        if ("composite".equals(q.kind)) {
            List<Object> subs = new ArrayList<>();
            for (Question s : q.subs) subs.add(questionJson(paper, s, q));
            String state = "0";
            for (Question s : q.subs) {
                String st = answerState(paper, s);
                if ("2".equals(st)) state = "2";
                else if ("1".equals(st) && !"2".equals(state)) state = "1";
            }
            j.putAll(map("struct", 2, "enginemode", 0, "quetypename", typeName(q), "title", "", "stem", q.material,
                    "option", new ArrayList<>(), "optionids", new ArrayList<>(), "answer", "", "explanation", "",
                    "useranswer", "", "isright", state, "fenzhi", score(q), "subquestionlist", subs));
        } else {
            j.putAll(map("struct", 1, "enginemode", engineMode(q), "quetypename", typeName(q), "title", q.title,
                    "stem", parent != null && parent.subs.get(0) == q ? parent.material : "",
                    "option", options(q), "optionids", optionIds(q), "answer", normalize(q.answer), "explanation", q.analysis,
                    "useranswer", orEmpty(paper.answers.get(q.qid)), "isright", answerState(paper, q), "fenzhi", score(q),
                    "subquestionlist", new ArrayList<>()));
        }
        // The key point as the older paper gives it: its name (zhishidian) and its code (knowcontent).
        String kp = parent != null ? parent.knowpoint : q.knowpoint;
        Course c = course(String.valueOf(paper.courseid));
        j.put("zhishidian", kp == null ? "" : nodeName(c, kp, ""));
        j.put("knowcontent", kp == null || nodeName(c, kp, "").isEmpty() ? "" : kp);
        j.put("collectstate", "0");
        j.put("videocode", "");
        return j;
    }

    private Map<String, Object> detailJson(Course c, Paper paper, Question q, Question parent, int unitid) {
        String stem = parent != null && parent.subs.get(0) == q ? parent.material : "";
        List<Object> optionList = new ArrayList<>();
        List<String> ids = optionIds(q), texts = options(q);
        for (int i = 0; i < ids.size(); i++) optionList.add(map("id", ids.get(i), "text", texts.get(i)));
        Map<String, Object> content = map("Title", q.title, "UnitId", String.valueOf(unitid),
                "QGuid", UUID.nameUUIDFromBytes(q.qid.getBytes(StandardCharsets.UTF_8)).toString(), "Stem", stem,
                "Extent", "", "ThisType", typeName(q), "PageCode", "", "Explanation", q.analysis, "Answer", normalize(q.answer),
                "Option", gson.toJson(texts), "OptionID", gson.toJson(ids), "OptionList", gson.toJson(optionList));
        List<Object> points = new ArrayList<>();
        String kp = parent != null ? parent.knowpoint : q.knowpoint;
        for (Knowledge k : c.knowledge) {
            if (k.NodeId.equals(kp)) points.add(map("knowpoint", k.NodeName, "knowpointcode", k.NodeId, "videocode", ""));
        }
        int tried = 0, right = 0;
        for (Map<String, Boolean> r : results.values()) {
            Boolean b = r.get(q.qid);
            if (b != null) tried++;
            if (Boolean.TRUE.equals(b)) right++;
        }
        return map("qid", q.qid, "parentqid", parent == null ? "" : parent.qid, "collectstate", "0",
                "enginemode", engineMode(q), "struct", parent == null ? 1 : 2, "fenzhi", score(q), "notecontent", "",
                "quetypename", typeName(q), "statistics", "本题共被作答" + tried + "次，答对" + right + "次",
                "zhishidian", points, "content", gson.toJson(content), "answer", normalize(q.answer),
                "useranswer", orEmpty(paper.answers.get(q.qid)), "isright", answerState(paper, q));
    }

    private String answerState(Paper paper, Question q) {
        String ua = paper.answers.get(q.qid);
        return ua == null ? "0" : ua.equals(normalize(q.answer)) ? "1" : "2";
    }

    /** The account's last result for a question: null untried, false if any part was wrong. */
    private Boolean result(Account a, Question q) {
        Map<String, Boolean> mine = results.getOrDefault(a.uid, Collections.emptyMap());
        if (!"composite".equals(q.kind)) return mine.get(q.qid);
        Boolean all = null;
        for (Question s : q.subs) {
            Boolean b = mine.get(s.qid);
            if (Boolean.FALSE.equals(b)) return false;
            if (b != null) all = true;
        }
        return all;
    }

    private int rank(Account a, Question q) {
        Boolean r = result(a, q);
        return r == null ? 1 : r ? 2 : 0;
    }

    private List<Question> nodeQuestions(Course c, String nodeId) {
        Set<String> nodes = new HashSet<>();
        nodes.add(nodeId);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Knowledge k : c.knowledge) if (nodes.contains(k.ParentId)) grew |= nodes.add(k.NodeId);
        }
        List<Question> list = new ArrayList<>();
        for (Question q : c.questions) if (q.knowpoint != null && nodes.contains(q.knowpoint)) list.add(q);
        return list;
    }

    private static int engineMode(Question q) {
        switch (q.kind) {
            case "single": return 1;
            case "multiple": return 2;
            case "judgement": return 3;
            default: return 0;
        }
    }

    private static String typeName(Question q) {
        switch (q.kind) {
            case "single": return "单选题";
            case "multiple": return "多选题";
            case "judgement": return "判断题";
            default: return "案例分析题";
        }
    }

    private static double score(Question q) {
        if ("composite".equals(q.kind)) {
            double sum = 0;
            for (Question s : q.subs) sum += score(s);
            return sum;
        }
        return "multiple".equals(q.kind) ? 2.0 : 1.0;
    }

    private static List<String> options(Question q) {
        return q.options != null ? q.options : Arrays.asList("正确", "错误");
    }

    /** The seed's option ids, else A, B, C ... */
    private static List<String> optionIds(Question q) {
        if (q.optionids != null) return q.optionids;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < options(q).size(); i++) ids.add(String.valueOf((char) ('A' + i)));
        return ids;
    }

    /** "b, a" -> "A,B": answers compare as sets of option ids. */
    private static String normalize(String answer) {
        TreeSet<String> ids = new TreeSet<>();
        for (String s : orEmpty(answer).split(",")) if (!s.trim().isEmpty()) ids.add(s.trim().toUpperCase());
        return String.join(",", ids);
    }

    /** 有问必答: the comments on a practice question, each with its replies, oldest first. */
    Object comments(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Comment c : seed.comments) {
            if (!c.qid.equals(orEmpty(p.get("qid")))) continue;
            List<Object> replies = new ArrayList<>();
            for (Comment r : c.replies) {
                replies.add(map("reply_petname", r.petname, "reply_userphoto", r.userphoto, "reply_content", r.content, "reply_addtime", addtime(r)));
            }
            list.add(map("id", c.id, "petname", c.petname, "userphoto", c.userphoto, "content", c.content, "addtime", addtime(c), "reply", replies));
        }
        return ok("qid", orEmpty(p.get("qid")), "list", list);
    }

    /** Keeps a reply of the signed-in account under a comment. */
    Object addReply(Map<String, String> p) {
        Account a = session(p);
        String content = orEmpty(p.get("content")).trim();
        if (content.isEmpty()) throw new ApiError(1, "回复内容不能为空");
        for (Comment c : seed.comments) {
            if (!c.id.equals(orEmpty(p.get("commentid")))) continue;
            Comment r = new Comment();
            r.petname = a.nickname;
            r.userphoto = a.icon;
            r.content = content;
            r.day = (int) (LocalDate.now().toEpochDay() - baseDay.toEpochDay());
            r.time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
            c.replies.add(r);
            return ok("errmsg", "回复成功", "content", content, "addtime", addtime(r));
        }
        throw new ApiError(2, "评论不存在");
    }

    private String addtime(Comment c) {
        return baseDay.plusDays(c.day).format(DAY) + " " + c.time;
    }

    // ================================================================ personal centre

    Object centreInfo(Map<String, String> p) {
        Account a = session(p);
        int valid = 0, orderCount = 0;
        for (Owned o : a.courses) if (isValid(o)) valid++;
        for (Order o : orders.values()) if (o.uid.equals(a.uid)) orderCount++;
        return ok("balance", a.balance, "examination", a.examination, "coursecount", String.valueOf(valid),
                "noticecount", "0", "ordercount", String.valueOf(orderCount), "rebatecount", "0");
    }

    Object balance(Map<String, String> p) {
        Account a = session(p);
        return ok("balance", money(a.balance), "bkgold", money(a.bkgold));
    }

    /** The practice settings; an account without a valid course has nothing to practise, so nothing to set. */
    Object brushSettings(Map<String, String> p) {
        Account a = session(p);
        boolean practises = false;
        for (Owned o : a.courses) if (isValid(o)) practises = true;
        if (!practises) {
            return ok("brushquestion_number", 0, "brushquestion_mode", 0, "numberlist", list(), "modelist", list());
        }
        return ok("brushquestion_number", a.brushNumber, "brushquestion_mode", a.brushMode, "numberlist", BRUSH_NUMBERS,
                "modelist", list(map("title", "智能刷题"), map("title", "顺序刷题")));
    }

    Object saveBrushSettings(Map<String, String> p) {
        Account a = session(p);
        String number = orEmpty(p.get("brushquestion_number"));
        int mode = intOr(p.get("brushquestion_mode"), 0);
        if (!BRUSH_NUMBERS.contains(number) || (mode != 1 && mode != 2)) throw new ApiError(1, "设置值无效");
        a.brushNumber = Integer.parseInt(number);
        a.brushMode = mode;
        return ok("errmsg", "更改成功", "brushquestion_number", a.brushNumber, "brushquestion_mode", a.brushMode);
    }

    /** One day's lessons (all courses), and the dates of the month that have lessons. */
    Object dayLives(Map<String, String> p) {
        LocalDate day = date(p.get("livedate"));
        Set<String> dates = new TreeSet<>();
        List<Object> lives = new ArrayList<>();
        for (Course c : seed.courses) {
            for (Term t : c.terms) {
                for (Lesson l : t.lessons) {
                    LocalDate d = baseDay.plusDays(l.day);
                    if (d.getYear() == day.getYear() && d.getMonth() == day.getMonth()) dates.add(d.format(DAY));
                    if (d.equals(day)) lives.add(syllabusJson(c, l));
                }
            }
        }
        lives.sort((x, y) -> ((String) ((Map<?, ?>) x).get("starttime")).compareTo((String) ((Map<?, ?>) y).get("starttime")));
        List<Object> datelist = new ArrayList<>();
        for (String d : dates) datelist.add(map("date", d));
        return ok("datelist", datelist, "livelist", lives);
    }

    /** The month's lessons grouped by day, then morning / afternoon / evening. */
    Object monthLives(Map<String, String> p) {
        LocalDate month = date(p.get("livedate")).withDayOfMonth(1);
        List<Object> days = new ArrayList<>();
        for (LocalDate d = month; d.getMonth() == month.getMonth(); d = d.plusDays(1)) {
            List<Object> am = new ArrayList<>(), pm = new ArrayList<>(), night = new ArrayList<>();
            for (Course c : seed.courses) {
                for (Term t : c.terms) {
                    for (Lesson l : t.lessons) {
                        if (!baseDay.plusDays(l.day).equals(d)) continue;
                        int hour = LocalTime.parse(l.starttime).getHour();
                        (hour < 12 ? am : hour < 18 ? pm : night).add(syllabusJson(c, l));
                    }
                }
            }
            if (am.size() + pm.size() + night.size() > 0) {
                days.add(map("livedate", d.format(DAY), "weak", WEEKDAYS[d.getDayOfWeek().getValue() - 1], "am", am, "pm", pm, "night", night));
            }
        }
        return ok("livelist", days);
    }

    private Map<String, Object> syllabusJson(Course c, Lesson l) {
        String date = baseDay.plusDays(l.day).format(DAY);
        return map("id", l.channelnumber, "categoryid", c.categoryid, "categoryname", category(c.categoryid).title,
                "courseid", c.id, "coursename", c.title, "title", l.title, "livedate", date,
                "starttime", date + " " + l.starttime, "endtime", date + " " + l.endtime,
                "channelnumber", l.channelnumber, "chatroomid", l.chatroomid, "state", lessonState(l));
    }

    // ================================================================ purchase

    Object products(Map<String, String> p) {
        Category cat = category(p.get("categoryid"));
        List<Object> list = new ArrayList<>();
        for (Course c : seed.courses) {
            if (!c.categoryid.equals(cat.id)) continue;
            List<Object> packs = new ArrayList<>();
            for (Pack pk : c.packages) packs.add(packJson(pk));
            list.add(map("id", c.id, "title", c.title, "categoryid", c.categoryid, "coursetype", packs));
        }
        return ok("courselist", list);
    }

    /** Keeps an order for the chosen packages; it stays unpaid until a test marks it paid. */
    Object buyCourse(Map<String, String> p) {
        Account a = session(p);
        String packages = orEmpty(p.get("package")).trim();
        if (!packages.isEmpty() && JsonParser.parseString(packages).getAsJsonArray().size() > 0) {
            throw new ApiError(2, "套餐不存在");
        }
        Order order = newOrder(a, "buy");
        for (JsonElement e : jsonArray(p.get("list"))) {
            JsonObject item = e.getAsJsonObject();
            Course c = course(item.get("courseid").getAsString());
            Pack pk = packOrNull(c, item.get("coursetype").getAsInt());
            if (pk == null) throw new ApiError(3, "课程班型不存在");
            order.items.add(new int[]{c.id, pk.coursetype});
            order.price += pk.price;
        }
        return keep(order);
    }

    Object upgradableCourses(Map<String, String> p) {
        Account a = session(p);
        List<Object> list = new ArrayList<>();
        for (Owned o : a.courses) {
            Course c = course(o.courseid);
            if (!isValid(o) || upgrades(c, o).isEmpty()) continue;
            String token = hex(8);
            upgradeTokens.put(a.uid + "|" + c.id, token);
            list.add(map("courseid", c.id, "coursename", c.title, "coursetype", o.coursetype, "token", token));
        }
        return ok("list", list);
    }

    Object upgradePrices(Map<String, String> p) {
        Account a = session(p);
        Course c = course(p.get("courseid"));
        Owned o = owned(a, c.id);
        if (o == null || !isValid(o) || !orEmpty(p.get("token")).equals(upgradeTokens.get(a.uid + "|" + c.id))) {
            throw new ApiError(1, "升级信息已失效");
        }
        Pack cur = pack(c, o.coursetype);
        List<Object> list = new ArrayList<>();
        for (Pack up : upgrades(c, o)) {
            Map<String, Object> j = packJson(up);
            j.put("updatetitle", cur.title + "升级" + up.title);
            j.put("price", up.price - cur.price);
            list.add(j);
        }
        return ok("courseid", c.id, "list", list);
    }

    /** Keeps an upgrade order (the price difference); unpaid until a test marks it paid. */
    Object buyUpgrade(Map<String, String> p) {
        Account a = session(p);
        Order order = newOrder(a, "upgrade");
        for (JsonElement e : jsonArray(p.get("list"))) {
            JsonObject item = e.getAsJsonObject();
            Course c = course(item.get("courseid").getAsString());
            Owned o = owned(a, c.id);
            if (o == null || !isValid(o)) throw new ApiError(2, "您尚未购买此课程，无法升级");
            Pack up = null;
            for (Pack pk : upgrades(c, o)) if (pk.coursetype == item.get("typeid").getAsInt()) up = pk;
            if (up == null) throw new ApiError(3, "无法升级到该班型");
            order.items.add(new int[]{c.id, up.coursetype});
            order.price += up.price - pack(c, o.coursetype).price;
        }
        return keep(order);
    }

    /** The account's courses, each with its add-time package: another term (youxiaoqi days) of the class it holds, at its price. */
    Object addTimeCourses(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Owned o : session(p).courses) {
            Course c = course(o.courseid);
            Pack pk = pack(c, o.coursetype);
            list.add(map("courseid", c.id, "coursename", c.title, "updatetitle", pk.youxiaoqi + "天", "coursetype", pk.title, "price", money(pk.price)));
        }
        return ok("list", list);
    }

    /** Keeps an add-time order for one of the account's courses; unpaid until a test marks it paid, which extends the course. */
    Object buyAddTime(Map<String, String> p) {
        Account a = session(p);
        Course c = course(p.get("courseid"));
        Owned o = owned(a, c.id);
        if (o == null) throw new ApiError(2, "您尚未购买此课程");
        Order order = newOrder(a, "addtime");
        order.items.add(new int[]{c.id, o.coursetype});
        order.price = pack(c, o.coursetype).price;
        return keep(order);
    }

    /** Checks an order and the balance and coins offered for it; payment itself happens elsewhere. */
    Object checkOrder(Map<String, String> p) {
        Account a = session(p);
        Order order = orders.get(orEmpty(p.get("orderid")));
        if (order == null || !order.uid.equals(a.uid) || (p.containsKey("orderguid") && !order.orderguid.equals(p.get("orderguid")))) {
            throw new ApiError(1, "订单不存在");
        }
        if (!order.paid) {
            double useBalance = doubleOr(p.get("balance"), 0);
            int useCoins = (int) doubleOr(p.get("bkgold"), 0);
            if (useBalance < 0 || useBalance > a.balance + 0.001) throw new ApiError(2, "余额不足");
            if (useCoins < 0 || useCoins > a.bkgold) throw new ApiError(3, "学币不足");
            if (useBalance + useCoins > order.price + 0.001) throw new ApiError(4, "抵扣金额超过订单金额");
            order.balanceUsed = useBalance;
            order.bkgoldUsed = useCoins;
        }
        double due = order.paid ? 0 : order.price - order.balanceUsed - order.bkgoldUsed;
        return ok("orderid", order.orderid, "orderguid", order.orderguid, "amountdue", money(due),
                "step", order.paid ? "课程加时成功！" : "zhifu");
    }

    /** An order as the course agreement reads it: the account's details, each course with its class. */
    Object orderDetail(Map<String, String> p) {
        Account a = session(p);
        Order order = orders.get(orEmpty(p.get("orderid")));
        if (order == null || !order.uid.equals(a.uid)) throw new ApiError(1, "订单不存在");
        List<Object> courses = new ArrayList<>();
        for (int[] item : order.items) {
            Course c = course(item[0]);
            Pack pk = pack(c, item[1]);
            courses.add(map("courseid", String.valueOf(c.id), "coursename", c.title, "banxing", pk.title, "price", money(pk.price),
                    "studytime", pk.xueshi, "project", category(c.categoryid).title));
        }
        return ok("orderid", order.orderid, "linkman", a.linkman, "mobile", a.mobile, "email", a.email, "idcard", a.idcard,
                "address", a.address, "courselist", courses);
    }

    private Order newOrder(Account a, String kind) {
        Order order = new Order();
        order.uid = a.uid;
        order.kind = kind;
        return order;
    }

    private Object keep(Order order) {
        if (order.items.isEmpty()) throw new ApiError(1, "请选择要购买的课程");
        order.orderid = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%05d", nextOrder++);
        order.orderguid = UUID.randomUUID().toString();
        order.price = Math.round(order.price * 100) / 100.0;
        orders.put(order.orderid, order);
        return ok("orderid", order.orderid, "orderguid", order.orderguid, "orderprice", order.price, "state", 0);
    }

    private List<Pack> upgrades(Course c, Owned o) {
        Pack cur = pack(c, o.coursetype);
        List<Pack> list = new ArrayList<>();
        for (Pack pk : c.packages) if (pk.coursetype != 4 && pk.price > cur.price) list.add(pk);
        return list;
    }

    private Map<String, Object> packJson(Pack pk) {
        return map("title", pk.title, "attribution", pk.attribution, "price", pk.price, "youxiaoqi", pk.youxiaoqi,
                "module", pk.module, "xueshi", pk.xueshi, "coursetype", pk.coursetype, "typeid", pk.coursetype,
                "id", pk.coursetype, "restudytimes", pk.restudytimes, "refunds", pk.refunds, "yati", pk.yati);
    }

    // ================================================================ live

    Object ads(Map<String, String> p) {
        String market = orEmpty(p.get("market"));
        List<Object> list = new ArrayList<>();
        for (Ad ad : seed.ads) {
            if (ad.market.isEmpty() || ad.market.equals(market)) list.add(map("title", ad.title, "link", ad.link, "imglink", ad.imglink));
        }
        return ok("list", list);
    }

    /** The current term (termid "" or "0"): the lesson on air, the lesson list, the next lesson and the teacher; or a past term's lessons. */
    Object formalCourse(Map<String, String> p) {
        Course c = course(p.get("courseid"));
        String termid = orEmpty(p.get("termid"));
        Map<String, Object> r = ok("courseid", c.id);
        Teacher teacher = teacher(c.teacher);
        if (teacher != null) r.put("teacher", map("icon", teacher.icon, "truename", teacher.truename, "jieshao", teacher.jieshao));
        if (c.terms.isEmpty()) {
            r.put("list", new ArrayList<>());
            return r;
        }
        Term current = c.terms.get(c.terms.size() - 1);
        Term term = null;
        if (termid.isEmpty() || "0".equals(termid)) term = current;
        else for (Term t : c.terms) if (String.valueOf(t.id).equals(termid)) term = t;
        if (term == null) throw new ApiError(1, "学期不存在");
        r.put("termid", term.id);
        r.put("list", lessonGroups(c, term));
        if (term != current) return r;
        Lesson living = null, next = null;
        for (Lesson l : term.lessons) {
            if (lessonState(l) == 2 && living == null) living = l;
            if (lessonState(l) == 1 && (next == null || start(l).isBefore(start(next)))) next = l;
        }
        Lesson shown = living != null ? living : next != null ? next : term.lessons.get(term.lessons.size() - 1);
        Map<String, Object> live = lessonJson(c, term, shown);
        boolean onAir = shown == living;
        live.put("aly_appname", onAir ? "live" : "");
        live.put("aly_domain", onAir ? "live.example" : "");
        live.put("aly_streamname", onAir ? shown.channelnumber : "");
        live.put("liveaddress", onAir ? "http://live.example/live/" + shown.channelnumber + ".m3u8" : "");
        r.put("living", live);
        if (next != null) {
            r.put("nextnotice", map("title", next.title, "starttime", next.starttime, "endtime", next.endtime,
                    "date", baseDay.plusDays(next.day).format(DAY)));
        }
        return r;
    }

    /** The course's past terms (all but the current one). */
    Object formalCourseTerms(Map<String, String> p) {
        Course c = course(p.get("courseid"));
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < c.terms.size() - 1; i++) {
            Term t = c.terms.get(i);
            list.add(map("id", t.id, "title", t.title, "subtitle", t.subtitle));
        }
        return ok("list", list);
    }

    /** errcode 0: may enter the live classroom (bought with live classes, or a free live course); -1: not allowed. */
    Object checkFreeLearning(Map<String, String> p) {
        Account a = session(p);
        Course c = course(p.get("courseid"));
        String type = p.containsKey("type") ? p.get("type") : "26";
        Owned o = owned(a, c.id);
        if (o != null && isValid(o) && pack(c, o.coursetype).hasModule(type)) return ok("errmsg", "您已购买此课程");
        if (c.freelive) return ok("errmsg", "本课程直播可免费试听");
        if (o != null && !isValid(o)) throw new ApiError(-1, "您的课程已过期，是否立即续费？");
        throw new ApiError(-1, o != null ? "您的班型不含直播课，是否立即升级？" : "你尚未购买此课程，是否立即购买？");
    }

    Object chatToken(Map<String, String> p) {
        Account a = session(p);
        // The token is a random hex string, not a signed user signature. TIMManager.login in these
        // stubs accepts it only because it checks nothing but emptiness, whereas the real service
        // verifies the signature.
        String token = chatTokens.computeIfAbsent(a.uid, k -> hex(16));
        return ok("token", token, "identifier", a.uid);
    }

    Object addChatLog(Map<String, String> p) {
        Account a = session(p);
        String channel = orEmpty(p.get("channelnumber"));
        String content = orEmpty(p.get("chatcontent")).trim();
        if (channel.isEmpty()) throw new ApiError(1, "频道不存在");
        if (content.isEmpty()) throw new ApiError(2, "消息不能为空");
        ChatLine line = new ChatLine();
        line.id = nextChat++;
        line.uid = a.uid;
        line.nickname = p.containsKey("nickname") ? p.get("nickname") : a.nickname;
        line.content = content;
        line.icon = a.icon;
        line.time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        chatLogs.computeIfAbsent(channel, k -> new ArrayList<>()).add(line);
        return ok("id", line.id, "addtime", line.time);
    }

    Object watchCount(Map<String, String> p) {
        return ok("channelnumber", orEmpty(p.get("channelnumber")), "watchnum", (long) watcherCount(orEmpty(p.get("channelnumber"))));
    }

    /** A player's heartbeat: counts the watcher of a channel. */
    Object heartbeat(Map<String, String> p) {
        Account a = optSession(p);
        String channel = orEmpty(p.get("channelnumber"));
        String who = a != null ? a.uid : !orEmpty(p.get("sessionid")).isEmpty() ? p.get("sessionid") : p.get("_remote");
        long now = System.currentTimeMillis();
        if (!channel.isEmpty()) watchers.computeIfAbsent(channel, k -> new HashMap<>()).put(who, now);
        return ok("watchnum", channel.isEmpty() ? 0 : (long) watcherCount(channel));
    }

    /**
     * The recorded video of a lesson that is over, by the path of its videocode address: a small
     * MP4 file (an ftyp box, then a free box naming the lesson); null for no such replay.
     */
    byte[] replayVideo(String path) {
        for (Course c : seed.courses) {
            for (Term t : c.terms) {
                for (Lesson l : t.lessons) {
                    if (orEmpty(l.videocode).isEmpty() || lessonState(l) != 3 || !URI.create(l.videocode).getPath().equals(path)) continue;
                    byte[] name = (c.title + "|" + l.title + "|" + l.channelnumber + "|" + baseDay.plusDays(l.day).format(DAY))
                            .getBytes(StandardCharsets.UTF_8);
                    // The file holds only an ftyp box and a free box with no movie data, so it
                    // plays nothing, unlike the recorded lesson a real replay serves.
                    ByteBuffer video = ByteBuffer.allocate(24 + 8 + name.length);
                    video.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
                            .put("isommp41".getBytes(StandardCharsets.US_ASCII));
                    video.putInt(8 + name.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(name);
                    return video.array();
                }
            }
        }
        return null;
    }

    private List<Object> lessonGroups(Course c, Term term) {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Lesson l : term.lessons) groups.computeIfAbsent(l.group, k -> new ArrayList<>()).add(lessonJson(c, term, l));
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : groups.entrySet()) list.add(map("first", e.getKey(), "second", e.getValue()));
        return list;
    }

    private Map<String, Object> lessonJson(Course c, Term term, Lesson l) {
        int state = lessonState(l);
        return map("title", l.title, "remark", l.remark, "channelnumber", l.channelnumber,
                "videocode", state == 3 ? orEmpty(l.videocode) : "", "starttime", l.starttime, "endtime", l.endtime,
                "date", baseDay.plusDays(l.day).format(DAY), "state", state, "chatroomid", l.chatroomid,
                "termid", term.id, "courseid", c.id);
    }

    /** 1 not started, 2 on air, 3 over. */
    private int lessonState(Lesson l) {
        LocalDateTime now = LocalDateTime.now();
        if (now.isBefore(start(l))) return 1;
        return now.isAfter(baseDay.plusDays(l.day).atTime(LocalTime.parse(l.endtime)).plusSeconds(59)) ? 3 : 2;
    }

    private LocalDateTime start(Lesson l) {
        return baseDay.plusDays(l.day).atTime(LocalTime.parse(l.starttime));
    }

    // ================================================================ test accessors

    String lastEmailCode(String email) { return emailCodes.get(orEmpty(email).toLowerCase()); }

    boolean markOrderPaid(String orderid) {
        Order order = orders.get(orderid);
        if (order == null || order.paid) return false;
        Account a = accounts.get(order.uid);
        order.paid = true;
        a.balance = Math.max(0, a.balance - order.balanceUsed);
        a.bkgold = Math.max(0, a.bkgold - order.bkgoldUsed);
        for (int[] item : order.items) {
            Course c = course(item[0]);
            Pack pk = pack(c, item[1]);
            Owned o = owned(a, c.id);
            if ("upgrade".equals(order.kind)) {
                o.coursetype = pk.coursetype;
                continue;
            }
            LocalDate today = LocalDate.now();
            if (o == null) {
                o = new Owned();
                o.courseid = c.id;
                o.start = today;
                o.end = today.minusDays(1);
                a.courses.add(o);
            }
            o.coursetype = pk.coursetype;
            o.end = (o.end.isBefore(today) ? today : o.end).plusDays(Integer.parseInt(pk.youxiaoqi));
        }
        return true;
    }

    boolean isOrderPaid(String orderid) { Order o = orders.get(orderid); return o != null && o.paid; }

    String lastOrderId(String uid) {
        String id = null;
        for (Order o : orders.values()) if (o.uid.equals(uid)) id = o.orderid;
        return id;
    }

    double orderPrice(String orderid) { return orders.get(orderid).price; }

    String uidOf(String user) { Account a = findAccount(user); return a == null ? null : a.uid; }

    String sessionUid(String sessionid) { return sessions.get(orEmpty(sessionid)); }

    boolean passwordMatches(String uid, String password) { return accounts.get(uid).password.equals(password); }

    String accountField(String uid, String field) {
        Account a = accounts.get(uid);
        switch (field) {
            case "username": return a.username;
            case "mobile": return a.mobile;
            case "nickname": return a.nickname;
            case "email": return a.email;
            case "emailvalid": return String.valueOf(a.emailvalid);
            case "linkman": return a.linkman;
            case "tel": return a.tel;
            case "qq": return a.qq;
            case "idcard": return a.idcard;
            case "address": return a.address;
            case "project": return a.project;
            case "brushquestion_number": return String.valueOf(a.brushNumber);
            case "brushquestion_mode": return String.valueOf(a.brushMode);
            default: throw new IllegalArgumentException(field);
        }
    }

    boolean ownsValidCourse(String uid, int courseid) { Owned o = owned(accounts.get(uid), courseid); return o != null && isValid(o); }

    int ownedPackage(String uid, int courseid) { Owned o = owned(accounts.get(uid), courseid); return o == null ? 0 : o.coursetype; }

    void setCourseDaysLeft(String uid, int courseid, int days) { owned(accounts.get(uid), courseid).end = LocalDate.now().plusDays(days); }

    double balanceOf(String uid) { return accounts.get(uid).balance; }

    int coinsOf(String uid) { return accounts.get(uid).bkgold; }

    void setExamination(String uid, String date) { accounts.get(uid).examination = date; }

    void setFreeLive(int courseid, boolean free) { course(courseid).freelive = free; }

    void setLessonDay(String channel, int day) {
        for (Course c : seed.courses) for (Term t : c.terms) for (Lesson l : t.lessons) if (channel.equals(l.channelnumber)) l.day = day;
    }

    void dropLiveClasses(int courseid) { course(courseid).terms.clear(); course(courseid).teacher = null; }

    void dropPackage(int courseid, int coursetype) { course(courseid).packages.removeIf(pk -> pk.coursetype == coursetype); }

    void setBalance(String uid, double balance, int coins) { accounts.get(uid).balance = balance; accounts.get(uid).bkgold = coins; }

    int signInCount(String uid) {
        int n = 0;
        for (String s : signIns) if (s.startsWith(uid + "|")) n++;
        return n;
    }

    String lastPaperId(String uid, int courseid, String unitid, String type) { return lastPapers.get(paperKey(uid, courseid, unitid, type)); }

    Map<String, String> paperAnswers(String paperid) { return new LinkedHashMap<>(papers.get(paperid).answers); }

    String chatTokenOf(String uid) { return chatTokens.get(uid); }

    List<String> chatLog(String channel) {
        List<String> list = new ArrayList<>();
        for (ChatLine l : chatLogs.getOrDefault(channel, Collections.emptyList())) list.add(l.nickname + ": " + l.content);
        return list;
    }

    int watcherCount(String channel) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (long t : watchers.getOrDefault(channel, Collections.emptyMap()).values()) if (now - t < WATCH_WINDOW_MS) n++;
        return n;
    }


    // ================================================================ helpers

    private Account session(Map<String, String> p) {
        Account a = optSession(p);
        if (a == null) throw new ApiError(SESSION_EXPIRED, "登录已失效，请重新登录");
        return a;
    }

    private Account optSession(Map<String, String> p) {
        String uid = sessions.get(orEmpty(p.get("sessionid")));
        if (uid == null || (p.containsKey("uid") && !uid.equals(p.get("uid")))) return null;
        return accounts.get(uid);
    }

    private Account findAccount(String user) {
        String u = orEmpty(user).trim();
        if (u.isEmpty()) return null;
        for (Account a : accounts.values()) {
            if (u.equals(a.mobile) || u.equals(a.username) || (!a.email.isEmpty() && u.equalsIgnoreCase(a.email))) return a;
        }
        return null;
    }

    private Map<String, Object> accountJson(Account a) {
        return ok("uid", a.uid, "username", a.username, "mobile", a.mobile, "nickname", a.nickname, "email", a.email,
                "emailvalid", a.emailvalid, "linkman", a.linkman, "tel", a.tel, "qq", a.qq, "idcard", a.idcard,
                "address", a.address, "icon", a.icon, "project", a.project, "examination", a.examination,
                "balance", a.balance, "bkgold", a.bkgold);
    }

    private Map<String, Object> ownedJson(Owned o) {
        Course c = course(o.courseid);
        Pack pk = pack(c, o.coursetype);
        return map("id", c.id, "title", c.title, "courseid", c.id, "coursename", c.title, "categoryid", c.categoryid,
                "categoryname", category(c.categoryid).title, "coursetype", pk.coursetype, "ctname", pk.title,
                "studytime", pk.xueshi, "price", money(pk.price), "module", pk.module,
                "starttime", o.start.format(DAY), "endtime", o.end.format(DAY),
                "days", Math.max(0, (int) (o.end.toEpochDay() - LocalDate.now().toEpochDay())));
    }

    private static boolean isValid(Owned o) { return !LocalDate.now().isAfter(o.end); }

    private static Owned owned(Account a, int courseid) {
        for (Owned o : a.courses) if (o.courseid == courseid) return o;
        return null;
    }

    private Course course(String id) {
        int n = intOr(id, Integer.MIN_VALUE);
        for (Course c : seed.courses) if (c.id == n) return c;
        throw new ApiError(1, "课程不存在");
    }

    private Course course(int id) { return course(String.valueOf(id)); }

    private Category category(String id) {
        for (Category big : seed.categories) {
            for (Category small : big.smallclass) if (small.id.equals(orEmpty(id).trim())) return small;
        }
        throw new ApiError(1, "考试类别不存在");
    }

    private Teacher teacher(String id) {
        for (Teacher t : seed.teachers) if (t.id.equals(id)) return t;
        return null;
    }

    private static Unit unit(Course c, String id) {
        for (Unit u : c.units) if (String.valueOf(u.unitid).equals(orEmpty(id).trim())) return u;
        return null;
    }

    private static Pack packOrNull(Course c, int coursetype) {
        for (Pack pk : c.packages) if (pk.coursetype == coursetype) return pk;
        return null;
    }

    private static Pack pack(Course c, int coursetype) {
        Pack pk = packOrNull(c, coursetype);
        if (pk == null) throw new ApiError(3, "课程班型不存在");
        return pk;
    }

    private static Set<String> modules(Course c) {
        Set<String> set = new HashSet<>();
        for (Pack pk : c.packages) set.addAll(Arrays.asList(pk.module.split(",")));
        return set;
    }

    private static String paperKey(String uid, int courseid, String unitid, String type) {
        return uid + "|" + courseid + "|" + unitid + "|" + type;
    }

    /** "2025-3-5" or "2025-03-05". */
    private static LocalDate date(String s) {
        try {
            String[] a = orEmpty(s).trim().split("-");
            return LocalDate.of(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        } catch (RuntimeException e) {
            throw new ApiError(1, "日期格式不正确");
        }
    }

    private static JsonArray jsonArray(String s) {
        try {
            return JsonParser.parseString(orEmpty(s)).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiError(1, "请选择要购买的课程");
        }
    }

    private static boolean isEmail(String s) { return s.matches("[\\w.\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+"); }

    static String money(double v) { return String.format("%.2f", v); }

    static String orEmpty(String s) { return s == null ? "" : s; }

    static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(orEmpty(s).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double doubleOr(String s, double fallback) {
        try {
            return Double.parseDouble(orEmpty(s).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> map = map("errcode", 0, "errmsg", "");
        map.putAll(map(kv));
        return map;
    }

    private static List<Object> list(Object... items) { return new ArrayList<>(Arrays.asList(items)); }

    // ---- the app's password cipher (loader.CryptoUtil): AES/ECB/PKCS5Padding, key = SHA-256(key string)[0..16), Base64 ----

    /** null when the text is not a password encrypted with the app's key. */
    static String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, cipherKey());
            byte[] data = Base64.getMimeDecoder().decode(orEmpty(encrypted).trim().replace(' ', '+'));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec cipherKey() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(CRYPTO_KEY.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
