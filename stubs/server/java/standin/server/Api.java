/*
 * Stand-in for the bus operator's server: the handlers behind BusServer (one method per call)
 * and the data model they compute from. The data set (standin/server/data.json) holds stops,
 * routes with timetables and fare rules, places, news, marquee items, beacons and YouBike
 * stations; alerts, push settings, verification codes, users, bookings, favourite bookings and
 * smart-waiting requests are kept in memory. Every answer is computed from those and the clock:
 * estimates from the timetable, nearby stops by distance, fares from the stops between two
 * stops in route order, trip plans from the network. Reply shapes follow the app's handlers.
 * Callers hold LOCK.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

final class Api {
    static final Object LOCK = new Object();
    static final ZoneId TPE = ZoneId.of("Asia/Taipei");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm"), YMD = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    record Reply(int status, String type, String body) {}

    // ---------------- data model (filled by Gson from data.json) ----------------
    static final class Version { int appVerCode; boolean isUpgrade; Map<String, String> appVerMsg; }
    static final class Stop { String id, cht, en, jp, beacon; double lat, lon; String name(String l) { return l.equals("en") ? en : l.equals("jp") ? jp : cht; } }
    static final class Fare { int base, perStop, max; double icDiscount; }
    static final class Driver { String name, phone; }
    static final class Route {
        String id, beacon, carType; int typeid, isReserve, seats, timetableVersion; Map<String, String> name; List<String> stops, cars; List<Driver> drivers;
        JsonElement go, back; Fare fare; List<Integer> days;
        transient Pattern[] pat;
        String name(String l) { return name.getOrDefault(l, name.get("cht")); }
    }
    static final class ControlArea { int id, goBack; String route, from, to, time; List<String> stops; Map<String, String> name; }
    static final class Operation { int id; String route, date, url; Map<String, String> info; }
    static final class Bulletin { String route; Map<String, String> text; }
    static final class Place { String name, EName, JPName; double lat, lon; }
    static final class News { int ID, TOP_ORDER; String CREATE_TIME, url; Map<String, String> TITLE; }
    static final class Marquee { String lang, info, url; boolean test; }
    static final class Info { String title, infoUrl, type; }
    static final class Beacon { String shortId, idname, description, tag1, stopId, name; int major, minor, floor; List<Info> infos; }
    static final class Bike { int id, capacity, bikes, ebikes, status; double lat, lon; Map<String, String> name; }
    static final class Data {
        Version version; double speedKmh, walkMetresPerMinute, walkRadius, transferRadius;
        List<Stop> stops; Map<String, Map<String, String>> types, texts; List<Route> routes; List<ControlArea> controlAreas;
        List<Operation> operations; List<Bulletin> smartWaitingBulletins; List<Place> places; List<News> news;
        List<Marquee> marquee; List<Beacon> beacons; List<Bike> youbike;
    }

    /** One direction of a route: its stops, cumulative minutes from the first stop, departures (minutes of day). */
    static final class Pattern {
        Route r; int dir; List<Stop> stops = new ArrayList<>(); int[] cum; List<Integer> deps = new ArrayList<>();
        int index(String stopId) { for (int i = 0; i < stops.size(); i++) if (stops.get(i).id.equals(stopId)) return i; return -1; }
        int headway() { return deps.size() < 2 ? 60 : Math.max(1, (deps.get(deps.size() - 1) - deps.get(0)) / (deps.size() - 1)); }
    }

    static final Data D;
    static final Map<String, Stop> STOPS = new LinkedHashMap<>();
    static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        try (Reader in = new InputStreamReader(Objects.requireNonNull(Api.class.getResourceAsStream("/standin/server/data.json"),
                "standin/server/data.json not on the class path"), StandardCharsets.UTF_8)) {
            D = GSON.fromJson(in, Data.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (Stop s : D.stops) STOPS.put(s.id, s);
        for (Route r : D.routes) {
            ROUTES.put(r.id, r);
            r.pat = new Pattern[2];
            for (int d = 0; d < 2; d++) {
                Pattern p = r.pat[d] = new Pattern();
                p.r = r; p.dir = d;
                for (String id : r.stops) p.stops.add(Objects.requireNonNull(STOPS.get(id), id));
                if (d == 1) Collections.reverse(p.stops);
                p.cum = new int[p.stops.size()];
                for (int k = 1; k < p.cum.length; k++)
                    p.cum[k] = p.cum[k - 1] + (int) Math.max(1, Math.round(dist(p.stops.get(k - 1), p.stops.get(k)) / 1000 / D.speedKmh * 60));
                JsonElement t = d == 0 ? r.go : r.back;
                if (t.isJsonArray()) t.getAsJsonArray().forEach(e -> p.deps.add(mins(e.getAsString())));
                else for (int m = mins(t.getAsJsonObject().get("first").getAsString()), last = mins(t.getAsJsonObject().get("last").getAsString()),
                             every = t.getAsJsonObject().get("every").getAsInt(); m <= last; m += every) p.deps.add(m);
            }
        }
    }

    // ---------------- stored state ----------------
    static Clock clock = Clock.systemUTC();
    static int verCode;
    static boolean verUpgrade;
    static final Map<String, String> lastCode = new HashMap<>();
    static final Map<String, Object[]> pendingCode = new HashMap<>();          // phone -> {code, name, expiry}
    static final Map<String, Map<String, String>> users = new HashMap<>();     // verified phone -> user
    static final Map<String, Map<String, String>> push = new HashMap<>();      // device -> token, status, lang
    static final Map<String, List<Alert>> alerts = new HashMap<>();           // device -> alerts
    static final List<Order> orders = new ArrayList<>();
    static final Map<String, List<Order>> favourites = new HashMap<>();        // phone -> favourite bookings
    static final List<Wait> waits = new ArrayList<>();                          // smart-waiting requests
    static final Map<String, Integer> calls = new HashMap<>();
    static final Map<String, Map<String, String>> lastParams = new HashMap<>();
    static int nextReserveId = 1001;
    static final Random RND = new SecureRandom();

    static final class Alert { String token, routeId, stopId, goBack, start, end, minutes, isOpen, week; }
    static final class Order {
        int reserveId, seatCount, goBack; String phone, pathId, fromStopId, toStopId, fromNote, toNote, contact, contactPhone;
        LocalDate date; LocalTime time; int trip;
    }
    static final class Wait { String device, token, routeId, stopId; int goBack, minutes; }

    static { reset(); }

    static void reset() {
        clock = Clock.systemUTC();
        verCode = D.version.appVerCode; verUpgrade = D.version.isUpgrade;
        lastCode.clear(); pendingCode.clear(); users.clear(); push.clear(); alerts.clear(); orders.clear(); favourites.clear();
        waits.clear(); calls.clear(); lastParams.clear(); nextReserveId = 1001;
    }

    // ---------------- helpers ----------------
    static ZonedDateTime now() { return ZonedDateTime.now(clock).withZoneSameInstant(TPE); }
    static double nowMins() { LocalTime t = now().toLocalTime(); return t.getHour() * 60 + t.getMinute() + t.getSecond() / 60.0; }
    static int mins(String hm) { String[] a = hm.split(":"); return Integer.parseInt(a[0]) * 60 + Integer.parseInt(a[1]); }
    static String hm(double m) { int x = (int) Math.floor(m + 1e-9); return String.format("%02d:%02d", (x / 60) % 24, x % 60); }
    static double dist(double la1, double lo1, double la2, double lo2) {
        double r = 6371000, p1 = Math.toRadians(la1), p2 = Math.toRadians(la2), dp = p2 - p1, dl = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
    static double dist(Stop a, Stop b) { return dist(a.lat, a.lon, b.lat, b.lon); }
    static String lang(Map<String, String> p) {
        String l = p.getOrDefault("lang", p.getOrDefault("Lang", "cht")).toLowerCase(Locale.ROOT);
        return l.startsWith("en") ? "en" : l.startsWith("jp") || l.startsWith("ja") ? "jp" : "cht";
    }
    static String t(String lang, String key, Object... args) {
        String s = D.texts.get(lang).getOrDefault(key, D.texts.get("cht").get(key));
        return args.length == 0 ? s : String.format(s, args);
    }
    static String tr(Map<String, String> m, String lang) { return m == null ? "" : m.getOrDefault(lang, m.getOrDefault("cht", "")); }
    static String dept(Route r, String l) { return r.pat[0].stops.get(0).name(l); }
    static String dest(Route r, String l) { List<Stop> s = r.pat[0].stops; return s.get(s.size() - 1).name(l); }
    static Map<String, Object> map(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]); return m; }
    static Reply json(Object o) { return new Reply(200, "application/json", GSON.toJson(o)); }
    static Reply text(String s) { return new Reply(200, "text/plain", s); }
    static Reply status(int code, String message) { return json(map("statusCode", code, "message", message)); }
    static int num(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; } }
    static double dbl(String s) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return Double.NaN; } }
    static List<Pattern> patterns() { List<Pattern> l = new ArrayList<>(); for (Route r : D.routes) { l.add(r.pat[0]); l.add(r.pat[1]); } return l; }
    static Pattern pattern(String routeId, String goBack) { Route r = ROUTES.get(routeId); int d = num(goBack, -1); return r == null || d < 0 || d > 1 ? null : r.pat[d]; }

    static boolean runsOn(Route r, LocalDate day) { return r.days == null || r.days.contains(day.getDayOfWeek().getValue()); }
    static boolean controlled(Pattern p, String stopId, LocalDate day) {
        for (ControlArea c : D.controlAreas)
            if (c.route.equals(p.r.id) && c.goBack == p.dir && c.stops.contains(stopId) && active(c, day)) return true;
        return false;
    }
    static boolean active(ControlArea c, LocalDate day) { return !day.isBefore(LocalDate.parse(c.from)) && !day.isAfter(LocalDate.parse(c.to)); }

    /** Estimate at stop k of p: TimeId, Time text, car of the coming trip (or ""), arrival (minutes of day, -1 if none). */
    record Eta(int timeId, String time, String car, double arrival) {}

    static Eta eta(Pattern p, int k, String l) {
        LocalDate day = now().toLocalDate();
        double t = nowMins();
        if (!runsOn(p.r, day)) return new Eta(-2, t(l, "noService"), "", -1);
        if (controlled(p, p.stops.get(k).id, day)) return new Eta(-4, t(l, "control"), "", -1);
        for (int i = 0; i < p.deps.size(); i++) {
            double dep = p.deps.get(i), arr = dep + p.cum[k], m = arr - t;
            if (m < 0) continue;
            String car = dep <= t ? car(p, i) : "";
            if (dep - t > 3) return new Eta(-5, hm(arr), car, arr);
            if (dep > t && k == 0) return new Eta(-3, t(l, "leaving"), car, arr);
            if (m < 1) return new Eta(0, t(l, "arriving"), car, arr);
            if (m < 3) return new Eta(1, t(l, "approaching"), car, arr);
            int mm = (int) Math.round(m);
            return new Eta(mm, String.valueOf(mm), car, arr);
        }
        return new Eta(-1, t(l, "lastGone"), "", -1);
    }

    static String car(Pattern p, int trip) { return p.r.cars.get(trip % p.r.cars.size()); }

    /** Cars of trips under way whose next stop is k. */
    static String carsAt(Pattern p, int k) {
        if (!runsOn(p.r, now().toLocalDate())) return "";
        double t = nowMins();
        List<String> cars = new ArrayList<>();
        for (int i = 0; i < p.deps.size(); i++) {
            double x = t - p.deps.get(i);
            if (x < 0 || x > p.cum[p.cum.length - 1]) continue;
            int next = 0;
            while (p.cum[next] < x) next++;
            if (next == k) cars.add(car(p, i));
        }
        return String.join(",", cars);
    }

    static String descript(Eta e, String l) { return e.arrival() >= 0 && e.timeId() != -4 ? t(l, "estimated", hm(e.arrival())) : e.time(); }

    // ---------------- dispatch ----------------
    static final Map<String, Function<Call, Reply>> HANDLERS = new HashMap<>();
    record Call(String method, Map<String, String> p, String l) { String get(String k) { return p.getOrDefault(k, ""); } }

    static {
        HANDLERS.put("/api/AllRoute", Api::allRoute);
        HANDLERS.put("/api/GoAndBackWithTime", Api::goAndBack);
        HANDLERS.put("/api/SetAlert", Api::setAlert);
        HANDLERS.put("/api/GetAlert", Api::getAlert);
        HANDLERS.put("/api/FavoriteEstimate", Api::favoriteEstimate);
        HANDLERS.put("/api/PushStatus", Api::pushStatus);
        HANDLERS.put("/api/RouteStop", Api::routeStop);
        HANDLERS.put("/api/Fare", Api::fare);
        HANDLERS.put("/api/StopRoutes", Api::stopRoutes);
        HANDLERS.put("/api/TripPlan", Api::tripPlan);
        HANDLERS.put("/api/NearStop", Api::nearStop);
        HANDLERS.put("/api/Marquee", Api::marquee);
        HANDLERS.put("/OMS/jsp/BeaconJson.jsp", Api::beaconInformation);
        HANDLERS.put("/api/FindPlace", Api::findPlace);
        HANDLERS.put("/api/Version", Api::version);
        HANDLERS.put("/api/News", Api::news);
        HANDLERS.put("/api/VerifyCode", Api::verifyCode);
        HANDLERS.put("/api/SettingUser", Api::settingUser);
        HANDLERS.put("/api/OrderTaxi", Api::orderTaxi);
        HANDLERS.put("/api/ReserveHistory", Api::reserveHistory);
        HANDLERS.put("/api/ReserveFavorite", Api::reserveFavorite);
        HANDLERS.put("/api/ReserveFavoriteSetting", Api::reserveFavoriteSetting);
        HANDLERS.put("/api/FareInformation", Api::fareInformation);
        HANDLERS.put("/api/TimeTable", Api::timeTable);
        HANDLERS.put("/api/TimeTableStatus", Api::timeTableStatus);
        HANDLERS.put("/api/Operations", Api::operations);
        HANDLERS.put("/api/ControlArea", Api::controlArea);
        HANDLERS.put("/api/SmartWaitingBulletin", Api::smartWaitingBulletin);
        HANDLERS.put("/api/SmartWaiting", Api::smartWaiting);
        HANDLERS.put("/api/BusLocation", Api::busLocation);
        HANDLERS.put("/api/AttachBusLocation", c -> json(List.of()));
        HANDLERS.put("/api/Kpi", c -> text("Success"));
        HANDLERS.put("/getBeaconInfo/", Api::beaconResolve);
        HANDLERS.put("/getBeaconInfo", Api::beaconResolve);
        HANDLERS.put("/IMP/jsp/rwd_api/ajax_ubikesInfo.jsp", Api::ubikesInfo);
        HANDLERS.put("/IMP/jsp/rwd_api/ajax_ubikestation.jsp", Api::ubikeStation);
        HANDLERS.put("/IMP/jsp/rwd_api/GoAndBackWithTimeV4.jsp", Api::goAndBack);        // declared, no caller: same as (2)
        HANDLERS.put("/IMP/jsp/rwd_api/ajax_routeinfo.jsp", c -> json(map("status", "success", "data", List.of())));  // sub-routes: none in the data
        HANDLERS.put("/IMP/jsp/ReadText.ashx", Api::routePath);
    }

    static Reply dispatch(String method, String path, Map<String, String> p) {
        calls.merge(path, 1, Integer::sum);
        lastParams.put(path, p);
        Function<Call, Reply> h = HANDLERS.get(path);
        return h == null ? new Reply(404, "text/plain", "no such stand-in endpoint: " + path) : h.apply(new Call(method, p, lang(p)));
    }

    // ---------------- (1) route list ----------------
    static Reply allRoute(Call c) {
        List<Object> out = new ArrayList<>();
        for (Route r : D.routes)
            out.add(map("typeid", String.valueOf(r.typeid), "type", tr(D.types.get(String.valueOf(r.typeid)), c.l()), "name", r.name(c.l()),
                    "id", r.id, "Dept", dept(r, c.l()), "Dest", dest(r, c.l()), "Beacon", r.beacon, "isReserve", r.isReserve));
        return json(out);
    }

    // ---------------- (2) stops of a route with estimates ----------------
    static Reply goAndBack(Call c) {
        Route r = ROUTES.get(c.get("id"));
        if (r == null) return json(List.of());
        List<Object> out = new ArrayList<>();
        for (Pattern p : r.pat)
            for (int k = 0; k < p.stops.size(); k++) {
                Stop s = p.stops.get(k);
                Eta e = eta(p, k, c.l());
                out.add(map("PathId", r.id, "PathName", r.name(c.l()), "StopId", s.id, "StopName", s.name(c.l()), "LocationId", String.valueOf(k),
                        "GoBack", String.valueOf(p.dir), "Seq", String.valueOf(k + 1), "Lat", String.valueOf(s.lat), "Lon", String.valueOf(s.lon),
                        "CarId", carsAt(p, k), "CarType", r.carType, "CarDirection", String.valueOf(p.dir), "Time", e.time(), "TimeId", String.valueOf(e.timeId()),
                        "Beacon", s.beacon, "CarSize", r.isReserve == 1 ? "M" : "L", "AllowSeatCount", String.valueOf(freeSeats(p, e))));
            }
        return json(out);
    }

    static int freeSeats(Pattern p, Eta e) {
        if (p.r.isReserve != 1) return 0;
        int trip = -1;
        for (int i = 0; i < p.deps.size(); i++) if (e.arrival() >= 0 && p.deps.get(i) <= e.arrival() && e.arrival() - p.deps.get(i) <= p.cum[p.cum.length - 1]) trip = i;
        return trip < 0 ? p.r.seats : p.r.seats - booked(p, now().toLocalDate(), trip);
    }

    static int booked(Pattern p, LocalDate day, int trip) {
        return orders.stream().filter(o -> o.pathId.equals(p.r.id) && o.goBack == p.dir && o.date.equals(day) && o.trip == trip).mapToInt(o -> o.seatCount).sum();
    }

    // ---------------- (3)/(4) arrival alerts ----------------
    static Reply setAlert(Call c) {
        String device = c.get("device"), action = c.get("action");
        Pattern p = pattern(c.get("routeId"), c.get("goBack"));
        if (device.isEmpty() || p == null || p.index(c.get("stopId")) < 0) return text("0");
        List<Alert> list = alerts.computeIfAbsent(device, k -> new ArrayList<>());
        Alert a = list.stream().filter(x -> x.routeId.equals(p.r.id) && x.stopId.equals(c.get("stopId")) && x.goBack.equals(String.valueOf(p.dir))).findFirst().orElse(null);
        if (action.equals("3")) return text(a != null && list.remove(a) ? "1" : "0");
        if (!c.get("start").matches("\\d{2}:\\d{2}") || !c.get("end").matches("\\d{2}:\\d{2}") || num(c.get("minutes"), -1) < 0) return text("0");
        if (a == null) list.add(a = new Alert());
        a.token = c.get("token"); a.routeId = p.r.id; a.stopId = c.get("stopId"); a.goBack = String.valueOf(p.dir);
        a.start = c.get("start"); a.end = c.get("end"); a.minutes = String.valueOf(num(c.get("minutes"), 0));
        a.isOpen = c.get("isOpen").equals("0") ? "0" : "1"; a.week = c.get("week");
        return text("1");
    }

    static Reply getAlert(Call c) { return json(alertRows(c.get("device"), c.l())); }

    static List<Map<String, Object>> alertRows(String device, String l) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Alert a : alerts.getOrDefault(device, List.of())) {
            Route r = ROUTES.get(a.routeId);
            out.add(map("PathId", r.id, "PathName", r.name(l), "StopId", a.stopId, "StopName", STOPS.get(a.stopId).name(l), "GoBack", a.goBack,
                    "Stime", a.start, "Etime", a.end, "Btime", a.minutes, "isOpen", a.isOpen, "Days", a.week, "Dept", dept(r, l), "Dest", dest(r, l)));
        }
        return out;
    }

    // ---------------- (5) favourites' estimates ----------------
    static Reply favoriteEstimate(Call c) {
        String[] rs = c.get("routeIds").split(","), ss = c.get("stopIds").split(","), gs = c.get("goBacks").split(",");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < Math.min(rs.length, Math.min(ss.length, gs.length)); i++) {
            Pattern p = pattern(rs[i].trim(), gs[i].trim());
            int k = p == null ? -1 : p.index(ss[i].trim());
            if (k < 0) continue;
            Eta e = eta(p, k, c.l());
            out.add(map("PathId", p.r.id, "StopName", p.stops.get(k).name(c.l()), "StopId", p.stops.get(k).id, "GoBack", String.valueOf(p.dir),
                    "Car", e.car(), "Time", e.time(), "TimeId", e.timeId(), "PathName", p.r.name(c.l()), "Dept", dept(p.r, c.l()), "Dest", dest(p.r, c.l())));
        }
        return json(out);
    }

    // ---------------- (6) push status ----------------
    static Reply pushStatus(Call c) {
        if (c.get("device").isEmpty()) return text("err01");
        push.put(c.get("device"), new LinkedHashMap<>(Map.of("token", c.get("token"), "status", c.get("status"), "lang", c.l())));
        return text("Success");
    }

    // ---------------- (7) stops of a route ----------------
    static Reply routeStop(Call c) {
        Route r = ROUTES.get(c.get("id"));
        if (r == null) return json(List.of());
        List<Object> out = new ArrayList<>();
        for (Pattern p : r.pat)
            out.add(map("GoBack", String.valueOf(p.dir), "stop", p.stops.stream().map(s -> map("stopid", s.id, "stopname", s.name(c.l()))).collect(Collectors.toList())));
        return json(out);
    }

    // ---------------- (8) fare ----------------
    static Reply fare(Call c) {
        Route r = ROUTES.get(c.get("id"));
        if (r == null) return json(map("Status", "0", "Message", t(c.l(), "noRoute")));
        for (Pattern p : r.pat) {
            int i = -1, j = -1;
            for (int k = 0; k < p.stops.size(); k++) {
                if (p.stops.get(k).name(c.l()).equals(c.get("from"))) i = k;
                if (p.stops.get(k).name(c.l()).equals(c.get("to"))) j = k;
            }
            if (i >= 0 && j > i) {
                int cash = Math.min(r.fare.max, r.fare.base + r.fare.perStop * (j - i - 1));
                int ic = (int) Math.round(cash * (1 - r.fare.icDiscount));
                return json(map("fareCash", cash, "fareCashHalf", (cash + 1) / 2, "fareIc", ic, "fareIcHalf", (ic + 1) / 2, "stops", j - i));
            }
        }
        return json(map("Status", "0", "Message", t(c.l(), "noStop")));
    }

    // ---------------- (9) routes through a stop ----------------
    static Reply stopRoutes(Call c) {
        List<Object> out = new ArrayList<>();
        for (Pattern p : patterns()) {
            int k = p.index(c.get("stopId"));
            if (k < 0) continue;
            Eta e = eta(p, k, c.l());
            Stop s = p.stops.get(k);
            out.add(map("PathId", p.r.id, "PathName", p.r.name(c.l()), "StopId", s.id, "StopName", s.name(c.l()), "LocationId", String.valueOf(k),
                    "GoBack", String.valueOf(p.dir), "Dept", dept(p.r, c.l()), "Dest", dest(p.r, c.l()), "CarType", p.r.carType,
                    "Descript", descript(e, c.l()), "CarId", e.car(), "Time", e.time(), "TimeId", String.valueOf(e.timeId())));
        }
        return json(out);
    }

    // ---------------- (11) nearby stops ----------------
    static Reply nearStop(Call c) {
        double lon = dbl(c.get("lon")), lat = dbl(c.get("lat")), radius = dbl(c.get("distance"));
        if (Double.isNaN(lon) || Double.isNaN(lat)) return json(List.of());
        if (Double.isNaN(radius)) radius = 500;
        List<Object> out = new ArrayList<>();
        for (Stop s : byDistance(lat, lon)) {
            double d = dist(lat, lon, s.lat, s.lon);
            if (d > radius) break;
            List<Object> paths = new ArrayList<>();
            for (Pattern p : patterns()) {
                int k = p.index(s.id);
                if (k < 0) continue;
                Eta e = eta(p, k, c.l());
                paths.add(map("PathId", p.r.id, "PathName", p.r.name(c.l()), "GoBack", String.valueOf(p.dir), "Dept", dept(p.r, c.l()), "Dest", dest(p.r, c.l()),
                        "Lat", String.valueOf(s.lat), "Lon", String.valueOf(s.lon), "Time", e.time(), "TimeId", String.valueOf(e.timeId()), "CarId", e.car(),
                        "PathType", String.valueOf(p.r.typeid)));
            }
            if (!paths.isEmpty()) out.add(map("StopId", s.id, "StopName", s.name(c.l()), "Distance", String.valueOf(Math.round(d)), "Path", paths));
        }
        return json(out);
    }

    static List<Stop> byDistance(double lat, double lon) {
        List<Stop> l = new ArrayList<>(D.stops);
        l.sort(Comparator.comparingDouble(s -> dist(lat, lon, s.lat, s.lon)));
        return l;
    }

    // ---------------- (10) trip plan ----------------
    record Leg(Pattern p, int from, int to, double walk, String a, String b) {}   // p == null: walk of `walk` metres from a to b
    record Plan(double minutes, List<Leg> legs) {}

    static Reply tripPlan(Call c) {
        double sLat = dbl(c.get("sLat")), sLon = dbl(c.get("sLon")), eLat = dbl(c.get("eLat")), eLon = dbl(c.get("eLon"));
        if (Double.isNaN(sLat + sLon + eLat + eLon)) return json(List.of());
        String l = c.l();
        double t0 = nowMins(), speed = D.walkMetresPerMinute;
        List<Stop> sc = near(sLat, sLon), ec = near(eLat, eLon);
        List<Plan> plans = new ArrayList<>();
        double direct = dist(sLat, sLon, eLat, eLon);
        if (direct <= 2 * D.walkRadius) plans.add(new Plan(direct / speed, List.of(new Leg(null, 0, 0, direct, "{start}", "{end}"))));
        LocalDate day = now().toLocalDate();
        // pass 0: one route; pass 1: one change, only where no single route rides between them
        for (int pass = 0; pass < 2 && (pass == 0 || plans.stream().noneMatch(pl -> pl.legs().size() > 1)); pass++)
        for (Pattern p1 : patterns()) {
            if (!runsOn(p1.r, day)) continue;
            for (Stop s : sc) {
                int i = p1.index(s.id);
                if (i < 0) continue;
                double w1 = dist(sLat, sLon, s.lat, s.lon), board = nextArrival(p1, i, t0 + w1 / speed);
                if (board < 0) continue;
                for (int x = i + 1; x < p1.stops.size(); x++) {
                    Stop xs = p1.stops.get(x);
                    double at = board + p1.cum[x] - p1.cum[i];
                    for (Stop e : ec) if (pass == 0 && e == xs) {
                        double w2 = dist(e.lat, e.lon, eLat, eLon);
                        plans.add(new Plan(at + w2 / speed - t0, List.of(new Leg(null, 0, 0, w1, "{start}", s.name(l)), new Leg(p1, i, x, 0, null, null),
                                new Leg(null, 0, 0, w2, e.name(l), "{end}"))));
                    }
                    for (Pattern p2 : patterns()) {
                        if (pass == 0 || p2.r == p1.r || !runsOn(p2.r, day)) continue;
                        for (int y = 0; y < p2.stops.size() - 1; y++) {
                            Stop ys = p2.stops.get(y);
                            double tw = dist(xs, ys);
                            if (tw > D.transferRadius) continue;
                            double board2 = nextArrival(p2, y, at + tw / speed);
                            if (board2 < 0) continue;
                            for (Stop e : ec) {
                                int j = p2.index(e.id);
                                if (j <= y) continue;
                                double w2 = dist(e.lat, e.lon, eLat, eLon);
                                plans.add(new Plan(board2 + p2.cum[j] - p2.cum[y] + w2 / speed - t0, List.of(new Leg(null, 0, 0, w1, "{start}", s.name(l)),
                                        new Leg(p1, i, x, 0, null, null), new Leg(null, 0, 0, tw, xs.name(l), ys.name(l)), new Leg(p2, y, j, 0, null, null),
                                        new Leg(null, 0, 0, w2, e.name(l), "{end}"))));
                            }
                        }
                    }
                }
            }
        }
        plans.sort(Comparator.comparingDouble(Plan::minutes));
        Set<String> seen = new HashSet<>();
        List<Object> out = new ArrayList<>();
        String start = nearestName(sLat, sLon, l), end = nearestName(eLat, eLon, l);
        for (Plan pl : plans) {
            String sig = pl.legs().stream().map(g -> g.p() == null ? "w" : g.p().r.id + g.p().dir).collect(Collectors.joining("-"));
            if (!seen.add(sig) || out.size() >= 3) continue;
            out.add(planJson(pl, start, end, l));
        }
        return json(out);
    }

    static List<Stop> near(double lat, double lon) {
        List<Stop> l = byDistance(lat, lon), in = new ArrayList<>();
        for (Stop s : l) if (dist(lat, lon, s.lat, s.lon) <= D.walkRadius && in.size() < 4) in.add(s);
        return in.isEmpty() ? l.subList(0, Math.min(2, l.size())) : in;
    }

    /** Arrival (minutes of day) at stop k of the first trip reaching it at or after t; -1 if none today. */
    static double nextArrival(Pattern p, int k, double t) {
        for (int dep : p.deps) if (dep + p.cum[k] >= t) return dep + p.cum[k];
        return -1;
    }

    static String nearestName(double lat, double lon, String l) {
        Place best = null;
        for (Place p : D.places) if (best == null || dist(lat, lon, p.lat, p.lon) < dist(lat, lon, best.lat, best.lon)) best = p;
        Stop s = byDistance(lat, lon).get(0);
        if (best == null || dist(lat, lon, s.lat, s.lon) < dist(lat, lon, best.lat, best.lon)) return s.name(l);
        return l.equals("en") ? best.EName : l.equals("jp") ? best.JPName : best.name;
    }

    static Map<String, Object> planJson(Plan pl, String start, String end, String l) {
        List<List<String>> legs = new ArrayList<>();
        List<String> types = new ArrayList<>();
        int stopLegs = 0;
        for (Leg g : pl.legs()) if (g.p() != null) stopLegs += g.to() - g.from() + 1;
        boolean all = pl.legs().size() + stopLegs <= 20;
        for (Leg g : pl.legs()) {
            if (g.p() == null) {
                if (g.walk() < 10 && !(g.a().startsWith("{") && g.b().startsWith("{"))) continue;
                legs.add(List.of(t(l, "walkLeg", Math.round(g.walk()), Math.max(1, Math.round(g.walk() / D.walkMetresPerMinute)), g.a(), g.b())));
                types.add("walk");
            } else {
                Pattern p = g.p();
                List<Stop> st = p.stops;
                legs.add(List.of(t(l, "busLeg", p.r.name(l), st.get(st.size() - 1).name(l)),
                        t(l, "busLeg2", st.get(g.from()).name(l), st.get(g.to()).name(l), g.to() - g.from())));
                types.add("bus");
                for (int k = g.from(); k <= g.to(); k++)
                    if (all || k == g.from() || k == g.to()) legs.add(List.of(st.get(k).name(l)));
            }
        }
        return map("Start", start, "End", end, "Time", String.valueOf(Math.max(1, Math.round(pl.minutes()))), "TransType", types, "Plan", legs);
    }

    // ---------------- (12) marquee, (17) version, (18) news ----------------
    static Reply marquee(Call c) {
        boolean test = c.get("TestModel").equalsIgnoreCase("true");
        return json(D.marquee.stream().filter(m -> m.lang.equals(c.l()) && (test || !m.test)).limit(5).map(m -> map("info", m.info, "url", m.url)).collect(Collectors.toList()));
    }

    static Reply version(Call c) {
        return json(map("appVerCode", verCode, "isUpgrade", String.valueOf(verUpgrade), "appVerMsg", tr(D.version.appVerMsg, c.l())));
    }

    static Reply news(Call c) {
        String kw = c.get("Kw").trim().toLowerCase(Locale.ROOT);
        return json(D.news.stream().filter(n -> tr(n.TITLE, c.l()).toLowerCase(Locale.ROOT).contains(kw))
                .sorted(Comparator.comparingInt((News n) -> n.TOP_ORDER == 0 ? Integer.MAX_VALUE : n.TOP_ORDER).thenComparing((News n) -> n.CREATE_TIME, Comparator.reverseOrder()))
                .map(n -> map("ID", String.valueOf(n.ID), "TITLE", tr(n.TITLE, c.l()), "url", n.url, "CREATE_TIME", n.CREATE_TIME, "TOP_ORDER", String.valueOf(n.TOP_ORDER)))
                .collect(Collectors.toList()));
    }

    // ---------------- (13) beacon information, beacon resolve (S1) ----------------
    static Beacon beacon(String idname) { return D.beacons.stream().filter(b -> b.idname.equals(idname)).findFirst().orElse(null); }

    static Reply beaconInformation(Call c) {
        Beacon b = beacon(c.get("IDName"));
        if (b == null) return json(map("name", "", "resultCode", "1", "reason", t("cht", "noBeacon"), "data", List.of()));
        return json(map("name", b.name, "resultCode", "0", "data", b.infos.stream().map(i -> map("title", i.title, "infoUrl", i.infoUrl, "type", i.type)).collect(Collectors.toList())));
    }

    static Reply beaconResolve(Call c) {
        Map<String, Object> info = new LinkedHashMap<>();
        for (int i = 0, n = num(c.get("bn"), 0); i < n; i++) {
            String id = c.get("id" + i);
            if (id.startsWith("995")) id = id.substring(3);
            for (Beacon b : D.beacons)
                if ((b.shortId + "-" + b.major + "-" + b.minor).equals(id)) {
                    Stop s = STOPS.get(b.stopId);
                    if (s == null) s = D.routes.stream().filter(r -> r.beacon.equals(b.idname)).map(r -> r.pat[0].stops.get(0)).findFirst().orElse(D.stops.get(0));
                    info.put(id, map("beaconIdentityName", b.idname, "description", b.description, "tag1", b.tag1, "loc", map("coordinates", List.of(s.lon, s.lat)),
                            "floorIndex", b.floor, "userCustomField", map("stopId", b.stopId, "px", num(c.get("px" + i), 0))));
                }
        }
        return json(map("beaconInfo", info));
    }

    // ---------------- (14) place search: the keyword in the asked language's names ----------------
    static Reply findPlace(Call c) {
        String kw = c.get("kw").trim().toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) return json(List.of());
        List<Object> out = new ArrayList<>();
        for (Place p : D.places)
            if ((c.l().equals("en") ? p.EName : c.l().equals("jp") ? p.JPName : p.name).toLowerCase(Locale.ROOT).contains(kw))
                out.add(map("name", p.name, "JPName", p.JPName, "EName", p.EName, "lat", String.valueOf(p.lat), "lon", String.valueOf(p.lon), "type", "place"));
        for (Stop s : D.stops)
            if (s.name(c.l()).toLowerCase(Locale.ROOT).contains(kw))
                out.add(map("name", s.cht, "JPName", s.jp, "EName", s.en, "lat", String.valueOf(s.lat), "lon", String.valueOf(s.lon), "type", "stop", "id", s.id));
        return json(out);
    }

    // ---------------- (19)/(20) phone verification ----------------
    static Reply verifyCode(Call c) {
        String phone = c.get("phone").trim(), name = c.get("name").trim();
        if (!phone.matches("^09\\d{8}$")) return status(0, t("cht", "badPhone"));
        if (!name.matches("^[a-zA-Z0-9\\u4e00-\\u9fa5]{1,20}$")) return status(0, t("cht", "badName"));
        String code = String.format("%06d", RND.nextInt(1_000_000));
        lastCode.put(phone, code);
        pendingCode.put(phone, new Object[]{code, name, now().plusMinutes(10)});
        System.out.println("[stand-in SMS] code for " + phone + ": " + code);
        return status(1, t("cht", "codeSent", phone));
    }

    static Reply settingUser(Call c) {
        String phone = c.get("phone").trim();
        Object[] pending = pendingCode.get(phone);
        if (!phone.matches("^09\\d{8}$")) return status(0, t("cht", "badPhone"));
        if (pending == null || !pending[0].equals(c.get("identityCode").trim()) || !pending[1].equals(c.get("name").trim())
                || now().isAfter((ZonedDateTime) pending[2])) return status(0, t("cht", "badCode"));
        pendingCode.remove(phone);
        Map<String, String> u = new LinkedHashMap<>();
        for (String k : List.of("phone", "name", "phoneType", "appVerCode", "deviceId", "deviceToken")) u.put(k, c.get(k));
        users.put(phone, u);
        return status(1, t("cht", "verified"));
    }

    // ---------------- (21) booking, (23) history, (24)/(25) favourite bookings ----------------
    static Reply orderTaxi(Call c) {
        String l = c.l(), phone = c.get("phone");
        if (!users.containsKey(phone)) return status(0, t(l, "notVerified"));
        Pattern p = pattern(c.get("pathId"), c.get("goBack"));
        if (p == null) return status(0, t(l, "orderBad"));
        if (p.r.isReserve != 1) return status(0, t(l, "orderRoute"));
        int i = p.index(c.get("fromStopId")), j = p.index(c.get("toStopId")), seats = num(c.get("seatCount"), 0);
        if (i < 0 || j <= i) return status(0, t(l, "orderStops"));
        LocalDate date; LocalTime time;
        try {
            date = LocalDate.parse(c.get("date"), YMD);
            time = LocalTime.of(num(c.get("time").substring(0, 2), -1), num(c.get("time").substring(2, 4), -1));
        } catch (Exception e) {
            return status(0, t(l, "orderBad"));
        }
        if (seats < 1 || c.get("contact").isBlank() || !c.get("contactNumber").matches("^09\\d{8}$")) return status(0, t(l, "orderBad"));
        if (LocalDateTime.of(date, time).isBefore(now().toLocalDateTime())) return status(0, t(l, "orderPast"));
        int want = time.getHour() * 60 + time.getMinute(), trip = -1;
        for (int k = 0; k < p.deps.size() && trip < 0; k++) if (p.deps.get(k) + p.cum[i] >= want) trip = k;
        if (trip < 0 || !runsOn(p.r, date)) return status(0, t(l, "orderTrip"));
        int free = p.r.seats - booked(p, date, trip);
        if (seats > free) return status(0, t(l, "orderSeats", free));
        Order o = new Order();
        o.reserveId = nextReserveId++; o.phone = phone; o.pathId = p.r.id; o.goBack = p.dir; o.fromStopId = p.stops.get(i).id; o.toStopId = p.stops.get(j).id;
        o.fromNote = c.get("fromStopNote"); o.toNote = c.get("toStopNote"); o.seatCount = seats; o.contact = c.get("contact"); o.contactPhone = c.get("contactNumber");
        o.date = date; o.time = time; o.trip = trip;
        orders.add(o);
        return status(1, t(l, "orderOk", o.reserveId));
    }

    static Map<String, Object> orderRow(Order o, String l) {
        Route r = ROUTES.get(o.pathId);
        return map("reserveId", String.valueOf(o.reserveId), "pathId", o.pathId, "seatCount", o.seatCount, "goBack", String.valueOf(o.goBack),
                "pathInfo", r.name(l) + " " + t(l, o.goBack == 0 ? "go" : "back"), "fromStopId", o.fromStopId, "fromStopName", STOPS.get(o.fromStopId).name(l),
                "fromStopNote", o.fromNote, "toStopId", o.toStopId, "toStopName", STOPS.get(o.toStopId).name(l), "toStopNote", o.toNote,
                "contact", o.contact, "contactPhone", o.contactPhone);
    }

    /** History rows of a phone; done = null for all, else only finished (true) or not (false) ones. */
    static List<Map<String, Object>> orderRows(String phone, String l, Boolean done) {
        LocalDateTime now = now().toLocalDateTime();
        List<Map<String, Object>> out = new ArrayList<>();
        orders.stream().filter(o -> o.phone.equals(phone)).sorted(Comparator.comparing((Order o) -> LocalDateTime.of(o.date, o.time))).forEach(o -> {
            Pattern p = ROUTES.get(o.pathId).pat[o.goBack];
            LocalDateTime pickup = LocalDateTime.of(o.date, LocalTime.MIN).plusMinutes(p.deps.get(o.trip) + p.cum[p.index(o.fromStopId)]);
            LocalDateTime arrive = pickup.plusMinutes(p.cum[p.index(o.toStopId)] - p.cum[p.index(o.fromStopId)]);
            boolean finished = now.isAfter(arrive), assigned = !now.isBefore(pickup.minusMinutes(30));
            if (done != null && done != finished) return;
            Driver d = p.r.drivers == null || p.r.drivers.isEmpty() ? null : p.r.drivers.get(o.trip % p.r.drivers.size());
            Map<String, Object> m = orderRow(o, l);
            m.put("dateTime", o.date.format(YMD) + " " + o.time.format(HM));
            m.put("dutyStatus", t(l, finished ? "dutyDone" : assigned ? "dutyAssigned" : "dutyWaiting"));
            m.put("carNum", assigned ? car(p, o.trip) : null);
            m.put("driverName", assigned && d != null ? d.name : null);
            m.put("driverPhoneNo", assigned && d != null ? d.phone : null);
            out.add(m);
        });
        return out;
    }

    static Reply reserveHistory(Call c) {
        if (!users.containsKey(c.get("phone"))) return status(0, t(c.l(), "notVerified"));
        Map<String, Object> m = map("statusCode", 1, "message", t(c.l(), "ok"));
        m.put("dataOthers", orderRows(c.get("phone"), c.l(), false));
        m.put("dataDone", orderRows(c.get("phone"), c.l(), true));
        return json(m);
    }

    static List<Map<String, Object>> favRows(String phone, String l) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Order o : favourites.getOrDefault(phone, List.of())) {
            Map<String, Object> m = orderRow(o, l);
            m.put("reserveTime", String.format("%02d%02d", o.time.getHour(), o.time.getMinute()));
            out.add(m);
        }
        return out;
    }

    static Reply reserveFavorite(Call c) {
        if (!users.containsKey(c.get("phone"))) return status(0, t(c.l(), "notVerified"));
        Map<String, Object> m = map("statusCode", 1, "message", t(c.l(), "ok"));
        m.put("data", favRows(c.get("phone"), c.l()));
        return json(m);
    }

    static Reply reserveFavoriteSetting(Call c) {
        String phone = c.get("phone"), id = c.get("reserveId"), l = c.l();
        if (!users.containsKey(phone)) return status(0, t(l, "notVerified"));
        List<Order> favs = favourites.computeIfAbsent(phone, k -> new ArrayList<>());
        Order fav = favs.stream().filter(o -> String.valueOf(o.reserveId).equals(id)).findFirst().orElse(null);
        if (c.get("setType").equalsIgnoreCase("CANCEL")) return fav != null && favs.remove(fav) ? status(1, t(l, "favRemoved")) : status(0, t(l, "noOrder"));
        if (!c.get("setType").equalsIgnoreCase("ADD")) return status(0, t(l, "orderBad"));
        if (fav != null) return status(0, t(l, "favExists"));
        Order o = orders.stream().filter(x -> x.phone.equals(phone) && String.valueOf(x.reserveId).equals(id)).findFirst().orElse(null);
        if (o == null) return status(0, t(l, "noOrder"));
        favs.add(o);
        return status(1, t(l, "favAdded"));
    }

    // ---------------- fare page, timetable, notices, control areas, smart waiting, bus positions ----------------
    static Reply fareInformation(Call c) {
        String l = c.l();
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(t(l, "fareTitle")).append("</title></head><body><h1>")
                .append(t(l, "fareTitle")).append("</h1><table border=\"1\">");
        for (Route r : D.routes)
            h.append("<tr><td>").append(r.name(l)).append("</td><td>").append(dept(r, l)).append(" - ").append(dest(r, l)).append("</td><td>")
                    .append(t(l, "fareRule", r.fare.base, r.fare.perStop, r.fare.max, Math.round((1 - r.fare.icDiscount) * 100) + "%")).append("</td></tr>");
        return new Reply(200, "text/html", h.append("</table></body></html>").toString());
    }

    static Reply timeTable(Call c) {
        Route r = ROUTES.get(c.get("id"));
        if (r == null) return json(map("PathId", c.get("id"), "PathName", "", "data", List.of()));
        List<Object> data = new ArrayList<>();
        for (Pattern p : r.pat)
            data.add(map("GoBack", String.valueOf(p.dir), "Dept", p.stops.get(0).name(c.l()), "Dest", p.stops.get(p.stops.size() - 1).name(c.l()),
                    "Days", r.days == null ? List.of(1, 2, 3, 4, 5, 6, 7) : r.days, "Times", p.deps.stream().map(Api::hm).collect(Collectors.toList())));
        return json(map("PathId", r.id, "PathName", r.name(c.l()), "data", data));
    }

    static Reply timeTableStatus(Call c) {
        Route r = ROUTES.get(c.get("id"));
        return json(map("id", r == null ? 0 : r.timetableVersion, "pathId", c.get("id"), "isUpdated", r != null && r.timetableVersion > 1));
    }

    static Reply operations(Call c) {
        List<Operation> ops = D.operations.stream().filter(o -> o.route.isEmpty() || o.route.equals(c.get("id"))).collect(Collectors.toList());
        return json(map("id", ops.stream().mapToInt(o -> o.id).max().orElse(0), "total", ops.size(),
                "data", ops.stream().map(o -> map("date", o.date, "info", tr(o.info, c.l()), "url", o.url)).collect(Collectors.toList())));
    }

    static Reply controlArea(Call c) {
        LocalDate day = now().toLocalDate();
        List<ControlArea> cs = D.controlAreas.stream().filter(a -> a.route.equals(c.get("id")) && String.valueOf(a.goBack).equals(c.get("goBack")) && active(a, day))
                .collect(Collectors.toList());
        return json(map("id", cs.stream().mapToInt(a -> a.id).max().orElse(0), "total", cs.size(),
                "time", cs.stream().map(a -> a.time).max(Comparator.naturalOrder()).orElse(""),
                "data", cs.stream().map(a -> map("areaName", tr(a.name, c.l()), "stations",
                        a.stops.stream().map(s -> STOPS.get(s).name(c.l())).collect(Collectors.joining("、")))).collect(Collectors.toList())));
    }

    static Reply smartWaitingBulletin(Call c) {
        String id = c.get("id");
        List<String> lines = new ArrayList<>();
        for (Bulletin b : D.smartWaitingBulletins) if (b.route.equals(id)) lines.add(tr(b.text, c.l()));
        Map<String, Long> count = waits.stream().filter(w -> w.routeId.equals(id)).collect(Collectors.groupingBy(w -> w.stopId, TreeMap::new, Collectors.counting()));
        count.forEach((s, n) -> lines.add(t(c.l(), "waitingCount", STOPS.get(s).name(c.l()), n)));
        if (lines.isEmpty()) return json(Map.of());
        return json(map("routeId", id, "id", Math.abs(lines.hashCode()), "total", lines.size(), "data", lines));
    }

    static Reply smartWaiting(Call c) {
        String l = c.l(), id = c.get("id"), device = c.get("device"), action = c.get("action").isEmpty() ? "get" : c.get("action").toLowerCase(Locale.ROOT);
        if (ROUTES.get(id) == null) return status(0, t(l, "noRoute"));
        if (action.equals("set") || action.equals("cancel")) {
            Pattern p = pattern(id, c.get("goBack"));
            if (device.isEmpty() || p == null || p.index(c.get("stopId")) < 0) return status(0, t(l, "noStop"));
            boolean had = waits.removeIf(w -> w.device.equals(device) && w.routeId.equals(id) && w.stopId.equals(c.get("stopId")) && w.goBack == p.dir);
            if (action.equals("cancel")) return had ? status(1, t(l, "ok")) : status(0, t(l, "noOrder"));
            Wait w = new Wait();
            w.device = device; w.token = c.get("token"); w.routeId = id; w.stopId = c.get("stopId"); w.goBack = p.dir; w.minutes = Math.max(1, num(c.get("minutes"), 5));
            waits.add(w);
        }
        List<Object> data = new ArrayList<>();
        for (Wait w : waits) {
            if (!w.routeId.equals(id) || !(device.isEmpty() || w.device.equals(device))) continue;
            Pattern p = ROUTES.get(id).pat[w.goBack];
            Eta e = eta(p, p.index(w.stopId), l);
            data.add(map("routeId", id, "routeName", p.r.name(l), "stopId", w.stopId, "stopName", STOPS.get(w.stopId).name(l), "goBack", String.valueOf(w.goBack),
                    "minutes", String.valueOf(w.minutes), "Time", e.time(), "TimeId", String.valueOf(e.timeId())));
        }
        Map<String, Object> m = map("statusCode", 1, "message", t(l, "ok"));
        m.put("data", data);
        return json(m);
    }

    static Reply busLocation(Call c) {
        Route r = ROUTES.get(c.get("id"));
        List<Object> out = new ArrayList<>();
        if (r == null || !runsOn(r, now().toLocalDate())) return json(out);
        double t = nowMins();
        for (Pattern p : r.pat)
            for (int i = 0; i < p.deps.size(); i++) {
                double x = t - p.deps.get(i);
                if (x < 0 || x > p.cum[p.cum.length - 1]) continue;
                int k = 0;
                while (p.cum[k] < x) k++;
                Stop b = p.stops.get(k), a = p.stops.get(Math.max(0, k - 1));
                double f = k == 0 ? 1 : (x - p.cum[k - 1]) / Math.max(1, p.cum[k] - p.cum[k - 1]);
                out.add(map("PathId", r.id, "CarId", car(p, i), "GoBack", String.valueOf(p.dir), "Lat", String.valueOf(a.lat + (b.lat - a.lat) * f),
                        "Lon", String.valueOf(a.lon + (b.lon - a.lon) * f), "StopId", b.id, "Seq", String.valueOf(k + 1)));
            }
        return json(out);
    }

    /** Declared Retrofit ReadText.ashx?path=<routeId>[_<goBack>]: the route's stop points in order. */
    static Reply routePath(Call c) {
        String[] a = c.get("path").split("_");
        Pattern p = pattern(a[0], a.length > 1 ? a[1] : "0");
        if (p == null) return json(List.of());
        return json(p.stops.stream().map(s -> map("StopId", s.id, "Lat", String.valueOf(s.lat), "Lon", String.valueOf(s.lon))).collect(Collectors.toList()));
    }

    // ---------------- YouBike (literal host 2384.tainan.gov.tw, /IMP/jsp/) ----------------
    static final double BIKE_RADIUS = 500;

    static Map<String, Object> bikeState(Bike b) {
        int avail = b.status == 1 ? b.bikes + b.ebikes : 0;
        return map("availReturnBikes", b.status == 1 ? b.capacity - avail : 0, "serviceStatus", b.status, "availRentBikes", avail, "generalBikes", b.status == 1 ? b.bikes : 0,
                "id", b.id, "electricBikes", b.status == 1 ? b.ebikes : 0, "srcUtime", now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    static List<Bike> bikesNear(Stop s) {
        return D.youbike.stream().filter(b -> dist(s.lat, s.lon, b.lat, b.lon) <= BIKE_RADIUS)
                .sorted(Comparator.comparingDouble(b -> dist(s.lat, s.lon, b.lat, b.lon))).collect(Collectors.toList());
    }

    static Reply ubikesInfo(Call c) {
        List<Object> data = new ArrayList<>();
        Stop s = STOPS.get(c.get("stopId"));
        if (s != null) for (Bike b : bikesNear(s)) data.add(bikeState(b));
        for (String id : c.get("ubikeId").split(","))
            for (Bike b : D.youbike) if (String.valueOf(b.id).equals(id.trim())) data.add(bikeState(b));
        return json(map("status", "success", "data", data));
    }

    static Reply ubikeStation(Call c) {
        String l = c.l();
        Pattern p = pattern(c.get("id").isEmpty() ? c.get("subid") : c.get("id"), c.get("goback").isEmpty() ? "0" : c.get("goback"));
        List<Object> data = new ArrayList<>();
        if (p != null)
            for (Stop s : p.stops) {
                List<Object> list = bikesNear(s).stream().map(b -> map("id", String.valueOf(b.id), "name", tr(b.name, l), "lat", String.valueOf(b.lat), "lon", String.valueOf(b.lon),
                        "distance", String.valueOf(Math.round(dist(s.lat, s.lon, b.lat, b.lon))))).collect(Collectors.toList());
                if (!list.isEmpty()) data.add(map("stopId", s.id, "stopName", s.name(l), "ubikesInfo", list));
            }
        return json(map("status", "success", "data", data));
    }
}
