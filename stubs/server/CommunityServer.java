package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game's community server (the PribeNex forum and score service), for running and
 * testing the client locally. It listens on 127.0.0.1 only and keeps players, scores, challenges and
 * sessions in memory. A player is registered on the first login with a new name.
 *
 * Usage: java server.CommunityServer PORT     (the game's JAD: PribeNex-Server: http://127.0.0.1:PORT/)
 *
 * Requests are what PribeNex.WebGameScreen.encodePacket frames (POST /sngame/svtdo2; numbers big-endian):
 * 0x02, u32 length, u16 100, u32 4, u32 product, u32 channel, u16 L, client info, u16 U, uuid,
 * u32 0, u16 command, body, 0x03. The body is a u16 count of writeUTF key/value pairs. GETs carry no frame:
 * /sngame/svtdo2 then gives the home page. Replies are pages: a u16 element count, then each element as
 * such a table, with the element kinds and keys of PribeNex.Labels.
 * Commands: 10 home, 2 login (name, pwd), 11 result upload (challenge code), 24 answer a challenge
 * (_dataKey = code, _oppUin = who set it, _oppScore = the score made), 25 opponent info, 26 own info,
 * 28 player list (best score first, size rows; this stand-in keeps one list for every type).
 */
public final class CommunityServer {

    static final class Player {
        String uid;
        String name;
        String pwd;
        int score;
    }

    static final class Challenge {
        String code;
        String uid;
        int score;
        String oppUin;
        int oppScore;
        int winner;
        String dataKey;
        String dataValue;
        String extInfo;
        String answeredBy;
        int answerScore;
    }

    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final List<Challenge> challenges = new ArrayList<Challenge>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer http = start(Integer.parseInt(args[0]));
        System.out.println("community server on http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port) throws IOException {
        final CommunityServer server = new CommunityServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> server.handle(exchange));
        http.start();
        return http;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] request = readAll(exchange.getRequestBody());
            List<Map<String, String>> page;
            if (path.equals("/sngame/xml/help.xml")) {
                page = help();
            } else if (path.equals("/sngame/xml/login.xml")) {
                page = loginForm();
            } else if (path.equals("/sngame/svtdo2")) {
                page = (request.length == 0) ? home(null) : command(request);
            } else {
                page = null;
            }
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = encode(page);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private List<Map<String, String>> command(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        if (in.readUnsignedByte() != 2 || in.readInt() != frame.length || frame[frame.length - 1] != 3) {
            throw new IOException("not a frame");
        }
        in.readUnsignedShort(); // 100
        in.readInt();           // 4
        in.readInt();           // product
        in.readInt();           // channel
        in.skipBytes(in.readUnsignedShort());
        byte[] uuid = new byte[in.readUnsignedShort()];
        in.readFully(uuid);
        in.readInt();
        int command = in.readUnsignedShort();
        Map<String, String> params = new HashMap<String, String>();
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            params.put(key, in.readUTF());
        }
        if (in.available() != 1) {
            throw new IOException("bad body");
        }
        Player user = user(params);
        switch (command) {
            case 10:
                return home(user);
            case 2:
                return login(params, new String(uuid, "UTF-8"));
            case 11:
                return submit(user, params);
            case 24:
                return answer(user, params);
            case 25:
                return info(players.get(params.get("_oppUin")));
            case 26:
                return (user == null) ? refused("Нужно войти.") : info(user);
            case 28:
                return list(number(params.get("size"), 10));
            default:
                return refused("Неизвестная команда " + command + ".");
        }
    }

    /** The player whose session the request carries, or null. */
    private Player user(Map<String, String> params) {
        String uid = params.get("_uid");
        String sid = params.get("_sid");
        if (uid == null || sid == null || !uid.equals(sessions.get(sid))) {
            return null;
        }
        return players.get(uid);
    }

    private List<Map<String, String>> home(Player user) {
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(text("Сообщество гонщиков"));
        page.add(br());
        if (user != null) {
            page.add(text("Вы вошли как " + user.name + ". Лучший счёт: " + user.score));
        } else {
            page.add(text("Вы не вошли."));
        }
        page.add(text("Игроков: " + players.size() + ", вызовов: " + challenges.size()));
        page.add(br());
        page.add(link("Лучшие игроки", 28));
        if (user != null) {
            page.add(link("Мой профиль", 26));
        } else {
            page.add(pathLink("Войти", "sngame/xml/login.xml"));
        }
        page.add(pathLink("Помощь", "sngame/xml/help.xml"));
        page.add(backToGame());
        return page;
    }

    private List<Map<String, String>> help() {
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(text("Помощь"));
        page.add(br());
        page.add(text("Вверх и вниз выбирают ссылку, центральная клавиша открывает её."));
        page.add(text("Левая клавиша открывает меню, правая возвращает назад."));
        page.add(text("Войдите, чтобы загружать результаты и получать коды вызова."));
        page.add(br());
        page.add(link("На главную", 10));
        return page;
    }

    private List<Map<String, String>> loginForm() {
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(text("Вход"));
        page.add(text("Новое имя создаёт игрока."));
        page.add(input("name", "Имя", 0));
        page.add(input("pwd", "Пароль", 65536));
        Map<String, String> submit = element("submit", "Войти");
        submit.put("cm", "2");
        page.add(submit);
        page.add(link("На главную", 10));
        return page;
    }

    private List<Map<String, String>> login(Map<String, String> params, String uuid) {
        String name = params.containsKey("name") ? params.get("name").trim() : "";
        String pwd = params.containsKey("pwd") ? params.get("pwd") : "";
        if (name.length() == 0) {
            return refused("Введите имя.");
        }
        Player player = null;
        for (Player p : players.values()) {
            if (p.name.equals(name)) {
                player = p;
            }
        }
        if (player == null) {
            player = new Player();
            player.uid = String.valueOf(10001 + players.size());
            player.name = name;
            player.pwd = pwd;
            players.put(player.uid, player);
        } else if (!player.pwd.equals(pwd)) {
            return refused("Неверный пароль.");
        }
        String sid = Long.toHexString(random.nextLong());
        sessions.put(sid, player.uid);
        Map<String, String> data = data("0", "Добро пожаловать, " + player.name + "!");
        data.put("_uid", player.uid);
        data.put("_sid", sid);
        data.put("_uuid", uuid.length() > 0 ? uuid : Long.toHexString(random.nextLong()));
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(data);
        page.add(text("Добро пожаловать, " + player.name + "!"));
        page.add(link("На главную", 10));
        page.add(backToGame());
        return page;
    }

    private List<Map<String, String>> submit(Player user, Map<String, String> params) {
        if (user == null) {
            return refused("Нужно войти.");
        }
        Challenge c = new Challenge();
        c.code = String.valueOf(1001 + challenges.size());
        c.uid = user.uid;
        c.score = number(params.get("_score"), 0);
        c.oppUin = params.get("_oppUin");
        c.oppScore = number(params.get("_oppScore"), 0);
        c.winner = number(params.get("_winner"), 0);
        c.dataKey = params.get("_dataKey");
        c.dataValue = params.get("_dataValue");
        c.extInfo = params.get("_extInfo");
        challenges.add(c);
        if (c.score > user.score) {
            user.score = c.score;
        }
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(data("0", c.code));
        page.add(text("Результат принят: " + c.score + ". Ваш лучший счёт: " + user.score + "."));
        page.add(text("Код вызова: " + c.code));
        page.add(link("На главную", 10));
        page.add(backToGame());
        return page;
    }

    private List<Map<String, String>> answer(Player user, Map<String, String> params) {
        if (user == null) {
            return refused("Нужно войти.");
        }
        Challenge c = null;
        for (Challenge each : challenges) {
            if (each.code.equals(params.get("_dataKey")) && each.uid.equals(params.get("_oppUin"))) {
                c = each;
            }
        }
        if (c == null) {
            return refused("Вызов не найден.");
        }
        c.answeredBy = user.uid;
        c.answerScore = number(params.get("_oppScore"), 0);
        if (c.answerScore > user.score) {
            user.score = c.answerScore;
        }
        String winner = (c.answerScore > c.score) ? user.uid : c.uid;
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(data("0", winner));
        page.add(text("Вызов " + c.code + ": " + c.score + " против " + c.answerScore + "."));
        page.add(text(winner.equals(user.uid) ? "Вы победили!" : "Победил " + players.get(c.uid).name + "."));
        page.add(link("На главную", 10));
        return page;
    }

    private List<Map<String, String>> info(Player player) {
        if (player == null) {
            return refused("Игрок не найден.");
        }
        Map<String, String> u = element("user", player.name);
        u.put("ui", player.uid);
        u.put("sc", String.valueOf(player.score));
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(data("0", player.uid));
        page.add(u);
        page.add(text("Игрок " + player.name + " (" + player.uid + ")"));
        page.add(text("Лучший счёт: " + player.score));
        page.add(link("На главную", 10));
        return page;
    }

    private List<Map<String, String>> list(int size) {
        List<Player> sorted = new ArrayList<Player>(players.values());
        Collections.sort(sorted, (a, b) -> b.score - a.score);
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(data("0", String.valueOf(Math.min(size, sorted.size()))));
        page.add(text("Лучшие игроки"));
        for (int i = 0; i < sorted.size() && i < size; i++) {
            Player p = sorted.get(i);
            Map<String, String> row = element("player", (i + 1) + ". " + p.name);
            row.put("ui", p.uid);
            row.put("sc", String.valueOf(p.score));
            page.add(row);
        }
        if (sorted.isEmpty()) {
            page.add(text("Пока никого нет."));
        }
        page.add(link("На главную", 10));
        return page;
    }

    private List<Map<String, String>> refused(String message) {
        List<Map<String, String>> page = new ArrayList<Map<String, String>>();
        page.add(data("-1", message));
        page.add(text(message));
        page.add(link("На главную", 10));
        return page;
    }

    private static Map<String, String> element(String kind, String va) {
        Map<String, String> e = new LinkedHashMap<String, String>();
        e.put("tpp", kind);
        e.put("va", va);
        return e;
    }

    private static Map<String, String> text(String s) {
        return element("text", s);
    }

    private static Map<String, String> br() {
        Map<String, String> e = new LinkedHashMap<String, String>();
        e.put("tpp", "br");
        return e;
    }

    private static Map<String, String> link(String s, int command) {
        Map<String, String> e = element("link", s);
        e.put("cm", String.valueOf(command));
        return e;
    }

    private static Map<String, String> pathLink(String s, String path) {
        Map<String, String> e = element("link", s);
        e.put("pa", path);
        return e;
    }

    private static Map<String, String> backToGame() {
        Map<String, String> e = element("link", "В игру");
        e.put("ty", "7");
        return e;
    }

    private static Map<String, String> input(String name, String title, int constraints) {
        Map<String, String> e = element("input", "");
        e.put("nm", name);
        e.put("ti", title);
        e.put("ct", String.valueOf(constraints));
        e.put("mx", "16");
        // typed in a TextBox
        e.put("pm", "1");
        return e;
    }

    private static Map<String, String> data(String respCode, String msg) {
        Map<String, String> e = new LinkedHashMap<String, String>();
        e.put("tpp", "data");
        e.put("respCode", respCode);
        e.put("msg", msg);
        return e;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static byte[] encode(List<Map<String, String>> page) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(page.size());
        for (Map<String, String> e : page) {
            out.writeShort(e.size());
            for (Map.Entry<String, String> entry : e.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
