package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for zaycev.net's external API (hello, auth, search, download; JSON) and for spaces.ru's
 * music search, file (video) search and video pages (HTML), as the app's parsers read them.
 * Data: zaycev.json and spaces.json. Sign-in state (hello codes and
 * access tokens) lives in the zaycev data, so each test starts signed out.
 */
class ZaycevSpaces {
	static void register(Map<String, StubServer.Host> hosts) {
		hosts.put("zaycev.net", ZaycevSpaces::zaycev);
		hosts.put("spaces.ru", ZaycevSpaces::spaces);
	}

	/**
	 * hello hands out a fresh code; auth trades it for an access token when hash is
	 * md5(code + salt); search and download need a known access token younger than the data's
	 * tokenLifetime (seconds), else they answer error 4, which the app takes as "sign in again".
	 */
	private static void zaycev(StubServer.Call call) throws Exception {
		JSONObject data = StubServer.data("zaycev");
		JSONObject codes = child(data, "helloCodes");
		JSONObject tokens = child(data, "accessTokens");
		switch (call.path) {
			case "/external/hello": {
				String code = "h" + Long.toHexString(System.nanoTime()) + codes.length();
				codes.put(code, true);
				call.json(new JSONObject().put("token", code));
				return;
			}
			case "/external/auth": {
				String code = call.param("code", "");
				if (!codes.has(code) || !StubServer.md5(code + data.getString("salt")).equals(call.param("hash", ""))) {
					call.json(error("2", "Wrong code or hash"));
					return;
				}
				codes.remove(code);
				String token = "z" + StubServer.md5(code + tokens.length());
				tokens.put(token, System.currentTimeMillis());
				call.json(new JSONObject().put("token", token));
				return;
			}
			case "/external/search":
			case "/external/download":
				break;
			default:
				call.send(404, "text/plain", new byte[0]);
				return;
		}
		String token = call.param("access_token", "");
		if (!tokens.has(token) || System.currentTimeMillis() - tokens.getLong(token) > data.getLong("tokenLifetime") * 1000) {
			call.json(error("4", "Token expired"));
			return;
		}
		JSONArray tracks = data.getJSONArray("tracks");
		if (call.path.equals("/external/download")) {
			JSONObject track = StubServer.find(tracks, call.param("id", ""));
			call.json(track == null ? error("404", "Track not found")
					: new JSONObject().put("url", call.media("audio", track.getString("artist"), track.getString("title") + ".mp3")));
			return;
		}
		List<JSONObject> found = matches(tracks, call.param("query", ""), "artist", "title");
		int size = data.getInt("pageSize");
		int page = Math.max(1, call.intParam("page", 1));
		JSONArray list = new JSONArray();
		for (JSONObject track : page(found, page, size)) {
			list.put(new JSONObject().put("id", track.getString("id")).put("track", track.getString("title"))
					.put("artistName", track.getString("artist")).put("bitrate", track.getString("bitrate"))
					.put("size", track.getString("size")));
		}
		call.json(new JSONObject().put("page", page).put("pagesCount", pages(found, size)).put("tracks", list));
	}

