/*
 * Stand-in for the app's backend (main API, config server, file server, image server), which
 * commands the watches and cannot be had. One HTTP server on 127.0.0.1:
 *   /superapp/<path>                main API (APP_SERVER), also msg.html and the qr/*QrCode*.action images
 *   /fileos/<path>                  config server (NEXT_CONF_SERVER) and file server (UPLOAD_SERVER),
 *                                   also the version answer at /fileos/version (or any *.html path there)
 *   /imageServer/imgService/<key>   stored images and files (IMG_SERVER); a key with a size suffix
 *                                   serves the longest stored key it starts with
 *   /audio/<key>                    the watches' recordings (AUDIO_SERVER), kept as the files above
 *   /websafe/                       share pages (WEB_SHARE_SERVER)
 *   /qiniu/upload?key=K             upload endpoint named by the upload-token answer
 * Answers are {"state":2,"code":0,"message":"...","result":"<JSON text>"}; what the app sends is kept
 * in memory by Store. Plain Java (com.sun.net.httpserver) and fastjson, no android.* imports.
 */
package standin.backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final List<String> paths = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    private JSONObject version = Store.obj("versioncode", 0, "compatibleVersioncode", 0, "version", "1.0",
            "description", "", "upgradeApp", "");

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        store = new Store("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return store.baseUrl;
    }

    /** The config server address, to be given to the app as NEXT_CONF_SERVER. */
    public String configUrl() {
        return baseUrl() + "fileos/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.configUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ seeding and inspection

    /** Adds an app account; returns its user id. */
    public String addAccount(String phone, String password, String name) {
        synchronized (store) {
            return store.newUser(phone, password, name, 5).getString("id");
        }
    }

    /** Adds a device (watch) by serial number, bound to guardianId (may be null); returns its user id. */
    public String addDevice(String sn, String name, int regType, String guardianId) {
        synchronized (store) {
            return store.newDevice(sn, name, regType, guardianId).getString("id");
        }
    }

    public void addFriends(String userId, String otherId) {
        synchronized (store) {
            store.befriend(userId, otherId);
        }
    }

    /** Adds a group owned by ownerId with the given members; returns the group id. */
    public String addGroup(String ownerId, String groupName, String... memberIds) {
        synchronized (store) {
            JSONObject g = store.newGroup(ownerId, groupName, 4, "");
            for (String m : memberIds) {
                store.membersOf(g.getString("id")).put(m, store.name(m));
            }
            store.chat(g);
            return g.getString("id");
        }
    }

    /** Records a position report of a user or device (WGS-84); battery -1 when unknown. */
    public void addPosition(String userId, double lat, double lon, String road, int battery) {
        synchronized (store) {
            store.position(userId, lat, lon, road, battery);
        }
    }

    /**
     * Raises an alarm of a device or user (e.g. "400_3" SOS, "100_3" low battery, "210_3" left a fence
     * with fenceId) and sends it to the app users among its friends; returns one alarm message id.
     */
    public String raiseAlarm(String userId, String alarmType, String content, String fenceId) {
        synchronized (store) {
            return store.alarm(userId, alarmType, content, fenceId);
        }
    }

    /**
     * Adds a fence of a user or device; returns its id. With one point (WGS-84 lat, lon) it is a
     * circle of radius metres; with more it is an automatic fence (iAuto 1), the polygon of the points.
     */
    public String addFence(String ownerId, String name, int radius, double... latLons) {
        synchronized (store) {
            JSONObject f = store.insert("fences", Store.obj("_owner", ownerId, "cName", name, "createTime", Store.now(),
                    "iAuto", latLons.length > 2 ? 1 : 0, "iRadius", radius, "latitude", latLons[0], "longitude", latLons[1],
                    "address", String.format("%.5f,%.5f", latLons[0], latLons[1])));
            if (latLons.length > 2) {
                com.alibaba.fastjson.JSONArray points = new com.alibaba.fastjson.JSONArray();
                for (int i = 0; i + 1 < latLons.length; i += 2) {
                    points.add(Store.obj("latitude", latLons[i], "longitude", latLons[i + 1]));
                }
                f.put("_points", points);
            }
            return f.getString("id");
        }
    }

    /** Puts a message in a user's message centre; returns its id. */
    public String addMessage(String toUserId, String optType, String optId, String title, String content) {
        synchronized (store) {
            return store.message(toUserId, optType, optId, optId, title, title, content).getString("id");
        }
    }

    /** Adds an open help request (text) of a user; returns its id. */
    public String addHelp(String userId, String content) {
        synchronized (store) {
            return store.newHelp(userId, 1, content, 0, "").getString("id");
        }
    }

    /** Adds an open voice help request (a file the image server keeps) of a user; returns its id. */
    public String addVoiceHelp(String userId, String file, int seconds) {
        synchronized (store) {
            return store.newHelp(userId, 2, file, seconds, "").getString("id");
        }
    }

    /** A volunteer answers a help request, as microPower/acceptHelp.action does. */
    public void answerHelp(String helpId, String volunteerId) {
        synchronized (store) {
            JSONObject h = store.rowOrNo("helps", helpId, "This help request");
            h.put("state", "1");
            h.put("cRecipient", volunteerId);
        }
    }

    public void addProduct(String name, String price, String skuId) {
        synchronized (store) {
            store.insert("products", Store.obj("cName", name, "cOutUrl", "", "cSkuId", skuId, "cUrl", "",
                    "iPrice", price, "iPriceOrg", price, "iOptType", 1));
        }
    }

    /** Sets a field of a user record (e.g. iVolApproveState 3 = approved volunteer, iHelpMeFlag 1). */
    public void setUserField(String userId, String key, Object value) {
        synchronized (store) {
            JSONObject u = store.userOrNo(userId);
            u.put(key, value);
            store.touch(u);
        }
    }

    /** Records a position report received at dRcvTime ("yyyy-MM-dd HH:mm:ss"). */
    public void addPosition(String userId, double lat, double lon, String road, int battery, String dRcvTime) {
        synchronized (store) {
            store.position(userId, lat, lon, road, battery).put("dRcvTime", dRcvTime);
        }
    }

    /** Sets the group's tag place (target), as its owner does in the app; lat/lon WGS-84. */
    public void setGroupTarget(String groupId, String targetName, double lat, double lon, String address) {
        synchronized (store) {
            store.setTarget(store.row("groups", groupId), targetName, lat, lon, address);
            store.version++;
        }
    }

    /** The text of a group's share code, as its QR code (getGroupQrCode) carries it. */
    public String groupCode(String groupId) {
        synchronized (store) {
            return "melnevan://GROUP-" + store.shareToken("G:" + groupId);
        }
    }

    /** Sets a value answered by systemConfig/findSystemValueByKey.action (e.g. FRIEND_GROUP_RANGE). */
    public void setSystemValue(String key, Object value) {
        synchronized (store) {
            store.system.put(key, value);
        }
    }

    /** Sets the version answer (the app's installed version code is 120). */
    public synchronized void setVersion(int versioncode, int compatibleVersioncode, String version, String description,
                                        String upgradeApp) {
        this.version = Store.obj("versioncode", versioncode, "compatibleVersioncode", compatibleVersioncode,
                "version", version, "description", description, "upgradeApp", upgradeApp);
    }

    /** The last verification code sent to a phone number (verify/getVerifyCode.action). */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(phone);
        }
    }

    public String userIdByPhone(String phone) {
        synchronized (store) {
            JSONObject u = store.byPhone(phone);
            return u == null ? null : u.getString("id");
        }
    }

    /** Copy of a user record (internal fields start with "_", e.g. _pwd). */
    public JSONObject user(String id) {
        synchronized (store) {
            JSONObject u = store.user(id);
            return u == null ? null : (JSONObject) u.clone();
        }
    }

    /**
     * Copies of the rows of a table: users, groups, fences, messages (_to = recipient), positions (_user),
     * helps, posts, signIns, friendRequests, comments, feedback, orders, crashLogs, products.
     */
    public List<JSONObject> rows(String table) {
        synchronized (store) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : store.rows(table)) {
                out.add((JSONObject) r.clone());
            }
            return out;
        }
    }

    public List<String> friendsOf(String userId) {
        synchronized (store) {
            return new ArrayList<>(store.friendsOf(userId).keySet());
        }
    }

    public List<String> membersOf(String groupId) {
        synchronized (store) {
            return new ArrayList<>(store.membersOf(groupId).keySet());
        }
    }

    public byte[] file(String key) {
        synchronized (store) {
            return store.files.get(key);
        }
    }

    public void putFile(String key, byte[] data) {
        synchronized (store) {
            store.files.put(key, data);
        }
    }

    /** Paths of all requests so far, in order (e.g. "/superapp/account/login.action"). */
    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    /** The parameters of the last request to a path, or null. */
    public synchronized Map<String, String> lastParams(String path) {
        Map<String, String> p = lastParams.get(path);
        return p == null ? null : new LinkedHashMap<>(p);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> uploads = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type, params, uploads);
            } else if (type != null && type.contains("x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                paths.add(path);
                lastParams.put(path, params);
            }
            route(ex, path, params, uploads, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> params, Map<String, byte[]> uploads,
                       byte[] body) throws IOException {
        String files = path.startsWith("/audio/") ? "/audio/" : "/imageServer/imgService/";
        if (path.startsWith(files)) {
            byte[] data = image(path.substring(files.length()));
            if (data == null) {
                System.err.println("BackendServer: no image " + path);
                send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, contentType(data), data);
            }
        } else if (path.equals("/qiniu/upload")) {
            String key = params.containsKey("key") ? params.get("key") : "file" + System.nanoTime();
            byte[] data = uploads.isEmpty() ? body : uploads.values().iterator().next();
            putFile(key, data);
            JSONObject reply = Store.obj("key", key, "hash", sha1(data));
            send(ex, 200, "application/json; charset=UTF-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/websafe/")) {
            sendHtml(ex, sharePage(params.get("token")));
        } else if (path.equals("/superapp/msg.html")) {
            sendHtml(ex, messagePage(params.get("ak")));
        } else if (path.startsWith("/superapp/qr/")) {
            qrCode(ex, path.substring("/superapp/qr/".length()), params);
        } else if (path.startsWith("/fileos/") && (path.endsWith(".html") || path.equals("/fileos/version"))) {
            JSONObject version;
            synchronized (this) {
                version = this.version;
            }
            send(ex, 200, "application/json; charset=UTF-8", version.toJSONString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/superapp/") || path.startsWith("/fileos/")) {
            String action = path.substring(path.indexOf('/', 1) + 1);
            Store.Answer a;
            try {
                Object r = store.call(action, params, uploads);
                a = r instanceof Store.Answer ? (Store.Answer) r : new Store.Answer(2, 0, "OK", r);
            } catch (Store.Answer x) {
                a = x;
            }
            JSONObject env = Store.obj("state", a.state, "code", a.code, "message", a.getMessage(), "result", a.result);
            send(ex, 200, "application/json; charset=UTF-8", env.toJSONString().getBytes(StandardCharsets.UTF_8));
        } else {
            System.err.println("BackendServer: unknown path " + path);
            send(ex, 404, "text/plain", "unknown path".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The stored bytes of a key, or of the longest stored key that the requested one starts with. */
    private byte[] image(String key) {
        synchronized (store) {
            byte[] data = store.files.get(key);
            if (data != null) {
                return data;
            }
            String best = null;
            for (String k : store.files.keySet()) {
                if (key.startsWith(k) && (best == null || k.length() > best.length())) {
                    best = k;
                }
            }
            return best == null ? null : store.files.get(best);
        }
    }

    private String sharePage(String token) {
        synchronized (store) {
            String target = token == null ? null : store.shareTokens.get(token);
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Share</title></head><body>");
            if (target == null) {
                sb.append("<p>This share link is not valid.</p>");
            } else if (target.startsWith("G:")) {
                JSONObject g = store.row("groups", target.substring(2));
                sb.append("<h1>").append(esc(g == null ? "" : g.getString("groupName"))).append("</h1><ul>");
                for (String m : store.membersOf(target.substring(2)).keySet()) {
                    sb.append("<li>").append(esc(store.name(m))).append(where(m)).append("</li>");
                }
                sb.append("</ul>");
            } else {
                String id = target.substring(2);
                sb.append("<h1>").append(esc(store.name(id))).append("</h1><p>").append(where(id)).append("</p>");
            }
            return sb.append("</body></html>").toString();
        }
    }

    private String where(String userId) {
        JSONObject pos = store.lastPosition(userId);
        return pos == null ? "" : " " + esc(pos.getString("cRoad")) + " (" + pos.get("iLat") + ", " + pos.get("iLon")
                + ") " + pos.getString("dRcvTime");
    }

    private String messagePage(String ak) {
        synchronized (store) {
            String me = ak == null ? null : store.aks.get(ak);
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Messages</title></head><body><ul>");
            for (JSONObject m : store.newest("messages", "_to", me)) {
                if (me != null && m.getString("cOptType").contains("20_0")) {
                    sb.append("<li>").append(esc(m.getString("title"))).append(": ").append(esc(m.getString("cContent")))
                            .append("</li>");
                }
            }
            return sb.append("</ul></body></html>").toString();
        }
    }

    /** A code image for getMyQrCode/getDeviceQrCode/getGroupQrCode; the scanned text is in X-QR-Text. */
    private void qrCode(HttpExchange ex, String action, Map<String, String> params) throws IOException {
        String text;
        synchronized (store) {
            String me = params.get("ak") == null ? null : store.aks.get(params.get("ak"));
            JSONObject device = store.user(params.get("optId"));
            if (me == null) {
                text = null;
            } else if (action.startsWith("getGroupQrCode") && store.row("groups", params.get("groupId")) != null) {
                text = groupCode(params.get("groupId"));
            } else if (action.startsWith("getDeviceQrCode") && device != null) {
                text = "melnevan://" + device.getString("sn");
            } else if (action.startsWith("getMyQrCode")) {
                text = "http://app.vendor.example/index.html?type=1&id=" + me;  // HomeClient.getQRHeader()
            } else {
                text = null;
            }
        }
        if (text == null) {
            System.err.println("BackendServer: no code for qr/" + action + " " + params);
            send(ex, 404, "text/plain", "no code".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bits;
        try {
            bits = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
        int n = 16;
        int cell = 8;
        BufferedImage img = new BufferedImage(n * cell, n * cell, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < n * cell; y++) {
            for (int x = 0; x < n * cell; x++) {
                int bit = (y / cell) * n + x / cell;
                boolean dark = (bits[bit / 8 % bits.length] >> (bit % 8) & 1) == 1;
                img.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        ex.getResponseHeaders().set("X-QR-Text", text);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void sendHtml(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
    }

    private static String contentType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xFF) == 0x89 && d[1] == 'P') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!k.isEmpty()) {
                params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to uploads. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params,
                                       Map<String, byte[]> uploads) {
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0].replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) {
                    uploads.put(name, data);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String attr) {
        int i = headers.indexOf(" " + attr + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + attr + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + attr.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
