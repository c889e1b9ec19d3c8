/*
 * Stand-in for the app's own backend (named in the README): a small working HTTP server on the JDK's
 * com.sun.net.httpserver, written from the app's request classes (net.*, network.*, n.*, and the
 * chunk, book and document requests under request.*). It keeps users, sessions, profiles, images,
 * account books with their members, invites and sync chunks, help articles and orders in memory;
 * the free plan, the editors, the task list, the reward tasks, the rate table, the VIP products, the released
 * versions, the campaigns and the stock table (quotes and past closes) come from data.json beside it; the rate
 * table is recorded once a day when it is served, and the rate history answers from those records; under /apps/ it answers the newest release's download
 * address and serves that release's package (a zip holding its entry). No mail is sent: a check code or an invite code is
 * printed, and lastCode(email) gives it to tests. Payment is a stand-in, so every order stays unpaid.
 *
 * In tests: System.setProperty("lonicera.api.url", "http://127.0.0.1:" + BackendServer.start(0)).
 * Standalone: java -cp target/test-classes:<android-all jar, for org.json> bravevex.lonicera.server.BackendServer 14909
 */
package bravevex.lonicera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer implements HttpHandler {
    private static final long CHECK_CODE_LIFE = 10 * 60 * 1000L;
    private static final long INVITE_LIFE = 7 * 24 * 60 * 60 * 1000L;
    private static final int OBSERVER = 1, MEMBER = 2, MANAGER = 3;
    private static final int LEGACY = 1, NORMAL = 3;

    private static BackendServer running;

    private interface Route {
        JSONObject run(Map<String, String> p, User user) throws Exception;
    }

    private static final class Fail extends Exception {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static final class User {
        long id;
        String email;
        String password;
        int createTime;
        int lastLoginTime;
        boolean deleted;
        JSONObject profile;
        final List<String> tasks = new ArrayList<>();
        final Set<Long> rewards = new HashSet<>();
        /** Packets of the message channel not yet answered by the user's device. */
        final List<JSONObject> inbox = new ArrayList<>();
        /** Records that the older version's imports added, by kind (accounts, projects, categories, transactions). */
        final Map<String, List<JSONObject>> records = new HashMap<>();
    }

    private static final class Session {
        long id;
        User user;
        String token;
        String installationId;
        long createTime;
    }

    private static final class Book {
        JSONObject json;
        final Map<Long, JSONObject> members = new LinkedHashMap<>();
        final Map<String, JSONObject> invites = new HashMap<>();
        final List<JSONObject> chunks = new ArrayList<>();
    }

    private final HttpServer http;
    private final JSONObject data;
    private final Random random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> openPaths = new HashSet<>();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> checkCodes = new HashMap<>();
    private final Map<String, String> mails = new HashMap<>();
    private final Map<String, JSONObject> images = new HashMap<>();
    private final Map<String, Book> books = new LinkedHashMap<>();
    private final List<JSONObject> articles = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<Long, Map<Long, JSONObject>> applications = new HashMap<>();
    private final Map<Long, List<JSONObject>> records = new HashMap<>();
    private final Map<Long, JSONObject> rateDays = new TreeMap<>();
    private long nextId = 1;

    /**
     * Starts a server with empty data on 127.0.0.1 (port 0 takes a free one), stopping one started
     * before, and returns the bound port.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        running = new BackendServer(port);
        running.http.start();
        return running.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /**
     * Test-only: the last check code or invite code "mailed" to an address, or null.
     */
    public static synchronized String lastCode(String email) {
        synchronized (running) {
            return running.mails.get(email);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 14909);
        System.out.println("Backend listening on http://127.0.0.1:" + port);
    }

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.createContext("/apps/", this::release);
        http.createContext("/d/quotes.csv", this::quotes);

        open("/user/signup", this::signup);
        open("/user/login", this::login);
        open("/user/sendCheckCode", this::sendCheckCode);
        open("/user/verifyCheckCode", (p, u) -> { checkCode(p); return new JSONObject(); });
        open("/user/resetPassword", this::resetPassword);
        open("/account/authenticate", this::authenticate);
        signedIn("/account/sessions", this::sessions);
        signedIn("/account/logoutSession", this::logoutSession);
        signedIn("/account/updatePassword", this::updatePassword);
        signedIn("/account/bindEmail", this::bindEmail);
        signedIn("/account/updateEmail", this::updateEmail);
        signedIn("/account/delete", this::deleteAccount);

        signedIn("/userprofile/getUserProfile", (p, u) -> content("userProfile", u.profile.toString()));
        signedIn("/userprofile/updateNickname", this::updateNickname);
        signedIn("/userprofile/updateSex", this::updateSex);
        signedIn("/userprofile/updateBirthday", (p, u) -> updateProfile(u, "birthday", Long.parseLong(param(p, "birthday"))));
        signedIn("/userprofile/updateCity", (p, u) -> updateProfile(u, "city", p.get("city")));
        signedIn("/userprofile/updateJob", (p, u) -> updateProfile(u, "job", p.get("job")));
        signedIn("/userprofile/updateInaword", (p, u) -> updateProfile(u, "inaword", p.get("inaword")));
        signedIn("/userprofile/updateAvatarId", (p, u) -> updateProfile(u, "avatarId", p.get("avatarId")));
        signedIn("/image/upload", (p, u) -> content("id", addImage(u, new JSONObject().put("data", param(p, "data")))));
        signedIn("/image/download", (p, u) -> content("image", new JSONObject().put("data", image(p.get("id"), null).getString("data"))));
        signedIn("/image/delete", (p, u) -> { images.remove(image(p.get("id"), u).getString("id")); return new JSONObject(); });
        signedIn("/youbohe/document/add", (p, u) -> content("_id", addImage(u, new JSONObject(param(p, "document")))));
        signedIn("/youbohe/document/find", (p, u) -> content("document", image(p.get("id"), null).toString()));
        signedIn("/youbohe/document/update", this::updateDocument);
        signedIn("/youbohe/document/delete", (p, u) -> { images.remove(image(p.get("id"), u).getString("id")); return new JSONObject(); });

        signedIn("/accountbook/add", (p, u) -> addBook(u, new JSONObject(param(p, "accountBook"))));
        signedIn("/accountbook/update", (p, u) -> updateBook(u, new JSONObject(param(p, "accountBook"))));
        signedIn("/accountbook/delete", (p, u) -> deleteBook(u, p.get("accountBookId")));
        signedIn("/accountbook/quit", this::quitBook);
        signedIn("/accountbook/members", this::members);
        signedIn("/accountbook/changeMember", this::changeMember);
        signedIn("/accountbook/removeMember", this::removeMember);
        signedIn("/accountbook/reset", (p, u) -> { book(p.get("accountBookId"), u, MANAGER).chunks.clear(); return new JSONObject(); });
        signedIn("/accountbook/invite", this::invite);
        signedIn("/accountbook/acceptInvite", this::acceptInvite);
        signedIn("/accountbook/list", this::accountBooks);
        signedIn("/message/exchange", this::exchangeMessages);
        signedIn("/youbohe/account_book/add", (p, u) -> addBook(u, new JSONObject(param(p, "book"))));
        signedIn("/youbohe/account_book/update", (p, u) -> updateBook(u, new JSONObject(param(p, "book"))));
        signedIn("/youbohe/account_book/delete", (p, u) -> deleteBook(u, p.get("id")));
        signedIn("/youbohe/account_book/get_account_books", this::accountBooks);
        signedIn("/youbohe/account_book_chunk/commit", this::commit);
        signedIn("/youbohe/account_book_chunk/checkout", this::checkout);
        signedIn("/youbohe/account_book_chunk/clear", (p, u) -> { book(p.get("bookId"), u, MANAGER).chunks.clear(); return new JSONObject(); });
        signedIn("/youbohe/account_book_chunk/hasLegacy", this::hasLegacy);
        signedIn("/youbohe/account/addBatch", (p, u) -> addRecords(u, "accounts", new JSONArray(param(p, "accounts"))));
        signedIn("/youbohe/project/addBatch", (p, u) -> addRecords(u, "projects", new JSONArray(param(p, "projects"))));
        signedIn("/youbohe/category/addBatch", this::addCategories);
        signedIn("/youbohe/transaction/addBatch", (p, u) -> addRecords(u, "transactions", new JSONArray(param(p, "transactions"))));
        signedIn("/backup/remoteList", (p, u) -> content("backupIds", new JSONArray(u.tasks)));
        signedIn("/backup/removeRemote", (p, u) -> { if (!u.tasks.remove(p.get("backupId"))) throw new Fail(402); return new JSONObject(); });
        signedIn("/activity/tasks", this::rewardTasks);
        signedIn("/activity/receiveTask", this::receiveReward);

        open("/help/articles", this::listArticles);
        signedIn("/help/addArticle", (p, u) -> { editor(u); articles.add(editArticle(new JSONObject().put("id", nextId++).put("createTime", System.currentTimeMillis()), p)); return new JSONObject(); });
        signedIn("/help/updateArticle", (p, u) -> { editor(u); editArticle(article(p), p); return new JSONObject(); });
        signedIn("/help/deleteArticle", (p, u) -> { editor(u); articles.remove(article(p)); return new JSONObject(); });
        open("/version/version/checkout", this::checkVersion);
        open("/rate/latest", this::rates);
        open("/rate/history", this::rateHistory);
        open("/stock/search", this::searchStocks);
        open("/stock/quotes", this::stockQuotes);
        open("/stock/list", this::listStocks);
        open("/stock/history", this::stockHistory);
        open("/vip/products", (p, u) -> content("products", data.getJSONArray("products")));
        signedIn("/vip/order", this::order);
        open("/activity/list", this::activities);
        signedIn("/activity/apply", this::apply);
        signedIn("/activity/records", (p, u) -> content("records", new JSONArray(records.getOrDefault(u.id, new ArrayList<>()))));
    }

    private void open(String path, Route route) {
        routes.put(path, route);
        openPaths.add(path);
    }

    private void signedIn(String path, Route route) {
        routes.put(path, route);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        readForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        Route route = routes.get(path);
        if (route == null) {
            send(exchange, 404, "Not found: " + path);
            return;
        }
        int code = 200;
        JSONObject content;
        try {
            synchronized (this) {
                try {
                    content = route.run(params, openPaths.contains(path) ? null : signedInUser(params));
                } catch (Fail fail) {
                    code = fail.code;
                    content = new JSONObject();
                } catch (JSONException | IllegalArgumentException e) {
                    code = 400;
                    content = new JSONObject();
                }
            }
            content.put("serverTime", System.currentTimeMillis());
            String body = new JSONObject().put("resultCode", code).put("content", content).toString();
            send(exchange, 200, path.startsWith("/youbohe/") ? mirror(body) : body);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e));
        }
    }

    // ---- users and sessions

    private JSONObject signup(Map<String, String> p, User none) throws Exception {
        String email = param(p, "email");
        User existing = usersByEmail.get(email);
        if (existing != null && !existing.deleted) {
            throw new Fail(1004);
        }
        long now = System.currentTimeMillis();
        User user = new User();
        user.id = nextId++;
        user.email = email;
        user.password = param(p, "password");
        user.createTime = (int) (now / 1000);
        user.profile = new JSONObject().put("id", String.valueOf(user.id)).put("userId", user.id)
                .put("nickname", "").put("avatarId", "").put("sex", 1).put("birthday", 0).put("inaword", "")
                .put("city", "").put("job", "").put("createTime", now).put("updateTime", now);
        JSONArray tasks = data.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            user.tasks.add(tasks.getString(i));
        }
        users.put(user.id, user);
        usersByEmail.put(email, user);
        return content("userAccount", account(user, newSession(user, p).token));
    }

    private JSONObject login(Map<String, String> p, User none) throws Exception {
        User user = checkPassword(usersByEmail.get(param(p, "email")), p.get("password"));
        return content("userAccount", account(user, newSession(user, p).token));
    }

    private JSONObject authenticate(Map<String, String> p, User none) throws Exception {
        checkPassword(usersByEmail.get(param(p, "loginName")), p.get("password"));
        return new JSONObject();
    }

    private User checkPassword(User user, String password) throws Fail {
        if (user == null) {
            throw new Fail(1000);
        }
        if (user.deleted) {
            throw new Fail(1003);
        }
        if (!user.password.equals(password)) {
            throw new Fail(1001);
        }
        return user;
    }

    private Session newSession(User user, Map<String, String> p) {
        Session session = new Session();
        session.id = nextId++;
        session.user = user;
        session.token = newToken();
        session.installationId = p.get("deviceId");
        session.createTime = System.currentTimeMillis();
        sessions.put(session.token, session);
        user.lastLoginTime = (int) (session.createTime / 1000);
        return session;
    }

    /**
     * The user of the session that the token names. A request names the user too, or (the book
     * update) the device that the session was opened on.
     */
    private User signedInUser(Map<String, String> p) throws Fail {
        Session session = sessions.get(p.get("token"));
        String device = p.containsKey("userId") ? null : p.get("deviceId");
        if (session == null || !String.valueOf(session.user.id).equals(p.get("userId"))
                && (device == null || !device.equals(session.installationId))) {
            throw new Fail(401);
        }
        return session.user;
    }

    private JSONObject account(User user, String token) throws JSONException {
        return new JSONObject(data.getJSONObject("plan").toString()).put("id", user.id).put("email", user.email)
                .put("createTime", user.createTime).put("lastLoginTime", user.lastLoginTime).put("token", token);
    }

    private JSONObject sendCheckCode(Map<String, String> p, User none) throws Exception {
        String email = param(p, "email");
        User user = usersByEmail.get(email);
        if (user == null || user.deleted) {
            throw new Fail(1000);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        checkCodes.put(email, new JSONObject().put("code", code).put("expires", System.currentTimeMillis() + CHECK_CODE_LIFE));
        mail(email, code);
        return new JSONObject();
    }

    private void checkCode(Map<String, String> p) throws Exception {
        JSONObject sent = checkCodes.get(p.get("email"));
        if (sent == null || !sent.getString("code").equals(p.get("checkCode"))) {
            throw new Fail(1007);
        }
        if (sent.getLong("expires") < System.currentTimeMillis()) {
            throw new Fail(1008);
        }
    }

    private JSONObject resetPassword(Map<String, String> p, User none) throws Exception {
        checkCode(p);
        usersByEmail.get(p.get("email")).password = param(p, "password");
        checkCodes.remove(p.get("email"));
        return new JSONObject();
    }

    private JSONObject sessions(Map<String, String> p, User user) throws Exception {
        JSONArray array = new JSONArray();
        for (Session session : sessions.values()) {
            if (session.user == user) {
                array.put(new JSONObject().put("id", session.id).put("userId", user.id).put("token", session.token)
                        .put("installationId", session.installationId).put("platform", 1).put("createTime", session.createTime));
            }
        }
        return content("sessions", array);
    }

    private JSONObject logoutSession(Map<String, String> p, User user) throws Exception {
        Session session = sessions.get(p.get("sessionToken"));
        if (session == null || session.user != user) {
            throw new Fail(402);
        }
        sessions.remove(session.token);
        return new JSONObject();
    }

    private JSONObject updatePassword(Map<String, String> p, User user) throws Exception {
        checkPassword(user, p.get("oldPassword")).password = param(p, "newPassword");
        return new JSONObject();
    }

    private JSONObject bindEmail(Map<String, String> p, User user) throws Exception {
        if (!user.email.isEmpty()) {
            throw new Fail(403);
        }
        user.password = param(p, "password");
        return setEmail(user, p);
    }

    private JSONObject updateEmail(Map<String, String> p, User user) throws Exception {
        return setEmail(checkPassword(user, p.get("password")), p);
    }

    private JSONObject setEmail(User user, Map<String, String> p) throws Exception {
        String email = param(p, "email");
        User other = usersByEmail.get(email);
        if (other != null && other != user && !other.deleted) {
            throw new Fail(1004);
        }
        usersByEmail.remove(user.email);
        user.email = email;
        usersByEmail.put(email, user);
        return content("userAccount", account(user, p.get("token")));
    }

    private JSONObject deleteAccount(Map<String, String> p, User user) throws Exception {
        checkPassword(user, p.get("password")).deleted = true;
        sessions.values().removeIf(session -> session.user == user);
        for (Iterator<Book> it = books.values().iterator(); it.hasNext(); ) {
            Book book = it.next();
            book.members.remove(user.id);
            if (book.json.getLong("userId") == user.id) {
                it.remove();
            }
        }
        return new JSONObject();
    }

    private void mail(String email, String code) {
        mails.put(email, code);
        System.out.println("Mail to " + email + ": " + code);
    }

    // ---- profiles and images

    private JSONObject updateNickname(Map<String, String> p, User user) throws Exception {
        String nickname = param(p, "nickname");
        for (User other : users.values()) {
            if (other != user && !other.deleted && nickname.equals(other.profile.getString("nickname"))) {
                throw new Fail(450);
            }
        }
        return updateProfile(user, "nickname", nickname);
    }

    private JSONObject updateSex(Map<String, String> p, User user) throws Exception {
        int sex = Integer.parseInt(param(p, "sex"));
        if (sex != 1 && sex != 2) {
            throw new Fail(400);
        }
        return updateProfile(user, "sex", sex);
    }

    private JSONObject updateProfile(User user, String name, Object value) throws JSONException {
        user.profile.put(name, value == null ? "" : value).put("updateTime", System.currentTimeMillis());
        return new JSONObject();
    }

    private String addImage(User user, JSONObject image) throws JSONException {
        String id = newToken();
        images.put(id, image.put("id", id).put("owner", user.id));
        return id;
    }

    /**
     * The stored image; with an owner given, it must be theirs.
     */
    private JSONObject image(String id, User owner) throws Exception {
        JSONObject image = id == null ? null : images.get(id);
        if (image == null) {
            throw new Fail(402);
        }
        if (owner != null && image.getLong("owner") != owner.id) {
            throw new Fail(403);
        }
        return image;
    }

    private JSONObject updateDocument(Map<String, String> p, User user) throws Exception {
        JSONObject image = image(p.get("id"), user);
        JSONObject document = new JSONObject(param(p, "document"));
        images.put(image.getString("id"), document.put("id", image.getString("id")).put("owner", user.id));
        return new JSONObject();
    }

    // ---- account books, members and invites

    private JSONObject addBook(User user, JSONObject json) throws Exception {
        String id = json.getString("id");
        if (books.containsKey(id)) {
            throw new Fail(451);
        }
        Book book = new Book();
        book.json = json.put("userId", user.id);
        book.members.put(user.id, member(user.id, MANAGER, user.id));
        books.put(id, book);
        return new JSONObject();
    }

    private JSONObject updateBook(User user, JSONObject json) throws Exception {
        if (!books.containsKey(json.getString("id"))) {
            throw new Fail(402);
        }
        Book book = book(json.getString("id"), user, MANAGER);
        book.json = json.put("userId", book.json.getLong("userId"));
        return new JSONObject();
    }

    private JSONObject deleteBook(User user, String id) throws Exception {
        Book book = book(id, user, MANAGER);
        if (book.json.getLong("userId") != user.id) {
            throw new Fail(403);
        }
        books.remove(id);
        pushToMembers(book, "action.book.member.delete", book.members.get(user.id), user);
        return new JSONObject();
    }

    /**
     * The book, where the user holds at least the role; 8402 when there is no such book.
     */
    private Book book(String id, User user, int role) throws Exception {
        Book book = id == null ? null : books.get(id);
        if (book == null) {
            throw new Fail(8402);
        }
        JSONObject member = book.members.get(user.id);
        if (member == null || member.getInt("role") < role) {
            throw new Fail(403);
        }
        return book;
    }

    private JSONObject member(long userId, int role, long operatorId) throws JSONException {
        return new JSONObject().put("userId", userId).put("role", role).put("operatorId", operatorId)
                .put("createTime", System.currentTimeMillis());
    }

    private JSONObject quitBook(Map<String, String> p, User user) throws Exception {
        Book book = books.get(p.get("accountBookId"));
        if (book == null) {
            throw new Fail(8402);
        }
        if (!book.members.containsKey(user.id)) {
            throw new Fail(9402);
        }
        if (book.json.getLong("userId") == user.id) {
            throw new Fail(403);
        }
        pushToMembers(book, "action.book.member.quit", book.members.remove(user.id), user);
        return new JSONObject();
    }

    private JSONObject members(Map<String, String> p, User user) throws Exception {
        Book book = book(p.get("accountBookId"), user, OBSERVER);
        JSONArray array = new JSONArray();
        for (JSONObject member : book.members.values()) {
            array.put(memberJson(book, member));
        }
        return content("members", array);
    }

    private JSONObject memberJson(Book book, JSONObject member) throws JSONException {
        return new JSONObject(member.toString()).put("bookId", book.json.getString("id"))
                .put("bookName", book.json.optString("name")).put("nickName", displayName(users.get(member.getLong("userId"))))
                .put("operatorName", displayName(users.get(member.getLong("operatorId"))));
    }

    // ---- message channel

    private void push(User user, String action, JSONObject content) throws JSONException {
        user.inbox.add(new JSONObject().put("id", nextId++).put("action", action).put("content", content.toString())
                .put("targetId", content.optString("bookId")).put("time", System.currentTimeMillis()));
    }

    /** Tells the book's members, but not the user who made it, of a change to one member. */
    private void pushToMembers(Book book, String action, JSONObject member, User operator) throws JSONException {
        JSONObject content = memberJson(book, new JSONObject(member.toString()).put("operatorId", operator.id));
        for (long userId : book.members.keySet()) {
            if (userId != operator.id) {
                push(users.get(userId), action, content);
            }
        }
    }

    /** Drops the packets that the device answered, and hands it the others. */
    private JSONObject exchangeMessages(Map<String, String> p, User user) throws Exception {
        JSONArray replies = new JSONArray(p.containsKey("replies") ? p.get("replies") : "[]");
        for (int i = 0; i < replies.length(); i++) {
            long id = replies.getJSONObject(i).getLong("id");
            user.inbox.removeIf(packet -> packet.optLong("id") == id);
        }
        return content("packets", new JSONArray(user.inbox));
    }

    private String displayName(User user) throws JSONException {
        String nickname = user.profile.getString("nickname");
        return nickname.isEmpty() ? user.email : nickname;
    }

    /**
     * A manager's change of another member: 9402 when the user is no member, 1003 when the
     * account is deleted, 403 for the owner.
     */
    private JSONObject otherMember(Book book, Map<String, String> p) throws Exception {
        JSONObject member = book.members.get(Long.parseLong(param(p, "memberUserId")));
        if (member == null) {
            throw new Fail(9402);
        }
        if (users.get(member.getLong("userId")).deleted) {
            throw new Fail(1003);
        }
        if (member.getLong("userId") == book.json.getLong("userId")) {
            throw new Fail(403);
        }
        return member;
    }

    private JSONObject changeMember(Map<String, String> p, User user) throws Exception {
        Book book = book(p.get("accountBookId"), user, MANAGER);
        JSONObject member = otherMember(book, p);
        int role = Integer.parseInt(param(p, "role"));
        if (role < OBSERVER || role > MANAGER) {
            throw new Fail(400);
        }
        member.put("role", role);
        pushToMembers(book, "action.book.member.update.role", member, user);
        return new JSONObject();
    }

    private JSONObject removeMember(Map<String, String> p, User user) throws Exception {
        Book book = book(p.get("accountBookId"), user, MANAGER);
        JSONObject member = otherMember(book, p);
        pushToMembers(book, "action.book.member.remove", member, user);
        book.members.remove(member.getLong("userId"));
        return new JSONObject();
    }

    private JSONObject invite(Map<String, String> p, User user) throws Exception {
        Book book = book(p.get("accountBookId"), user, MANAGER);
        String email = param(p, "email");
        User invitee = usersByEmail.get(email);
        if (invitee == null || invitee.deleted) {
            throw new Fail(1000);
        }
        if (book.members.containsKey(invitee.id)) {
            throw new Fail(450);
        }
        String code = newToken().substring(0, 8);
        book.invites.put(code, new JSONObject().put("userId", invitee.id).put("operatorId", user.id)
                .put("expires", System.currentTimeMillis() + INVITE_LIFE));
        mail(email, code);
        push(invitee, "action.book.member.invite", memberJson(book, member(invitee.id, MEMBER, user.id)).put("inviteCode", code));
        return new JSONObject();
    }

    private JSONObject acceptInvite(Map<String, String> p, User user) throws Exception {
        Book book = books.get(p.get("accountBookId"));
        if (book == null) {
            throw new Fail(8402);
        }
        JSONObject invite = book.invites.get(p.get("inviteCode"));
        if (invite == null) {
            throw new Fail(9402);
        }
        if (invite.getLong("userId") != user.id) {
            throw new Fail(403);
        }
        book.invites.remove(p.get("inviteCode"));
        if (invite.getLong("expires") < System.currentTimeMillis()) {
            throw new Fail(471);
        }
        book.members.put(user.id, member(user.id, MEMBER, invite.getLong("operatorId")));
        for (JSONObject member : book.members.values()) {
            if (member.getLong("userId") != user.id) {
                push(users.get(member.getLong("userId")), "action.book.member.accept", memberJson(book, book.members.get(user.id)));
            }
        }
        return new JSONObject();
    }

    private JSONObject accountBooks(Map<String, String> p, User user) throws Exception {
        JSONArray array = new JSONArray();
        for (Book book : books.values()) {
            if (book.members.containsKey(user.id)) {
                array.put(book.json);
            }
        }
        return content("accountBooks", array);
    }

    // ---- the older version's records (data/request): the batches of an import from another app

    /**
     * Gives each record an id and keeps it. The older version kept one book per user on the
     * server: an account or transaction that names no currency is in the currency of the user's
     * newest account book, at rate 1, and a transaction's missing texts are empty.
     */
    private JSONObject addRecords(User user, String kind, JSONArray records) throws Exception {
        String currency = null;
        for (Book book : books.values()) {
            if (book.members.containsKey(user.id)) {
                currency = book.json.getString("currencyCode");
            }
        }
        if (currency == null) {
            throw new Fail(402);
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i).put("id", nextId++);
            if (!kind.equals("projects") && !kind.equals("categories") && !record.has("currencyCode")) {
                record.put("currencyCode", currency);
            }
            if (kind.equals("transactions")) {
                for (String side : new String[]{"base", "account", "out", "in"}) {
                    if (!record.has(side + "CurrencyCode")) {
                        record.put(side + "CurrencyCode", currency).put(side + "Rate", 1);
                    }
                }
                for (String text : new String[]{"merchant", "address", "note"}) {
                    record.put(text, record.optString(text));
                }
            }
            user.records.computeIfAbsent(kind, k -> new ArrayList<>()).add(record);
        }
        return content(kind, records);
    }

    private JSONObject addCategories(Map<String, String> p, User user) throws Exception {
        JSONArray names = new JSONArray(param(p, "names"));
        JSONArray categories = new JSONArray();
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < names.length(); i++) {
            categories.put(new JSONObject().put("name", names.getString(i)).put("type", Integer.parseInt(param(p, "type")))
                    .put("parentId", Long.parseLong(param(p, "parentId"))).put("isDeprecated", false).put("orderNumber", i)
                    .put("visibility", 0).put("createTime", now).put("updateTime", now).put("accessTime", now));
        }
        return addRecords(user, "categories", categories);
    }

    // ---- sync chunks

    private JSONObject commit(Map<String, String> p, User user) throws Exception {
        Book book = book(p.get("bookId"), user, MEMBER);
        String id = param(p, "id");
        int version = Integer.parseInt(param(p, "version"));
        int contentType = Integer.parseInt(param(p, "contentType"));
        if (contentType < LEGACY || contentType > NORMAL) {
            throw new Fail(400);
        }
        long createTime = System.currentTimeMillis();
        for (JSONObject chunk : book.chunks) {
            if (chunk.getString("id").equals(id)) {
                throw new Fail(451);
            }
            // A book holds one legacy and one initial chunk of each version; another is skipped.
            if (contentType != NORMAL && chunk.getInt("contentType") == contentType && chunk.getInt("version") == version) {
                throw new Fail(452);
            }
            createTime = Math.max(createTime, chunk.getLong("createTime") + 1);
        }
        JSONObject chunk = new JSONObject().put("id", id).put("userId", user.id).put("bookId", book.json.getString("id"))
                .put("version", version).put("contentType", contentType).put("data", param(p, "data"))
                .put("description", p.get("description")).put("createTime", createTime);
        book.chunks.add(chunk);
        return content("accountBookChunk", chunk);
    }

    private JSONObject checkout(Map<String, String> p, User user) throws Exception {
        Book book = book(p.get("bookId"), user, OBSERVER);
        long startTime = p.containsKey("startTime") ? Long.parseLong(p.get("startTime")) : 0;
        List<JSONObject> newer = new ArrayList<>();
        for (JSONObject chunk : book.chunks) {
            if (chunk.getLong("createTime") > startTime) {
                newer.add(chunk);
            }
        }
        // The chunks are kept in the order of their createTime; a stable sort groups them by version.
        newer.sort(Comparator.comparingInt(chunk -> chunk.optInt("version")));
        return content("accountBookChunks", new JSONArray(newer));
    }

    private JSONObject hasLegacy(Map<String, String> p, User user) throws Exception {
        boolean legacy = false;
        for (Book book : books.values()) {
            for (JSONObject chunk : book.chunks) {
                legacy |= chunk.getLong("userId") == user.id && chunk.getInt("contentType") == LEGACY;
            }
        }
        return content("hasLegacy", legacy);
    }

    // ---- reward tasks: a task is done once its event has left the user's task list

    private JSONObject rewardTasks(Map<String, String> p, User user) throws Exception {
        JSONArray rewards = data.getJSONArray("rewards");
        JSONArray array = new JSONArray();
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject reward = rewards.getJSONObject(i);
            if (String.valueOf(reward.getLong("activityId")).equals(param(p, "activityId"))) {
                boolean accepted = user.rewards.contains(reward.getLong("id"));
                array.put(new JSONObject(reward.toString()).put("doCount", user.tasks.contains(reward.getString("eventName")) ? 0 : 1)
                        .put("hasAcceptReward", accepted).put("acceptRewardDays", accepted ? reward.getDouble("rewardDays") : 0));
            }
        }
        return content("tasks", array);
    }

    private JSONObject receiveReward(Map<String, String> p, User user) throws Exception {
        JSONArray rewards = data.getJSONArray("rewards");
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject reward = rewards.getJSONObject(i);
            if (String.valueOf(reward.getLong("id")).equals(p.get("taskId"))) {
                if (user.tasks.contains(reward.getString("eventName"))) {
                    throw new Fail(403);
                }
                if (!user.rewards.add(reward.getLong("id"))) {
                    throw new Fail(12033);
                }
                return new JSONObject();
            }
        }
        throw new Fail(402);
    }

    // ---- help articles

    private JSONObject listArticles(Map<String, String> p, User none) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject article : articles) {
            if (!p.containsKey("language") || article.getString("language").equals(p.get("language"))) {
                list.add(article);
            }
        }
        list.sort(Comparator.comparingInt(article -> article.optInt("orderNumber")));
        return content("articles", new JSONArray(list));
    }

    private void editor(User user) throws Exception {
        JSONArray editors = data.getJSONArray("editors");
        for (int i = 0; i < editors.length(); i++) {
            if (editors.getString(i).equals(user.email)) {
                return;
            }
        }
        throw new Fail(403);
    }

    private JSONObject article(Map<String, String> p) throws Exception {
        for (JSONObject article : articles) {
            if (String.valueOf(article.getLong("id")).equals(p.get("id"))) {
                return article;
            }
        }
        throw new Fail(402);
    }

    private JSONObject editArticle(JSONObject article, Map<String, String> p) throws Exception {
        return article.put("language", param(p, "language")).put("title", param(p, "title"))
                .put("content", param(p, "content")).put("orderNumber", Integer.parseInt(param(p, "orderNumber")))
                .put("updateTime", System.currentTimeMillis());
    }

    // ---- versions, rates and VIP orders

    private JSONObject checkVersion(Map<String, String> p, User none) throws Exception {
        long appId = Long.parseLong(param(p, "appId"));
        long versionCode = Long.parseLong(param(p, "versionCode"));
        JSONObject newest = null;
        JSONArray versions = data.getJSONArray("versions");
        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.getJSONObject(i);
            if (version.getLong("appId") == appId && version.getLong("versionCode") > versionCode
                    && (newest == null || version.getLong("versionCode") > newest.getLong("versionCode"))) {
                newest = version;
            }
        }
        if (newest == null) {
            throw new Fail(402);
        }
        return content("appVersion", newest);
    }

    /**
     * The download address of the newest release, answered as an app market's download.json, and
     * that release's package: a zip holding the release's entry of data.json.
     */
    private void release(HttpExchange exchange) throws IOException {
        try {
            JSONObject newest = null;
            JSONArray versions = data.getJSONArray("versions");
            for (int i = 0; i < versions.length(); i++) {
                if (newest == null || versions.getJSONObject(i).getLong("versionCode") > newest.getLong("versionCode")) {
                    newest = versions.getJSONObject(i);
                }
            }
            String path = exchange.getRequestURI().getPath();
            if (newest != null && path.equals("/apps/public/download.json")) {
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apps/download/" + newest.getLong("versionCode") + ".apk";
                send(exchange, 200, new JSONObject().put("code", 200).put("value", new JSONObject().put("downloadUrl", url)).toString());
                return;
            }
            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.getJSONObject(i);
                if (path.equals("/apps/download/" + version.getLong("versionCode") + ".apk")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                        zip.putNextEntry(new ZipEntry("release.json"));
                        zip.write(version.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    exchange.sendResponseHeaders(200, bytes.size());
                    try (OutputStream out = exchange.getResponseBody()) {
                        bytes.writeTo(out);
                    }
                    return;
                }
            }
            send(exchange, 404, "Not found: " + path);
        } catch (JSONException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private static long today() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * Keeps the day's rate table, the first time it is served that day.
     */
    private void recordRates() throws JSONException {
        if (!rateDays.containsKey(today())) {
            rateDays.put(today(), new JSONObject(data.getJSONObject("rates").getJSONObject("quotes").toString()));
        }
    }

    private JSONObject rateHistory(Map<String, String> p, User none) throws Exception {
        recordRates();
        String base = data.getJSONObject("rates").getString("base");
        String from = base + param(p, "base"), to = base + param(p, "quote");
        long start = today() - Long.parseLong(param(p, "days")) * 86400000L;
        JSONArray points = new JSONArray();
        for (Map.Entry<Long, JSONObject> day : rateDays.entrySet()) {
            if (day.getKey() >= start && day.getValue().has(from) && day.getValue().has(to)) {
                points.put(new JSONObject().put("time", day.getKey())
                        .put("rate", day.getValue().getDouble(to) / day.getValue().getDouble(from)));
            }
        }
        return content("points", points);
    }

    /**
     * A stock of the table, with its quote when it has one and withQuote is set.
     */
    private static JSONObject stock(JSONObject row, boolean withQuote) throws JSONException {
        JSONObject stock = new JSONObject().put("market", row.getString("market")).put("code", row.getString("code"))
                .put("symbol", row.getString("symbol")).put("name", row.getString("name"));
        if (withQuote && row.has("price")) {
            stock.put("price", row.getDouble("price")).put("yesterdayClose", row.getDouble("yesterdayClose"));
        }
        return stock;
    }

    private JSONObject searchStocks(Map<String, String> p, User none) throws Exception {
        String keyword = param(p, "keyword").toLowerCase();
        JSONArray table = data.getJSONArray("stocks"), found = new JSONArray();
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            if ((row.getString("code") + " " + row.getString("symbol") + " " + row.getString("name")).toLowerCase().contains(keyword)) {
                found.put(stock(row, false));
            }
        }
        return content("stocks", found);
    }

    private JSONObject stockQuotes(Map<String, String> p, User none) throws Exception {
        List<String> keys = Arrays.asList(param(p, "stocks").split(","));
        JSONArray table = data.getJSONArray("stocks"), quotes = new JSONArray();
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            if (keys.contains(row.getString("market") + ":" + row.getString("code")) && row.has("price")) {
                quotes.put(stock(row, true));
            }
        }
        return content("stocks", quotes);
    }

    private JSONObject listStocks(Map<String, String> p, User none) throws Exception {
        int count = Integer.parseInt(param(p, "count"));
        JSONArray table = data.getJSONArray("stocks"), stocks = new JSONArray();
        for (int i = 0; i < table.length() && (count < 0 || i < count); i++) {
            stocks.put(stock(table.getJSONObject(i), true));
        }
        return content("stocks", stocks);
    }

    /**
     * The stock's closes of the last days, oldest first; the table keeps them by days ago.
     */
    private JSONObject stockHistory(Map<String, String> p, User none) throws Exception {
        String key = param(p, "stock");
        int days = Integer.parseInt(param(p, "days"));
        JSONArray table = data.getJSONArray("stocks"), points = new JSONArray();
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            JSONArray closes = row.optJSONArray("closes");
            if (!key.equals(row.getString("market") + ":" + row.getString("code")) || closes == null) {
                continue;
            }
            for (int j = 0; j < closes.length(); j++) {
                int daysAgo = closes.getJSONArray(j).getInt(0);
                if (daysAgo <= days) {
                    points.put(new JSONObject().put("time", today() - daysAgo * 86400000L).put("close", closes.getJSONArray(j).getDouble(1)));
                }
            }
        }
        return content("points", points);
    }

    private JSONObject rates(Map<String, String> p, User none) throws Exception {
        recordRates();
        JSONObject table = data.getJSONObject("rates");
        String base = table.getString("base");
        JSONObject quotes = table.getJSONObject("quotes");
        JSONArray array = new JSONArray();
        for (Iterator<String> keys = quotes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            array.put(new JSONObject().put("base", base).put("quote", key.substring(base.length())).put("rate", quotes.getDouble(key)));
        }
        return content("quotes", array);
    }

    /**
     * The older version's quote list: for each symbol such as USDEUR=X in "s", a CSV line with the
     * symbol and its rate from the rate table.
     */
    private void quotes(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), params);
        StringBuilder csv = new StringBuilder();
        try {
            JSONObject table = data.getJSONObject("rates");
            JSONObject quotes = table.getJSONObject("quotes");
            String base = table.getString("base");
            for (String symbol : params.getOrDefault("s", "").split(",")) {
                if (symbol.length() != 8 || !symbol.endsWith("=X")) {
                    continue;
                }
                String from = base + symbol.substring(0, 3);
                String to = base + symbol.substring(3, 6);
                if (quotes.has(from) && quotes.has(to)) {
                    csv.append('"').append(symbol).append("\",").append(quotes.getDouble(to) / quotes.getDouble(from)).append('\n');
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, csv.toString());
    }

    private JSONObject order(Map<String, String> p, User user) throws Exception {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (String.valueOf(product.getLong("productId")).equals(p.get("productId"))) {
                JSONObject order = new JSONObject().put("orderId", nextId++).put("userId", user.id)
                        .put("productId", product.getLong("productId")).put("payMethod", param(p, "payMethod"))
                        .put("price", product.getDouble(product.getBoolean("hasDiscount") ? "discountPrice" : "price"))
                        .put("currencyCode", product.getString("currencyCode")).put("status", "unpaid")
                        .put("createTime", System.currentTimeMillis());
                orders.add(order);
                return content("order", order);
            }
        }
        throw new Fail(402);
    }

    // ---- campaigns: data.json's activities; each one takes "capacity" applicants, a gift one hands out a card

    private Map<Long, JSONObject> applications(long activityId) {
        return applications.computeIfAbsent(activityId, id -> new LinkedHashMap<>());
    }

    private JSONObject activities(Map<String, String> p, User none) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray activities = data.getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = new JSONObject(activities.getJSONObject(i).toString());
            Map<Long, JSONObject> applied = applications(activity.getLong("id"));
            activity.put("applied", p.get("userId") != null && applied.containsKey(Long.parseLong(p.get("userId"))));
            activity.put("full", applied.size() >= activity.optInt("capacity", Integer.MAX_VALUE));
            list.put(activity);
        }
        return content("activities", list);
    }

    private JSONObject apply(Map<String, String> p, User user) throws Exception {
        JSONArray activities = data.getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = activities.getJSONObject(i);
            if (!String.valueOf(activity.getLong("id")).equals(p.get("activityId")) || activity.getInt("type") == 0) {
                continue;
            }
            Map<Long, JSONObject> applied = applications(activity.getLong("id"));
            if (applied.containsKey(user.id)) {
                throw new Fail(403);
            }
            if (applied.size() >= activity.optInt("capacity", Integer.MAX_VALUE)) {
                throw new Fail(201);
            }
            String card = activity.getInt("type") == 2 ? String.format("%016d", Math.abs(random.nextLong()) % 10000000000000000L) : null;
            applied.put(user.id, new JSONObject().put("title", activity.getString("title"))
                    .put("subtitle", card == null ? "" : card).put("content", activity.getString("content"))
                    .put("amount", activity.optDouble("amount", 0)));
            records.computeIfAbsent(user.id, id -> new ArrayList<>()).add(applied.get(user.id));
            return card == null ? new JSONObject() : content("cardNumber", card);
        }
        throw new Fail(402);
    }

    // ---- plumbing

    private static JSONObject content(String name, Object value) throws JSONException {
        return new JSONObject().put(name, value);
    }

    private static String param(Map<String, String> p, String name) throws Fail {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new Fail(400);
        }
        return value;
    }

    private String newToken() {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append(Character.forDigit(random.nextInt(16), 16));
        }
        return token.toString();
    }

    /**
     * The older requests (BravevexRequest, under /youbohe) read their answers reversed and
     * reflected within the text's range of characters. Other characters than ASCII are escaped
     * first, so that no reflected character lands outside the range.
     */
    private static String mirror(String text) {
        StringBuilder ascii = new StringBuilder();
        for (char c : text.toCharArray()) {
            ascii.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        char min = 0xffff, max = 0;
        for (int i = 0; i < ascii.length(); i++) {
            min = (char) Math.min(min, ascii.charAt(i));
            max = (char) Math.max(max, ascii.charAt(i));
        }
        char[] mirrored = new char[ascii.length()];
        for (int i = 0; i < mirrored.length; i++) {
            mirrored[mirrored.length - 1 - i] = (char) (max + min - ascii.charAt(i));
        }
        return new String(mirrored);
    }

    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int split = pair.indexOf('=');
            String name = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
