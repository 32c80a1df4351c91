/*
 * Stand-in for the fleet server (not the real one): a small working replacement on the JDK's
 * com.sun.net.httpserver. It loads drivers, vehicles, customers and dispatches from
 * stubs/fleet-data.txt (dates as days from today), serves the drivers' photos from stubs/, and
 * computes each answer of the driver app's .jsp calls from that data and the changes made since
 * it started. Run it from the project's folder: java stubs/FleetServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FleetServer {

    public static final String BASE = "/fleetapp/faces/ws/driverapp/";
    static final String PHOTOS = "/fleetapp/photos/";
    static final Path DIR = Paths.get("stubs");
    static final Map<String, String> STATUS_IDS = Map.of("5", "Picked", "6", "Dropped");
    static final Comparator<String[]> BY_TIME =
            Comparator.comparing((String[] d) -> Integer.parseInt(d[7])).thenComparing(d -> d[8]);

    /**
     * Records by kind and id, each the fields of its line in the data file (the file names them):
     * the answers read them, and status and position changes write them.
     */
    public final Map<String, Map<Integer, String[]>> records = new HashMap<>();
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        FleetServer server = new FleetServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Fleet server stand-in at http://127.0.0.1:" + server.port() + BASE);
    }

    public FleetServer(int port) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("fleet-data.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                records.computeIfAbsent(fields[0], kind -> new LinkedHashMap<>())
                        .put(Integer.valueOf(fields[1]), fields);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/fleetapp/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The record of that kind and id, or null. */
    public String[] record(String kind, String id) {
        try {
            return records.get(kind).get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith(PHOTOS)) {
            String name = path.substring(PHOTOS.length());
            boolean known = all("driver").anyMatch(d -> d[5].equals(name));
            body = known ? Files.readAllBytes(DIR.resolve(name)) : null;
        } else {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "",
                        StandardCharsets.UTF_8));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String answer = path.startsWith(BASE) ? answer(path.substring(BASE.length()), query, host) : null;
            body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private String answer(String call, Map<String, String> query, String host) {
        switch (call) {
            case "vehiclelogin.jsp": {
                String[] driver = all("driver").filter(d -> d[2].equals(query.get("username"))
                        && d[3].equals(query.get("password"))).findFirst().orElse(null);
                String[] vehicle = all("vehicle").filter(v -> v[2].equals(query.get("vehiclecode")))
                        .findFirst().orElse(null);
                return driver == null || vehicle == null ? "[]" : array(driver[1], driver[4], vehicle[1], vehicle[2]);
            }
            case "dispatchdetails.jsp": {
                String[] d = all("dispatch").filter(x -> x[3].equals(query.get("driverid")))
                        .max(BY_TIME).orElse(null);
                if (d == null) {
                    return "[]";
                }
                String[] customer = record("customer", d[5]);
                return array(customer[2], customer[3], record("vehicle", d[4])[3], d[2], d[6], d[10], d[11],
                        date(d) + " " + d[8], d[12], d[1], d[5], d[14], d[16], d[15], d[17]);
            }
            case "vehiclestatus.jsp": {
                boolean onDispatch = all("dispatch").anyMatch(d -> d[4].equals(query.get("vehicleid"))
                        && Stream.of("Dispatched", "Modified", "Picked").anyMatch(d[6]::equals));
                return object("status", onDispatch ? "On dispatch" : "Free");
            }
            case "driverimage.jsp": {
                String[] driver = record("driver", query.get("driverid"));
                return driver == null ? "{}" : object("image", "http://" + host + PHOTOS + driver[5]);
            }
            case "changedispatchstatus.jsp": {
                String[] d = record("dispatch", query.get("dispatchid"));
                String status = STATUS_IDS.get(query.get("statusid"));
                if (d == null || status == null) {
                    return object("result", "failed");
                }
                d[6] = status;
                return object("result", "success");
            }
            case "todaysdispatches.jsp":
                return rows(query.get("vehicleid"), day -> day == 0);
            case "pastdispatches.jsp":
                return rows(query.get("vehicleid"), day -> day < 0);
            case "currentcustomerdetails.jsp": {
                String[] d = record("dispatch", query.get("dispatchid"));
                String[] customer = d == null ? null : record("customer", d[5]);
                return customer == null ? "{}"
                        : "{\"latitude\":" + customer[4] + ",\"longitude\":" + customer[5] + "}";
            }
            case "updatelocation.jsp": {
                String[] vehicle = record("vehicle", query.get("vehicleid"));
                if (vehicle == null) {
                    return object("result", "unknown vehicle");
                }
                vehicle[4] = String.valueOf(Double.parseDouble(query.get("latitude")));
                vehicle[5] = String.valueOf(Double.parseDouble(query.get("longitude")));
                return object("result", "success");
            }
            default:
                return null;
        }
    }

    private Stream<String[]> all(String kind) {
        return records.get(kind).values().stream();
    }

    /** The vehicle's dispatches on the days that the test takes, oldest first. */
    private String rows(String vehicleid, IntPredicate day) {
        return all("dispatch").filter(d -> d[4].equals(vehicleid) && day.test(Integer.parseInt(d[7])))
                .sorted(BY_TIME)
                .map(d -> array(d[2], date(d) + " " + d[8] + " - " + d[9], d[10] + " - " + d[11], d[13]))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private static String date(String[] dispatch) {
        return LocalDate.now().plusDays(Integer.parseInt(dispatch[7])).toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String array(String... values) {
        return Stream.of(values).map(FleetServer::quote).collect(Collectors.joining(",", "[", "]"));
    }

    private static String object(String name, String value) {
        return "{" + quote(name) + ":" + quote(value) + "}";
    }
}
