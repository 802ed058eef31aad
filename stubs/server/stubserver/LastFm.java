/*
 * Answers Last.fm calls from the lastfm data. api checks the key and hands the call to answer,
 * which dispatches on the lower-cased method name. The handlers rank the catalogue that albums,
 * tracks and artists compute, cut it with Page, and write XML through Xml or JSON for format=json.
 * pages serves the two HTML page kinds. Both api and pages lock the shared data object while they
 * read or change it, so writes never interleave with reads.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Stand-in for Last.fm (README: Stand-ins): its web service on ws.audioscrobbler.com (/2.0/, the
 * XML that lastfm-java 0.1.2 reads, and JSON with format=json for the app's own calls) and the tag
 * wiki and shoutbox pages of www.last.fm. Charts, tops, searches and user lists are computed from
 * lastfm.json (artists, albums with tracks and plays, tags, users, comments); a mobile session
 * needs md5(name + md5(password)), and love, unlove, library and scrobble calls with that session
 * change the user's data. No answer carries an Expires header.
 */
class LastFm {
	/**
	 * One fixed published time is given for every artist bio and album wiki, unlike Last.fm, where
	 * each text has its own.
	 */
	private static final String PUBLISHED = "Mon, 01 Jan 2024 00:00:00 +0000";
	private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};

	static void register(Map<String, StubServer.Host> hosts) {
		hosts.put("ws.audioscrobbler.com", LastFm::api);
		hosts.put("www.last.fm", LastFm::pages);
	}

	private static void api(StubServer.Call call) throws Exception {
		boolean json = "json".equals(call.param("format", ""));
		if (!call.path.matches("/2\\.0/?")) {
			call.send(404, "text/plain", new byte[0]);
		} else if (call.param("api_key", "").isEmpty()) {
			fail(call, json, 10, "Invalid API key - You must be granted a valid key by last.fm");
		} else {
			JSONObject data = StubServer.data("lastfm");
			synchronized (data) {
				answer(call, data, call.param("method", "").toLowerCase(Locale.ROOT), json);
			}
		}
	}

	private static void answer(StubServer.Call call, JSONObject data, String method, boolean json) throws Exception {
		Xml x = new Xml();
		String name = call.param("user", "");
		JSONObject user = find(data.getJSONArray("users"), "name", name);
		JSONObject artist = find(data.getJSONArray("artists"), "name", call.param("artist", ""));
		switch (method) {
			case "auth.getmobilesession":
				session(call, data);
				return;
			case "track.love":
			case "track.unlove":
			case "library.addalbum":
			case "library.removealbum":
			case "track.scrobble":
				write(call, data, method);
				return;
			case "artist.getinfo":
				if (artist == null) {
					break;
				}
				x.open("artist");
				artistInfo(x, call, data, artist.getString("name"));
				x.open("similar");
				for (JSONObject similar : similar(artist)) {
					x.open("artist").add("name", similar.getString("name")).add("url", link("music", similar.getString("name")));
					images(x, call, similar.getString("name"));
					x.close();
				}
				x.close().open("tags");
				for (String tag : strings(artist.getJSONArray("tags"))) {
					x.open("tag").add("name", tag).add("url", link("tag", tag)).close();
				}
				x.close().open("bio").add("published", PUBLISHED).add("summary", artist.getString("bio"))
						.add("content", artist.getString("bio")).close().close();
				ok(call, x);
				return;
			case "artist.search":
			case "track.search":
			case "album.search":
				search(call, data, method.substring(0, method.indexOf('.')));
				return;
			case "artist.gettopalbums":
				if (artist == null) {
					break;
				}
				List<JSONObject> albums = new ArrayList<>();
				for (JSONObject album : albums(data)) {
					if (album.getString("artist").equals(artist.getString("name"))) {
						albums.add(album);
					}
				}
				Page top = new Page(call, albums, 50);
				x.open("topalbums", top.attributes("artist", artist.getString("name")));
				for (JSONObject album : top.items) {
					album(x, call, album, "rank", String.valueOf(top.rank++));
				}
				ok(call, x.close());
				return;
			case "artist.getsimilar":
				if (artist == null) {
					break;
				}
				List<JSONObject> similar = similar(artist);
				x.open("similarartists", "artist", artist.getString("name"));
				for (JSONObject other : similar.subList(0, Math.min(similar.size(), call.intParam("limit", 100)))) {
					// Every mbid is left empty and streamable is 0, whereas Last.fm fills in the
					// MusicBrainz ids it knows.
					x.open("artist").add("name", other.getString("name")).add("mbid", "").add("match", other.get("match"))
							.add("url", link("music", other.getString("name")));
					images(x, call, other.getString("name"));
					x.add("streamable", 0).close();
				}
				ok(call, x.close());
				return;
			case "album.getinfo":
				JSONObject album = null;
				for (JSONObject each : albums(data)) {
					if (each.getString("artist").equalsIgnoreCase(call.param("artist", ""))
							&& each.getString("name").equalsIgnoreCase(call.param("album", ""))) {
						album = each;
					}
				}
				if (album == null) {
					break;
				}
				albumInfo(x, call, album);
				ok(call, x);
				return;
			case "tag.gettopalbums":
			case "tag.gettoptracks":
			case "chart.gettoptracks":
				boolean albumTop = method.equals("tag.gettopalbums");
				String tag = call.param("tag", null);
				List<JSONObject> items = new ArrayList<>();
				for (JSONObject item : albumTop ? albums(data) : tracks(data)) {
					if (tag == null || contains(item.getJSONArray("tags"), tag)) {
						items.add(item);
					}
				}
				Page chart = new Page(call, items, 50);
				x.open(albumTop ? "albums" : "tracks", tag == null ? chart.attributes() : chart.attributes("tag", tag));
				for (JSONObject item : chart.items) {
					if (albumTop) {
						album(x, call, item, "rank", String.valueOf(chart.rank++));
					} else {
						track(x, call, item, "rank", String.valueOf(chart.rank++));
					}
				}
				ok(call, x.close());
				return;
			case "tag.gettoptags":
			case "chart.gettoptags":
				topTags(call, data, json);
				return;
			case "user.getinfo":
				if (user == null) {
					break;
				}
				user(x, call, user);
				ok(call, x);
				return;
			case "user.getfriends":
				if (user == null) {
					break;
				}
				List<JSONObject> friends = new ArrayList<>();
				for (String friend : strings(user.getJSONArray("friends"))) {
					friends.add(find(data.getJSONArray("users"), "name", friend));
				}
				Page friendPage = new Page(call, friends, 50);
				x.open("friends", friendPage.attributes("user", user.getString("name")));
				for (JSONObject friend : friendPage.items) {
					user(x, call, friend);
				}
				ok(call, x.close());
				return;
			case "user.getlovedtracks":
			case "user.getrecenttracks":
				if (user == null) {
					break;
				}
				plays(call, data, user, method.equals("user.getlovedtracks"), json);
				return;
			default:
				fail(call, json, 3, "Invalid Method - No method with that name in this package");
				return;
		}
		fail(call, json, 6, call.params.containsKey("user") ? "User not found" : "The item you supplied could not be found");
	}

	/** A mobile session for a user whose token is md5(name + md5(password)); the user's name goes in "sessions". */
	private static void session(StubServer.Call call, JSONObject data) throws Exception {
		String name = call.param("username", "");
		JSONObject user = find(data.getJSONArray("users"), "name", name);
		// Only the token is compared. No api_sig is required, while Last.fm refuses an
		// auth.getMobileSession call that is not signed with the app's secret.
		if (user == null || !StubServer.md5(name + StubServer.md5(user.getString("password"))).equals(call.param("authToken", ""))) {
			fail(call, false, 4, "Authentication Failed - Invalid username or password");
			return;
		}
		JSONObject sessions = data.optJSONObject("sessions");
		if (sessions == null) {
			data.put("sessions", sessions = new JSONObject());
		}
		String key = StubServer.md5("session " + user.getString("name") + " " + sessions.length());
		sessions.put(key, user.getString("name"));
		ok(call, new Xml().open("session").add("name", user.getString("name")).add("key", key).add("subscriber", 0).close());
	}

	/** Love, unlove, library add/remove and scrobble: the session's user changes, or error 9. */
	private static void write(StubServer.Call call, JSONObject data, String method) throws Exception {
		// Only the session key is checked. No api_sig and no POST are required, whereas Last.fm's
		// write methods must be signed and sent by POST.
		JSONObject sessions = data.optJSONObject("sessions");
		String name = sessions == null ? null : sessions.optString(call.param("sk", ""), null);
		if (name == null) {
			fail(call, false, 9, "Invalid session key - Please re-authenticate");
			return;
		}
		JSONObject user = find(data.getJSONArray("users"), "name", name);
		String artist = call.param("artist", call.param("artist[0]", ""));
		String track = call.param("track", call.param("track[0]", ""));
		String album = call.param("album", call.param("album[0]", ""));
		JSONArray loved = user.getJSONArray("loved");
		JSONArray library = user.getJSONArray("library");
		long now = System.currentTimeMillis() / 1000;
		switch (method) {
			case "track.love":
				if (indexOf(loved, artist, "track", track) < 0) {
					loved.put(new JSONObject().put("artist", artist).put("track", track).put("date", now));
				}
				break;
			case "track.unlove":
				loved.remove(indexOf(loved, artist, "track", track));
				break;
			case "library.addalbum":
				if (indexOf(library, artist, "album", album) < 0) {
					library.put(new JSONObject().put("artist", artist).put("album", album));
				}
				break;
			case "library.removealbum":
				library.remove(indexOf(library, artist, "album", album));
				break;
			default:
				// Only the first track of a batch, from the plain or [0] parameters, is stored,
				// and it is always reported as accepted. Last.fm takes up to 50 scrobbles per call
				// and reports each one as accepted or ignored.
				long time = Long.parseLong(call.param("timestamp", call.param("timestamp[0]", String.valueOf(now))));
				user.getJSONArray("recent").put(new JSONObject().put("artist", artist).put("track", track).put("date", time));
				Xml x = new Xml().open("scrobbles", "accepted", "1", "ignored", "0").open("scrobble")
						.add("track", track, "corrected", "0").add("artist", artist, "corrected", "0")
						.add("album", album, "corrected", "0").add("albumArtist", "", "corrected", "0").add("timestamp", time)
						.add("ignoredMessage", "", "code", "0");
				ok(call, x.close().close());
				return;
		}
		ok(call, new Xml());
	}

	/** artist.search, track.search, album.search: every word asked in the name, most played first. */
	private static void search(StubServer.Call call, JSONObject data, String kind) throws Exception {
		String query = call.param(kind, "").toLowerCase(Locale.ROOT).trim();
		if (query.isEmpty()) {
			fail(call, false, 6, "You must supply the " + kind + " to search for");
			return;
		}
		List<JSONObject> found = new ArrayList<>();
		List<JSONObject> all = kind.equals("artist") ? artists(data) : kind.equals("album") ? albums(data) : tracks(data);
		for (JSONObject item : all) {
			String name = item.getString("name").toLowerCase(Locale.ROOT);
			boolean match = !call.params.containsKey("artist") || kind.equals("artist")
					|| item.getString("artist").equalsIgnoreCase(call.param("artist", ""));
			for (String word : query.split("\\s+")) {
				match &= name.contains(word);
			}
			if (match) {
				found.add(item);
			}
		}
		Page page = new Page(call, found, 30);
		Xml x = new Xml().open("results", "for", query, "xmlns:opensearch", "http://a9.com/-/spec/opensearch/1.1/")
				.add("opensearch:Query", "", "role", "request", "searchTerms", query, "startPage", String.valueOf(page.page))
				.add("opensearch:totalResults", found.size()).add("opensearch:startIndex", page.rank - 1)
				.add("opensearch:itemsPerPage", page.limit).open(kind + "matches");
		for (JSONObject item : page.items) {
			if (kind.equals("artist")) {
				// Listener counts throughout are plays divided by three, not distinct listeners as
				// Last.fm gives them. For example, an artist with 900 plays shows 300 listeners,
				// and 901 plays still show 300 after integer division.
				x.open("artist").add("name", item.getString("name")).add("listeners", item.getLong("plays") / 3).add("mbid", "")
						.add("url", link("music", item.getString("name"))).add("streamable", 0);
				images(x, call, item.getString("name"));
				x.close();
			} else if (kind.equals("album")) {
				x.open("album").add("name", item.getString("name")).add("artist", item.getString("artist")).add("id", "")
						.add("url", link("music", item.getString("artist"), item.getString("name"))).add("streamable", 0).add("mbid", "");
				images(x, call, item.getString("artist") + " - " + item.getString("name"));
				x.close();
			} else {
				track(x, call, item);
			}
		}
		ok(call, x.close().close());
	}

	/** tag.getTopTags (XML) and chart.gettoptags (JSON): the tags ranked by the plays of their tracks. */
	private static void topTags(StubServer.Call call, JSONObject data, boolean json) throws Exception {
		Map<String, Long> plays = new TreeMap<>();
		for (JSONObject track : tracks(data)) {
			for (String tag : strings(track.getJSONArray("tags"))) {
				// A tag's count is the sum of the plays of the tracks that carry it, not the
				// number of taggings Last.fm reports. For example, tracks of 100 and 50 plays
				// tagged rock give rock a count and taggings of 150.
				plays.merge(tag, track.getLong("plays"), Long::sum);
			}
		}
		List<JSONObject> tags = new ArrayList<>();
		for (Map.Entry<String, Long> tag : plays.entrySet()) {
			tags.add(new JSONObject().put("name", tag.getKey()).put("plays", tag.getValue()));
		}
		tags.sort((a, b) -> Long.compare(b.optLong("plays"), a.optLong("plays")));
		Page page = new Page(call, tags, json ? 50 : tags.size());
		if (json) {
			JSONArray list = new JSONArray();
			for (JSONObject tag : page.items) {
				list.put(new JSONObject().put("name", tag.getString("name")).put("url", link("tag", tag.getString("name")))
						.put("reach", String.valueOf(tag.getLong("plays") / 3)).put("taggings", String.valueOf(tag.getLong("plays")))
						.put("streamable", "1"));
			}
			call.json(new JSONObject().put("tags", new JSONObject().put("tag", list).put("@attr", page.json())));
			return;
		}
		Xml x = new Xml().open("toptags");
		for (JSONObject tag : page.items) {
			x.open("tag").add("name", tag.getString("name")).add("count", tag.getLong("plays")).add("url", link("tag", tag.getString("name"))).close();
		}
		ok(call, x.close());
	}

	/** A user's loved tracks (XML or JSON) or recent plays (JSON), newest first. */
	private static void plays(StubServer.Call call, JSONObject data, JSONObject user, boolean loved, boolean json) throws Exception {
		String list = loved ? "lovedtracks" : "recenttracks";
		List<JSONObject> items = list(user.getJSONArray(loved ? "loved" : "recent"));
		items.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
		Page page = new Page(call, items, 50);
		List<JSONObject> allTracks = tracks(data);
		if (!json) {
			Xml x = new Xml().open(list, page.attributes("user", user.getString("name")));
			for (JSONObject item : page.items) {
				JSONObject track = catalogue(allTracks, item);
				x.open("track").add("name", track.getString("name")).add("mbid", "").add("url", link("music", track.getString("artist"), "_", track.getString("name")))
						.add("date", date(item.getLong("date")), "uts", String.valueOf(item.getLong("date")));
				x.open("artist").add("name", track.getString("artist")).add("mbid", "").add("url", link("music", track.getString("artist"))).close();
				images(x, call, track.getString("image"));
				x.add("streamable", 0, "fulltrack", "0").close();
			}
			ok(call, x.close());
			return;
		}
		JSONArray tracks = new JSONArray();
		for (JSONObject item : page.items) {
			JSONObject track = catalogue(allTracks, item);
			String artist = track.getString("artist");
			JSONObject artistJson = new JSONObject().put("mbid", "").put("url", link("music", artist));
			if (loved || "1".equals(call.param("extended", "0"))) {
				artistJson.put("name", artist).put("image", jsonImages(call, artist));
			} else {
				artistJson.put("#text", artist);
			}
			JSONObject row = new JSONObject().put("name", track.getString("name")).put("mbid", "").put("artist", artistJson)
					.put("url", link("music", artist, "_", track.getString("name"))).put("image", jsonImages(call, track.getString("image")))
					.put("date", new JSONObject().put("uts", String.valueOf(item.getLong("date"))).put("#text", date(item.getLong("date"))));
			if (!loved) {
				row.put("loved", indexOf(user.getJSONArray("loved"), artist, "track", track.getString("name")) < 0 ? "0" : "1")
						.put("album", new JSONObject().put("#text", track.optString("album")).put("mbid", "")).put("streamable", "0");
			}
			tracks.put(row);
		}
		call.json(new JSONObject().put(list, new JSONObject().put("track", tracks).put("@attr", page.json().put("user", user.getString("name")))));
	}

	/** www.last.fm: a tag's wiki page and a track's shoutbox pages. */
	private static void pages(StubServer.Call call) throws Exception {
		JSONObject data = StubServer.data("lastfm");
		String[] parts = call.segments();
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Last.fm</title></head><body>");
		synchronized (data) {
			JSONObject tag = parts.length == 3 && parts[0].equals("tag") && parts[2].equals("wiki")
					? find(data.getJSONArray("tags"), "name", parts[1].replace('+', ' ')) : null;
			if (tag != null) {
				html.append("<h1>").append(StubServer.escape(tag.getString("name"))).append("</h1><div class=\"wiki\"><p>")
						.append(StubServer.escape(tag.getString("wiki"))).append("</p></div>");
			} else if (parts.length == 5 && parts[0].equals("music") && parts[2].equals("_") && parts[4].equals("+shoutbox")
					&& catalogue(tracks(data), new JSONObject().put("artist", parts[1]).put("track", parts[3])).has("album")) {
				List<JSONObject> comments = new ArrayList<>();
				for (JSONObject each : list(data.getJSONArray("comments"))) {
					if (each.getString("artist").equalsIgnoreCase(parts[1]) && each.getString("track").equalsIgnoreCase(parts[3])) {
						comments.add(each);
					}
				}
				Page page = new Page(call, comments, data.getInt("commentsPerPage"));
				html.append("<ul class=\"shouts\">");
				for (JSONObject comment : page.items) {
					html.append("<li class=\"comment-container\"><a class=\"username\" href=\"/user/").append(StubServer.escape(comment.getString("author")))
							.append("\">").append(StubServer.escape(comment.getString("author"))).append("</a> <span class=\"timestamp\">")
							.append(StubServer.escape(comment.getString("time"))).append("</span><div class=\"comment-text\"><p>")
							.append(StubServer.escape(comment.getString("text"))).append("</p></div></li>");
				}
				html.append("</ul><div class=\"pages\">Page ").append(page.page).append(" of ").append(Math.max(1, page.totalPages)).append("</div>");
			} else {
				call.send(404, "text/html; charset=utf-8", "<html><body>Page not found</body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		call.send(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	// The catalogue: artists, albums and tracks with their plays, tags and image labels.

	private static List<JSONObject> albums(JSONObject data) throws Exception {
		List<JSONObject> albums = new ArrayList<>();
		for (JSONObject album : list(data.getJSONArray("albums"))) {
			long plays = 0;
			for (JSONObject track : list(album.getJSONArray("tracks"))) {
				plays += track.getLong("plays");
			}
			albums.add(album.put("plays", plays));
		}
		albums.sort((a, b) -> Long.compare(b.optLong("plays"), a.optLong("plays")));
		return albums;
	}

	private static List<JSONObject> tracks(JSONObject data) throws Exception {
		List<JSONObject> tracks = new ArrayList<>();
		for (JSONObject album : albums(data)) {
			for (JSONObject track : list(album.getJSONArray("tracks"))) {
				tracks.add(new JSONObject(track.toString()).put("artist", album.getString("artist")).put("album", album.getString("name"))
						.put("image", album.getString("artist") + " - " + album.getString("name"))
						.put("tags", track.has("tags") ? track.getJSONArray("tags") : album.getJSONArray("tags")));
			}
		}
		tracks.sort((a, b) -> Long.compare(b.optLong("plays"), a.optLong("plays")));
		return tracks;
	}

	private static List<JSONObject> artists(JSONObject data) throws Exception {
		List<JSONObject> artists = list(data.getJSONArray("artists"));
		List<JSONObject> albums = albums(data);
		for (JSONObject artist : artists) {
			long plays = 0;
			for (JSONObject album : albums) {
				plays += album.getString("artist").equals(artist.getString("name")) ? album.getLong("plays") : 0;
			}
			artist.put("plays", plays);
		}
		artists.sort((a, b) -> Long.compare(b.optLong("plays"), a.optLong("plays")));
		return artists;
	}

	/** The catalogue's track for an {artist, track} entry, or the entry itself with the artist's image. */
	private static JSONObject catalogue(List<JSONObject> tracks, JSONObject entry) throws Exception {
		for (JSONObject track : tracks) {
			if (track.getString("artist").equalsIgnoreCase(entry.getString("artist"))
					&& track.getString("name").equalsIgnoreCase(entry.getString("track"))) {
				return track;
			}
		}
		return new JSONObject().put("artist", entry.getString("artist")).put("name", entry.getString("track"))
				.put("image", entry.getString("artist"));
	}

	private static List<JSONObject> similar(JSONObject artist) throws Exception {
		List<JSONObject> similar = list(artist.getJSONArray("similar"));
		similar.sort((a, b) -> Double.compare(b.optDouble("match"), a.optDouble("match")));
		return similar;
	}

	// XML items as lastfm-java reads them.

	private static void track(Xml x, StubServer.Call call, JSONObject track, String... attributes) throws Exception {
		x.open("track", attributes).add("name", track.getString("name")).add("duration", track.getInt("duration"))
				.add("playcount", track.getLong("plays")).add("listeners", track.getLong("plays") / 3).add("mbid", "")
				.add("url", link("music", track.getString("artist"), "_", track.getString("name")))
				.add("streamable", 0, "fulltrack", "0");
		x.open("artist").add("name", track.getString("artist")).add("mbid", "").add("url", link("music", track.getString("artist"))).close();
		images(x, call, track.getString("image"));
		x.close();
	}

	private static void album(Xml x, StubServer.Call call, JSONObject album, String... attributes) throws Exception {
		x.open("album", attributes).add("name", album.getString("name")).add("playcount", album.getLong("plays")).add("mbid", "")
				.add("url", link("music", album.getString("artist"), album.getString("name")));
		x.open("artist").add("name", album.getString("artist")).add("mbid", "").add("url", link("music", album.getString("artist"))).close();
		images(x, call, album.getString("artist") + " - " + album.getString("name"));
		x.close();
	}

	/** album.getInfo: the album, its tracks and its wiki in the asked language (none when it has none). */
	private static void albumInfo(Xml x, StubServer.Call call, JSONObject album) throws Exception {
		String label = album.getString("artist") + " - " + album.getString("name");
		x.open("album").add("name", album.getString("name")).add("artist", album.getString("artist")).add("id", "").add("mbid", "")
				.add("url", link("music", album.getString("artist"), album.getString("name")));
		images(x, call, label);
		x.add("listeners", album.getLong("plays") / 3).add("playcount", album.getLong("plays")).open("toptags");
		for (String tag : strings(album.getJSONArray("tags"))) {
			x.open("tag").add("name", tag).add("url", link("tag", tag)).close();
		}
		x.close().open("tracks");
		int rank = 1;
		for (JSONObject track : list(album.getJSONArray("tracks"))) {
			x.open("track", "rank", String.valueOf(rank++)).add("name", track.getString("name")).add("duration", track.getInt("duration"))
					.add("mbid", "").add("url", link("music", album.getString("artist"), "_", track.getString("name")))
					.add("streamable", 0, "fulltrack", "0");
			x.open("artist").add("name", album.getString("artist")).add("mbid", "").add("url", link("music", album.getString("artist"))).close();
			x.close();
		}
		x.close();
		JSONObject wiki = album.optJSONObject("wiki");
		String text = wiki == null ? null : wiki.optString(call.param("lang", "en"), null);
		if (text != null) {
			x.open("wiki").add("published", PUBLISHED).add("summary", text).add("content", text).close();
		}
		x.close();
	}

	private static void artistInfo(Xml x, StubServer.Call call, JSONObject data, String name) throws Exception {
		long plays = 0;
		for (JSONObject artist : artists(data)) {
			plays += artist.getString("name").equals(name) ? artist.getLong("plays") : 0;
		}
		x.add("name", name).add("mbid", "").add("url", link("music", name));
		images(x, call, name);
		x.add("streamable", 0).open("stats").add("listeners", plays / 3).add("playcount", plays).close();
	}

	private static void user(Xml x, StubServer.Call call, JSONObject user) throws Exception {
		String name = user.getString("name");
		// The id is the absolute hash of the name, and gender, subscriber and playlists are fixed.
		// Last.fm instead gives each user's stored values.
		x.open("user").add("id", Math.abs(name.hashCode())).add("name", name).add("realname", user.getString("realname"))
				.add("url", link("user", name));
		images(x, call, "user " + name);
		x.add("country", user.getString("country")).add("gender", "n").add("subscriber", 0)
				.add("playcount", user.getJSONArray("recent").length()).add("playlists", 0)
				.add("registered", date(user.getLong("registered")), "unixtime", String.valueOf(user.getLong("registered"))).close();
	}

	private static void images(Xml x, StubServer.Call call, String label) {
		for (String size : SIZES) {
			x.add("image", call.media("image", label + " " + size + ".png"), "size", size);
		}
	}

	private static JSONArray jsonImages(StubServer.Call call, String label) throws Exception {
		JSONArray images = new JSONArray();
		for (int i = 0; i < 4; i++) {
			images.put(new JSONObject().put("#text", call.media("image", label + " " + SIZES[i] + ".png")).put("size", SIZES[i]));
		}
		return images;
	}

	// Answers.

	private static void ok(StubServer.Call call, Xml content) throws Exception {
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\">" + content + "</lfm>\n";
		call.send(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** The API's error answer: 403 for authentication and session errors, else 400. */
	private static void fail(StubServer.Call call, boolean json, int code, String message) throws Exception {
		int status = code == 4 || code == 9 ? 403 : 400;
		if (json) {
			byte[] body = new JSONObject().put("error", code).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
			call.send(status, "application/json; charset=utf-8", body);
		} else {
			String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"" + code + "\">"
					+ StubServer.escape(message) + "</error></lfm>\n";
			call.send(status, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One page of a list: "page" (from 1) and "limit" of the request, or the default limit. */
	private static class Page {
		final int page;
		final int limit;
		final int total;
		final int totalPages;
		final List<JSONObject> items;
		int rank;

		Page(StubServer.Call call, List<JSONObject> all, int defaultLimit) {
			page = Math.max(1, call.intParam("page", 1));
			limit = Math.max(1, call.intParam("limit", defaultLimit));
			total = all.size();
			totalPages = (total + limit - 1) / limit;
			int from = Math.min(total, (page - 1) * limit);
			items = all.subList(from, Math.min(total, from + limit));
			rank = from + 1;
		}

		String[] attributes(String... first) {
			List<String> all = new ArrayList<>(java.util.Arrays.asList(first));
			all.addAll(java.util.Arrays.asList("page", String.valueOf(page), "perPage", String.valueOf(limit),
					"totalPages", String.valueOf(totalPages), "total", String.valueOf(total)));
			return all.toArray(new String[0]);
		}

		JSONObject json() throws Exception {
			return new JSONObject().put("page", String.valueOf(page)).put("perPage", String.valueOf(limit))
					.put("totalPages", String.valueOf(totalPages)).put("total", String.valueOf(total));
		}
	}

	/** A little XML writer: open/close elements, add leaf elements with text and attributes. */
	private static class Xml {
		private final StringBuilder text = new StringBuilder();
		private final List<String> open = new ArrayList<>();

		Xml open(String name, String... attributes) {
			text.append('<').append(name);
			attributes(attributes);
			text.append('>');
			open.add(name);
			return this;
		}

		Xml close() {
			text.append("</").append(open.remove(open.size() - 1)).append('>');
			return this;
		}

		Xml add(String name, Object value, String... attributes) {
			text.append('<').append(name);
			attributes(attributes);
			text.append('>').append(StubServer.escape(String.valueOf(value))).append("</").append(name).append('>');
			return this;
		}

		private void attributes(String[] attributes) {
			for (int i = 0; i + 1 < attributes.length; i += 2) {
				text.append(' ').append(attributes[i]).append("=\"").append(StubServer.escape(attributes[i + 1])).append('"');
			}
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}

	// Helpers.

	private static JSONObject find(JSONArray items, String key, String value) throws Exception {
		for (JSONObject item : list(items)) {
			if (item.getString(key).equalsIgnoreCase(value)) {
				return item;
			}
		}
		return null;
	}

	private static int indexOf(JSONArray items, String artist, String key, String value) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (item.getString("artist").equalsIgnoreCase(artist) && item.getString(key).equalsIgnoreCase(value)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean contains(JSONArray items, String value) throws Exception {
		for (String item : strings(items)) {
			if (item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private static List<JSONObject> list(JSONArray items) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			list.add(items.getJSONObject(i));
		}
		return list;
	}

	private static List<String> strings(JSONArray items) throws Exception {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			list.add(items.getString(i));
		}
		return list;
	}

	private static String link(String... parts) {
		StringBuilder url = new StringBuilder("http://www.last.fm");
		for (String part : parts) {
			url.append('/').append(part.replace(' ', '+'));
		}
		return url.toString();
	}

	private static String date(long seconds) {
		SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(seconds * 1000));
	}
}
