/*
 * Stand-in for the app's own HTTP and chat servers, which can't be had here (see the class comment).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the app's own servers, which can't be had here: the HTTP server (country lookup,
 * registration, server list, SMS sign-in, terms and notice pages, image and profile uploads, static
 * map images, translation) and the chat server (login, random pairing, friends, direct messages,
 * profiles). Both keep their state in memory and listen on this machine; stubs/hosts points the
 * host names the app uses here.
 *
 * The SMS sign-in and the geo lookup are plain stand-ins: the code is written to the log instead
 * of being texted, and the country is the configured one. Static maps are a placeholder image and
 * translation tags the text with the target language.
 *
 * Alone: java stubs/server/StubServers.java [httpPort] [chatPort]
 */
public class StubServers {
    public static final String CHAT_HOST = "chat.randomtalk.example";

    private final String country;
    private final int chatPort;
    private HttpServer http;
    private ServerSocket chat;

    // HTTP state: registered users by device, SMS codes, uploaded files.
    private final Map<String, String> idByUdid = new HashMap<>();
    private final Map<String, String> smsCode = new HashMap<>();
    private final Map<String, Integer> smsCount = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1000;
    private int nextFile = 0;

    // Chat state.
    private final Map<String, Client> online = new HashMap<>();
    private final Map<String, Map<String, String>> friends = new HashMap<>();
    private final Map<String, Set<String>> requests = new HashMap<>();
    private final Map<String, List<String>> delayed = new HashMap<>();
    private final Map<String, Map<String, String>> profiles = new HashMap<>();
    private final Map<String, Set<String>> reports = new HashMap<>();
    private final Map<String, String> genders = new HashMap<>();
    private final Map<String, double[]> positions = new HashMap<>();
    private final List<Client> waiting = new ArrayList<>();
    private final String noticeDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    private final Random random = new Random();
    private int midx = 0;
    private int scode = 0;

    public StubServers(String country, int chatPort) {
        this.country = country;
        this.chatPort = chatPort;
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        int chatPort = args.length > 1 ? Integer.parseInt(args[1]) : 7000;
        new StubServers("kr", chatPort).start(httpPort);
        System.out.println("stand-in servers: http " + httpPort + ", chat " + chatPort);
    }

