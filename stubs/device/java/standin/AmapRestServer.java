// A local stand-in for AMap's REST service, over a small data file (/standin/amap-data.json).
// It answers district, live weather, place and reverse-geocode requests in AMap's v3 JSON shape,
// computing each answer from the request; the SDK stand-ins ask it once start() has set amap.domain.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AmapRestServer {
    private static final String[] LEVELS = {"country", "province", "city", "district"};
    private static final double EARTH_RADIUS_M = 6371000;
    private static final double REGEO_MAX_M = 50000;

    private final HttpServer server;
    private final Node root;
    private final List<Node> nodes = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private final String domain;

    private AmapRestServer() throws IOException {
        try (InputStream in = AmapRestServer.class.getResourceAsStream("/standin/amap-data.json")) {
            if (in == null) {
                throw new IOException("/standin/amap-data.json is not on the class path");
            }
            root = load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), null, 0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on a free port and points the SDK stand-ins at it (System property amap.domain). */
    public static AmapRestServer start() throws IOException {
        AmapRestServer s = new AmapRestServer();
        s.server.start();
        System.setProperty("amap.domain", s.domain);
        return s;
    }

    /** "http://127.0.0.1:PORT" */
    public String domain() {
        return domain;
    }

    /** Stops the server and clears amap.domain if it still points here. */
    public void stop() {
        server.stop(0);
        if (domain.equals(System.getProperty("amap.domain"))) {
            System.clearProperty("amap.domain");
        }
    }

    // ---- data ----

    private static class Node {
        String name, adcode, citycode, center, level;
        boolean municipality;
        JSONObject weather;
        Node parent;
        List<Node> children = new ArrayList<>();
        List<Place> places = new ArrayList<>();

        Node province() {
            Node n = this;
            while (n.parent != null && n.parent.parent != null) n = n.parent;
            return n;
        }
    }

    private static class Place {
        String id, name, type, township, street, number;
        double lng, lat;
        Node district;
    }

    private Node load(JSONObject o, Node parent, int depth) {
        Node n = new Node();
        n.name = o.getString("name");
        n.adcode = o.getString("adcode");
        n.citycode = o.containsKey("citycode") ? o.getString("citycode") : parent.citycode;
        n.center = o.getString("center");
        n.level = LEVELS[depth];
        n.municipality = o.getBooleanValue("municipality");
        n.weather = o.getJSONObject("weather");
        n.parent = parent;
        nodes.add(n);
        JSONArray children = o.getJSONArray("districts");
        for (int i = 0; children != null && i < children.size(); i++) {
            n.children.add(load(children.getJSONObject(i), n, depth + 1));
        }
        JSONArray ps = o.getJSONArray("places");
        for (int i = 0; ps != null && i < ps.size(); i++) {
            JSONObject po = ps.getJSONObject(i);
            Place p = new Place();
            p.id = po.getString("id");
            p.name = po.getString("name");
            p.type = po.getString("type");
            p.township = po.getString("township");
            p.street = po.getString("street");
            p.number = po.getString("number");
            p.lng = po.getDoubleValue("lng");
            p.lat = po.getDoubleValue("lat");
            p.district = n;
            n.places.add(p);
            places.add(p);
        }
        return n;
    }

    // ---- HTTP ----

    /** Thrown for a request that cannot be answered; becomes status "0" with this info text. */
    private static class Refusal extends Exception {
        Refusal(String info) {
            super(info);
        }
    }

    /**
     * The key parameter is never read here, unlike AMap's web service, which refuses requests
     * without a valid key.
     */
    private void handle(HttpExchange ex) throws IOException {
        JSONObject body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestURI().getPath()) {
                case "/v3/config/district": body = district(q); break;
                case "/v3/weather/weatherInfo": body = weather(q); break;
                case "/v3/place/around": body = around(q); break;
                case "/v3/place/text": body = text(q); break;
                case "/v3/geocode/regeo": body = regeo(q); break;
                default: throw new Refusal("UNKNOWN_SERVICE");
            }
        } catch (Refusal r) {
            body = new JSONObject(true);
            body.put("status", "0");
            body.put("info", r.getMessage());
            body.put("infocode", "20000");
        } catch (RuntimeException e) {
            // A bug in this stand-in, not an AMap answer: show it as a server error.
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8).trim());
        }
        return q;
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("status", "1");
        o.put("info", "OK");
        o.put("infocode", "10000");
        return o;
    }

    private static int intParam(Map<String, String> q, String name, int def, int min, int max) throws Refusal {
        String v = q.get(name);
        if (v == null || v.isEmpty()) return def;
        try {
            int i = Integer.parseInt(v);
            if (i < min || i > max) throw new Refusal("INVALID_PARAMS");
            return i;
        } catch (NumberFormatException e) {
            throw new Refusal("INVALID_PARAMS");
        }
    }

    /** "lng,lat" as {lng, lat}. */
    private static double[] point(String v) throws Refusal {
        String[] parts = v == null ? new String[0] : v.split(",");
        if (parts.length != 2) throw new Refusal("INVALID_PARAMS");
        double lng, lat;
        try {
            lng = Double.parseDouble(parts[0].trim());
            lat = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new Refusal("INVALID_PARAMS");
        }
        if (Math.abs(lng) > 180 || Math.abs(lat) > 90) throw new Refusal("INVALID_PARAMS");
        return new double[]{lng, lat};
    }

    private static double distance(double lng1, double lat1, double lng2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Finds the district named by an adcode, a name, or names run together from an outer district
     * down ("杭州市西湖区", "北京市朝阳区").
     */
    private Node resolve(String c) {
        for (Node n : nodes) {
            if (n.adcode.equals(c) || n.name.equals(c)) return n;
        }
        for (Node n : nodes) {
            if (c.startsWith(n.name)) {
                Node found = resolveBelow(n, c.substring(n.name.length()));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A district below parent named rest, or named by rest run together from a level below. */
    private static Node resolveBelow(Node parent, String rest) {
        for (Node child : parent.children) {
            if (child.name.equals(rest)) return child;
            Node found = rest.startsWith(child.name)
                    ? resolveBelow(child, rest.substring(child.name.length())) : null;
            if (found == null) found = resolveBelow(child, rest);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean within(Node n, Node area) {
        for (; n != null; n = n.parent) {
            if (n == area) return true;
        }
        return false;
    }

    /** The city name AMap reports: a municipality's own name instead of "北京城区". */
    private static String cityName(Node district) {
        Node city = district.parent;
        return city.parent.municipality ? city.parent.name : city.name;
    }

    // ---- endpoints ----

    private JSONObject district(Map<String, String> q) throws Refusal {
        int depth = intParam(q, "subdistrict", 1, 0, 3);
        String keywords = q.getOrDefault("keywords", "");
        Node top = keywords.isEmpty() ? root : resolve(keywords);
        if (top == null) throw new Refusal("NO_DATA");
        JSONObject o = ok();
        o.put("count", "1");
        JSONObject suggestion = new JSONObject(true);
        suggestion.put("keywords", new JSONArray());
        suggestion.put("cities", new JSONArray());
        o.put("suggestion", suggestion);
        JSONArray list = new JSONArray();
        list.add(districtJson(top, depth));
        o.put("districts", list);
        return o;
    }

    private static JSONObject districtJson(Node n, int depth) {
        JSONObject o = new JSONObject(true);
        o.put("citycode", n.citycode);
        o.put("adcode", n.adcode);
        o.put("name", n.name);
        o.put("center", n.center);
        o.put("level", n.level);
        JSONArray children = new JSONArray();
        if (depth > 0) {
            for (Node c : n.children) children.add(districtJson(c, depth - 1));
        }
        o.put("districts", children);
        return o;
    }

    /**
     * Only live conditions are returned and the extensions parameter is ignored, unlike AMap,
     * where extensions=all returns forecasts instead.
     */
    private JSONObject weather(Map<String, String> q) throws Refusal {
        String city = q.getOrDefault("city", "");
        if (city.isEmpty()) throw new Refusal("INVALID_PARAMS");
        Node n = resolve(city);
        if (n == null || n.parent == null) throw new Refusal("NO_DATA");
        JSONObject w = null;
        for (Node up = n; up != null && w == null; up = up.parent) w = up.weather;
        if (w == null) throw new Refusal("NO_DATA");
        JSONObject live = new JSONObject(true);
        live.put("province", n.province().name);
        live.put("city", n.name);
        live.put("adcode", n.adcode);
        for (String k : new String[]{"weather", "temperature", "winddirection", "windpower", "humidity", "reporttime"}) {
            live.put(k, w.getString(k));
        }
        JSONObject o = ok();
        o.put("count", "1");
        JSONArray lives = new JSONArray();
        lives.add(live);
        o.put("lives", lives);
        return o;
    }

    private JSONObject around(Map<String, String> q) throws Refusal {
        double[] p = point(q.get("location"));
        int radius = intParam(q, "radius", 5000, 0, 50000);
        Node area = area(q);
        List<Object[]> hits = new ArrayList<>();
        for (Place pl : places) {
            double d = distance(p[0], p[1], pl.lng, pl.lat);
            if (d <= radius && matches(pl, q, area)) hits.add(new Object[]{pl, d});
        }
        hits.sort(Comparator.comparingDouble(h -> (Double) h[1]));
        return pois(hits, q);
    }

    private JSONObject text(Map<String, String> q) throws Refusal {
        if (q.getOrDefault("keywords", "").isEmpty() && q.getOrDefault("types", "").isEmpty()) {
            throw new Refusal("INVALID_PARAMS");
        }
        Node area = area(q);
        List<Object[]> hits = new ArrayList<>();
        for (Place pl : places) {
            if (matches(pl, q, area)) hits.add(new Object[]{pl, null});
        }
        return pois(hits, q);
    }

    /** The district named by the city parameter, the whole tree when it is empty. */
    private Node area(Map<String, String> q) throws Refusal {
        String city = q.getOrDefault("city", "");
        if (city.isEmpty()) return root;
        Node n = resolve(city);
        if (n == null) throw new Refusal("NO_DATA");
        return n;
    }

    private static boolean matches(Place pl, Map<String, String> q, Node area) {
        String keywords = q.getOrDefault("keywords", "");
        String types = q.getOrDefault("types", "");
        return within(pl.district, area)
                && (keywords.isEmpty() || pl.name.contains(keywords))
                && (types.isEmpty() || pl.type.contains(types));
    }

    private static JSONObject pois(List<Object[]> hits, Map<String, String> q) throws Refusal {
        int offset = intParam(q, "offset", 20, 1, 50);
        int page = intParam(q, "page", 1, 1, 1000);
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * offset; i < hits.size() && i < page * offset; i++) {
            Place pl = (Place) hits.get(i)[0];
            Double d = (Double) hits.get(i)[1];
            JSONObject o = new JSONObject(true);
            o.put("id", pl.id);
            o.put("name", pl.name);
            o.put("type", pl.type);
            o.put("address", pl.street + pl.number);
            o.put("location", String.format(Locale.US, "%.6f,%.6f", pl.lng, pl.lat));
            o.put("pname", pl.district.province().name);
            o.put("cityname", cityName(pl.district));
            o.put("adname", pl.district.name);
            o.put("distance", d == null ? "" : String.valueOf(Math.round(d)));
            list.add(o);
        }
        JSONObject o = ok();
        o.put("count", String.valueOf(hits.size()));
        JSONObject suggestion = new JSONObject(true);
        suggestion.put("keywords", new JSONArray());
        suggestion.put("cities", new JSONArray());
        o.put("suggestion", suggestion);
        o.put("pois", list);
        return o;
    }

    /**
     * The district whose centre is nearest (within 50 km) names province, city and district; the
     * nearest place in that district gives township, street and number.
     */
    private JSONObject regeo(Map<String, String> q) throws Refusal {
        double[] p = point(q.get("location"));
        Node best = null;
        double bestD = Double.MAX_VALUE;
        for (Node n : nodes) {
            if (!"district".equals(n.level)) continue;
            String[] c = n.center.split(",");
            double d = distance(p[0], p[1], Double.parseDouble(c[0]), Double.parseDouble(c[1]));
            if (d < bestD) {
                best = n;
                bestD = d;
            }
        }
        if (best == null || bestD > REGEO_MAX_M) throw new Refusal("NO_DATA");
        Place near = null;
        double nearD = Double.MAX_VALUE;
        for (Place pl : best.places) {
            double d = distance(p[0], p[1], pl.lng, pl.lat);
            if (d < nearD) {
                near = pl;
                nearD = d;
            }
        }
        String province = best.province().name;
        // Like AMap, a municipality has no separate city name in a reverse geocode.
        String city = best.parent.parent.municipality ? "" : best.parent.name;
        String township = near == null ? "" : near.township;
        String street = near == null ? "" : near.street;
        String number = near == null ? "" : near.number;

        JSONObject streetNumber = new JSONObject(true);
        streetNumber.put("street", street);
        streetNumber.put("number", number);
        JSONObject component = new JSONObject(true);
        component.put("province", province);
        component.put("city", city);
        component.put("district", best.name);
        component.put("adcode", best.adcode);
        component.put("township", township);
        component.put("streetNumber", streetNumber);
        JSONObject regeocode = new JSONObject(true);
        regeocode.put("formatted_address", province + city + best.name + township + street + number);
        regeocode.put("addressComponent", component);
        JSONObject o = ok();
        o.put("regeocode", regeocode);
        return o;
    }
}