	/**
	 * The music search (page P, 0 read as 1, of the tracks matching sq) carries for each track a
	 * ".bord-botm" row ("Artist: Title" linking the MP3) holding a ".player_item" with data-src,
	 * data-artist and data-title; the file search lists the videos matching word (adult ones
	 * only when A is 0) as ".js-file_item" rows linking their pages; a video page links its files.
	 * Both searches give "<page> из <pages>" in ".blk" when anything matched.
	 */
	private static void spaces(StubServer.Call call) throws Exception {
		JSONObject data = StubServer.data("spaces");
		int size = data.getInt("pageSize");
		int page = Math.max(1, call.intParam("P", 1));
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n");
		String[] parts = call.segments();
		if (call.path.equals("/musicat/search/index/")) {
			List<JSONObject> found = matches(data.getJSONArray("tracks"), call.param("sq", ""), "artist", "title");
			blk(html, page, found, size);
			for (JSONObject track : page(found, page, size)) {
				String artist = track.getString("artist");
				String title = track.getString("title");
				String mp3 = call.media("audio", artist, title + ".mp3");
				html.append("<div class=\"bord-botm\"><div class=\"player_item\" data-src=\"").append(StubServer.escape(mp3))
						.append("\" data-artist=\"").append(StubServer.escape(artist)).append("\" data-title=\"").append(StubServer.escape(title))
						.append("\"></div><a href=\"").append(StubServer.escape(mp3)).append("\">").append(StubServer.escape(artist + ": " + title))
						.append("</a></div>\n<div class=\"grey\">").append(track.getString("bitrate")).append(" kb/s, ")
						.append(String.format(Locale.ROOT, "%.2f MB", track.getLong("size") / 1048576f)).append("</div>\n");
			}
		} else if (call.path.equals("/files/search/")) {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject video : matches(data.getJSONArray("videos"), call.param("word", ""), "title")) {
				if (!video.optBoolean("adult") || call.intParam("A", 1) == 0) {
					found.add(video);
				}
			}
			blk(html, page, found, size);
			for (JSONObject video : page(found, page, size)) {
				html.append("<div class=\"js-file_item\"><a href=\"http://").append(call.host).append("/files/view/")
						.append(video.getString("id")).append("/\"><img class=\"preview\" src=\"")
						.append(StubServer.escape(call.media("image", video.getString("thumbnail") + ".jpg"))).append("\"><span class=\"m\">")
						.append(StubServer.escape(video.getString("title").replace(' ', '_'))).append("</span></a> <span class=\"file_size\">")
						.append(StubServer.escape(video.getString("size"))).append("</span></div>\n");
			}
		} else if (parts.length == 3 && parts[0].equals("files") && parts[1].equals("view") && StubServer.find(data.getJSONArray("videos"), parts[2]) != null) {
			String name = StubServer.find(data.getJSONArray("videos"), parts[2]).getString("title").replace(' ', '_');
			html.append("<div class=\"file_name\">").append(StubServer.escape(name)).append(".mp4</div>\n<div class=\"green_box\">")
					.append("<a href=\"").append(StubServer.escape(call.media("video", name + ".3gp"))).append("\">Скачать 3gp (240p)</a> ")
					.append("<a href=\"").append(StubServer.escape(call.media("video", name + ".mp4"))).append("\">Скачать mp4 (360p)</a> ")
					.append("<a href=\"").append(StubServer.escape(call.media("video", name + ".mp4"))).append("\">Смотреть онлайн</a></div>\n");
		} else {
			call.send(404, "text/plain", new byte[0]);
			return;
		}
		call.send(200, "text/html; charset=utf-8", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void blk(StringBuilder html, int page, List<JSONObject> found, int size) {
		if (!found.isEmpty()) {
			html.append("<div class=\"blk\">").append(page).append(" из ").append(pages(found, size)).append("</div>\n");
		}
	}

	/** The items whose fields hold every word of the query (case and punctuation ignored); none for no words. */
	private static List<JSONObject> matches(JSONArray items, String query, String... fields) throws Exception {
		List<JSONObject> found = new ArrayList<>();
		String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		for (int i = 0; i < items.length(); i++) {
			StringBuilder text = new StringBuilder(" ");
			for (String field : fields) {
				text.append(items.getJSONObject(i).getString(field).toLowerCase(Locale.ROOT)).append(' ');
			}
			String spaced = text.toString().replaceAll("[^\\p{L}\\p{N}]+", " ");
			boolean any = false;
			boolean all = true;
			for (String word : words) {
				if (!word.isEmpty()) {
					any = true;
					all &= spaced.contains(" " + word + " ");
				}
			}
			if (any && all) {
				found.add(items.getJSONObject(i));
			}
		}
		return found;
	}

	private static List<JSONObject> page(List<JSONObject> items, int page, int size) {
		int from = Math.min(items.size(), (page - 1) * size);
		return items.subList(from, Math.min(items.size(), from + size));
	}

	private static int pages(List<JSONObject> items, int size) {
		return Math.max(1, (items.size() + size - 1) / size);
	}

	private static JSONObject child(JSONObject data, String name) throws Exception {
		if (!data.has(name)) {
			data.put(name, new JSONObject());
		}
		return data.getJSONObject(name);
	}

	private static JSONObject error(String code, String text) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("text", text));
	}
}
