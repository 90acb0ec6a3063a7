package ratestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the exchange-rate web service, which can't be had here. It answers
 * GET /rate?from=USD&amp;to=EUR with the rate as plain text, worked out as a cross rate from a table of
 * units per US dollar (usd_rates.txt beside this file); an unknown code gets 404.
 * Run: java -cp target/classes ratestub.RateServer [port] [rates file]
 */
public final class RateServer {
    public static final String DEFAULT_RATES = "stubs/ratestub/usd_rates.txt";

    private RateServer() {
    }

    /** Reads "CODE units-per-dollar" lines; '#' starts a comment line. */
    static Map<String, Double> readRates(Path file) throws IOException {
        Map<String, Double> rates = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) rates.put(parts[0], Double.parseDouble(parts[1]));
        }
        return rates;
    }

    /** Starts the service on the loopback address; port 0 picks a free one. */
    public static HttpServer start(int port, Path ratesFile) throws IOException {
        Map<String, Double> rates = readRates(ratesFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rate", exchange -> answer(exchange, rates));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, Double> rates) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Double from = rates.get(query.get("from")), to = rates.get(query.get("to"));
        int status = 200;
        String body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "GET only";
        } else if (from == null || to == null) {
            status = 404;
            body = "unknown currency";
        } else {
            body = Double.toString(to / from);
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_RATES));
        System.out.println("Rate service on http://localhost:" + server.getAddress().getPort() + "/rate");
    }
}
