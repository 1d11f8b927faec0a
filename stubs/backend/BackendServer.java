// Stand-in for the app's backend (http://203.0.113.10/evvito/index.php?t=<action>): an in-memory HTTP server reached through the JVM proxy properties.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves POST/GET /evvito/index.php by its {@code t} action (parameters from the query string and the
 * form or multipart body alike; the body wins), and GET /evvito/uploads/... and /evvito/files/... for the
 * files it was sent and the files beside data.json. Parks, matches, maps and road books come from
 * {@code <backend.dir>/data.json} (default stubs/backend, relative to the working directory).
 */
public class BackendServer {
    static final String BASE = "http://203.0.113.10/evvito/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] PROFILE = {"age", "year", "month", "weight", "height", "province", "city", "address", "qq", "yy"};
    private static final String[] MAP_KEYS = {"mapname", "mapthumb", "maptype", "total_mileage", "province", "city", "param",
            "mapurl", "android_map_filename", "map_property", "whether_public", "status", "create_time", "update_time"};
    private static final int PAGE = 10;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path dataDir, tmpDir;
    private final Random random = new Random();
    private final Map<String, String> codes = new HashMap<>();
    private final List<JSONObject> users = new ArrayList<>(), posts = new ArrayList<>(), records = new ArrayList<>(),
            chats = new ArrayList<>(), maps = new ArrayList<>(), parks = new ArrayList<>(), matchs = new ArrayList<>(),
            lushu = new ArrayList<>();
    /** "from:to" for a pending friend request; friendships are kept both ways. */
    private final Set<String> requests = new HashSet<>(), friends = new HashSet<>();
    private int nextId = 100, nextUpload = 1;

