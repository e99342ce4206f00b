// Stand-in for the Cord app's own server (which can't be had): its in-memory state and settings --
// accounts, sessions and tokens, SMS codes (the SMS gateway's stand-in writes them to the log), one-key
// verify tokens, VIP orders and the VIP status computed from them, and the articles read from
// articles.json. Nothing is kept on disk. No payment provider stands behind the orders: the server never
// marks an order paid; only test code may set Order.paidAt (the billing stand-in's one exception).
package com.evtefen.cord.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class State {
    static final long DAY = 86_400_000L;
    static final String KICKED = "您的账号已在其他设备登录，请重新登录";
    static final String EXPIRED = "登录已过期，请重新登录";
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern ONE_KEY = Pattern.compile("onekey\\.(\\d{11})\\.[0-9a-fA-F]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The server's own settings; tests may change them at any time. */
    public static final class Settings {
        public volatile long tokenTtlSeconds = 7200;
        public volatile long refreshTtlSeconds = 30 * 86400;
        public volatile long smsTtlSeconds = 300;
        public volatile long offlineTokenTtlSeconds = 86400;
        /** New accounts may use the app free for this many days from their creation. */
        public volatile int trialDays = 7;
        public volatile double monthPrice = 19.9, yearPrice = 199, monthOriginalPrice = 29.9, yearOriginalPrice = 299;
        public volatile int latestVersionCode = 1;
        public volatile String latestVersionName = "1.0.0";
        public volatile boolean forceUpdate = false;
        public volatile String updateTitle = "发现新版本", updateMessage = "修复已知问题\n提升识别稳定性";
        public volatile String updateTime = "2025-01-01 00:00:00";
        public volatile String downloadUrl = "https://app.example/download/cord.apk";
        public volatile long fileSize = 52_428_800;
        /** App-store links by brand channel (huawei, oppo, ...), offered beside "official" (downloadUrl). */
        public final Map<String, String> storeUrls = new java.util.concurrent.ConcurrentHashMap<>();
        public volatile String oppoAppKey = "stub-oppo-app-key", oppoAppSecret = "stub-oppo-app-secret";
        public volatile String aliyunSceneCode = "FC_CORD_STUB", aliyunAuthSecret = "stub-auth-secret";
    }

    public static final class Order {
        public final String orderNo;
        public final long userId;
        public final int vipType;
        public final double amount;
        public final long createdAt;
        /** Epoch millis of the payment, null while unpaid. Nothing in the server sets it. */
        public volatile Long paidAt;

        Order(String orderNo, long userId, int vipType, double amount, long createdAt) {
            this.orderNo = orderNo; this.userId = userId; this.vipType = vipType; this.amount = amount; this.createdAt = createdAt;
        }
    }

    static final class User {
        final long id;
        String phone, nickname = "未设置昵称", avatar = "", password;
        final long createdAt;
        long lastLoginAt;
        Map<String, Object> deactivation; // the latest request: status 0 pending, 1 cancelled, 2 executed
        final List<Map<String, Object>> feedback = new ArrayList<>();
        User(long id, String phone, long now) { this.id = id; this.phone = phone; this.createdAt = now; this.lastLoginAt = now; }
    }

    static final class Session {
        final long userId;
        final String deviceId, deviceName, access = "at_" + hex(24), refresh = "rt_" + hex(24);
        final long accessExp, refreshExp;
        Session(long userId, String deviceId, String deviceName, long now, Settings s) {
            this.userId = userId; this.deviceId = deviceId; this.deviceName = deviceName;
            accessExp = now + s.tokenTtlSeconds * 1000; refreshExp = now + s.refreshTtlSeconds * 1000;
        }
    }

    record Usage(long userId, String infoType, String scenario, long time, Map<String, String> deviceInfo) {}

    /** An error the app reads from the envelope: code and message. */
    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    public final Settings settings = new Settings();
    final Map<Long, User> users = new HashMap<>();
    final Map<String, User> byPhone = new HashMap<>();
    final Map<String, Session> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    final Map<String, String> revoked = new HashMap<>(); // token -> the 401 message it now gets
    final Map<String, Object[]> sms = new HashMap<>(); // phone -> {code, expiry}
    final Set<String> usedOneKey = new HashSet<>();
    final Map<String, long[]> offlineTokens = new HashMap<>(); // token -> {userId, expiry}
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Usage> usages = new ArrayList<>();
    final Map<String, Map<String, Object>> pushTokens = new LinkedHashMap<>(); // device_id -> registration
    final List<Map<String, Object>> versionLogs = new ArrayList<>(), exports = new ArrayList<>();
    final Map<String, Object[]> uploads = new HashMap<>(); // file name -> {content type, bytes}
    final JsonObject articles;
    private final List<String> log = new ArrayList<>();
    private long nextUserId = 10001, nextId = 1;

    State(Path articlesFile) throws Exception {
        articles = JsonParser.parseString(Files.readString(articlesFile, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static long now() { return System.currentTimeMillis(); }
    static String fmt(Long millis) { return millis == null ? null : FMT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())); }
    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
    synchronized long nextId() { return nextId++; }

    void log(String line) {
        String entry = fmt(now()) + " " + line;
        System.out.println(entry);
        synchronized (log) { log.add(entry); }
    }

    List<String> logLines() { synchronized (log) { return new ArrayList<>(log); } }

    // ---- sign-in material ----

    int issueSms(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        sms.put(phone, new Object[]{code, now() + settings.smsTtlSeconds * 1000});
        log("SMS to " + phone + ": 验证码 " + code + "，" + settings.smsTtlSeconds / 60 + "分钟内有效");
        return (int) settings.smsTtlSeconds;
    }

    /** True and used up when code is the unexpired code last sent to phone. */
    boolean takeSms(String phone, String code) {
        Object[] issued = sms.get(phone);
        if (issued == null || code == null || now() > (long) issued[1] || !issued[0].equals(code)) return false;
        sms.remove(phone);
        return true;
    }

    /** The phone a one-key verify token (from the sign-in SDK's stand-in) stands for, each token once; else null. */
    String takeOneKey(String token) {
        Matcher m = token == null ? null : ONE_KEY.matcher(token);
        return m != null && m.matches() && usedOneKey.add(token) ? m.group(1) : null;
    }

    // ---- accounts and sessions ----

    User userByPhone(String phone) {
        User u = byPhone.get(phone);
        return u == null || executeDueDeactivation(u) ? null : u;
    }

    User createUser(String phone) {
        User u = new User(nextUserId++, phone, now());
        users.put(u.id, u);
        byPhone.put(phone, u);
        log("account " + u.id + " created for " + phone);
        return u;
    }

    /** A deactivation whose date has come removes the account; true if it did. */
    boolean executeDueDeactivation(User u) {
        Map<String, Object> d = u.deactivation;
        if (d == null || !Integer.valueOf(0).equals(d.get("status")) || now() < (long) d.get("scheduled")) return false;
        d.put("status", 2);
        d.put("executed_at", fmt(now()));
        users.remove(u.id);
        byPhone.remove(u.phone);
        revokeSessions(u.id, null, "账号已注销，请重新登录");
        log("account " + u.id + " deactivated");
        return true;
    }

    /** Revokes the user's sessions with message, or when it is null: "kicked out" on devices other than device, else "expired". */
    void revokeSessions(long userId, String device, String message) {
        for (Session s : new ArrayList<>(byAccess.values())) {
            if (s.userId != userId) continue;
            String msg = message != null ? message : s.deviceId.equals(device) ? EXPIRED : KICKED;
            byAccess.remove(s.access);
            byRefresh.remove(s.refresh);
            revoked.put(s.access, msg);
            revoked.put(s.refresh, msg);
        }
    }

    Session signIn(User u, String deviceId, String deviceName) {
        revokeSessions(u.id, deviceId, null);
        Session s = new Session(u.id, deviceId, deviceName, now(), settings);
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        u.lastLoginAt = now();
        log("user " + u.id + " signed in on device " + deviceId);
        return s;
    }

    Session refresh(String refreshToken, String deviceId) {
        Session old = byRefresh.get(refreshToken);
        if (old == null) throw new ApiError(401, revoked.getOrDefault(refreshToken, EXPIRED));
        if (now() >= old.refreshExp || (deviceId != null && !deviceId.isEmpty() && !deviceId.equals(old.deviceId)))
            throw new ApiError(401, EXPIRED);
        byAccess.remove(old.access);
        byRefresh.remove(old.refresh);
        revoked.put(old.access, EXPIRED);
        revoked.put(old.refresh, EXPIRED);
        Session s = new Session(old.userId, old.deviceId, old.deviceName, now(), settings);
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return s;
    }

    /** The signed-in user of an Authorization header, else ApiError 401. */
    User auth(String header) {
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        if (token.isEmpty() || token.equals("null")) throw new ApiError(401, "未登录");
        if (revoked.containsKey(token)) throw new ApiError(401, revoked.get(token));
        Session s = byAccess.get(token);
        if (s == null) throw new ApiError(401, "未登录");
        if (now() >= s.accessExp) throw new ApiError(401, EXPIRED);
        User u = users.get(s.userId);
        if (u == null || executeDueDeactivation(u)) throw new ApiError(401, "账号已注销，请重新登录");
        return u;
    }

    Session sessionOf(long userId) {
        return byAccess.values().stream().filter(s -> s.userId == userId).findFirst().orElse(null);
    }

    // ---- VIP ----

    static int days(int vipType) { return vipType == 2 ? 365 : 30; }

    /** {vip_level, vip expiry or 0} from the user's paid orders, each adding its days after the previous ones. */
    long[] vip(User u) {
        long expiry = 0, level = 0, now = now();
        List<Order> paid = orders.values().stream().filter(o -> o.userId == u.id && o.paidAt != null)
                .sorted(Comparator.comparing(o -> o.paidAt)).toList();
        for (Order o : paid) {
            expiry = Math.max(o.paidAt, expiry) + days(o.vipType) * DAY;
            if (expiry > now) level = Math.max(level, o.vipType);
        }
        return expiry > now ? new long[]{level, expiry} : new long[]{0, 0};
    }

    long trialEnd(User u) { return u.createdAt + settings.trialDays * DAY; }

    static int daysLeft(long until) { return (int) Math.max(0, (until - now() + DAY - 1) / DAY); }

    static String vipTypeName(int level, boolean trial) {
        return level == 2 ? "年度会员" : level == 1 ? "月度会员" : trial ? "试用用户" : "普通用户";
    }

    /** The end of the paid VIP time, else of the running trial, else 0. */
    long until(User u, long[] vip) { return vip[0] > 0 ? vip[1] : now() < trialEnd(u) ? trialEnd(u) : 0; }

    Map<String, Object> vipStatus(User u) {
        long[] vip = vip(u);
        long until = until(u, vip);
        boolean isVip = vip[0] > 0, trial = !isVip && until > 0;
        String offline = null;
        Long offlineExp = null;
        if (until > 0) {
            offline = "ot_" + hex(24);
            offlineExp = Math.min(until, now() + settings.offlineTokenTtlSeconds * 1000);
            offlineTokens.put(offline, new long[]{u.id, offlineExp});
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("is_vip", isVip);
        m.put("is_trial", trial);
        m.put("vip_level", (int) vip[0]);
        m.put("vip_type", vipTypeName((int) vip[0], trial));
        m.put("expire_time", until > 0 ? fmt(until) : null);
        m.put("remaining_days", daysLeft(until));
        m.put("offline_token", offline);
        m.put("token_expire_time", fmt(offlineExp));
        return m;
    }
}
