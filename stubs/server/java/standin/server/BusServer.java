/*
 * Stand-in for the bus operator's server (and for the literal hosts the app calls: the beacon
 * endpoints of iBeaconMonitorService/BeaconMonitorService and the YouBike base
 * https://2384.tainan.gov.tw/IMP/jsp/ of StationWithUbikeInfo). The real server can't be had;
 * this one answers every call the app makes, computing each answer from the made-up data set
 * standin/server/data.json (classpath) and from what earlier calls stored. Plain Java 17:
 * com.sun.net.httpserver plus Gson. The handlers are in Api.java.
 *
 * Paths (the stand-in native library stubs/native/TainanBus.c returns base + these; "(a, b)"
 * are the %s its format strings take, in the callers' order):
 *   GET  /api/AllRoute?lang                       1  route list
 *   GET|POST /api/GoAndBackWithTime?id&lang        2  stops of a route, both directions, with estimates (form id, lang also read)
 *   GET  /api/SetAlert?token&device&routeId&stopId&goBack&start&end&minutes&isOpen&week&action   3  "1" ok / "0"
 *   GET  /api/GetAlert?device&lang                 4  alerts of a device
 *   GET  /api/FavoriteEstimate?routeIds&stopIds&goBacks&lang   5  estimates for stop favourites (comma lists)
 *   GET  /api/PushStatus?device&token&status&lang  6  stores the push setting, answers Success
 *   GET  /api/RouteStop?id&lang                    7  stops of a route per direction
 *   GET  /api/Fare?id&from&to&lang                 8  fare between two stop names
 *   GET  /api/StopRoutes?stopId&lang               9  routes through a stop, with estimates
 *   GET  /api/TripPlan?sLat&sLon&eLat&eLon&lang   10  trip plans (walk, one route or one change)
 *   GET  /api/NearStop?lon&lat&distance&lang      11  stops within distance metres, with estimates
 *   GET  /api/Marquee?Lang&TestModel              12  ticker items
 *   GET  /OMS/jsp/BeaconJson.jsp?IDName&source    13  beacon information (also the beacon service's literal, source=beacon)
 *   GET  /api/FindPlace?kw&lang                   14  places and stops by keyword
 *   GET  /api/Version                             17  {appVerCode, isUpgrade, appVerMsg}
 *   GET  /api/News?Lang&Mode[&Kw]                 18  news
 *   POST /api/VerifyCode (phone, name)            19  sends ("[stand-in SMS]" on stdout) a 6-digit code
 *   POST /api/SettingUser (phone, name, identityCode, deviceId, deviceToken, ...)   20  verifies the phone
 *   POST /api/OrderTaxi (phone, date, time, pathId, goBack, fromStopId, ..., lang)  21  books a reservable route
 *   POST /api/ReserveHistory (phone, lang)        23  {statusCode, message, dataOthers, dataDone}
 *   POST /api/ReserveFavorite (phone, lang)       24  {statusCode, message, data}
 *   POST /api/ReserveFavoriteSetting (phone, reserveId, setType ADD|CANCEL)   25
 *   GET  /api/FareInformation?lang                    fare page (HTML)
 * Formats of the calls no caller in the tree makes yet (chosen here; RealTimeRoute may use them):
 *   GET  /api/TimeTable?id&lang            (routeId, language) -> {PathId, PathName, data:[{GoBack, Dept, Dest, Days, Times:["06:00",..]}]}
 *   GET  /api/TimeTableStatus?id&lang      (routeId, language) 26 -> {id, pathId, isUpdated}
 *   GET  /api/Operations?id&lang           (routeId, language) 39 -> {id, total, data:[{date, info, url}]}
 *   GET  /api/ControlArea?id&goBack&lang   (routeId, goBack, language) 22 -> {id, total, time, data:[{areaName, stations}]}
 *   GET  /api/SmartWaitingBulletin?id&lang (routeId, language) 48 -> {} when none, else {routeId, id, total, data:[text]}
 *   GET|POST /api/SmartWaiting?id&lang     (routeId, language) 27 get / 28 set; params (query or form):
 *        device, action get|set|cancel (default get), stopId, goBack, minutes, token
 *        -> {statusCode, message, data:[{routeId, routeName, stopId, stopName, goBack, minutes, Time, TimeId}]}
 *   GET  /api/BusLocation?id&lang          (routeId, language) 40 -> [{PathId, CarId, GoBack, Lat, Lon, StopId, Seq}]
 *   GET  /api/AttachBusLocation?id&lang    (routeId, language) 402 -> [] (the data set has no sub-routes)
 *   GET|POST /api/Kpi                      counted, answers Success
 * Literal hosts (tests map them to 127.0.0.1):
 *   GET /getBeaconInfo/?bn&id0&px0..&key   (https endpoint-tainan.spot.ms:8080) -> {beaconInfo:{"801-major-minor":{...}}}
 *   GET /IMP/jsp/rwd_api/ajax_ubikesInfo.jsp?stopId|ubikeId&prj   -> {data:[{id, availRentBikes, availReturnBikes, generalBikes, electricBikes, serviceStatus, srcUtime}]}
 *   GET /IMP/jsp/rwd_api/ajax_ubikestation.jsp?id|subid&goback&prj&Lang -> {data:[{stopId, stopName, ubikesInfo:[{id, name, lat, lon, distance}]}]}
 *   (declared in APICommand, no caller) /IMP/jsp/rwd_api/GoAndBackWithTimeV4.jsp?id&Lang = (2); /IMP/jsp/rwd_api/ajax_routeinfo.jsp -> {data:[]};
 *   /IMP/jsp/ReadText.ashx?path=<routeId>[_<goBack>] -> [{StopId, Lat, Lon}]
 * State is static per class loader: under several Robolectric sandboxes, stopAll() before another sandbox starts the same port.
 *
 * Language: lang/Lang cht|en|jp (zh*, ja* accepted); default cht. Time zone Asia/Taipei; the
 * clock can be set for tests (setClock).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Clock;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class BusServer {
    private static final Map<Integer, BusServer> RUNNING = new HashMap<>();
    private final HttpServer http;
    private final int key;

    private BusServer(HttpServer http, int key) {
        this.http = http;
        this.key = key;
        http.createContext("/", BusServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-server"); t.setDaemon(true); return t; }));
        http.start();
    }

    private static InetSocketAddress address(int port) throws IOException {
        String bind = System.getProperty("tainanbus.bind", "");
        return new InetSocketAddress(bind.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(bind), port);
    }

    /** Starts plain HTTP on the port (loopback, or -Dtainanbus.bind); a second call for the same port returns the running one. Port 0 picks a free port. */
    public static synchronized BusServer start(int port) {
        BusServer s = RUNNING.get(port);
        if (s != null) return s;
        try {
            s = new BusServer(HttpServer.create(address(port), 0), port);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: cannot listen on " + port + " (in use? another class loader's BusServer must stopAll() first)", e);
        }
        if (port != 0) RUNNING.put(port, s);
        return s;
    }

    /** Starts HTTPS on the port with the key in a JKS keystore; same handlers and state as start. */
    public static synchronized BusServer startHttps(int port, String keystorePath, String password) {
        BusServer s = RUNNING.get(port);
        if (s != null) return s;
        try (InputStream in = new FileInputStream(keystorePath)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s = new BusServer(https, port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: cannot listen (TLS) on " + port, e);
        }
        if (port != 0) RUNNING.put(port, s);
        return s;
    }

    public synchronized void stop() {
        http.stop(0);
        synchronized (BusServer.class) { RUNNING.remove(key, this); }
    }

    /** The port actually listened on. */
    public int port() { return http.getAddress().getPort(); }

    /** Stops every listener started in this JVM. */
    public static synchronized void stopAll() {
        for (BusServer s : List.copyOf(RUNNING.values())) s.stop();
    }

    // ---- accessors for tests (state is shared by all listeners) ----

    /** The last verification code sent to a phone (api 19), or null. */
    public static String lastCode(String phone) { synchronized (Api.LOCK) { return Api.lastCode.get(phone); } }
    /** Whether a phone passed api 20. */
    public static boolean isVerified(String phone) { synchronized (Api.LOCK) { return Api.users.containsKey(phone); } }
    /** The last push setting of a device (Msg 6): keys token, status, lang; null if none. */
    public static Map<String, String> pushStatus(String device) { synchronized (Api.LOCK) { Map<String, String> m = Api.push.get(device); return m == null ? null : new LinkedHashMap<>(m); } }
    /** The stored arrival alerts of a device (Msg 3), as the GetAlert rows in cht. */
    public static List<Map<String, Object>> alerts(String device) { synchronized (Api.LOCK) { return Api.alertRows(device, "cht"); } }
    /** The bookings of a phone (api 21), as the history rows in cht. */
    public static List<Map<String, Object>> orders(String phone) { synchronized (Api.LOCK) { return Api.orderRows(phone, "cht", null); } }
    /** The favourite bookings of a phone (api 25), as the api 24 rows in cht. */
    public static List<Map<String, Object>> favouriteOrders(String phone) { synchronized (Api.LOCK) { return Api.favRows(phone, "cht"); } }
    /** How many requests reached a path, e.g. "/api/Version". */
    public static int calls(String path) { synchronized (Api.LOCK) { return Api.calls.getOrDefault(path, 0); } }
    /** The decoded parameters (query and form) of the last request to a path, or null. */
    public static Map<String, String> lastParams(String path) { synchronized (Api.LOCK) { Map<String, String> m = Api.lastParams.get(path); return m == null ? null : new LinkedHashMap<>(m); } }
    /** Sets the clock the answers are computed with (zone is taken as Asia/Taipei); null = system clock. */
    public static void setClock(Clock clock) { synchronized (Api.LOCK) { Api.clock = clock == null ? Clock.systemUTC() : clock; } }
    /** Changes the version answer (Msg 17). */
    public static void setAppVersion(int code, boolean upgrade) { synchronized (Api.LOCK) { Api.verCode = code; Api.verUpgrade = upgrade; } }
    /** Forgets everything earlier calls stored and restores version and clock. */
    public static void reset() { synchronized (Api.LOCK) { Api.reset(); } }
    /** Gets r's value while no request is answered: replies to what r sends wait until it returns, as over a phone's network. */
    public static <T> T holdReplies(Supplier<T> r) { synchronized (Api.LOCK) { return r.get(); } }

    // ---- plumbing ----

    private static void handle(HttpExchange ex) throws IOException {
        Api.Reply reply;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            String method = ex.getRequestMethod();
            if ("POST".equalsIgnoreCase(method)) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (ct == null || ct.contains("form")) parse(new String(body, StandardCharsets.UTF_8), p);
            }
            synchronized (Api.LOCK) { reply = Api.dispatch(method, ex.getRequestURI().getPath(), p); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Api.Reply(500, "text/plain", "stand-in error: " + e);
        }
        byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** Decodes a=b&c=d into p. */
    static void parse(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            p.put(dec(k), dec(v));
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /**
     * Runs alone: port from the first argument, else -Dtainanbus.port, else 8089.
     * -Dtainanbus.now=2024-06-20T08:10 starts the clock at that Taipei time (it then runs on).
     */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("tainanbus.port", 8089);
        String at = System.getProperty("tainanbus.now", "");
        if (!at.isEmpty()) setClock(Clock.offset(Clock.systemUTC(),
                java.time.Duration.between(java.time.Instant.now(), java.time.LocalDateTime.parse(at).atZone(Api.TPE).toInstant())));
        BusServer s = start(port);
        System.out.println("[stand-in server] listening on http://" + s.http.getAddress().getAddress().getHostAddress() + ":" + s.port());
        Thread.currentThread().join();
    }
}
