// Stand-in for the web services the app calls: the news lists (582-2 by type, 181-1 of all types),
// the weather forecast (telematics/v3/weather) and the pictures their replies name. It answers
// from the files in the folder named by system property stubs.data (default stubs/data).
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * One handler serves every path on the loopback address and rereads the data files for each
 * request. News replies are cut into pages by page and num: 582-2 fixes num at 5 and keeps only
 * articles whose typeId matches. A missing or non-numeric number gives the error reply instead.
 * Weather looks the location up as a key of weather.json. A .png is served by its last path
 * segment from the img folder, and anything else gets an empty 404.
 */
public class ReplacementServer implements HttpHandler {

	static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ReplacementServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		File png = new File(new File(dir(), "img"), path.substring(path.lastIndexOf('/') + 1));
		if ("/582-2".equals(path)) {
			Integer typeId = number(query.get("typeId"));
			JsonArray list = new JsonArray();
			for (JsonElement article : read("news.json").getAsJsonArray()) {
				if (typeId != null && typeId == article.getAsJsonObject().get("typeId").getAsInt()) {
					list.add(article);
				}
			}
			send(exchange, typeId == null ? error() : page(list, number(query.get("page")), 5));
		} else if ("/181-1".equals(path)) {
			send(exchange, page(read("news.json").getAsJsonArray(), number(query.get("page")), number(query.get("num"))));
		} else if ("/telematics/v3/weather".equals(path)) {
			send(exchange, weather(query.get("location")));
		} else if (path.endsWith(".png") && png.isFile()) {
			send(exchange, "image/png", Files.readAllBytes(png.toPath()));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	// Page number page (from 1) of list, num articles a page.
	static JsonObject page(JsonArray list, Integer page, Integer num) {
		if (page == null || num == null || page < 1 || num < 1) {
			return error();
		}
		JsonArray contentlist = new JsonArray();
		for (int i = 0; i < list.size(); i++) {
			if (i / num + 1 == page) {
				JsonObject article = list.get(i).getAsJsonObject().deepCopy();
				article.remove("typeId");
				contentlist.add(article);
			}
		}
		JsonObject pagebean = new JsonObject();
		pagebean.addProperty("allPages", (list.size() + num - 1) / num);
		pagebean.addProperty("currentPage", page);
		pagebean.addProperty("allNum", list.size());
		pagebean.addProperty("maxResult", num);
		pagebean.add("contentlist", contentlist);
		JsonObject body = new JsonObject();
		body.add("pagebean", pagebean);
		JsonObject reply = new JsonObject();
		reply.addProperty("showapi_res_code", 0);
		reply.addProperty("showapi_res_error", "");
		reply.add("showapi_res_body", body);
		return reply;
	}

	static JsonObject error() {
		JsonObject reply = new JsonObject();
		reply.addProperty("showapi_res_code", -1);
		reply.addProperty("showapi_res_error", "参数错误");
		reply.add("showapi_res_body", new JsonObject());
		return reply;
	}

	static JsonObject weather(String location) throws IOException {
		JsonObject place = location == null ? null : read("weather.json").getAsJsonObject().getAsJsonObject(location);
		JsonObject reply = new JsonObject();
		reply.addProperty("error", place == null ? -3 : 0);
		reply.addProperty("status", place == null ? "No result available" : "success");
		// the day the forecasts in weather.json start
		reply.addProperty("date", "2015-08-11");
		if (place != null) {
			JsonObject result = new JsonObject();
			result.addProperty("currentCity", location);
			result.add("pm25", place.get("pm25"));
			result.add("weather_data", place.get("weather_data"));
			JsonArray results = new JsonArray();
			results.add(result);
			reply.add("results", results);
		}
		return reply;
	}

	static Integer number(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return query;
	}

	static File dir() {
		return new File(System.getProperty("stubs.data", "stubs/data"));
	}

	static JsonElement read(String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(new File(dir(), name).toPath()), "UTF-8"));
	}

	static void send(HttpExchange exchange, JsonObject reply) throws IOException {
		send(exchange, "application/json;charset=utf-8", gson.toJson(reply).getBytes("UTF-8"));
	}

	static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
