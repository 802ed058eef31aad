/*
 * Serves the VK API, sign-in and site hosts from the shared "vk" JSON data, which calls such as
 * audio.add, video.delete, groups.join and sign-in change in place. API calls and token issuing
 * each run inside a lock on the class, so those changes do not interleave. An answer is either a
 * value wrapped in "response" or a Failure holding VK's error object. Lists go through page, which
 * cuts them by "offset" and "count".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for VK (README: Stand-ins): the API at api.vk.com ("/method/<name>", form or query
 * parameters, answers {"response": …} or {"error": {error_code, error_msg, request_params}}), the
 * password sign-in at oauth.vk.com ("/token?grant_type=password") and the default avatars and
 * video pages of vk.com. Data: vk.json (users with their audios, videos, friends, groups, walls
 * and wall photos; groups; popular audios; lyrics; the tokens given out).
 */
class Vk {
	static void register(Map<String, StubServer.Host> hosts) {
		hosts.put("api.vk.com", Vk::api);
		hosts.put("oauth.vk.com", Vk::oauth);
		hosts.put("vk.com", Vk::site);
	}

	private static JSONObject data() throws Exception {
		return StubServer.data("vk");
	}

	/** A token for the user whose phone or mail and password match; else VK's error answer. */
	private static void oauth(StubServer.Call call) throws Exception {
		if (!call.path.equals("/token") || !"password".equals(call.param("grant_type", ""))) {
			call.send(400, "application/json", new JSONObject().put("error", "unsupported_grant_type")
					.put("error_description", "grant_type should be password").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		String login = call.param("username", "");
		JSONArray users = data().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if ((login.equals(user.optString("phone")) || login.equalsIgnoreCase(user.optString("email")))
					&& call.param("password", "").equals(user.getString("password"))) {
				String token;
				synchronized (Vk.class) {
					JSONObject tokens = data().getJSONObject("tokens");
					// Tokens here are readable strings made of the user id and a running count,
					// recorded in the data's "tokens" object, unlike VK's long random tokens; for
					// example, with two tokens already given, user 1001 gets "token-1001-3".
					token = "token-" + user.getInt("id") + "-" + (tokens.length() + 1);
					tokens.put(token, user.getInt("id"));
				}
				JSONObject answer = new JSONObject().put("access_token", token).put("expires_in", 0).put("user_id", user.getInt("id"));
				if (user.has("email")) {
					answer.put("email", user.getString("email"));
				}
				call.json(answer);
				return;
			}
		}
		call.send(401, "application/json", new JSONObject().put("error", "invalid_client")
				.put("error_description", "Username or password is incorrect").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The SDK's default avatars (GIF) and a page for a video's player link. */
	private static void site(StubServer.Call call) throws Exception {
		if (call.path.equals("/images/camera_b.gif") || call.path.equals("/images/community_100.gif")) {
			// Both default avatars come out as the same blank black 32×32 GIF, since a new RGB
			// image starts all zero, not as VK's own pictures.
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "gif", out);
			call.send(200, "image/gif", out.toByteArray());
		} else if (call.path.equals("/video_ext.php")) {
			JSONObject video = find(owner(call.intParam("oid", 0)), "videos", call.intParam("id", 0));
			// The player page holds only a bare video tag for the largest listed mp4 size, unlike
			// VK's full player page; an unknown owner or id gives 404 with an empty body.
			String page = video == null ? "" : "<html><body><video src=\"" + videoFile(call, video, maxSize(video)) + "\"></video></body></html>";
			call.send(video == null ? 404 : 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		} else {
			call.send(404, "text/plain", new byte[0]);
		}
	}

	/** An API method: every one but the public photos.get needs a known token, and answers for its user. */
	private static void api(StubServer.Call call) throws Exception {
		if (!call.path.startsWith("/method/")) {
			call.send(404, "text/plain", new byte[0]);
			return;
		}
		String method = call.path.substring("/method/".length());
		Object answer;
		synchronized (Vk.class) {
			Object user = data().getJSONObject("tokens").opt(call.param("access_token", ""));
			if (method.equals("photos.get")) {
				answer = photos(call);
			} else if (user == null) {
				answer = error(call, 5, "User authorization failed: invalid access_token (4).");
			} else {
				answer = answer(call, method, (Integer) user);
			}
		}
		call.json(answer instanceof Failure ? ((Failure) answer).json : new JSONObject().put("response", answer));
	}

	private static Object answer(StubServer.Call call, String method, int me) throws Exception {
		JSONObject data = data();
		int owner = call.intParam("owner_id", me);
		switch (method) {
			case "audio.get":
				return page(call, audios(call, owner));
			case "audio.search":
				return page(call, search(call, "audios", false));
			case "audio.getPopular":
				return page(call, audioRefs(call, data.getJSONArray("popular")));
			case "audio.getRecommendations": {
				JSONObject user = owner(call.intParam("user_id", me));
				return page(call, audioRefs(call, user == null ? new JSONArray() : user.optJSONArray("recommended")));
			}
			case "audio.getLyrics": {
				String text = data.getJSONObject("lyrics").optString(call.param("lyrics_id", ""), null);
				return text == null ? error(call, 100, "One of the parameters specified was missing or invalid: lyrics_id is undefined")
						: new JSONObject().put("lyrics_id", call.intParam("lyrics_id", 0)).put("text", text);
			}
			case "audio.add": {
				JSONObject audio = find(owner(owner), "audios", call.intParam("audio_id", 0));
				if (audio == null) {
					return error(call, 15, "Access denied: audio not found");
				}
				JSONArray mine = owner(me).getJSONArray("audios");
				JSONObject copy = new JSONObject(audio.toString()).put("id", nextId(mine));
				insertFirst(mine, copy);
				return copy.getInt("id");
			}
			case "audio.delete":
			case "video.delete": {
				String list = method.startsWith("audio") ? "audios" : "videos";
				JSONArray mine = owner(me).getJSONArray(list);
				int id = call.intParam(list.equals("audios") ? "audio_id" : "video_id", 0);
				for (int i = 0; i < mine.length(); i++) {
					JSONObject item = mine.getJSONObject(i);
					int itemOwner = item.has("ref") ? Integer.parseInt(item.getString("ref").split("_")[0]) : me;
					int itemId = item.has("ref") ? Integer.parseInt(item.getString("ref").split("_")[1]) : item.getInt("id");
					if (itemOwner == owner && itemId == id) {
						mine.remove(i);
						return 1;
					}
				}
				return error(call, 15, "Access denied");
			}
			case "audio.setBroadcast": {
				String audio = call.param("audio", "");
				if (!audio.isEmpty() && resolve("audios", audio) == null) {
					return error(call, 100, "One of the parameters specified was missing or invalid: audio is invalid");
				}
				owner(me).put("broadcast", audio);
				return audio.isEmpty() ? new JSONArray() : new JSONArray().put(me);
			}
			case "video.get": {
				List<JSONObject> items = new ArrayList<>();
				if (call.params.containsKey("videos")) {
					for (String ref : call.param("videos", "").split(",")) {
						JSONObject video = resolve("videos", ref);
						if (video != null) {
							items.add(videoJson(call, Integer.parseInt(ref.split("_")[0]), video));
						}
					}
				} else if (owner(owner) != null) {
					JSONArray list = owner(owner).getJSONArray("videos");
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.getJSONObject(i);
						String ref = item.has("ref") ? item.getString("ref") : owner + "_" + item.getInt("id");
						if (resolve("videos", ref) != null) {
							items.add(videoJson(call, Integer.parseInt(ref.split("_")[0]), resolve("videos", ref)));
						}
					}
				}
				return page(call, items);
			}
			case "video.search":
				return page(call, search(call, "videos", true));
			case "video.add": {
				String ref = owner + "_" + call.intParam("video_id", 0);
				if (resolve("videos", ref) == null) {
					return error(call, 15, "Access denied: video not found");
				}
				JSONArray mine = owner(me).getJSONArray("videos");
				for (int i = 0; i < mine.length(); i++) {
					JSONObject item = mine.getJSONObject(i);
					if (ref.equals(item.optString("ref", me + "_" + item.optInt("id")))) {
						return error(call, 800, "This video is already added");
					}
				}
				insertFirst(mine, new JSONObject().put("ref", ref));
				return 1;
			}
			case "friends.get": {
				JSONObject user = owner(call.intParam("user_id", me));
				List<JSONObject> items = new ArrayList<>();
				JSONArray ids = user == null ? new JSONArray() : user.getJSONArray("friends");
				for (int i = 0; i < ids.length(); i++) {
					items.add(userJson(call, owner(ids.getInt(i))));
				}
				return page(call, items);
			}
			case "groups.get": {
				JSONObject user = owner(call.intParam("user_id", me));
				List<Object> items = new ArrayList<>();
				JSONArray ids = user == null ? new JSONArray() : user.getJSONArray("groups");
				for (int i = 0; i < ids.length(); i++) {
					items.add(call.intParam("extended", 0) == 1 ? groupJson(call, owner(-ids.getInt(i)), me) : ids.getInt(i));
				}
				return page(call, items);
			}
			case "groups.search": {
				List<JSONObject> items = new ArrayList<>();
				JSONArray groups = data.getJSONArray("groups");
				for (int i = 0; i < groups.length(); i++) {
					if (matches(call.param("q", ""), groups.getJSONObject(i).getString("name"))) {
						items.add(groupJson(call, groups.getJSONObject(i), me));
					}
				}
				return page(call, items);
			}
			case "groups.join":
			case "groups.leave": {
				JSONObject group = owner(-call.intParam("group_id", 0));
				if (group == null) {
					return error(call, 100, "One of the parameters specified was missing or invalid: group_id is undefined");
				}
				JSONArray mine = owner(me).getJSONArray("groups");
				int at = indexOf(mine, group.getInt("id"));
				if (method.equals("groups.join") && at < 0) {
					mine.put(group.getInt("id"));
					group.put("members", group.getInt("members") + 1);
				} else if (method.equals("groups.leave") && at >= 0) {
					mine.remove(at);
					group.put("members", group.getInt("members") - 1);
				}
				return 1;
			}
			case "wall.get": {
				JSONObject wallOwner = owner(owner);
				if (wallOwner == null) {
					return error(call, 100, "One of the parameters specified was missing or invalid: owner_id is incorrect");
				}
				String filter = call.param("filter", "all");
				List<JSONObject> posts = new ArrayList<>();
				JSONArray wall = wallOwner.getJSONArray("wall");
				for (int i = 0; i < wall.length(); i++) {
					JSONObject post = postJson(call, owner, wall.getJSONObject(i));
					boolean own = post.getInt("from_id") == owner;
					if (filter.equals("all") || filter.equals("owner") == own) {
						posts.add(post);
					}
				}
				return page(call, posts);
			}
			case "newsfeed.get":
				return news(call, me);
			default:
				return error(call, 3, "Unknown method passed");
		}
	}

	/**
	 * The posts of the user's friends and groups, newest first, that carry an attachment of the
	 * asked kind ("filters": audio or video), from the "start_from" cursor; a page with posts names
	 * the next one in "next_from" (past the end there are none). VK takes no owner here: a
	 * "user_id" is not looked at.
	 */
	private static JSONObject news(StubServer.Call call, int me) throws Exception {
		String kind = call.param("filters", "post");
		List<JSONObject> posts = new ArrayList<>();
		JSONObject user = owner(me);
		List<Integer> sources = new ArrayList<>();
		for (int i = 0; i < user.getJSONArray("friends").length(); i++) {
			sources.add(user.getJSONArray("friends").getInt(i));
		}
		for (int i = 0; i < user.getJSONArray("groups").length(); i++) {
			sources.add(-user.getJSONArray("groups").getInt(i));
		}
		for (int source : sources) {
			JSONArray wall = owner(source).getJSONArray("wall");
			for (int i = 0; i < wall.length(); i++) {
				JSONObject post = postJson(call, source, wall.getJSONObject(i));
				JSONArray items = new JSONArray();
				collect(post, kind, items);
				if (kind.equals("post") || items.length() > 0) {
					post.put("type", kind).put("source_id", source).put("post_id", post.getInt("id"));
					if (!kind.equals("post")) {
						post.put(kind, new JSONObject().put("count", items.length()).put("items", items));
					}
					posts.add(post);
				}
			}
		}
		posts.sort(Comparator.comparingLong((JSONObject post) -> post.optLong("date")).reversed());
		int from = Math.max(0, call.intParam("start_from", 0));
		int count = Math.max(0, call.intParam("count", 50));
		JSONArray items = new JSONArray();
		for (int i = from; i < posts.size() && i < from + count; i++) {
			items.put(posts.get(i));
		}
		JSONObject answer = new JSONObject().put("count", posts.size()).put("items", items);
		if (items.length() > 0) {
			// Here "next_from" is the plain index of the next page written as a string (for
			// example, "50" after a first page of 50), while VK's cursor is an opaque string that
			// is only passed back unchanged.
			answer.put("next_from", String.valueOf(from + count));
		}
		return answer;
	}

	/** The post's and its reposts' attachments of the kind. */
	private static void collect(JSONObject post, String kind, JSONArray into) throws Exception {
		JSONArray attachments = post.getJSONArray("attachments");
		for (int i = 0; i < attachments.length(); i++) {
			if (attachments.getJSONObject(i).getString("type").equals(kind)) {
				into.put(attachments.getJSONObject(i).getJSONObject(kind));
			}
		}
		JSONArray reposts = post.optJSONArray("copy_history");
		for (int i = 0; reposts != null && i < reposts.length(); i++) {
			collect(reposts.getJSONObject(i), kind, into);
		}
	}

	/** The wall photos of "owner_id", newest first with "rev=1", in every size. No token needed. */
	private static Object photos(StubServer.Call call) throws Exception {
		int owner = call.intParam("owner_id", 0);
		JSONObject user = owner(owner);
		if (user == null || !"wall".equals(call.param("album_id", ""))) {
			return error(call, 100, "One of the parameters specified was missing or invalid: owner_id or album_id");
		}
		List<JSONObject> items = new ArrayList<>();
		JSONArray photos = user.optJSONArray("photos");
		for (int i = 0; photos != null && i < photos.length(); i++) {
			JSONObject photo = photos.getJSONObject(i);
			// Every photo reports the fixed size 807×605 whatever its picture, where VK gives each
			// photo's own width and height.
			JSONObject item = new JSONObject().put("id", photo.getInt("id")).put("album_id", -7).put("owner_id", owner)
					.put("date", photo.getLong("date")).put("text", photo.optString("text")).put("width", 807).put("height", 605);
			for (int size : new int[] {75, 130, 604, 807}) {
				item.put("photo_" + size, call.media("image", "photo " + owner + "_" + photo.getInt("id") + " " + size + ".jpg"));
			}
			items.add(item);
		}
		items.sort(Comparator.comparingLong((JSONObject photo) -> photo.optLong("date")));
		if (call.intParam("rev", 0) == 1) {
			java.util.Collections.reverse(items);
		}
		return page(call, items);
	}

	/** The owner's audios: a user's (id above 0) or a group's (id below 0). */
	private static List<JSONObject> audios(StubServer.Call call, int owner) throws Exception {
		List<JSONObject> items = new ArrayList<>();
		JSONArray list = owner(owner) == null ? new JSONArray() : owner(owner).getJSONArray("audios");
		for (int i = 0; i < list.length(); i++) {
			items.add(audioJson(call, owner, list.getJSONObject(i)));
		}
		return items;
	}

	private static List<JSONObject> audioRefs(StubServer.Call call, JSONArray refs) throws Exception {
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; refs != null && i < refs.length(); i++) {
			JSONObject audio = resolve("audios", refs.getString(i));
			if (audio != null) {
				items.add(audioJson(call, Integer.parseInt(refs.getString(i).split("_")[0]), audio));
			}
		}
		return items;
	}

	/**
	 * Every user's and group's audios (one of each artist and title) or videos whose text holds
	 * each word of "q"; audio with "lyrics=1" only those with lyrics, videos by "filters" (mp4,
	 * youtube, vimeo, short under ten minutes, long).
	 */
	private static List<JSONObject> search(StubServer.Call call, String list, boolean video) throws Exception {
		List<JSONObject> items = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		List<String> filters = Arrays.asList(call.param("filters", "").split(","));
		for (JSONObject owner : owners()) {
			int ownerId = owner.has("first_name") ? owner.getInt("id") : -owner.getInt("id");
			JSONArray all = owner.getJSONArray(list);
			for (int i = 0; i < all.length(); i++) {
				JSONObject item = all.getJSONObject(i);
				if (item.has("ref")) {
					continue;
				}
				String text = video ? item.getString("title") + " " + item.optString("description")
						: item.getString("artist") + " " + item.getString("title");
				String key = video ? ownerId + "_" + item.getInt("id") : text.toLowerCase(Locale.ROOT);
				Predicate<String> filter = name -> name.isEmpty()
						|| name.equals("mp4") && item.has("sizes") || name.equals("youtube") && item.has("youtube")
						|| name.equals("vimeo") && item.has("vimeo") || name.equals("short") && item.optInt("duration") < 600
						|| name.equals("long") && item.optInt("duration") >= 600;
				if (matches(call.param("q", ""), text) && !seen.contains(key)
						&& (video ? filters.stream().allMatch(filter) : call.intParam("lyrics", 0) != 1 || item.has("lyrics_id"))) {
					seen.add(key);
					items.add(video ? videoJson(call, ownerId, item) : audioJson(call, ownerId, item));
				}
			}
		}
		return items;
	}

	private static boolean matches(String query, String text) {
		String words = query.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
		String haystack = " " + text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
		if (words.isEmpty()) {
			return false;
		}
		for (String word : words.split(" ")) {
			if (!haystack.contains(word)) {
				return false;
			}
		}
		return true;
	}

	/** "count" items from "offset", with the total. */
	private static JSONObject page(StubServer.Call call, List<?> all) throws Exception {
		int offset = Math.max(0, call.intParam("offset", 0));
		int count = Math.max(0, call.intParam("count", 100));
		JSONArray items = new JSONArray();
		for (int i = offset; i < all.size() && i < offset + count; i++) {
			items.put(all.get(i));
		}
		return new JSONObject().put("count", all.size()).put("items", items);
	}

	/**
	 * An audio as VK gives it; the stream is an https link under ".mp3" with a query, as VK's are
	 * (the player rewrites it to http and cuts the query).
	 */
	private static JSONObject audioJson(StubServer.Call call, int owner, JSONObject audio) throws Exception {
		JSONObject json = new JSONObject().put("id", audio.getInt("id")).put("owner_id", owner)
				.put("artist", audio.getString("artist")).put("title", audio.getString("title"))
				.put("duration", audio.getInt("duration"))
				.put("url", call.media("audio", audio.getString("artist"), audio.getString("title") + ".mp3")
						+ "?extra=" + owner + "_" + audio.getInt("id"));
		if (audio.has("lyrics_id")) {
			json.put("lyrics_id", audio.getInt("lyrics_id"));
		}
		return json;
	}

	/** A video: mp4 files in its sizes, or a YouTube or Vimeo player link; thumbnails in three sizes. */
	private static JSONObject videoJson(StubServer.Call call, int owner, JSONObject video) throws Exception {
		String title = video.getString("title");
		JSONObject json = new JSONObject().put("id", video.getInt("id")).put("owner_id", owner).put("title", title)
				.put("description", video.optString("description")).put("duration", video.getInt("duration"))
				.put("date", video.getLong("date")).put("views", video.getInt("views"));
		for (int size : new int[] {130, 320, 640}) {
			json.put("photo_" + size, call.media("image", "video " + title + " " + size + ".jpg"));
		}
		JSONObject files = new JSONObject();
		if (video.has("youtube")) {
			files.put("external", "https://www.youtube.com/watch?v=" + video.getString("youtube"));
			json.put("player", "https://www.youtube.com/embed/" + video.getString("youtube"));
		} else if (video.has("vimeo")) {
			files.put("external", "https://vimeo.com/" + video.getString("vimeo"));
			json.put("player", "https://player.vimeo.com/video/" + video.getString("vimeo"));
		} else {
			JSONArray sizes = video.getJSONArray("sizes");
			for (int i = 0; i < sizes.length(); i++) {
				files.put("mp4_" + sizes.getInt(i), videoFile(call, video, sizes.getInt(i)) + "?extra=" + owner);
			}
			json.put("player", "https://vk.com/video_ext.php?oid=" + owner + "&id=" + video.getInt("id"));
		}
		return json.put("files", files);
	}

	private static String videoFile(StubServer.Call call, JSONObject video, int size) {
		return call.media("video", video.optString("title") + " " + size + ".mp4");
	}

	private static int maxSize(JSONObject video) {
		JSONArray sizes = video.optJSONArray("sizes");
		return sizes == null ? 0 : sizes.optInt(sizes.length() - 1);
	}

	private static JSONObject userJson(StubServer.Call call, JSONObject user) throws Exception {
		JSONObject json = new JSONObject().put("id", user.getInt("id")).put("first_name", user.getString("first_name"))
				.put("last_name", user.getString("last_name")).put("online", user.optInt("online"));
		if (user.has("online_mobile")) {
			json.put("online_mobile", user.getInt("online_mobile"));
		}
		if (user.optBoolean("photo")) {
			json.put("photo_100", call.media("image", user.getString("first_name") + " " + user.getString("last_name") + ".jpg"));
		}
		return json;
	}

	private static JSONObject groupJson(StubServer.Call call, JSONObject group, int me) throws Exception {
		// "is_closed" is always 0, "type" always "group" and "screen_name" always "club" plus the
		// id here, where VK gives each community's own values.
		JSONObject json = new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name"))
				.put("screen_name", "club" + group.getInt("id")).put("is_closed", 0).put("type", "group")
				.put("description", group.getString("description")).put("members_count", group.getInt("members"))
				.put("is_member", indexOf(owner(me).getJSONArray("groups"), group.getInt("id")) >= 0 ? 1 : 0);
		if (group.optBoolean("photo")) {
			for (int size : new int[] {50, 100, 200}) {
				json.put("photo_" + size, call.media("image", group.getString("name") + " " + size + ".png"));
			}
		}
		return json;
	}

	/**
	 * A post with its attachments and reposts written out ("audio 1001_101" → the audio); an
	 * attached video comes without its files and player link, as VK's do (video.get gives them).
	 */
	private static JSONObject postJson(StubServer.Call call, int owner, JSONObject post) throws Exception {
		int from = post.optInt("from_id", owner);
		JSONObject json = new JSONObject().put("id", post.getInt("id")).put("owner_id", owner).put("to_id", owner)
				.put("from_id", from).put("date", post.getLong("date")).put("text", post.optString("text"))
				.put("post_type", "post");
		JSONArray attachments = new JSONArray();
		JSONArray refs = post.optJSONArray("attachments");
		for (int i = 0; refs != null && i < refs.length(); i++) {
			String[] parts = refs.getString(i).split(" ");
			int itemOwner = Integer.parseInt(parts[1].split("_")[0]);
			JSONObject item = resolve(parts[0] + "s", parts[1]);
			if (item != null) {
				JSONObject attached = parts[0].equals("audio") ? audioJson(call, itemOwner, item) : videoJson(call, itemOwner, item);
				if (parts[0].equals("video")) {
					attached.remove("files");
					attached.remove("player");
				}
				attachments.put(new JSONObject().put("type", parts[0]).put(parts[0], attached));
			}
		}
		json.put("attachments", attachments);
		JSONArray reposts = new JSONArray();
		JSONArray copies = post.optJSONArray("copy_history");
		for (int i = 0; copies != null && i < copies.length(); i++) {
			int copyOwner = Integer.parseInt(copies.getString(i).split("_")[0]);
			JSONObject original = find(owner(copyOwner), "wall", Integer.parseInt(copies.getString(i).split("_")[1]));
			if (original != null) {
				reposts.put(postJson(call, copyOwner, original));
			}
		}
		return json.put("copy_history", reposts);
	}

	/** A user (id above 0) or a group (id below 0) of the data, or null. */
	private static JSONObject owner(int id) throws Exception {
		JSONArray list = data().getJSONArray(id > 0 ? "users" : "groups");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == Math.abs(id)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static List<JSONObject> owners() throws Exception {
		List<JSONObject> all = new ArrayList<>();
		for (String list : new String[] {"users", "groups"}) {
			for (int i = 0; i < data().getJSONArray(list).length(); i++) {
				all.add(data().getJSONArray(list).getJSONObject(i));
			}
		}
		return all;
	}

	/** The item of an "owner_id" + "_" + "id" reference in the owner's list, or null. */
	private static JSONObject resolve(String list, String ref) throws Exception {
		String[] parts = ref.split("_");
		try {
			return find(owner(Integer.parseInt(parts[0])), list, Integer.parseInt(parts[1]));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}

	private static JSONObject find(JSONObject owner, String list, int id) throws Exception {
		JSONArray items = owner == null ? null : owner.optJSONArray(list);
		for (int i = 0; items != null && i < items.length(); i++) {
			if (items.getJSONObject(i).optInt("id", -1) == id) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	private static int nextId(JSONArray items) throws Exception {
		int max = 0;
		for (int i = 0; i < items.length(); i++) {
			max = Math.max(max, items.getJSONObject(i).optInt("id"));
		}
		return max + 1;
	}

	private static void insertFirst(JSONArray items, JSONObject item) throws Exception {
		for (int i = items.length(); i > 0; i--) {
			items.put(i, items.get(i - 1));
		}
		items.put(0, item);
	}

	private static int indexOf(JSONArray ids, int id) throws Exception {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getInt(i) == id) {
				return i;
			}
		}
		return -1;
	}

	/** VK's error answer, which names the request's parameters (the token left out). */
	private static Failure error(StubServer.Call call, int code, String message) throws Exception {
		JSONArray params = new JSONArray().put(new JSONObject().put("key", "oauth").put("value", "1"))
				.put(new JSONObject().put("key", "method").put("value", call.path.substring(call.path.lastIndexOf('/') + 1)));
		for (Map.Entry<String, String> param : call.params.entrySet()) {
			if (!param.getKey().equals("access_token")) {
				params.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
			}
		}
		return new Failure(new JSONObject().put("error", new JSONObject().put("error_code", code)
				.put("error_msg", message).put("request_params", params)));
	}

	private static final class Failure {
		final JSONObject json;

		Failure(JSONObject json) {
			this.json = json;
		}
	}
}
