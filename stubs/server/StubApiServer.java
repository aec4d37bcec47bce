/*
 * StubApiServer: a stand-in for the app's HTTP API server, for local runs and tests.
 *
 * It serves the 16 form-encoded POST routes of http/APIFactory under /truelies_video/app/
 * and the media files of stubs/server/media/ under /media/. It does the real work on its own
 * data (stubs/server/data.json) and in-memory state: SMS codes, users, authorisation by device
 * udid, beacon devices, balances and WeChat withdrawals, crash reports. Every API reply is the
 * app's envelope {"code":200,"message":"...","data":...}; another code plus a message means
 * failure. Plain JDK HttpServer plus Gson.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in API server: start(port), port(), stop(), lastCode(mobile), reports().
 */
public class StubApiServer {

    /** The app's base path; API routes live below it. */
    public static final String API_PREFIX = "/truelies_video/app/";
    private static final String MEDIA_PREFIX = "/media/";
    private static final String DEFAULT_DATA = "stubs/server/data.json";

    private final HttpServer server;
    private final File mediaDir;
    private final Data data;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, User> usersByMobile = new HashMap<String, User>();
    private final Map<Integer, User> usersById = new HashMap<Integer, User>();
    private final List<String> reports = new ArrayList<String>();
    private int nextUserId = 1;

