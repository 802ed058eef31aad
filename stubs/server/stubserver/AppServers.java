/*
 * Routes each host name to a handler that builds its answer from the app and radio data. The
 * update, radio and flag handlers answer 404 for paths they do not know.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the app's own servers (README: Stand-ins): the update server (update.json, the
 * background list and images, the radio countries), the two radio-list hosts with the station
 * streams, the flag images and the IP-country lookup. Data: app.json and radio.json.
 */
class AppServers {
	private static final String BASE = "/android/update/abcmusic/";

	static void register(Map<String, StubServer.Host> hosts) {
		hosts.put("updates.example", AppServers::updates);
		hosts.put("radio.example", AppServers::radio);
		hosts.put("radio-service.example", AppServers::radio);
		hosts.put("flags.example", AppServers::flags);
		hosts.put("api.ipinfodb.com", AppServers::ipinfo);
	}

	private static void updates(StubServer.Call call) throws Exception {
		JSONObject app = StubServer.data("app");
		String[] parts = call.segments();
		String name = parts[parts.length - 1].replaceFirst("\\.jpg$", "");
		if (call.path.equals(BASE + "update.json")) {
			JSONObject info = new JSONObject(app.getJSONObject("update").toString());
			String apk = "tubik-" + info.optString("versionName", info.optString("versionCode")) + ".apk";
			info.put("apkUrl", call.media("file", apk));
			info.put("apkSize", ("stub file " + apk).length());
			call.json(new JSONObject().put("updateInfo", info));
		} else if (call.path.equals(BASE + "bg/main.php") && "list".equals(call.param("action", ""))) {
			JSONArray list = new JSONArray();
			JSONArray names = app.getJSONArray("backgrounds");
			for (int i = 0; i < names.length(); i++) {
				list.put(new JSONObject().put("image", call.scheme + "://" + call.host + BASE + "bg/" + names.getString(i) + ".jpg")
						.put("thumb", call.media("image", names.getString(i) + ".png")));
			}
			call.json(new JSONObject().put("Backgrounds", list));
		} else if (call.path.startsWith(BASE + "bg/") && call.path.endsWith(".jpg") && contains(app.getJSONArray("backgrounds"), name)) {
			call.send(200, "image/jpeg", StubServer.image(name, true));
		} else if (call.path.equals(BASE + "radio/main.php") && "countries".equals(call.param("action", ""))) {
			TreeSet<String> countries = new TreeSet<>();
			JSONArray stations = StubServer.data("radio").getJSONArray("stations");
			for (int i = 0; i < stations.length(); i++) {
				countries.add(stations.getJSONObject(i).getString("country"));
			}
			call.json(new JSONObject().put("Countries", new JSONArray(countries)));
		} else {
			call.send(404, "text/plain", new byte[0]);
		}
	}

	/**
	 * The stations of the asked countries (all when none) whose bitrate is at most the asked
	 * quality (any for "auto" or none), "limit" a page, page "page"; and their streams.
	 */
	private static void radio(StubServer.Call call) throws Exception {
		JSONArray stations = StubServer.data("radio").getJSONArray("stations");
		String[] parts = call.segments();
		if (parts.length == 3 && parts[0].equals("radio") && parts[1].equals("stream")) {
			JSONObject station = StubServer.find(stations, parts[2].replace(".mp3", ""));
			if (station == null || station.optBoolean("offline")) {
				call.send(404, "text/plain", new byte[0]);
			} else if ("1".equals(call.header("Icy-MetaData")) && !"HEAD".equals(call.exchange.getRequestMethod())) {
				icy(call, station);
			} else {
				call.send(200, "audio/mpeg", StubServer.mp3(station.getString("name"), station.getString("name")));
			}
			return;
		}
		if (!call.path.equals(BASE + "radio/main.php") || !"list".equals(call.param("action", ""))) {
			call.send(404, "text/plain", new byte[0]);
			return;
		}
		List<String> countries = Arrays.asList(call.param("countries", "").split(","));
		int quality = call.intParam("quality", Integer.MAX_VALUE);
		int limit = Math.max(1, call.intParam("limit", 30));
		int skip = (Math.max(1, call.intParam("page", 1)) - 1) * limit;
		JSONArray list = new JSONArray();
		for (int i = 0; i < stations.length(); i++) {
			JSONObject station = stations.getJSONObject(i);
			if ((countries.contains(station.getString("country")) || call.param("countries", "").isEmpty())
					&& station.getInt("quality") <= quality && skip-- <= 0 && list.length() < limit) {
				JSONObject item = new JSONObject().put("id", station.getString("id")).put("name", station.getString("name"))
						.put("quality", station.getInt("quality")).put("country", station.getString("country"))
						.put("image", call.media("image", station.getString("name") + ".png"));
				if (!station.optBoolean("offline")) {
					item.put("url", "http://" + call.host + "/radio/stream/" + station.getString("id") + ".mp3");
				}
				list.put(item);
			}
		}
		call.json(new JSONObject().put("Stations", list));
	}

	/**
	 * A SHOUTcast stream: every 1024 bytes of audio a length byte and a "StreamTitle='…';" block
	 * naming the station's next title, one block a second until the listener leaves.
	 */
	private static void icy(StubServer.Call call, JSONObject station) throws Exception {
		int metaInt = 1024;
		JSONArray titles = station.optJSONArray("titles");
		call.exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		call.exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaInt));
		call.exchange.getResponseHeaders().set("icy-name", station.getString("name"));
		call.exchange.sendResponseHeaders(200, 0);
		// Every second carries the same 1024 bytes of silence, whatever the station's bitrate. The
		// stream is therefore soundless and much thinner than a real station's, and only the title
		// blocks change.
		byte[] audio = Arrays.copyOf(StubServer.silence(3), metaInt);
		try (OutputStream out = call.exchange.getResponseBody()) {
			for (int block = 0; ; block++) {
				out.write(audio);
				byte[] text = titles == null || titles.length() == 0 ? new byte[0]
						: ("StreamTitle='" + titles.getString(block % titles.length()) + "';").getBytes(StandardCharsets.UTF_8);
				int length = (text.length + 15) / 16;
				out.write(length);
				out.write(Arrays.copyOf(text, length * 16));
				out.flush();
				Thread.sleep(1000);
			}
		} catch (IOException gone) {
			// The listener stopped reading.
		}
	}

	/** A flag per country code that a station of the data has. */
	private static void flags(StubServer.Call call) throws Exception {
		String[] parts = call.segments();
		String code = parts[parts.length - 1].replace(".png", "");
		JSONArray stations = StubServer.data("radio").getJSONArray("stations");
		for (int i = 0; i < stations.length(); i++) {
			if (call.path.startsWith("/radio/img/country/") && stations.getJSONObject(i).getString("country").equals(code)) {
				call.send(200, "image/png", StubServer.image("flag " + code, false));
				return;
			}
		}
		call.send(404, "text/plain", new byte[0]);
	}

	/** The caller's address and the country that the data gives it. */
	private static void ipinfo(StubServer.Call call) throws Exception {
		// The country comes only from the ipCountries table in the data, and any address not
		// listed gets "-". Any key parameter is ignored, whereas the real lookup geolocates the
		// caller's address.
		String address = call.exchange.getRemoteAddress().getAddress().getHostAddress();
		JSONObject countries = StubServer.data("app").getJSONObject("ipCountries");
		call.json(new JSONObject().put("statusCode", "OK").put("ipAddress", address)
				.put("countryCode", countries.optString(address, "-")));
	}

	private static boolean contains(JSONArray items, String value) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			if (items.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}
}
