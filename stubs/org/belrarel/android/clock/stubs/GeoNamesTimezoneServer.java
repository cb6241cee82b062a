package org.belrarel.android.clock.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.Optional;

import net.iakovlev.timeshape.TimeZoneEngine;

/**
 * Stand-in for the geonames.org time-zone web service that org.geonames.WebService.timezone calls:
 * an HTTP server on 127.0.0.1 answering GET /timezone?lat=..&lng=.. with the geonames XML, the zone
 * computed from the coordinates by timeshape. Point the client at it with
 * WebService.setGeoNamesServer(server.getUrl()). Run alone: java ... GeoNamesTimezoneServer [port].
 */
public class GeoNamesTimezoneServer {
	// Loading timeshape's world data takes seconds and about 1 GB, so it is done once.
	private static TimeZoneEngine	engine;

	private final HttpServer		server;

	/**
	 * Starts the server on the given port of 127.0.0.1, 0 for any free one.
	 */
	public GeoNamesTimezoneServer(int port) throws IOException {
		getEngine();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// The context matches by prefix, so /timezoneJSON is answered here too, in XML rather than
		// the JSON geonames gives.
		server.createContext("/timezone", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static synchronized TimeZoneEngine getEngine() {
		if (engine == null) {
			engine = TimeZoneEngine.initialize();
		}
		return engine;
	}

	/**
	 * The geonames answer: a timezone element, or the status element geonames sends on an error.
	 */
	private static String answer(String query) {
		String lat = null;
		String lng = null;
		if (query != null) {
			// Only lat and lng are read, so the username parameter, which geonames requires, is
			// ignored.
			for (String param : query.split("&")) {
				if (param.startsWith("lat=")) {
					lat = param.substring(4);
				} else if (param.startsWith("lng=")) {
					lng = param.substring(4);
				}
			}
		}
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames>\n");
		Optional<ZoneId> zone = Optional.empty();
		try {
			zone = getEngine().query(Double.parseDouble(lat), Double.parseDouble(lng));
		} catch (RuntimeException e) {
			return xml.append("<status message=\"error parsing parameter\" value=\"14\"/>\n</geonames>\n").toString();
		}
		if (!zone.isPresent()) {
			return xml.append("<status message=\"no timezone information found for lat/lng\" value=\"15\"/>\n</geonames>\n")
					.toString();
		}
		// As geonames does: gmtOffset is the offset on 1 January, dstOffset on 1 July, of this year.
		ZoneRules rules = zone.get().getRules();
		int year = Year.now(ZoneOffset.UTC).getValue();
		// Unlike geonames, the answer has no countryCode, countryName, time, sunrise or sunset
		// element.
		return xml.append("<timezone>\n<lat>").append(lat).append("</lat>\n<lng>").append(lng)
				.append("</lng>\n<timezoneId>").append(zone.get().getId()).append("</timezoneId>\n<dstOffset>")
				.append(hours(rules.getOffset(LocalDateTime.of(year, 7, 1, 0, 0)))).append("</dstOffset>\n<gmtOffset>")
				.append(hours(rules.getOffset(LocalDateTime.of(year, 1, 1, 0, 0)))).append("</gmtOffset>\n<rawOffset>")
				.append(hours(rules.getStandardOffset(Instant.now()))).append("</rawOffset>\n</timezone>\n</geonames>\n").toString();
	}

	private static double hours(ZoneOffset offset) {
		return offset.getTotalSeconds() / 3600.0;
	}

	public static void main(String[] args) throws IOException {
		GeoNamesTimezoneServer server = new GeoNamesTimezoneServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.getUrl());
	}
}