    private StubApiServer(int port, File dataFile) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
        try {
            data = gson.fromJson(reader, Data.class);
        } finally {
            reader.close();
        }
        mediaDir = new File(dataFile.getAbsoluteFile().getParentFile(), "media");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts on 127.0.0.1 with stubs/server/data.json (relative to the working directory); port 0 = any free port. */
    public static StubApiServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    /** Starts on 127.0.0.1 with the given data file; media are read from the "media" folder beside it. */
    public static StubApiServer start(int port, String dataPath) throws IOException {
        StubApiServer s = new StubApiServer(port, new File(dataPath));
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's Retrofit should use. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API_PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS code sent to that mobile, or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /** The crash reports received so far, oldest first. */
    public synchronized List<String> reports() {
        return new ArrayList<String>(reports);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataPath = args.length > 1 ? args[1] : DEFAULT_DATA;
        StubApiServer s = start(port, dataPath);
        System.out.println("Stub API server running; base URL: " + s.baseUrl());
    }

    // ---- HTTP plumbing ----

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(MEDIA_PREFIX) && "GET".equals(ex.getRequestMethod())) {
            serveMedia(ex, path.substring(MEDIA_PREFIX.length()));
            return;
        }
        if (!path.startsWith(API_PREFIX)) {
            sendJson(ex, 404, reply(404, "not found", null));
            return;
        }
        Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
        Reply r;
        synchronized (this) {
            r = route(path.substring(API_PREFIX.length()), form);
        }
        if (r == null) {
            sendJson(ex, 404, reply(404, "not found", null));
        } else {
            sendJson(ex, 200, r);
        }
    }

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        File f = new File(mediaDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
            sendJson(ex, 404, reply(404, "not found", null));
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        String type = name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.flush();
    }

    private void sendJson(HttpExchange ex, int status, Reply r) throws IOException {
        byte[] bytes = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.flush();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (body.isEmpty()) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    // ---- routes ----

    private Reply route(String route, Map<String, String> f) {
        if ("v1/sms/send".equals(route)) {
            return smsSend(f);
        } else if ("v1/sms/check_code_login".equals(route)) {
            return login(f);
        } else if ("v1/version/release".equals(route)) {
            return reply(200, "成功", version());
        } else if ("v1/exception2/add".equals(route)) {
            return exceptionAdd(f);
        }
        String idKey = route.startsWith("v1/ibeacon/") || route.startsWith("v1/transaction/") ? "user_id" : "id";
        boolean knownRoute = route.equals("v1/user/bind_equipment_code") || route.equals("v1/user/auth_status")
                || route.equals("v1/label/page") || route.equals("v1/video/page")
                || route.equals("v1/ibeacon/query_by_string") || route.equals("v1/ibeacon/bind")
                || route.equals("v1/ibeacon/me_info") || route.equals("v1/ibeacon/update_name")
                || route.equals("v1/user/balance") || route.equals("v1/user/wx_status")
                || route.equals("v1/user/bind_wx") || route.equals("v1/transaction/wechat_withdrawals");
        if (!knownRoute) {
            return null;
        }
        User u = usersById.get(toInt(f.get(idKey), -1));
        if (u == null) {
            return reply(404, "用户不存在", null);
        }
        if ("v1/user/bind_equipment_code".equals(route)) {
            return bindEquipmentCode(u, f);
        } else if ("v1/user/auth_status".equals(route)) {
            if (u.udids.contains(str(f.get("udid")))) {
                return reply(200, "已授权", u.inviteCode);
            }
            return reply(401, "未授权", null);
        } else if ("v1/label/page".equals(route)) {
            return reply(200, "成功", data.menus);
        } else if ("v1/video/page".equals(route)) {
            return videoPage(f);
        } else if ("v1/ibeacon/query_by_string".equals(route)) {
            Device d = deviceByRandString(str(f.get("rand_string")));
            return d == null ? reply(404, "设备不存在", null) : reply(200, "成功", d);
        } else if ("v1/ibeacon/bind".equals(route)) {
            return bindDevice(u, f);
        } else if ("v1/ibeacon/me_info".equals(route)) {
            Device d = deviceOf(u);
            return d == null ? reply(404, "未绑定设备", null) : reply(200, "成功", d);
        } else if ("v1/ibeacon/update_name".equals(route)) {
            return updateName(u, f);
        } else if ("v1/user/balance".equals(route)) {
            return reply(200, "成功", balanceOf(u));
        } else if ("v1/user/wx_status".equals(route)) {
            return u.openId != null ? reply(200, "已绑定微信", u.openId) : reply(400, "未绑定微信", null);
        } else if ("v1/user/bind_wx".equals(route)) {
            return bindWx(u, f);
        } else {
            return withdraw(u, f);
        }
    }

    private Reply smsSend(Map<String, String> f) {
        String mobile = str(f.get("mobile"));
        if (!mobile.matches("\\d{11}")) {
            return reply(400, "手机号格式不正确", null);
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile, code);
        System.out.println("[stub-api] SMS to " + mobile + ": 验证码 " + code);
        return reply(200, "验证码已发送", null);
    }

    private Reply login(Map<String, String> f) {
        String mobile = str(f.get("mobile"));
        String sent = codes.get(mobile);
        if (sent == null || !sent.equals(str(f.get("code")))) {
            return reply(400, "验证码错误", null);
        }
        codes.remove(mobile);
        User u = usersByMobile.get(mobile);
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.mobile = mobile;
            u.nick_name = mobile;
            u.created = now();
            u.locked = "0";
            u.inviteCode = newInviteCode();
            u.withdrawals = money(data.start_balance.withdrawals_balance);
            u.balance = money(data.start_balance.balance);
            u.cold = money(data.start_balance.cold_balance);
            usersByMobile.put(mobile, u);
            usersById.put(u.id, u);
        }
        return reply(200, "登录成功", u);
    }

    private Reply bindEquipmentCode(User u, Map<String, String> f) {
        String udid = str(f.get("udid"));
        if (udid.isEmpty()) {
            return reply(400, "设备标识为空", null);
        }
        if (!data.auth_codes.contains(str(f.get("auth_code")).trim())) {
            return reply(400, "授权码无效", null);
        }
        u.udids.add(udid);
        return reply(200, "绑定成功", null);
    }

    private Reply videoPage(Map<String, String> f) {
        String label = str(f.get("label_id"));
        String title = str(f.get("title"));
        List<Video> hits = new ArrayList<Video>();
        for (Video v : data.videos) {
            if (!label.isEmpty() && !"0".equals(label) && !label.equals(v.label_id)) {
                continue;
            }
            if (!title.isEmpty() && (v.title == null || !v.title.contains(title))) {
                continue;
            }
            hits.add(v);
        }
        int size = toInt(f.get("page_size"), 0);
        if (size > 0) {
            int from = Math.max(0, toInt(f.get("page_index"), 0)) * size;
            hits = from >= hits.size() ? Collections.<Video>emptyList()
                    : hits.subList(from, Math.min(hits.size(), from + size));
        }
        List<Video> out = new ArrayList<Video>();
        for (Video v : hits) {
            Video c = copyOf(v, Video.class);
            c.img_url = url(v.img_url);
            c.video_url = url(v.video_url);
            out.add(c);
        }
        return reply(200, "成功", out);
    }

    private Reply bindDevice(User u, Map<String, String> f) {
        Device d = deviceById(toInt(f.get("id"), -1));
        if (d == null) {
            return reply(404, "设备不存在", null);
        }
        String uid = String.valueOf(u.id);
        if (uid.equals(d.user_id)) {
            return reply(400, "已绑定该设备", null);
        }
        if (d.user_id != null && !d.user_id.isEmpty()) {
            return reply(400, "该设备已被其他用户绑定", null);
        }
        if (deviceOf(u) != null) {
            return reply(400, "已绑定其他设备，一个用户只能绑定一个设备", null);
        }
        d.user_id = uid;
        d.activation_user_id = uid;
        d.activation_time = now();
        d.status = "1";
        return reply(200, "绑定成功", null);
    }

    private Reply updateName(User u, Map<String, String> f) {
        Device d = deviceOf(u);
        if (d == null || d.id != toInt(f.get("id"), -1)) {
            return reply(400, "不是您绑定的设备", null);
        }
        String name = str(f.get("name")).trim();
        if (name.isEmpty()) {
            return reply(400, "名称不能为空", null);
        }
        d.ibeacon_alias = name;
        return reply(200, "修改成功", null);
    }

    private Reply bindWx(User u, Map<String, String> f) {
        String openId = str(f.get("open_id"));
        String unionId = str(f.get("unionid"));
        if (openId.isEmpty() || unionId.isEmpty()) {
            return reply(400, "微信信息不完整", null);
        }
        u.openId = openId;
        u.unionId = unionId;
        return reply(200, "绑定成功", null);
    }

    private Reply withdraw(User u, Map<String, String> f) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(str(f.get("money")).trim()).setScale(2, RoundingMode.UNNECESSARY);
        } catch (NumberFormatException e) {
            return reply(400, "请输入正确的金额", null);
        } catch (ArithmeticException e) {
            return reply(400, "请输入正确的金额", null);
        }
        if (amount.signum() <= 0) {
            return reply(400, "请输入正确的金额", null);
        }
        if (amount.compareTo(u.withdrawals) > 0) {
            return reply(400, "可提现余额不足", null);
        }
        if (u.openId == null) {
            return reply(400, "请先绑定微信", null);
        }
        u.withdrawals = u.withdrawals.subtract(amount);
        u.balance = u.balance.subtract(amount);
        System.out.println("[stub-api] withdrawal of " + amount.toPlainString() + " for user " + u.id);
        return reply(200, "提现成功", null);
    }

    private Reply exceptionAdd(Map<String, String> f) {
        String info = str(f.get("exception_info"));
        if (info.isEmpty()) {
            return reply(400, "内容为空", null);
        }
        reports.add(info);
        System.out.println("[stub-api] exception report: " + info);
        return reply(200, "成功", null);
    }

    // ---- helpers ----

    /** A copy of a data record, so a reply's absolute URLs do not change the data. */
    private <T> T copyOf(T value, Class<T> type) {
        return gson.fromJson(gson.toJson(value), type);
    }

    private Version version() {
        Version v = copyOf(data.version, Version.class);
        v.android_url = url(v.android_url);
        v.ios_url = url(v.ios_url);
        return v;
    }

    private Balance balanceOf(User u) {
        Balance b = new Balance();
        b.id = String.valueOf(u.id);
        b.user_id = String.valueOf(u.id);
        b.withdrawals_balance = u.withdrawals.toPlainString();
        b.balance = u.balance.toPlainString();
        b.cold_balance = u.cold.toPlainString();
        b.status = "1";
        return b;
    }

    private Device deviceOf(User u) {
        String uid = String.valueOf(u.id);
        for (Device d : data.devices) {
            if (uid.equals(d.user_id)) {
                return d;
            }
        }
        return null;
    }

    private Device deviceById(int id) {
        for (Device d : data.devices) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    private Device deviceByRandString(String rand) {
        for (Device d : data.devices) {
            if (!rand.isEmpty() && rand.equals(d.rand_string)) {
                return d;
            }
        }
        return null;
    }

    /** A relative media name becomes this server's absolute /media/ URL; an absolute URL stays. */
    private String url(String name) {
        if (name == null || name.isEmpty() || name.startsWith("http://") || name.startsWith("https://")) {
            return name;
        }
        return "http://127.0.0.1:" + port() + MEDIA_PREFIX + name;
    }

    private String newInviteCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            boolean used = false;
            for (User other : usersById.values()) {
                used |= other.inviteCode.equals(sb.toString());
            }
            if (!used) {
                return sb.toString();
            }
        }
    }

    private static BigDecimal money(String s) {
        return new BigDecimal(s == null ? "0" : s).setScale(2, RoundingMode.HALF_UP);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(str(s).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Reply reply(int code, String message, Object data) {
        Reply r = new Reply();
        r.code = code;
        r.message = message;
        r.data = data;
        return r;
    }

    // ---- JSON shapes (field names as in the app's Entity classes) ----

    static class Reply {
        int code;
        String message;
        Object data;
    }

    static class Data {
        List<Menu> menus;
        List<Video> videos;
        List<Device> devices;
        List<String> auth_codes;
        Version version;
        Balance start_balance;
    }

    static class Menu {
        int id;
        String vip_grade;
        String name;
        String status;
        String created;
    }

    static class Video {
        String id;
        String title;
        String introduce;
        String img_url;
        String video_url;
        String label_id;
        String status;
        String vip_grade;
        String created;
    }

    static class Device {
        String organization_id;
        int id;
        String ibeacon_alias;
        String activation_time;
        String rand_string;
        String user_id;
        String activation_user_id;
        String dist_status;
        String dist_organization_id;
        String marjor_id;
        String minor_id;
        String type;
        String status;
        String shake_num;
        String super_status;
        int page_id;
    }

    static class Version {
        int id;
        String android_number;
        String android_url;
        String ios_url;
        String created;
        String ios_number;
        int status;
    }

    static class Balance {
        String user_id;
        String id;
        String cold_balance;
        String withdrawals_balance;
        String balance;
        String status;
    }

    /** UserEntity's fields are sent; the transient ones are the server's own state. */
    static class User {
        int id;
        String mobile;
        String p_id;
        String password;
        String from;
        String jgid;
        String nick_name;
        String gender;
        String head_url;
        String email;
        String machine_type;
        String created;
        String locked;
        transient String inviteCode;
        transient Set<String> udids = new HashSet<String>();
        transient String openId;
        transient String unionId;
        transient BigDecimal withdrawals;
        transient BigDecimal balance;
        transient BigDecimal cold;
    }
}