    public void start(int httpPort) throws IOException {
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
        http.createContext("/", this::serveHttp);
        http.start();
        chat = new ServerSocket(chatPort, 50, local);
        Thread accept = new Thread(() -> {
            while (!chat.isClosed()) {
                try {
                    Client c = new Client(chat.accept());
                    new Thread(c::run, "chat-client").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "chat-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        chat.close();
    }

    /** The SMS code last made for a device, as the log shows it. */
    public synchronized String smsCodeFor(String udid) {
        return smsCode.get(udid);
    }

    // ---------------------------------------------------------------- HTTP

    private void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/plain; charset=utf-8";
        synchronized (this) {
            if (path.endsWith("/get_countrycode.cgi")) {
                body = text("country=" + country + "\n");
            } else if (path.endsWith("/register_user.cgi")) {
                body = text(register(q.getOrDefault("udid", "")));
            } else if (path.endsWith("/get_server.cgi")) {
                body = text("1\n" + CHAT_HOST + ":" + chatPort + "\n");
            } else if (path.endsWith("/get_authcode.cgi")) {
                body = text(authCode(q));
            } else if (path.endsWith("/check_authcode.cgi")) {
                body = text(checkCode(q.getOrDefault("udid", ""), q.getOrDefault("acode", "")));
            } else if (path.startsWith("/agree")) {
                body = text("Terms " + path.substring(6, 7) + ": be kind to each other.\n");
            } else if (path.endsWith("/notice.cgi")) {
                type = "text/html; charset=utf-8";
                body = text("<html><body>Notice (" + q.getOrDefault("lang", "") + ")</body></html>");
            } else if (path.endsWith("/image_upload.cgi")) {
                String name = "img" + (nextFile++) + ".JPG";
                files.put(name, upload(ex).get("data"));
                body = text("http://img.randomtalk.example/files/" + name);
            } else if (path.endsWith("/profile_upload.cgi")) {
                Map<String, byte[]> part = upload(ex);
                String name = new String(part.get("filename"), StandardCharsets.UTF_8);
                files.put(name.replace(".JPG", "-128X128.JPG"), part.get("data"));
                body = text("OK");
            } else if (path.startsWith("/maps/api/staticmap")) {
                type = "image/png";
                body = placeholderPng();
            } else if (path.equals("/translate")) {
                body = text("[" + q.getOrDefault("to", "") + "] " + q.getOrDefault("q", ""));
            } else {
                body = files.get(path.substring(path.lastIndexOf('/') + 1));
                type = "image/jpeg";
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private String register(String udid) {
        if (udid.equals("")) return "ERR\nerror=ARGUMENT|\n";
        String id = idByUdid.get(udid);
        if (id != null) return "ERR\nerror=REGSTERED_" + id + "|\n";
        id = "" + (++nextId);
        idByUdid.put(udid, id);
        return "OK\nresult=REGISTERED\nid=" + id + "\n";
    }

    private String authCode(Map<String, String> q) {
        String udid = q.getOrDefault("udid", "");
        if (udid.equals("") || q.getOrDefault("phone", "").equals("")) return "ERR ARGUMENT";
        if (q.getOrDefault("country", "").equals("")) return "ERR COUNTRY";
        int count = smsCount.merge(udid, 1, Integer::sum);
        if (count > 5) return "ERR OVERCOUNT";
        String code = String.format("%04d", random.nextInt(10000));
        smsCode.put(udid, code);
        System.out.println("SMS to +" + q.getOrDefault("phone_human", "") + ": code " + code);
        return "OK";
    }

    private String checkCode(String udid, String code) {
        if (udid.equals("") || code.equals("")) return "ERR ARGUMENT";
        if (!smsCode.containsKey(udid)) return "ERR NOTFOUND";
        if (!smsCode.get(udid).equals(code)) return "ERR NOTMATCH";
        smsCode.remove(udid);
        return "OK";
    }

    /** The part "userfile" of a multipart upload: its bytes as "data", its name as "filename". */
    private static Map<String, byte[]> upload(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] all = ex.getRequestBody().readAllBytes();
        String b = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].trim();
        byte[] boundary = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> result = new HashMap<>();
        int start = indexOf(all, boundary, 0);
        while (start >= 0) {
            int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(all, boundary, start + boundary.length);
            if (headEnd < 0 || next < 0) break;
            String head = new String(all, start, headEnd - start, StandardCharsets.ISO_8859_1);
            if (head.contains("name=\"userfile\"")) {
                int f = head.indexOf("filename=\"");
                String name = f < 0 ? "" : head.substring(f + 10, head.indexOf('"', f + 10));
                result.put("filename", name.getBytes(StandardCharsets.UTF_8));
                byte[] data = new byte[next - 2 - (headEnd + 4)];
                System.arraycopy(all, headEnd + 4, data, 0, data.length);
                result.put("data", data);
            }
            start = next;
        }
        return result;
    }

    private static int indexOf(byte[] data, byte[] find, int from) {
        outer:
        for (int i = from; i <= data.length - find.length; i++) {
            for (int j = 0; j < find.length; j++) if (data[i + j] != find[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int n = pair.indexOf('=');
            if (n > 0) q.put(pair.substring(0, n), URLDecoder.decode(pair.substring(n + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A 1x1 grey PNG standing for a rendered map. */
    private static byte[] placeholderPng() {
        return Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4ceIEAAS0AlkWLoFAAAAAAElFTkSuQmCC");
    }

    // ---------------------------------------------------------------- chat

    /** One connection. Replies and notices go out whole, so lines of two never interleave. */
    private class Client {
        final Socket socket;
        Writer out;
        String id = "";
        String gender = "";
        String agent = "";
        boolean world;
        Client partner;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.length() > 0) command(this, line);
                }
            } catch (IOException e) {
                // gone
            }
            gone(this);
        }

        void send(String text) {
            synchronized (this) {
                try {
                    out.write(text);
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        }
    }

    private String scode() {
        return "scode=" + Base64.getEncoder().encodeToString(("" + (++scode)).getBytes(StandardCharsets.UTF_8));
    }

    private void reply(Client c, String first, String... lines) {
        StringBuilder b = new StringBuilder(first).append("\r\n");
        for (String l : lines) b.append(l).append("\r\n");
        c.send(b.append("\r\n").toString());
    }

    private void noti(Client c, String body) {
        if (c != null) c.send("noti|" + body + "\r\n");
    }

    /** A notice to a user now, or kept for getdelayedmessage while the user is away. */
    private void deliver(String id, String body) {
        Client c = online.get(id);
        if (c != null) noti(c, body);
        else delayed.computeIfAbsent(id, k -> new ArrayList<>()).add(body);
    }

    private static Map<String, String> fields(String line) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : line.split("\\|")) {
            int n = part.indexOf('=');
            if (n > 0) m.put(part.substring(0, n), part.substring(n + 1));
        }
        return m;
    }

    private synchronized void command(Client c, String line) {
        String name = line.split("\\|", 2)[0];
        Map<String, String> f = fields(line);
        String mkey = f.getOrDefault("mkey", "");
        if (!name.equals("auth") && c.id.equals("")) {
            if (!mkey.equals("")) reply(c, "ERR " + mkey, "NOTLOGIN");
            return;
        }
        switch (name) {
            case "auth": auth(c, f); break;
            case "getdelayedmessage": {
                List<String> lines = delayed.remove(c.id);
                List<String> out = new ArrayList<>();
                out.add(scode());
                if (lines != null) {
                    for (String l : lines) {
                        out.add(l);
                        Map<String, String> m = fields(l);
                        if (!m.getOrDefault("midx", "").equals("") && !m.get("type").equals("operate"))
                            deliver(m.get("sid"), "type=operate|sid=" + c.id + "|note=readmessage|midx=" + m.get("midx"));
                    }
                }
                reply(c, "OK " + mkey, out.toArray(new String[0]));
                break;
            }
            case "friendlist": {
                Map<String, String> mine = friends.getOrDefault(c.id, new HashMap<>());
                if (mine.isEmpty()) {
                    reply(c, "ERR " + mkey, "NOTFOUND");
                    break;
                }
                List<String> out = new ArrayList<>();
                out.add(scode());
                for (Map.Entry<String, String> e : mine.entrySet()) {
                    double[] p = positions.getOrDefault(e.getKey(), new double[2]);
                    out.add("tid=" + e.getKey() + "|alias=" + e.getValue() + "|gender=" + genders.getOrDefault(e.getKey(), "")
                            + "|latitude=" + p[0] + "|longitude=" + p[1]
                            + "|ustatus=" + (online.containsKey(e.getKey()) ? "ONLINE" : "OFFLINE") + "|country=" + country);
                }
                reply(c, "OK " + mkey, out.toArray(new String[0]));
                break;
            }
            case "getlastnoticedate": reply(c, "OK " + mkey, scode(), "time=" + noticeDate); break;
            case "getrtalkusercount": reply(c, "OK " + mkey, scode(), "count=" + online.size()); break;
            case "updatelocation":
                positions.put(c.id, new double[] {parse(f.get("latitude")), parse(f.get("longitude"))});
                break;
            case "randomtalkjoin": join(c, f); break;
            case "randomtalkdetach":
                detach(c);
                reply(c, "OK " + mkey, scode());
                break;
            case "randomtalknotify": relay(c, f); break;
            case "friendrequest": friendRequest(c, mkey, f.getOrDefault("tid", "")); break;
            case "friendresponse": friendResponse(c, mkey, f.getOrDefault("tid", ""), f.getOrDefault("allow", "0")); break;
            case "friendalias": {
                Map<String, String> mine = friends.get(c.id);
                if (mine == null || !mine.containsKey(f.getOrDefault("tid", ""))) {
                    reply(c, "ERR " + mkey, "TIDNOTFRIEND");
                } else {
                    mine.put(f.get("tid"), f.getOrDefault("alias", ""));
                    reply(c, "OK " + mkey, scode());
                }
                break;
            }
            case "friendremove": {
                String tid = f.getOrDefault("tid", "");
                friends.getOrDefault(c.id, new HashMap<>()).remove(tid);
                if (friends.getOrDefault(tid, new HashMap<>()).remove(c.id) != null)
                    deliver(tid, "type=operate|sid=" + c.id + "|note=friendremove");
                reply(c, "OK " + mkey, scode());
                break;
            }
            case "directtalknotify": direct(c, mkey, f); break;
            case "reportillegal":
                reports.computeIfAbsent(f.getOrDefault("suspect", ""), k -> new HashSet<>()).add(c.id);
                System.out.println("report: " + c.id + " reports " + f.get("suspect"));
                reply(c, "OK " + mkey, scode());
                break;
            case "getprofile": {
                Map<String, String> p = profiles.getOrDefault(f.getOrDefault("tid", ""), new HashMap<>());
                reply(c, "OK " + mkey, scode(), "nick=" + p.getOrDefault("nick", "") + "|agent=" + p.getOrDefault("agent", "")
                        + "|introduction=" + p.getOrDefault("introduction", ""));
                break;
            }
            case "updateprofile": {
                Map<String, String> p = profiles.computeIfAbsent(c.id, k -> new HashMap<>());
                boolean any = false;
                for (String k : new String[] {"nick", "age", "introduction", "idphoto_utime"}) {
                    if (f.containsKey(k)) {
                        p.put(k, f.get(k));
                        any = true;
                    }
                }
                p.put("agent", c.agent);
                if (any) reply(c, "OK " + mkey, scode());
                else reply(c, "ERR " + mkey, "ARGUMENT");
                break;
            }
            default:
                if (!mkey.equals("")) reply(c, "ERR " + mkey, "UNKNOWN");
        }
    }

    private void auth(Client c, Map<String, String> f) {
        String id = f.getOrDefault("id", "");
        if (!idByUdid.containsValue(id)) {
            reply(c, "ERR AUTH", "NOTFOUND");
            return;
        }
        Client old = online.get(id);
        if (old != null && old != c) {
            if (!"1".equals(f.get("force"))) {
                reply(c, "ERR AUTH", "ALREADY");
                return;
            }
            try {
                old.socket.close();
            } catch (IOException e) {
                // already closed
            }
            gone(old);
        }
        c.id = id;
        c.agent = f.getOrDefault("agent", "");
        online.put(id, c);
        // A user reported by three others may not chat.
        int limit = reports.getOrDefault(id, new HashSet<>()).size() >= 3 ? 1 : 0;
        reply(c, "OK AUTH", scode(), "limit=" + limit);
    }

    private synchronized void gone(Client c) {
        waiting.remove(c);
        detach(c);
        if (online.get(c.id) == c) online.remove(c.id);
    }

    private void join(Client c, Map<String, String> f) {
        detach(c);
        waiting.remove(c);
        c.gender = f.getOrDefault("gender", "");
        c.world = "1".equals(f.get("world"));
        genders.put(c.id, c.gender);
        Client other = null;
        for (Client w : waiting) {
            if (w != c && w.world == c.world) {
                other = w;
                break;
            }
        }
        if (other == null) {
            waiting.add(c);
            noti(c, "type=info|note=randomtalkjoin|id=" + c.id);
            return;
        }
        waiting.remove(other);
        c.partner = other;
        other.partner = c;
        noti(c, joinNotice(other));
        noti(other, joinNotice(c));
    }

    private String joinNotice(Client who) {
        double[] p = positions.getOrDefault(who.id, new double[2]);
        return "type=info|note=randomtalkjoin|id=" + who.id + "|sid=" + who.id + "|gender=" + who.gender
                + "|country=" + country + "|latitude=" + p[0] + "|longitude=" + p[1];
    }

    private void detach(Client c) {
        Client p = c.partner;
        if (p != null) {
            c.partner = null;
            p.partner = null;
            noti(p, "type=info|note=randomtalkdetach|id=" + c.id + "|sid=" + c.id);
        }
    }

    private void relay(Client c, Map<String, String> f) {
        String type = f.getOrDefault("type", "");
        Client p = c.partner;
        if (type.equals("info")) {
            noti(p, "type=info|note=" + f.getOrDefault("note", "") + "|sid=" + c.id);
            return;
        }
        String body;
        if (type.equals("rnote")) body = "type=rnote|sid=" + c.id + "|note=" + f.getOrDefault("note", "");
        else if (type.equals("rimage")) body = "type=rimage|sid=" + c.id + "|url=" + f.getOrDefault("url", "") + "|thmurl=" + f.getOrDefault("thmurl", "");
        else if (type.equals("gps")) body = "type=rgps|sid=" + c.id + "|latitude=" + f.getOrDefault("latitude", "") + "|longitude=" + f.getOrDefault("longitude", "");
        else return;
        noti(c, body);
        noti(p, body);
    }

    private boolean areFriends(String a, String b) {
        return friends.getOrDefault(a, new HashMap<>()).containsKey(b);
    }

    private void friendRequest(Client c, String mkey, String tid) {
        Client t = online.get(tid);
        if (areFriends(c.id, tid)) {
            reply(c, "ERR " + mkey, "FRIEND");
        } else if (t == null) {
            reply(c, "ERR " + mkey, "TIDNOTONLINE");
        } else {
            requests.computeIfAbsent(tid, k -> new HashSet<>()).add(c.id);
            noti(t, "type=operate|note=friendrequest|sid=" + c.id);
            reply(c, "OK " + mkey, scode());
        }
    }

    private void friendResponse(Client c, String mkey, String tid, String allow) {
        Set<String> mine = requests.getOrDefault(c.id, new HashSet<>());
        if (!mine.remove(tid)) {
            reply(c, "ERR " + mkey, "NOTFRIENDREQUEST");
            return;
        }
        if (allow.equals("1")) {
            friends.computeIfAbsent(c.id, k -> new LinkedHashMap<>()).put(tid, b64(tid));
            friends.computeIfAbsent(tid, k -> new LinkedHashMap<>()).put(c.id, b64(c.id));
            deliver(tid, "type=operate|note=friendallow|sid=" + c.id);
            deliver(tid, "type=operate|note=requestalias|sid=" + c.id);
            noti(c, "type=operate|note=requestalias|sid=" + tid);
        } else {
            deliver(tid, "type=operate|note=frienddeny|sid=" + c.id);
        }
        reply(c, "OK " + mkey, scode());
    }

    private void direct(Client c, String mkey, Map<String, String> f) {
        String tid = f.getOrDefault("tid", "");
        String type = f.getOrDefault("type", "");
        if (type.equals("info")) {
            if (areFriends(c.id, tid)) noti(online.get(tid), "type=info|note=" + f.getOrDefault("note", "") + "|sid=" + c.id + "|tid=" + tid);
            return;
        }
        if (!idByUdid.containsValue(tid)) {
            reply(c, "ERR " + mkey, "TIDNOTFOUND");
            return;
        }
        if (!areFriends(c.id, tid)) {
            reply(c, "ERR " + mkey, "NOTFRIEND");
            return;
        }
        String n = "" + (++midx);
        String body = "type=" + type + "|sid=" + c.id + "|tid=" + tid;
        if (type.equals("note")) body += "|note=" + f.getOrDefault("note", "");
        else if (type.equals("image")) body += "|url=" + f.getOrDefault("url", "") + "|thmurl=" + f.getOrDefault("thmurl", "");
        else if (type.equals("gps")) body += "|latitude=" + f.getOrDefault("latitude", "") + "|longitude=" + f.getOrDefault("longitude", "");
        body += "|mkey=" + mkey + "|midx=" + n;
        reply(c, "OK " + mkey, scode(), "midx=" + n);
        Client t = online.get(tid);
        if (t != null) {
            noti(t, body);
            noti(c, "type=operate|sid=" + tid + "|note=readmessage|midx=" + n);
        } else {
            delayed.computeIfAbsent(tid, k -> new ArrayList<>()).add(body);
        }
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
