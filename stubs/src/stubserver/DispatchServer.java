/*
 * Stand-in for the app's dispatch server, which is not to be had: a small working replacement on
 * Java-WebSocket's WebSocketServer (port 9999, TLS with the certificate in stubs/dispatch.p12 for
 * s1 and s2, which the app trusts through -Djavax.net.ssl.trustStore), with the geocoding service
 * that AddressFetcher asks (HTTP, port 9998, addresses from stubs/addresses.txt). It does the real work from what
 * clients send: users, SMS codes (printed on its console, which stands in for the SMS gateway),
 * sessions, incidents, chat, closing and positions. Rescuers come from stubs/rescuers.txt: those
 * within 10 km of an incident set out at once at their own speed; distance, minutes and position
 * follow from the incident's position and the time since it was created.
 * Lines typed on its console go to every connected client (a missing "$$" is added).
 * Start: mvn compile exec:java [-Dexec.args=127.0.0.2]   (the address to bind, 127.0.0.1 by default)
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer extends WebSocketServer {
    public static final int PORT = 9999;
    public static final int GEOCODER_PORT = 9998;
    static final double RESCUER_RADIUS_KM = 10;

    public static class User {
        public String phone, name, email, password, devid, token, code;
        public boolean verified;
        public double lon, lat;
        WebSocket conn;
    }

    public static class Incident {
        public int id;
        public User owner;
        public long created;
        public double lon, lat, myLon, myLat;
        public String address, description, types, injured, incidenttype, is112, closeReason;
        public boolean closed;
        public final List<String[]> chat = new ArrayList<>(); // msgid, from, date, text, type, sender phone
    }

    public final Map<String, User> users = new HashMap<>();        // by phone
    final Map<String, User> sessions = new HashMap<>();            // by session id or device id
    public final Map<Integer, Incident> incidents = new LinkedHashMap<>();
    final List<String[]> rescuers = read("stubs/rescuers.txt");    // id, name, speciality, lon, lat, speed
    final List<String[]> addresses = read("stubs/addresses.txt");  // lon, lat, address
    final PrintStream console;
    final Random random = new Random();
    final CountDownLatch started = new CountDownLatch(1);
    HttpServer geocoder;
    int lastId = 100;

    public DispatchServer(String host, PrintStream console) throws Exception {
        super(new InetSocketAddress(host, PORT));
        this.console = console;
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(Paths.get("stubs/dispatch.p12")), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        setReuseAddr(true);
        // Java-WebSocket can leave a reply queued when a worker's send races the selector's write;
        // the ping every 2 s writes it out.
        setConnectionLostTimeout(2);
    }

    static List<String[]> read(String file) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split(";"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return rows;
    }

    /** Starts the WebSocket server and the geocoder on the same address; returns once both listen. */
    public void startServer() throws Exception {
        geocoder = HttpServer.create(new InetSocketAddress(getAddress().getHostString(), GEOCODER_PORT), 0);
        geocoder.createContext("/geocode", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String text = URLDecoder.decode(query == null ? "" : query.replaceFirst("^q=", ""), "UTF-8").toLowerCase(Locale.ROOT);
            StringBuilder answer = new StringBuilder();
            for (String[] a : addresses)
                if (!text.isEmpty() && a[2].toLowerCase(Locale.ROOT).contains(text))
                    answer.append(a[0]).append(';').append(a[1]).append(';').append(a[2]).append('\n');
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        geocoder.start();
        start();
        started.await();
    }

    public void stopServer() throws Exception {
        stop(1000);
        geocoder.stop(0);
    }

    /** What the console does with a typed line: every connected client gets it. */
    public void push(String line) {
        broadcast(line.endsWith("$$") ? line : line + "$$");
    }

    @Override
    public void onStart() {
        console.println("dispatch server on " + getAddress() + ", geocoder on port " + GEOCODER_PORT);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        console.println("error: " + ex);
    }

    /** A frame may hold several messages, each closed with "$$" (a re-login goes first). */
    @Override
    public synchronized void onMessage(WebSocket conn, String frame) {
        for (String message : frame.split("\\$\\$")) {
            if (message.isEmpty()) continue;
            try {
                handle(conn, message.split(";", -1));
            } catch (RuntimeException e) {
                console.println("malformed message " + message + ": " + e);
            }
        }
    }

    void send(WebSocket conn, String message) {
        if (conn != null && conn.isOpen()) conn.send(message + "$$");
    }

    void handle(WebSocket conn, String[] f) {
        String command = f[0].toLowerCase(Locale.ROOT);
        switch (command) {
            case "msg_login": { // devid;Android;appver;phone;password;token;...
                User u = users.get(f[4]);
                if (u != null && u.verified && u.password.equals(f[5])) {
                    if (!f[6].isEmpty()) u.token = f[6];
                    send(conn, "MSG_LoginResult;" + newSession(u, f[1], conn) + ";Вход выполнен");
                } else {
                    send(conn, "MSG_LoginResult;-1;Неверный телефон или пароль");
                }
                return;
            }
            case "msg_registerstep1": { // devid;Android;phone;name;email;password
                if (!f[3].matches("\\d{10}")) {
                    send(conn, "MSG_RegisterResultStep1;-1;Неверный номер телефона");
                    return;
                }
                User u = users.computeIfAbsent(f[3], phone -> new User());
                u.phone = f[3];
                u.name = f[4];
                u.email = f[5];
                u.password = f[6];
                u.devid = f[1];
                u.code = String.format("%04d", random.nextInt(10000));
                console.println("SMS to " + u.phone + ": code " + u.code);
                send(conn, "MSG_RegisterResultStep1;1;Код отправлен");
                return;
            }
            case "msg_registerstep2": { // devid;phone;code
                User u = users.get(f[2]);
                if (u != null && u.code != null && u.code.equals(f[3])) {
                    u.verified = true;
                    u.code = null;
                    send(conn, "MSG_RegisterResultStep2;" + newSession(u, f[1], conn) + ";Регистрация завершена");
                } else {
                    send(conn, "MSG_RegisterResultStep2;-1;Неверный код");
                }
                return;
            }
            case "msg_updatetoken": { // token, for the user of this connection
                User u = conn.getAttachment();
                if (u != null) u.token = f[1];
                return;
            }
        }

        User u = sessions.get(f[1]);
        if (u == null) {
            console.println("unknown session " + f[1] + " in " + f[0]);
            return;
        }
        u.conn = conn;
        conn.setAttachment(u);
        switch (command) {
            case "msg_incidentsactuallistrequest": {
                StringBuilder list = new StringBuilder("MSG_IncidentsActualList;1;");
                for (Incident inc : incidents.values())
                    if (inc.owner == u && !inc.closed) list.append('[').append(record(inc, u)).append(']');
                send(conn, list.toString());
                return;
            }
            case "msg_incidentcreaterequest": { // session;injured;address;description;lon;lat;types;incidenttype;is112called;mylon;mylat
                Incident inc = new Incident();
                inc.id = ++lastId;
                inc.owner = u;
                inc.created = System.currentTimeMillis();
                inc.injured = f[2];
                inc.address = f[3];
                inc.description = f[4];
                inc.lon = Double.parseDouble(f[5]);
                inc.lat = Double.parseDouble(f[6]);
                inc.types = f[7];
                inc.incidenttype = f[8];
                inc.is112 = f[9];
                inc.myLon = Double.parseDouble(f[10]);
                inc.myLat = Double.parseDouble(f[11]);
                incidents.put(inc.id, inc);
                console.println("incident " + inc.id + " (" + inc.incidenttype + ") from " + u.phone + ": " + inc.types);
                send(conn, "MSG_IncidentCreateResult;" + record(inc, u));
                return;
            }
            case "msg_chattoserver": { // session;incident;text;n
                Incident inc = incidents.get(Integer.parseInt(f[2]));
                if (inc == null) return;
                String[] m = {String.valueOf(++lastId), u.name, time("HH:mm", System.currentTimeMillis()), f[3], "0", u.phone};
                inc.chat.add(m);
                send(conn, "MSG_ChatFromServer;" + inc.id + ";" + chatRecord(m, u));
                if (inc.owner != u) send(inc.owner.conn, "MSG_ChatFromServer;" + inc.id + ";" + chatRecord(m, inc.owner));
                return;
            }
            case "msg_chatloadrequest": { // session;incident
                Incident inc = incidents.get(Integer.parseInt(f[2]));
                if (inc == null) return;
                StringBuilder chat = new StringBuilder("MSG_IncidentChat;" + inc.id + ";");
                for (String[] m : inc.chat) chat.append('[').append(chatRecord(m, u)).append(']');
                send(conn, chat.toString());
                return;
            }
            case "msg_spaslistloadrequest": { // session;incident
                Incident inc = incidents.get(Integer.parseInt(f[2]));
                if (inc == null) return;
                StringBuilder list = new StringBuilder("MSG_IncidentSpasList;" + inc.id + ";");
                for (String[] r : dispatched(inc)) list.append('[').append(String.join(";", r)).append(']');
                send(conn, list.toString());
                return;
            }
            case "msg_incidentcloserequest": { // session;incident;reason;;
                Incident inc = incidents.get(Integer.parseInt(f[2]));
                if (inc == null || inc.owner != u) return;
                inc.closed = true;
                inc.closeReason = f[3];
                console.println("incident " + inc.id + " closed: " + inc.closeReason);
                send(conn, "MSG_IncidentCloseResult;" + inc.id);
                return;
            }
            case "msg_updatepersonlocationrequest": { // session;lon;lat;accuracy;provider
                u.lon = Double.parseDouble(f[2]);
                u.lat = Double.parseDouble(f[3]);
                return;
            }
            default:
                console.println("unknown command " + f[0]);
        }
    }

    String newSession(User u, String devid, WebSocket conn) {
        String session = String.valueOf(++lastId);
        sessions.put(session, u);
        sessions.put(devid, u);
        u.devid = devid;
        u.conn = conn;
        conn.setAttachment(u);
        return session;
    }

    static String time(String format, long millis) {
        return new SimpleDateFormat(format).format(new Date(millis));
    }

    static String chatRecord(String[] m, User viewer) {
        return m[0] + ";" + m[1] + ";" + m[2] + ";" + m[3] + ";" + m[4] + ";" + (m[5].equals(viewer.phone) ? "1" : "0");
    }

    static double distanceKm(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double homeKm(String[] rescuer, Incident inc) {
        return distanceKm(Double.parseDouble(rescuer[3]), Double.parseDouble(rescuer[4]), inc.lon, inc.lat);
    }

    /**
     * The rescuers on their way to an open incident, nearest first (the main person):
     * id;name;speciality;speed;minutesOnTheWay;minutesLeft;isMainPerson;place;startedAt;lon;lat;isOnTheGo
     */
    List<String[]> dispatched(Incident inc) {
        List<String[]> list = new ArrayList<>();
        if (inc.closed) return list;
        double minutesOnTheWay = (System.currentTimeMillis() - inc.created) / 60000.0;
        List<String[]> near = new ArrayList<>();
        for (String[] r : rescuers)
            if (homeKm(r, inc) <= RESCUER_RADIUS_KM) near.add(r);
        near.sort((a, b) -> Double.compare(homeKm(a, inc), homeKm(b, inc)));
        for (String[] r : near) {
            double homeLon = Double.parseDouble(r[3]), homeLat = Double.parseDouble(r[4]), speed = Double.parseDouble(r[5]);
            double minutesTotal = homeKm(r, inc) / speed * 60;
            double part = minutesTotal <= minutesOnTheWay ? 1 : minutesOnTheWay / minutesTotal;
            boolean arrived = part == 1;
            list.add(new String[]{r[0], r[1], r[2], r[5], String.valueOf((int) minutesOnTheWay),
                    String.valueOf((int) Math.ceil(minutesTotal - part * minutesTotal)), list.isEmpty() ? "1" : "0",
                    arrived ? "на месте" : "в пути", time("HH:mm", inc.created),
                    String.valueOf(homeLon + (inc.lon - homeLon) * part), String.valueOf(homeLat + (inc.lat - homeLat) * part),
                    arrived ? "2" : "1"});
        }
        return list;
    }

    /**
     * id;created;lon,lat;address;description;types;status;minutesSinceAccepted;minutesToArrival;speed;
     * distance;is112Called;spas_onthego;risk;isInitiatedByMe. Status 0: no rescuer yet, 1: rescuers on
     * their way, 2: closed. Risk: how many kinds of trouble were chosen, up to 3.
     */
    String record(Incident inc, User viewer) {
        List<String[]> rescuersOnTheWay = dispatched(inc);
        String status = inc.closed ? "2" : rescuersOnTheWay.isEmpty() ? "0" : "1";
        String onTheGo = "0", sinceAccepted = "-1", toArrival = "-1", speed = "-1", distance = "-1";
        if (!rescuersOnTheWay.isEmpty()) {
            String[] main = rescuersOnTheWay.get(0);
            onTheGo = main[11];
            sinceAccepted = main[4];
            toArrival = main[5];
            speed = main[3];
            distance = String.valueOf(distanceKm(Double.parseDouble(main[9]), Double.parseDouble(main[10]), inc.lon, inc.lat));
        }
        return inc.id + ";" + time("dd.MM.yyyy HH:mm", inc.created) + ";" + inc.lon + "," + inc.lat + ";" + inc.address + ";"
                + inc.description + ";" + inc.types + ";" + status + ";" + sinceAccepted + ";" + toArrival + ";" + speed + ";"
                + distance + ";" + inc.is112 + ";" + onTheGo + ";" + Math.min(3, inc.types.split(",").length) + ";"
                + (inc.owner == viewer ? "1" : "0");
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args.length > 0 ? args[0] : "127.0.0.1", System.out);
        server.startServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            if (!line.trim().isEmpty()) server.push(line.trim());
        Thread.sleep(Long.MAX_VALUE); // no console (started in the background): serve on

    }
}
