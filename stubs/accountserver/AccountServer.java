// Stand-in for the app's account server behind api/...: keeps accounts in memory and answers {code, msg, obj} JSON.
package accountserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {
    private static final long DAY = 24L * 3600 * 1000;
    private final Map<String, Account> accounts = new HashMap<>();
    private final HttpServer server;

    private static class Account {
        String username, password, nickName, loginType, vipType = "", orderNo = "";
        long vipUntil; // 0: not VIP, Long.MAX_VALUE: lifetime

        Map<String, Object> json() {
            long now = System.currentTimeMillis();
            boolean vip = vipUntil > now;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("username", username);
            m.put("password", password);
            m.put("nickName", nickName);
            m.put("loginType", loginType);
            m.put("isVip", vip ? 1 : 0);
            m.put("vipType", vip ? vipType : "");
            m.put("vipDay", !vip || vipUntil == Long.MAX_VALUE ? "" : String.valueOf((vipUntil - now + DAY - 1) / DAY));
            m.put("orderNo", orderNo);
            return m;
        }
    }

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("account server on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 18080).port());
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        Object[] reply = answer(path, p);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", reply[0]);
        body.put("msg", reply[1]);
        body.put("obj", reply[2]);
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] answer(String path, Map<String, String> p) {
        String username = p.get("username");
        Account a = username == null ? null : accounts.get(username);
        switch (path) {
            case "doRegister":
                if (a != null) return new Object[]{1, "账号已存在", null};
                if (username == null || username.isEmpty() || p.get("pwd") == null) return new Object[]{2, "账号或密码为空", null};
                a = new Account();
                a.username = username;
                a.password = p.get("pwd");
                a.loginType = p.getOrDefault("loginType", "1");
                a.nickName = p.getOrDefault("nickName", username);
                accounts.put(username, a);
                return new Object[]{200, "注册成功", a.json()};
            case "dologin":
                if (a == null) return new Object[]{2, "账号不存在", null};
                if (!a.password.equals(p.get("pwd"))) return new Object[]{3, "密码错误", null};
                return new Object[]{200, "登录成功", a.json()};
            case "updatePsw":
                if (a == null) return new Object[]{2, "账号不存在", null};
                if (!a.password.equals(p.get("oldPsw"))) return new Object[]{3, "旧密码错误", null};
                a.password = p.get("newPsw");
                return new Object[]{200, "密码修改成功", a.json()};
            case "delAccount":
                if (a == null) return new Object[]{2, "账号不存在", null};
                if (!a.password.equals(p.get("password"))) return new Object[]{3, "密码错误", null};
                accounts.remove(username);
                return new Object[]{200, "注销成功", null};
            case "queryVipPriceByKey":
                // productName is the key VipActivity matches plans by. Its keys are hidden strings, all blank in this copy,
                // so it can tell one plan apart: the one VipTypeUtils maps the blank key to (lifelong) goes under it.
                List<Map<String, String>> plans = new ArrayList<>();
                plans.add(plan("1", "月度会员", "18", "30"));
                plans.add(plan("2", "年度会员", "68", "198"));
                plans.add(plan("0", "", "128", "398"));
                return new Object[]{200, "成功", plans};
            case "updateVip":
                if (a == null) return new Object[]{2, "账号不存在", null};
                String type = p.getOrDefault("vipType", "");
                long from = Math.max(a.vipUntil, System.currentTimeMillis());
                a.vipUntil = "0".equals(type) || a.vipUntil == Long.MAX_VALUE ? Long.MAX_VALUE : from + ("2".equals(type) ? 365 : 30) * DAY;
                a.vipType = a.vipUntil == Long.MAX_VALUE ? "0" : type;
                a.orderNo = p.getOrDefault("orderNo", "");
                return new Object[]{200, "会员开通成功", a.json()};
            default:
                return new Object[]{404, "未知接口", null};
        }
    }

    private static Map<String, String> plan(String vipType, String name, String price, String originalPrice) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("vipType", vipType);
        m.put("productName", name);
        m.put("productPrice", price);
        m.put("productOriginalPrice", originalPrice);
        return m;
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }
}
