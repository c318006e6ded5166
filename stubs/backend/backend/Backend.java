/*
 * Stand-in for the app's backend, which can't be had: its HTTP API and its WebSocket message
 * server, in one in-memory program started by the tests and the launcher. It listens where
 * src/main/assets/config/baseConfig.properties points the app, keeps its state in memory, seeded
 * from the JSON files in stubs/backend/data/, and computes every answer from the request and that
 * state. SMS is an outside service too: a login code is kept per phone and printed.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Backend {

    private static final String DATA_DIR = "stubs/backend/data";
    private static final String CONFIG = "src/main/assets/config/baseConfig.properties";

    /** Endpoints by the tail of their path. */
    private static final List<String> ROUTES = Arrays.asList(
            "option/sysValues", "option/sysValue", "api/version/checkVersionV2", "code/getLoginCode",
            "login/loginV2", "login/loginFastV1", "login/loginFastV2", "login/loginout",
            "heartbeat/heartbeat", "heartbeat/heartbeatV2", "auth/menu/findUserMenus", "code/getLoginCodeV2",
            "notice/queryNoticeReleaseWithin1Week", "travelTimeDefine/queryTravelTime", "upload/image");
    /** Endpoints that answer without a logged-in session. */
    private static final List<String> OPEN = Arrays.asList(
            "option/sysValues", "option/sysValue", "api/version/checkVersionV2", "code/getLoginCode",
            "code/getLoginCodeV2", "login/loginV2", "login/loginFastV1", "login/loginFastV2", "login/loginout");

    static final int SUCCESS = 0;
    static final int ERROR = -1;
    private static final int NEED_LOGIN = -20;

    private static Backend instance;

    private final String baseDomain;
    private final int basePort;
    private final String msgDomain;
    private final int msgPort;
    /** Guards starting and stopping, apart from the state, so a stop never waits on a request. */
    private final Object servers = new Object();
    private volatile HttpServer http;
    private volatile MsgServer msg;

    private final Random random = new Random();
    private Map<String, JSONObject> customers;
    private JSONObject options;
    private JSONObject menus;
    private JSONObject version;
    private JSONObject travelTimes;
    private Intercity intercity;
    /** Session id to the customer's phone. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Phone to the last login code made for it. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();
    /** Uploaded files by name, served back under /webApp/upload/. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final CityCarpool cityCarpool = new CityCarpool(this);

    private Backend() {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(CONFIG)) {
            config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CONFIG, e);
        }
        baseDomain = config.getProperty("baseDomain");
        basePort = Integer.parseInt(config.getProperty("basePort"));
        msgDomain = config.getProperty("msgDomain");
        msgPort = Integer.parseInt(config.getProperty("msgPort"));
        reset();
    }

    /** Starts both servers, or returns the running stand-in. State survives a stop and start. */
    public static synchronized Backend start() {
        if (instance == null) {
            instance = new Backend();
        }
        instance.open();
        return instance;
    }

    private void open() {
        synchronized (servers) {
            if (http != null) {
                return;
            }
            try {
                http = HttpServer.create(new InetSocketAddress(baseDomain, basePort), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot listen on " + baseDomain + ":" + basePort, e);
            }
            http.createContext("/", this::handle);
            http.start();
            msg = new MsgServer(new InetSocketAddress(msgDomain, msgPort));
            msg.start();
            try {
                msg.started.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops both servers ("backend down"); start() brings them back. */
    public void stop() {
        synchronized (servers) {
            if (http == null) {
                return;
            }
            http.stop(0);
            http = null;
            try {
                msg.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            msg = null;
        }
    }

    /** Back to the seed state: customers, options, menus, version, intercity, city carpool; no sessions or codes. */
    public synchronized void reset() {
        customers = new LinkedHashMap<>();
        for (Object o : JSON.parseArray(readData("customers.json"))) {
            JSONObject customer = (JSONObject) o;
            customers.put(customer.getString("tel"), customer);
        }
        options = JSON.parseObject(readData("options.json"));
        menus = JSON.parseObject(readData("menus.json"));
        version = JSON.parseObject(readData("version.json"));
        travelTimes = JSON.parseObject(readData("travelTimes.json"));
        intercity = new Intercity(this);
        sessions.clear();
        // The sockets stay open, but no longer name a logged-in customer.
        if (msg != null) {
            for (WebSocket socket : msg.getConnections()) {
                socket.setAttachment(null);
            }
        }
        codes.clear();
        lastParams.clear();
        uploads.clear();
        cityCarpool.reset();
    }

    /** The intercity part, with the driver control of its orders. */
    public synchronized Intercity intercity() {
        return intercity;
    }

    /** The city carpool part, with its driver control. */
    public CityCarpool cityCarpool() {
        return cityCarpool;
    }

    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    public synchronized void setVersion(String newest, String minimumVersion, boolean force, String message) {
        version.put("version", newest);
        version.put("minimumVersion", minimumVersion);
        version.put("force", force);
        version.put("message", message);
    }

    /** Sends {"type":type,"data":data} to every socket whose alias is customerId. */
    public synchronized void push(String customerId, int type, JSONObject data) {
        MsgServer server = msg;
        if (server == null) {
            return;
        }
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("data", data);
        for (WebSocket socket : server.getConnections()) {
            if (customerId.equals(socket.getAttachment())) {
                socket.send(message.toJSONString());
            }
        }
    }

    /** The form params of the last call to an endpoint, by its path tail ("login/loginV2"). */
    public synchronized Map<String, String> lastParams(String endpoint) {
        for (Map.Entry<String, Map<String, String>> entry : lastParams.entrySet()) {
            if (entry.getKey().endsWith(endpoint) || endpoint.endsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private String domainUrl() {
        return "http://" + baseDomain + ":" + basePort;
    }

    static String readData(String name) {
        try {
            return new String(Files.readAllBytes(new File(DATA_DIR, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_DIR + "/" + name, e);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            serveFile(exchange, path);
            return;
        }
        String endpoint = route(path);
        if (endpoint == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] request = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> params = contentType != null && contentType.startsWith("multipart/form-data")
                ? multipart(request, contentType, files) : form(new String(request, StandardCharsets.UTF_8));
        Answer answer;
        synchronized (this) {
            lastParams.put(endpoint, params);
            String session = sessionId(exchange);
            String tel = session == null ? null : sessions.get(session);
            if (tel == null && !OPEN.contains(endpoint)) {
                answer = new Answer(NEED_LOGIN, "请先登录", null);
            } else {
                answer = call(endpoint, params, files, exchange, session, tel);
            }
        }
        JSONObject body = new JSONObject(true);
        if (!"V2".equals(exchange.getRequestHeaders().getFirst("requestVersion"))) {
            JSONArray objects = new JSONArray();
            if (answer.data instanceof String[]) {
                objects.addAll(Arrays.asList((String[]) answer.data));
            } else if (answer.data != null) {
                objects.add(answer.data instanceof String ? answer.data : JSON.toJSONString(answer.data));
            }
            body.put("sysResult", answer.code == SUCCESS);
            body.put("sysMsg", answer.msg);
            body.put("errorType", answer.code == NEED_LOGIN ? -1 : Math.max(answer.code, 0));
            body.put("objects", objects);
        } else {
            body.put("bizCode", answer.code);
            body.put("msg", answer.msg);
            body.put("data", answer.data);
        }
        send(exchange, 200, "application/json;charset=UTF-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The endpoint named by the path's last three segments, else its last two. */
    private static String route(String path) {
        String[] parts = path.split("/");
        for (int n = 3; n >= 2; n--) {
            if (parts.length >= n) {
                String tail = String.join("/", Arrays.copyOfRange(parts, parts.length - n, parts.length));
                if (ROUTES.contains(tail) || Intercity.ROUTES.contains(tail) || CityCarpool.ROUTES.contains(tail)) {
                    return tail;
                }
            }
        }
        return null;
    }

    private Answer call(String endpoint, Map<String, String> params, Map<String, byte[]> files, HttpExchange exchange,
                        String session, String tel) {
        if (CityCarpool.ROUTES.contains(endpoint)) {
            return cityCarpool.call(endpoint, params, customers.get(tel).getString("oid"));
        }
        switch (endpoint) {
            case "option/sysValues":
                return sysValues(params.get("keys"));
            case "option/sysValue":
                return sysValue(params.get("key"));
            case "api/version/checkVersionV2":
                return checkVersion(exchange.getRequestHeaders().getFirst("version"));
            case "code/getLoginCode":
            case "code/getLoginCodeV2":
                return getLoginCode(params.get("userName"));
            case "login/loginV2":
                return login(params.get("loginEntity"), false, exchange, session);
            case "login/loginFastV1":
            case "login/loginFastV2":
                return login(params.get("loginEntity"), true, exchange, session);
            case "login/loginout":
                sessions.remove(session);
                return new Answer(SUCCESS, "已退出登录", null);
            case "heartbeat/heartbeat":
            case "heartbeat/heartbeatV2":
                return new Answer(SUCCESS, "", null);
            case "auth/menu/findUserMenus":
                return findUserMenus(params.get("clientCode"));
            case "travelTimeDefine/queryTravelTime":
                return queryTravelTime(params.get("routeId"), params.get("releaseTime"));
            case "notice/queryNoticeReleaseWithin1Week":
                return new Answer(SUCCESS, "", JSON.parseArray(readData("notices.json")));
            case "upload/image":
                return uploadImage(files.get("file"), params);
            default:
                if (Intercity.ROUTES.contains(endpoint)) {
                    return intercity.call(endpoint, params, customers.get(tel));
                }
                throw new IllegalArgumentException(endpoint);
        }
    }

    private Answer sysValues(String keys) {
        JSONObject values = new JSONObject(true);
        for (String key : (keys == null ? "" : keys).split(",")) {
            if (options.containsKey(key.trim())) {
                values.put(key.trim(), optionValue(key.trim()));
            }
        }
        return new Answer(SUCCESS, "", values);
    }

    private Answer sysValue(String key) {
        if (key == null || !options.containsKey(key)) {
            return new Answer(ERROR, "没有该参数：" + key, null);
        }
        return new Answer(SUCCESS, "", optionValue(key));
    }

    /** An option as a string: a non-string value as its JSON text, with the domain filled in. */
    private String optionValue(String key) {
        Object value = options.get(key);
        String text = value instanceof String ? (String) value : JSON.toJSONString(value);
        return text.replace("${domainUrl}", domainUrl());
    }

    private Answer checkVersion(String appVersion) {
        String newest = version.getString("version");
        if (compareVersions(newest, appVersion) <= 0) {
            return new Answer(ERROR, "已经是最新版本", null);
        }
        JSONObject data = new JSONObject(true);
        data.put("version", newest);
        data.put("minimumVersion", version.getString("minimumVersion"));
        data.put("force", version.getBooleanValue("force"));
        data.put("message", version.getString("message"));
        data.put("url", domainUrl() + "/webApp/apk/passenger-" + newest + ".apk");
        return new Answer(SUCCESS, "发现新版本" + newest, data);
    }

    /** Compares dotted versions number by number; a missing version counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\.");
        String[] y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private Answer getLoginCode(String phone) {
        if (!isPhone(phone)) {
            return new Answer(ERROR, "请输入正确的手机号码", null);
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(phone, code);
        System.out.println("[backend] SMS login code for " + phone + ": " + code);
        return new Answer(SUCCESS, "验证码已发送，请注意查收", null);
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * A full login needs the phone's last code and makes a customer for a new phone; a fast login
     * (after a lost session) needs a known customer and a code still current. Both open a new
     * session. A full login tells the customer's sockets that were open before it.
     */
    private Answer login(String entityJson, boolean fast, HttpExchange exchange, String oldSession) {
        JSONObject entity = entityJson == null ? null : JSON.parseObject(entityJson);
        if (entity == null) {
            return new Answer(fast ? NEED_LOGIN : ERROR, "登录信息为空", null);
        }
        String tel = entity.getString("userName");
        String idCode = entity.getString("idCode");
        boolean codeOk = idCode != null && idCode.equals(codes.get(tel));
        if (fast && (!customers.containsKey(tel) || !codeOk)) {
            return new Answer(NEED_LOGIN, "登录已失效，请重新登录", null);
        }
        if (!codeOk) {
            return new Answer(ERROR, "验证码错误", null);
        }
        JSONObject customer = customers.get(tel);
        boolean newUser = customer == null;
        if (newUser) {
            customer = new JSONObject(true);
            customer.put("oid", String.format("cus%03d", customers.size() + 1));
            customer.put("tel", tel);
            customer.put("name", "");
            customer.put("nickname", "");
            customer.put("photoId", "");
            customers.put(tel, customer);
        }
        if (!fast) {
            JSONObject data = new JSONObject();
            data.put("msg", "您已在其他设备上进行了登录");
            push(customer.getString("oid"), -1, data);
        }
        if (oldSession != null) {
            sessions.remove(oldSession);
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, tel);
        exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");

        JSONObject data = new JSONObject(true);
        data.put("userInfo", customer);
        data.put("attachInfo", new JSONObject());
        data.put("token", UUID.randomUUID().toString());
        data.put("newUser", newUser);
        return new Answer(SUCCESS, "登录成功", data);
    }

    /**
     * The time rules of a route or service area: its definition and records, or nothing new when
     * the app already has this release; an id without rules gets an empty definition.
     */
    private Answer queryTravelTime(String routeId, String releaseTime) {
        JSONObject rules = routeId == null ? null : travelTimes.getJSONObject(routeId);
        if (rules == null) {
            return new Answer(SUCCESS, "", new String[]{"{}", "[]"});
        }
        JSONObject define = rules.getJSONObject("travelTimeDefine");
        if (define.getString("releaseTime").equals(releaseTime)) {
            return new Answer(SUCCESS, "", null);
        }
        return new Answer(SUCCESS, "", new String[]{define.toJSONString(), rules.getJSONArray("records").toJSONString()});
    }

    /** Keeps the multipart field "file" and answers its URL; the URL also goes to lastParams as "file". */
    private Answer uploadImage(byte[] file, Map<String, String> params) {
        if (file == null || file.length == 0) {
            return new Answer(ERROR, "没有上传的图片", null);
        }
        String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        uploads.put(name, file);
        String url = domainUrl() + "/webApp/upload/" + name;
        params.put("file", url);
        return new Answer(SUCCESS, "上传成功", url);
    }

    private Answer findUserMenus(String clientCode) {
        JSONArray list = clientCode == null ? null : menus.getJSONArray(clientCode);
        if (list == null) {
            return new Answer(ERROR, "没有该客户端的菜单：" + clientCode, null);
        }
        return new Answer(SUCCESS, "", JSON.parseArray(list.toJSONString().replace("${domainUrl}", domainUrl())));
    }

    private synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    /** GET: a tiny page for /webApp/pages/*, the offered APK, an uploaded file, a small image for /webApp/images/*. */
    private void serveFile(HttpExchange exchange, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/webApp/pages/")) {
            String html = "<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>" + name + "</body></html>";
            send(exchange, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/webApp/apk/")) {
            send(exchange, 200, "application/vnd.android.package-archive",
                    ("stand-in package " + name).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/webApp/upload/") && upload(name) != null) {
            send(exchange, 200, "image/jpeg", upload(name));
        } else if (path.startsWith("/webApp/images/")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String sessionId(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("SESSION")) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** The text fields of a multipart/form-data body; its file parts go to files by field name. */
    private static Map<String, String> multipart(byte[] body, String contentType, Map<String, byte[]> files) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern fieldName = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            String headers = split < 0 ? "" : part.substring(0, split);
            Matcher name = fieldName.matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                files.put(name.group(1), content);
            } else {
                params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A code above 0 is an error whose V1 errorType is that code. */
    static class Answer {
        final int code;
        final String msg;
        final Object data;

        Answer(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    // ------------------------------------------------------------------ WebSocket

    /** Message server on /websocket: {"alias":"<customerId>"} names a socket's customer. */
    private static class MsgServer extends WebSocketServer {

        final CountDownLatch started = new CountDownLatch(1);

        MsgServer(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().split("\\?")[0].equals("/websocket")) {
                socket.close(1008, "unknown path");
            }
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            JSONObject json = JSON.parseObject(message);
            if (json != null && json.containsKey("alias")) {
                socket.setAttachment(json.getString("alias"));
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            System.out.println("[backend] message server: " + e);
            if (socket == null) {
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
