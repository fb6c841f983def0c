/*
 * Stand-in for the weather service, which can't be had here: a small HTTP server on this machine.
 * GET /weather?lat=..&lng=.. answers, as key=value lines, the conditions of the nearest place in
 * places.csv (city, state and the conditions; weatherCnd is the wallpaper's theme number) with the
 * position asked for, or 404 when no place lies within MAX_DEGREES.
 * Start it from the project's root: java stubs/weather/WeatherServer.java [port]
 */
package weather;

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
import java.util.List;
import java.util.Map;

public class WeatherServer {

	static final double MAX_DEGREES = 5;

	public static HttpServer start(int port, Path places) throws IOException {
		final List<String> rows = Files.readAllLines(places, StandardCharsets.UTF_8);
		final String[] keys = rows.get(0).split(",");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/weather", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			double lat = Double.parseDouble(query.get("lat"));
			double lng = Double.parseDouble(query.get("lng"));
			String[] nearest = null;
			double nearestDegrees = MAX_DEGREES;
			for (String row : rows.subList(1, rows.size())) {
				String[] values = row.split(",");
				double degrees = Math.hypot(Double.parseDouble(values[2]) - lat, Double.parseDouble(values[3]) - lng);
				if (degrees <= nearestDegrees) {
					nearest = values;
					nearestDegrees = degrees;
				}
			}
			if (nearest == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			nearest[2] = query.get("lat");
			nearest[3] = query.get("lng");
			StringBuilder answer = new StringBuilder();
			for (int i = 0; i < keys.length; i++) {
				answer.append(keys[i]).append('=').append(nearest[i]).append('\n');
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port, Paths.get("stubs/weather/places.csv"));
		System.out.println("Weather stand-in on http://localhost:" + port + "/weather");
	}
}
