/*
 * Stand-in for the app's backend and for the lender's loan service (servers that can't be had
 * here): a small HTTP server on 127.0.0.1 that keeps users, SMS codes, logs and loan
 * applications in memory (feedback is printed), and takes its lists and settings from backend.json beside
 * it. start() also sets the system properties that point the app at it. The SMS gateway is a
 * device, so SendCode prints the code it made.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    private static BackendServer running;

    private final HttpServer http;
    private final String baseUrl;
    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final List<Map<String, String>> logs = new ArrayList<>();
    private final Map<String, JsonObject> applications = new ConcurrentHashMap<>();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        try (InputStream in = BackendServer.class.getResourceAsStream("backend.json")) {
            String json = new String(readAll(in), StandardCharsets.UTF_8).replace("{base}", baseUrl);
            data = new JsonParser().parse(json).getAsJsonObject();
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("mobile").getAsString(), user.getAsJsonObject());
        }
        http.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "application/json", error(500, String.valueOf(e)));
            }
        });
        http.start();
    }

    /**
     * Starts the server once per process (port 0: any free port) and points the app's settings
     * (idai.act.url, idai.app.url, idai.feedback.url, kepler.url) at it.
     */
    public static synchronized BackendServer start(int port) throws IOException {
        if (running == null) {
            running = new BackendServer(port);
            System.setProperty("idai.act.url", running.baseUrl + "/");
            System.setProperty("idai.app.url", running.baseUrl + "/api/");
            System.setProperty("idai.feedback.url", running.baseUrl + "/api/");
            System.setProperty("kepler.url", running.baseUrl + "/kepler/");
            System.out.println("Backend stand-in on " + running.baseUrl);
        }
        return running;
    }

    /**
     * The settings and lists read from backend.json; a change is seen by the next request.
     */
    public JsonObject data() {
        return data;
    }

    public synchronized List<Map<String, String>> logs() {
        return new ArrayList<>(logs);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if (type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        if (path.equals("/iLoanApp/m/ajax.aspx")) {
            send(exchange, 200, "application/json", action(params.get("action"), params).toString());
        } else if (path.equals("/api/GetFeedback.aspx")) {
            send(exchange, 200, "application/json", feedback(params).toString());
        } else if (path.startsWith("/img/") && BackendServer.class.getResource("img/" + path.substring(5)) != null) {
            try (InputStream in = BackendServer.class.getResourceAsStream("img/" + path.substring(5))) {
                send(exchange, 200, "image/png", readAll(in));
            }
        } else if (path.startsWith("/page/")) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h3>" + path.substring(6) + "</h3></body></html>");
        } else if (path.startsWith("/kepler/")) {
            lender(exchange, exchange.getRequestMethod(), path.substring(8), params, type, body);
        } else {
            send(exchange, 404, "application/json", error(404, "没有 " + path));
        }
    }

    // ---- the app's backend: answers ret "1" or "0" with msg ----

    private JsonObject action(String action, Map<String, String> p) {
        String mobile = p.get("mobile");
        JsonObject user = mobile == null ? null : users.get(mobile);
        switch (String.valueOf(action)) {
            case "SendCode":
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(mobile, code);
                System.out.println("SendCode " + mobile + ": " + code);
                return ret(true, "验证码已发送");
            case "RegUser":
                if (!code(p)) {
                    return ret(false, "验证码错误");
                }
                if (user != null) {
                    return ret(false, "该手机号已注册");
                }
                user = new JsonObject();
                user.addProperty("mobile", mobile);
                users.put(mobile, user);
                copy(p, user, "name", "userCard", "city", "address", "lat", "lng");
                codes.remove(mobile);
                return ret(true, "注册成功");
            case "UserLoginByCode":
                if (!code(p)) {
                    return ret(false, "验证码错误");
                }
                if (user == null) {
                    return ret(false, "该手机号未注册，请先注册");
                }
                codes.remove(mobile);
                return ret(true, "登录成功");
            case "GetUserInfo":
                if (user == null) {
                    return ret(false, "用户不存在");
                }
                JsonObject info = ret(true, "");
                info.add("userInfo", user);
                return info;
            case "UserAddInfo":
                if (user == null) {
                    return ret(false, "用户不存在");
                }
                copy(p, user, "name", "userCard", "city", "address", "lat", "lng");
                return ret(true, "提交成功");
            case "GetLog":
                synchronized (this) {
                    logs.add(p);
                }
                System.out.println("GetLog " + p);
                return ret(true, "");
            case "GetUrl":
                JsonObject recommend = data.getAsJsonObject("recommend");
                JsonObject url = ret(true, recommend.get("msg").getAsString());
                url.add("url", recommend.get("url"));
                return url;
            case "GetActUrl":
                JsonObject act = ret(true, "");
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("act").entrySet()) {
                    act.add(e.getKey(), e.getValue());
                }
                return act;
            case "GetRecommendList":
            case "GetCardList":
            case "GetBannerList":
                JsonObject list = ret(true, "");
                if (data.has(action)) {
                    list.add("picInfoList", data.get(action));
                }
                return list;
            case "GetNotice":
                return ret(true, data.get("notice").getAsString());
            case "GetBankCardList":
                JsonArray cards = new JsonArray();
                String theme = p.get("theme");
                for (JsonElement e : data.getAsJsonArray("bankCards")) {
                    JsonObject card = e.getAsJsonObject();
                    if (card.get("bankId").getAsString().equals(p.get("bankId"))
                            && (theme == null || theme.equals("0") || card.get("theme").getAsString().equals(theme))) {
                        cards.add(card);
                    }
                }
                if (cards.size() == 0) {
                    return ret(false, "暂无该银行的信用卡");
                }
                JsonObject result = ret(true, "");
                result.add("cardList", cards);
                return result;
            default:
                return ret(false, "未知请求 " + action);
        }
    }

    private JsonObject feedback(Map<String, String> p) {
        String content = p.get("fContent");
        if (content == null || content.trim().isEmpty()) {
            return ret(false, "反馈内容不能为空");
        }
        System.out.println("GetFeedback " + p);
        return ret(true, "感谢您的反馈");
    }

    private boolean code(Map<String, String> p) {
        String sent = codes.get(String.valueOf(p.get("mobile")));
        return sent != null && sent.equals(p.get("code"));
    }

    private static void copy(Map<String, String> from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.containsKey(key)) {
                to.addProperty(key, from.get(key));
            }
        }
    }

    private static JsonObject ret(boolean ok, String msg) {
        JsonObject object = new JsonObject();
        object.addProperty("ret", ok ? "1" : "0");
        object.addProperty("msg", msg);
        return object;
    }

    // ---- the lender's loan service: {"code": 0, "data": ...} or an HTTP error ----

    private void lender(HttpExchange exchange, String method, String path, Map<String, String> params,
                        String type, byte[] body) throws IOException {
        JsonElement result;
        if (path.equals("iloan") && method.equals("POST")) {
            JsonObject application = new JsonObject();
            if (type.startsWith("application/json")) {
                application = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } else {
                params.forEach(application::addProperty);
            }
            result = decide(application);
        } else if (path.equals("iloan") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            applications.values().stream()
                    .filter(a -> a.get("mobile").getAsString().equals(params.get("mobile")))
                    .forEach(list::add);
            result = list;
        } else if (path.startsWith("iloan/") && method.equals("GET")) {
            result = applications.get(path.substring(6));
        } else if (path.startsWith("iloan/") && method.equals("DELETE")) {
            result = applications.remove(path.substring(6)) == null ? null : deleted(path.substring(6));
        } else if (path.equals("photo") && method.equals("POST") && type.startsWith("multipart/form-data")) {
            result = photo(multipart(body, type.substring(type.indexOf("boundary=") + 9)));
        } else {
            result = null;
        }
        if (result == null) {
            send(exchange, 404, "application/json", error(404, "没有 " + method + " " + path));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.add("data", result);
        send(exchange, 200, "application/json", answer.toString());
    }

    /**
     * The lender's rules: every field present and well formed, the city served, no refusal and no
     * open application for the ID card, and an age (from the ID card) within the limits.
     */
    private synchronized JsonObject decide(JsonObject app) {
        JsonObject rules = data.getAsJsonObject("lender");
        for (String field : new String[]{"name", "id", "mobile", "city"}) {
            if (!app.has(field) || app.get(field).isJsonNull() || app.get(field).getAsString().trim().isEmpty()) {
                return failure(1001, "缺少申请信息：" + field);
            }
        }
        String id = app.get("id").getAsString();
        LocalDate birth;
        try {
            birth = LocalDate.parse(id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14),
                    DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException | IndexOutOfBoundsException e) {
            birth = null;
        }
        if (birth == null || !id.matches("\\d{15}|\\d{17}[\\dXx]")) {
            return failure(1001, "身份证号格式错误");
        }
        if (!app.get("mobile").getAsString().matches("1\\d{10}")) {
            return failure(1001, "手机号格式错误");
        }
        if (!rules.getAsJsonArray("cities").contains(app.get("city"))) {
            return exit("city_check", "该客户不在推广城市");
        }
        if (refused.contains(id)) {
            return exit("apply_check", "申请被拒绝或暂时不允许申请！");
        }
        for (JsonObject other : applications.values()) {
            if (other.get("id").getAsString().equals(id)) {
                return exit("apply_status", "您已有一笔申请正在审核中");
            }
        }
        int age = Period.between(birth, LocalDate.now()).getYears();
        if (age < rules.get("minAge").getAsInt() || age > rules.get("maxAge").getAsInt()) {
            refused.add(id);
            return failure(2001, "年龄不符合申请条件");
        }
        String applyId = "A" + ids.incrementAndGet();
        app.addProperty("applyId", applyId);
        applications.put(applyId, app);
        JsonObject decision = status("completed");
        decision.addProperty("applyId", applyId);
        return decision;
    }

    private JsonObject photo(Map<String, byte[]> parts) {
        byte[] picture = parts.get("picture");
        if (picture == null || picture.length == 0) {
            return null;
        }
        JsonObject result = new JsonObject();
        result.addProperty("photoId", "P" + ids.incrementAndGet());
        result.addProperty("size", picture.length);
        if (parts.containsKey("caption")) {
            result.addProperty("caption", new String(parts.get("caption"), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static JsonObject deleted(String applyId) {
        JsonObject result = new JsonObject();
        result.addProperty("applyId", applyId);
        result.addProperty("deleted", true);
        return result;
    }

    private static JsonObject status(String status) {
        JsonObject object = new JsonObject();
        object.addProperty("status", status);
        return object;
    }

    private static JsonObject failure(int code, String msg) {
        JsonObject object = status("failure");
        object.addProperty("code", code);
        object.addProperty("msg", msg);
        return object;
    }

    private static JsonObject exit(String node, String msg) {
        JsonObject object = status("exit");
        object.addProperty("flag", "1");
        object.addProperty("msg", msg);
        object.addProperty("node_name", node);
        object.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return object;
    }

    // ---- HTTP helpers ----

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (split > 0 && m.find() && m.start() < split && part.endsWith("\r\n")) {
                parts.put(m.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String error(int code, String msg) {
        JsonObject object = new JsonObject();
        object.addProperty("code", code);
        object.addProperty("msg", msg);
        return object.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