    /** One request: its text parameters and its uploaded files (name to stored path "uploads/..."). */
    private static class Req {
        final Map<String, String> p = new HashMap<>(), files = new HashMap<>();

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }
    }

    private BackendServer(int port) throws IOException, JSONException {
        dataDir = Paths.get(System.getProperty("backend.dir", "stubs/backend")).toAbsolutePath();
        tmpDir = Files.createTempDirectory("backend");
        Files.createDirectories(tmpDir.resolve("uploads"));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataDir.resolve("data.json")), StandardCharsets.UTF_8));
        load(data, "maps", maps);
        load(data, "parks", parks);
        load(data, "matchs", matchs);
        load(data, "lushu", lushu);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad data.json: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        try (java.util.stream.Stream<Path> walk = Files.walk(tmpDir)) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignored) {
        }
    }

    /** The last SMS code sent to this phone, or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Backend listening on 127.0.0.1:" + s.port());
    }

    private void load(JSONObject data, String key, List<JSONObject> into) throws JSONException {
        JSONArray a = data.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            into.add(o);
            nextId = Math.max(nextId, o.optInt("id") + 1);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath().replaceAll("/+", "/");
            if (path.equals("/evvito/index.php")) {
                Req r = new Req();
                parseForm(uri.getRawQuery(), r);
                parseBody(ex, r);
                JSONObject reply;
                synchronized (this) {
                    reply = dispatch(r.s("t"), r);
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/evvito/") && ex.getRequestMethod().equals("GET")) {
                Path f = file(path.substring("/evvito/".length()));
                if (f == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else {
                    String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
                    send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
                }
            } else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An uploaded file (uploads/...) or a data file (files/...), or null. */
    private Path file(String rel) {
        Path root = rel.startsWith("uploads/") ? tmpDir : rel.startsWith("files/") ? dataDir : null;
        if (root == null) return null;
        Path f = root.resolve(rel).normalize();
        return f.startsWith(root) && Files.isRegularFile(f) ? f : null;
    }

    private static void parseForm(String raw, Req r) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) r.p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseBody(HttpExchange ex, Req r) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0) return;
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/form-data") && b.find()) parseMultipart(body, b.group(1), r);
        else parseForm(new String(body, StandardCharsets.UTF_8), r);
    }

    /** Splits a multipart/form-data body; file parts are saved under the temp dir as uploads/<n>_<name>. */
    private void parseMultipart(byte[] body, String boundary, Req r) throws IOException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, sep, start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int from = headEnd + sep.length;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    if (next > from || !file.group(1).isEmpty()) {
                        String stored;
                        synchronized (this) {
                            stored = "uploads/" + (nextUpload++) + "_" + file.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
                        }
                        Files.write(tmpDir.resolve(stored), java.util.Arrays.copyOfRange(body, from, next));
                        r.files.put(name.group(1), stored);
                    }
                } else r.p.put(name.group(1), new String(body, from, next - from, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- actions

    private JSONObject dispatch(String t, Req r) throws JSONException {
        switch (t) {
            case "getCode": return getCode(r);
            case "register": return register(r);
            case "login": return login(r);
            case "weixinLogin": return weixinLogin(r);
            case "bindWx": return bindWx(r);
            case "modifyPasswd": return modifyPasswd(r);
            case "update": return update(r);
            case "findMyPasswd": return findMyPasswd(r);
            case "bindXZ": return bindXZ(r);
            case "getQQ": return getQQ(r);
            case "pubQQ": return pubQQ(r);
            case "praise": return praise(r);
            case "reply": case "replyOthers": return reply(r, t.equals("replyOthers"));
            case "delQQ": return delQQ(r);
            case "getFriends": return getFriends(r);
            case "addFriend": return addFriend(r);
            case "delFriend": return delFriend(r);
            case "searchUser": return searchUser(r);
            case "addMapChatMessage": return addMapChatMessage(r);
            case "getParks": return rows(parks);
            case "getMatchs": return rows(matchs);
            case "getNewIndex": return getNewIndex();
            case "getMatchMaps": return getMaps("1", null);
            case "getMaps": return getMaps(r.s("maptype"), null);
            case "getMy2DMaps": return getMaps("2", r.s("user_id"));
            case "create3DMatch": return create3DMatch(r);
            case "add2DMaps": return add2DMaps(r);
            case "del2DMaps": return del2DMaps(r);
            case "getLushu": return getLushu();
            case "getQXRecord": return getQXRecord(r);
            case "addQXRecord": return addQXRecord(r);
            case "uploadFitToXZ": return uploadFitToXZ(r);
            default: return fail("未知的操作：" + t);
        }
    }

    private JSONObject getCode(Req r) throws JSONException {
        String phone = r.s("user_name");
        if (!phone.matches("1\\d{10}")) return fail("请输入正确的手机号");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": code " + code);
        return ok("验证码已发送", null);
    }

    private boolean codeOk(String phone, String code) {
        return !code.isEmpty() && code.equals(codes.get(phone));
    }

    private JSONObject register(Req r) throws JSONException {
        String phone = r.s("user_name");
        if (!codeOk(phone, r.s("code"))) return fail("验证码错误");
        if (find(users, "username", phone) != null) return fail("该手机号已注册");
        if (r.s("user_passwd").isEmpty() || r.s("nickname").isEmpty()) return fail("请填写完整信息");
        JSONObject u = newUser(phone, r.s("user_passwd"), r.s("nickname"), r.s("sex"));
        for (String k : PROFILE) u.put(k, r.s(k));
        u.put("headimg", r.files.containsKey("headimg") ? r.files.get("headimg") : r.s("headPath"));
        return ok("注册成功", userOut(u));
    }

    private JSONObject login(Req r) throws JSONException {
        JSONObject u = find(users, "username", r.s("user_name"));
        if (u == null || r.s("user_name").isEmpty() || !u.getString("password").equals(r.s("user_passwd")))
            return fail("用户名或密码错误");
        return ok("登录成功", userOut(u));
    }

    private JSONObject weixinLogin(Req r) throws JSONException {
        JSONObject u = r.s("weixin_openid").isEmpty() ? null : find(users, "weixin_openid", r.s("weixin_openid"));
        return u == null ? fail("该微信尚未绑定账号") : ok("登录成功", userOut(u));
    }

    /** Makes (or refreshes) the account of a WeChat openid. */
    private JSONObject bindWx(Req r) throws JSONException {
        String openid = r.s("weixin_openid");
        if (openid.isEmpty()) return fail("缺少微信标识");
        JSONObject u = find(users, "weixin_openid", openid);
        if (u == null) u = newUser("", "", "", "").put("weixin_openid", openid);
        u.put("nickname", r.s("nickname")).put("sex", r.s("sex")).put("headimg", r.s("headPath")).put("update_time", now());
        return ok("绑定成功", userOut(u));
    }

    private JSONObject modifyPasswd(Req r) throws JSONException {
        JSONObject u = find(users, "id", r.s("user_id"));
        if (u == null || !u.getString("password").equals(r.s("old_passwd"))) return fail("原密码错误");
        if (r.s("new_passwd").isEmpty()) return fail("新密码不能为空");
        u.put("password", r.s("new_passwd")).put("update_time", now());
        return ok("密码修改成功", null);
    }

    private JSONObject update(Req r) throws JSONException {
        JSONObject u = find(users, "id", r.s("user_id"));
        if (u == null) return fail("用户不存在");
        if (!r.s("nickname").isEmpty()) u.put("nickname", r.s("nickname"));
        if (r.files.containsKey("headimg")) u.put("headimg", r.files.get("headimg"));
        u.put("update_time", now());
        return ok("修改成功", userOut(u));
    }

    private JSONObject findMyPasswd(Req r) throws JSONException {
        String phone = r.s("phone");
        if (!codeOk(phone, r.s("code"))) return fail("验证码错误");
        JSONObject u = find(users, "username", phone);
        if (u == null) return fail("该手机号未注册");
        if (r.s("passwd").isEmpty()) return fail("新密码不能为空");
        u.put("password", r.s("passwd")).put("update_time", now());
        return ok("密码已重置", null);
    }

    /** Binds a XingZhe code to the phone's account, making the account when the phone is new. */
    private JSONObject bindXZ(Req r) throws JSONException {
        String phone = r.s("phone");
        if (!codeOk(phone, r.s("code"))) return fail("验证码错误");
        if (r.s("xz_code").isEmpty() || r.s("user_passwd").isEmpty()) return fail("请填写完整信息");
        JSONObject u = find(users, "username", phone);
        if (u == null) u = newUser(phone, r.s("user_passwd"), phone, "1");
        else if (!u.getString("password").equals(r.s("user_passwd"))) return fail("密码错误");
        u.put("xz_code", r.s("xz_code"));
        return ok("绑定成功", userOut(u));
    }

    private JSONObject newUser(String phone, String passwd, String nickname, String sex) throws JSONException {
        JSONObject u = new JSONObject().put("id", nextId++).put("username", phone).put("password", passwd)
                .put("nickname", nickname).put("score", "0").put("headimg", "").put("sex", sex);
        for (String k : PROFILE) u.put(k, "");
        u.put("tel", phone).put("mileage", "0").put("rideyuan", 0).put("grade", 0).put("medal", "").put("medal_rank", 0)
                .put("role", 0).put("status", 1).put("create_time", now()).put("update_time", now());
        users.add(u);
        return u;
    }

    /** The full user the login screens read (password hash included: bindXZ and update read it). */
    private static JSONObject userOut(JSONObject u) throws JSONException {
        JSONObject o = copy(u);
        o.remove("weixin_openid");
        o.remove("xz_code");
        return o.put("headimg", abs(u.getString("headimg")));
    }

    private static JSONObject friendRow(JSONObject u) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "username", "nickname", "mileage", "rideyuan", "grade", "medal"}) o.put(k, u.get(k));
        return o.put("headimg", abs(u.getString("headimg")));
    }

    // ---------------------------------------------------------------- riding circle

    private JSONObject getQQ(Req r) throws JSONException {
        int min = Integer.MAX_VALUE;
        try {
            if (!r.s("min_id").isEmpty()) min = Integer.parseInt(r.s("min_id"));
        } catch (NumberFormatException ignored) {
        }
        JSONArray out = new JSONArray();
        for (int i = posts.size() - 1; i >= 0 && out.length() < PAGE; i--) {
            JSONObject q = posts.get(i);
            if (q.getInt("id") < min) out.put(postRow(q, r.s("user_id")));
        }
        return ok("获取成功", out);
    }

    private JSONObject postRow(JSONObject q, String viewer) throws JSONException {
        JSONObject author = find(users, "id", q.getString("user_id"));
        JSONObject content = new JSONObject().put("text", URLEncoder.encode(q.getString("text"), StandardCharsets.UTF_8));
        JSONArray imgs = q.getJSONArray("imgs");
        for (int i = 0; i < 6; i++) content.put("img" + i, imgs.optString(i, ""));
        return new JSONObject().put("id", q.get("id")).put("user_id", q.get("user_id")).put("content", content.toString())
                .put("create_time", q.get("create_time"))
                .put("nickname", author == null ? "" : author.getString("nickname"))
                .put("headimg", author == null ? "" : abs(author.getString("headimg")))
                .put("tel", author == null ? "" : author.getString("tel"))
                .put("is_praised", indexOf(q.getJSONArray("praised_users"), "user_id", viewer) >= 0 ? 1 : 0)
                .put("praised_users", q.get("praised_users")).put("replies", q.get("replies"));
    }

    private JSONObject pubQQ(Req r) throws JSONException {
        if (find(users, "id", r.s("user_id")) == null) return fail("请先登录");
        JSONArray imgs = new JSONArray();
        for (int i = 0; i < 6; i++) if (r.files.containsKey("img" + i)) imgs.put(r.files.get("img" + i));
        if (r.s("text").isEmpty() && imgs.length() == 0) return fail("内容不能为空");
        JSONObject q = new JSONObject().put("id", nextId++).put("user_id", r.s("user_id")).put("text", r.s("text"))
                .put("imgs", imgs).put("create_time", now()).put("praised_users", new JSONArray()).put("replies", new JSONArray());
        posts.add(q);
        return ok("发布成功", new JSONObject().put("id", q.get("id")));
    }

    /** Likes, or takes the like back when the user already liked the post. */
    private JSONObject praise(Req r) throws JSONException {
        JSONObject q = find(posts, "id", r.s("quan_id"));
        if (q == null || find(users, "id", r.s("user_id")) == null) return fail("操作失败");
        JSONArray likers = q.getJSONArray("praised_users");
        int at = indexOf(likers, "user_id", r.s("user_id"));
        if (at >= 0) likers.remove(at);
        else likers.put(new JSONObject().put("user_id", r.s("user_id")).put("user_nickname", r.s("user_nickname")));
        return ok(at >= 0 ? "已取消点赞" : "点赞成功", likers);
    }

    private JSONObject reply(Req r, boolean toOther) throws JSONException {
        JSONObject q = find(posts, "id", r.s("quan_id"));
        if (q == null || find(users, "id", r.s("user_id")) == null) return fail("评论失败");
        if (r.s("text").isEmpty()) return fail("评论内容不能为空");
        JSONObject c = new JSONObject().put("id", String.valueOf(nextId++)).put("user_id", r.s("user_id"))
                .put("user_nickname", r.s("user_nickname")).put("content", r.s("text"))
                .put("parent_id", toOther ? r.s("parent_id") : "0")
                .put("be_reply_user_id", toOther ? r.s("be_reply_user_id") : "")
                .put("be_reply_user_name", toOther ? r.s("be_reply_user_name") : "");
        q.getJSONArray("replies").put(c);
        return ok("评论成功", new JSONObject().put("id", c.get("id")).put("user_id", c.get("user_id"))
                .put("user_nickname", c.get("user_nickname")));
    }

    private JSONObject delQQ(Req r) throws JSONException {
        JSONObject q = find(posts, "id", r.s("quan_id"));
        if (q == null || !q.getString("user_id").equals(r.s("user_id"))) return fail("只能删除自己的动态");
        posts.remove(q);
        return ok("删除成功", null);
    }

    // ---------------------------------------------------------------- friends and voice

    private JSONObject getFriends(Req r) throws JSONException {
        String me = r.s("user_id");
        if (find(users, "id", me) == null) return fail("请先登录");
        JSONArray want = new JSONArray(), mine = new JSONArray();
        for (JSONObject u : users) {
            String id = u.getString("id");
            if (requests.contains(id + ":" + me)) want.put(friendRow(u));
            if (friends.contains(me + ":" + id)) mine.put(friendRow(u));
        }
        return ok("获取成功", new JSONObject().put("want2befriend", want).put("friends", mine));
    }

    /** Sends a friend request, or accepts the one the target already sent. */
    private JSONObject addFriend(Req r) throws JSONException {
        String me = r.s("user_id"), other = r.s("target_user_id");
        if (find(users, "id", me) == null || find(users, "id", other) == null || me.equals(other)) return fail("用户不存在");
        if (friends.contains(me + ":" + other)) return fail("你们已经是好友了");
        if (requests.remove(other + ":" + me)) {
            requests.remove(me + ":" + other);
            friends.add(me + ":" + other);
            friends.add(other + ":" + me);
            return ok("已添加为好友", null);
        }
        requests.add(me + ":" + other);
        return ok("好友请求已发送", null);
    }

    /** Refuses the target's request, or ends the friendship. */
    private JSONObject delFriend(Req r) throws JSONException {
        String me = r.s("user_id"), other = r.s("target_user_id");
        boolean done = requests.remove(other + ":" + me) | requests.remove(me + ":" + other)
                | friends.remove(me + ":" + other) | friends.remove(other + ":" + me);
        return done ? ok("删除成功", null) : fail("没有这个好友");
    }

    private JSONObject searchUser(Req r) throws JSONException {
        JSONObject u = r.s("keywords").isEmpty() ? null : find(users, "username", r.s("keywords"));
        return u == null ? fail("没有找到该用户") : ok("查找成功", friendRow(u));
    }

    private JSONObject addMapChatMessage(Req r) throws JSONException {
        if (!r.files.containsKey("audio_url")) return fail("语音发送失败");
        JSONObject m = new JSONObject().put("id", nextId++).put("map_id", r.s("map_id")).put("user_id", r.s("user_id"))
                .put("audio_url", r.files.get("audio_url")).put("duration", r.s("duration")).put("create_time", now());
        chats.add(m);
        return ok("语音发送成功", new JSONObject().put("id", m.get("id")));
    }

    // ---------------------------------------------------------------- parks, matches, maps

    /** A park or match joined with its map's fields; game_state 0 upcoming, 1 running, 2 finished. */
    private JSONObject matchRow(JSONObject m) throws JSONException {
        JSONObject map = find(maps, "id", m.optString("map_id"));
        JSONObject o = mapRow(map == null ? new JSONObject() : map);
        for (Iterator<String> it = m.keys(); it.hasNext(); ) {
            String k = it.next();
            o.put(k, m.get(k));
        }
        LocalDateTime now = LocalDateTime.now(), s = when(m.optString("start_time")), e = when(m.optString("end_time"));
        o.put("game_state", s == null || now.isBefore(s) ? 0 : e == null || now.isBefore(e) ? 1 : 2);
        if (s != null) o.put("start_time", s.format(TIME));
        if (e != null) o.put("end_time", e.format(TIME));
        for (String k : new String[]{"name", "start_time", "match_type", "gamers_num", "map_id"})
            if (!o.has(k)) o.put(k, k.equals("gamers_num") ? "0" : "");
        return o;
    }

    private JSONObject rows(List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : list) out.put(matchRow(m));
        return ok("获取成功", out);
    }

    /** Home page: the first two parks and the two newest matches. */
    private JSONObject getNewIndex() throws JSONException {
        JSONArray p = new JSONArray(), m = new JSONArray();
        for (int i = 0; i < parks.size() && i < 2; i++) p.put(matchRow(parks.get(i)));
        for (int i = matchs.size() - 1; i >= 0 && m.length() < 2; i--) m.put(matchRow(matchs.get(i)));
        return ok("获取成功", new JSONObject().put("parks", p).put("matchs", m));
    }

    private static JSONObject mapRow(JSONObject m) throws JSONException {
        JSONObject o = copy(m);
        for (String k : MAP_KEYS) if (!o.has(k)) o.put(k, "");
        if (!o.has("scenery_type")) o.put("scenery_type", 0);
        return o.put("mapthumb", abs(o.getString("mapthumb"))).put("mapurl", abs(o.getString("mapurl")));
    }

    /** Maps of one maptype (all when empty), only those of owner when it is given. */
    private JSONObject getMaps(String maptype, String owner) throws JSONException {
        if (owner != null && find(users, "id", owner) == null) return fail("请先登录");
        JSONArray out = new JSONArray();
        for (JSONObject m : maps)
            if ((maptype.isEmpty() || maptype.equals(m.optString("maptype")))
                    && (owner == null || owner.equals(m.optString("user_id")))) out.put(mapRow(m));
        return ok("获取成功", out);
    }

    private JSONObject create3DMatch(Req r) throws JSONException {
        if (find(users, "id", r.s("user_id")) == null) return fail("请先登录");
        JSONObject map = find(maps, "id", r.s("map_id"));
        if (r.s("name").isEmpty() || map == null) return fail("请填写比赛名称并选择线路");
        JSONObject m = new JSONObject().put("name", r.s("name")).put("user_id", r.s("user_id")).put("map_id", map.get("id"))
                .put("start_model", r.s("start_model")).put("match_type", r.s("match_type"));
        if (r.s("start_model").equals("1")) {
            LocalDateTime s = when(r.s("start_time")), e = when(r.s("end_time"));
            if (s == null || e == null || !s.isBefore(e)) return fail("比赛时间不正确");
            m.put("start_time", s.format(TIME)).put("end_time", e.format(TIME));
        }
        try {
            BigDecimal total = r.s("match_type").equals("1")
                    ? new BigDecimal(map.optString("total_mileage", "0")).multiply(new BigDecimal(Integer.parseInt(r.s("match_loop"))))
                    : new BigDecimal(r.s("match_miles"));
            if (total.signum() <= 0) return fail("比赛里程不正确");
            m.put("total_mileage", total.stripTrailingZeros().toPlainString());
        } catch (NumberFormatException e) {
            return fail("比赛圈数或里程不正确");
        }
        m.put("id", nextId++).put("gamers_num", "0").put("create_time", now()).put("update_time", now());
        matchs.add(m);
        return ok("比赛创建成功", new JSONObject().put("id", m.get("id")));
    }

    /** Publishes a 2D slope route: mapname, total_mileage and the files mapthumb (picture) and mapurl (SQLite). */
    private JSONObject add2DMaps(Req r) throws JSONException {
        if (find(users, "id", r.s("user_id")) == null) return fail("请先登录");
        if (r.s("mapname").isEmpty() || !r.files.containsKey("mapurl")) return fail("请填写线路名称");
        JSONObject m = new JSONObject().put("id", nextId++).put("user_id", r.s("user_id")).put("mapname", r.s("mapname"))
                .put("maptype", "2").put("total_mileage", r.s("total_mileage")).put("mapurl", r.files.get("mapurl"))
                .put("mapthumb", r.files.getOrDefault("mapthumb", "")).put("province", r.s("province")).put("city", r.s("city"))
                .put("scenery_type", r.s("scenery_type").matches("\\d") ? Integer.parseInt(r.s("scenery_type")) : 0)
                .put("whether_public", "1").put("status", "1").put("create_time", now()).put("update_time", now());
        maps.add(m);
        return ok("线路发布成功", new JSONObject().put("id", m.get("id")));
    }

    private JSONObject del2DMaps(Req r) throws JSONException {
        JSONObject m = find(maps, "id", r.s("map_id"));
        if (m == null || !r.s("user_id").equals(m.optString("user_id"))) return fail("只能删除自己的线路");
        maps.remove(m);
        return ok("删除成功", null);
    }

    private JSONObject getLushu() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject b : lushu)
            out.put(new JSONObject().put("id", b.get("id")).put("name", b.getString("name"))
                    .put("image", abs(b.optString("image"))).put("url", abs(b.optString("url"))));
        return ok("获取成功", out);
    }

    // ---------------------------------------------------------------- ride records

    private JSONObject getQXRecord(Req r) throws JSONException {
        if (find(users, "id", r.s("user_id")) == null) return fail("请先登录");
        JSONArray out = new JSONArray();
        for (JSONObject q : records) {
            if (!q.getString("user_id").equals(r.s("user_id"))) continue;
            JSONObject map = find(maps, "id", q.getString("target_id"));
            out.put(new JSONObject().put("id", q.get("id")).put("total_miles", q.get("total_miles"))
                    .put("target_id", q.get("target_id")).put("type", q.get("type"))
                    .put("image", map == null ? "" : abs(map.optString("mapthumb")))
                    .put("create_time", q.get("create_time")).put("record_info", q.get("record_info")));
        }
        return ok("获取成功", out);
    }

    /** Saves a ride; a repeated uniqueid gives back the record saved first. */
    private JSONObject addQXRecord(Req r) throws JSONException {
        if (find(users, "id", r.s("user_id")) == null) return fail("请先登录");
        JSONObject same = r.s("uniqueid").isEmpty() ? null : find(records, "uniqueid", r.s("uniqueid"));
        if (same != null) return ok("记录已保存", new JSONObject().put("id", same.get("id")));
        try {
            new JSONObject(r.s("record"));
            Double.parseDouble(r.s("total_miles"));
        } catch (JSONException | NumberFormatException e) {
            return fail("骑行数据不正确");
        }
        JSONObject q = new JSONObject().put("id", nextId++).put("user_id", r.s("user_id")).put("total_miles", r.s("total_miles"))
                .put("target_id", r.s("target_id")).put("type", r.s("type")).put("record_info", r.s("record"))
                .put("uniqueid", r.s("uniqueid")).put("create_time", now());
        records.add(q);
        return ok("记录已保存", new JSONObject().put("id", q.get("id")));
    }

    private JSONObject uploadFitToXZ(Req r) throws JSONException {
        if (r.s("xz_code").isEmpty()) return fail("没有绑定行者账号");
        if (!r.files.containsKey("fit_url")) return fail("上传失败");
        return ok("已上传到行者", new JSONObject().put("fit_url", r.files.get("fit_url")));
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject ok(String info, Object data) throws JSONException {
        JSONObject o = new JSONObject().put("message_code", 1).put("message_info", info);
        return data == null ? o : o.put("data", data);
    }

    private static JSONObject fail(String info) throws JSONException {
        return new JSONObject().put("message_code", 0).put("message_info", info);
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (o.has(key) && o.optString(key).equals(value)) return o;
        return null;
    }

    private static int indexOf(JSONArray a, String key, String value) {
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString(key).equals(value)) return i;
        return -1;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    /** A stored relative path as the absolute URL the image loaders and downloads use. */
    static String abs(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? (path == null ? "" : path) : BASE + path;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** "yyyy-MM-dd HH:mm:ss", or a time of day "H:mm:ss" taken as today; null otherwise. */
    private static LocalDateTime when(String s) {
        try {
            return LocalDateTime.parse(s, TIME);
        } catch (RuntimeException e) {
            try {
                return LocalDate.now().atTime(LocalTime.parse(s, DateTimeFormatter.ofPattern("H:mm:ss")));
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }
}
