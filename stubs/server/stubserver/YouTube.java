/*
 * Checks the access token or key, routes googleapis.com requests by path to the videos, search or
 * subscription handlers built from youtube.json data, and sends each resulting list through page
 * to be sliced into one JSON answer, or sends a Google-style error body.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for YouTube's Data API v3 on www.googleapis.com (README: Stand-ins): the most popular
 * videos of a region, search by words or by a related video, videos by id and the subscriptions
 * of an access token, paged by maxResults and pageToken; thumbnails are this server's images.
 * Data: youtube.json (channels; videos with channel, region, plays, related videos and thumbnail
 * sizes; subscriptions per access token). A key is any non-empty one, as the app's is its own.
 */
class YouTube {
	private static final String BASE = "/youtube/v3/";

	static void register(Map<String, StubServer.Host> hosts) {
		hosts.put("www.googleapis.com", YouTube::serve);
	}

	private static void serve(StubServer.Call call) throws Exception {
		JSONObject data = StubServer.data("youtube");
		String token = call.params.get("access_token");
		if (token != null && !data.getJSONObject("subscriptions").has(token)) {
			error(call, 401, "authError", "Invalid Credentials");
		} else if (token == null && call.param("key", "").isEmpty()) {
			error(call, 403, "dailyLimitExceededUnreg", "Daily Limit for Unauthenticated Use Exceeded.");
		} else if (call.path.equals(BASE + "videos")) {
			videos(call, data);
		} else if (call.path.equals(BASE + "search")) {
			search(call, data);
		} else if (call.path.equals(BASE + "subscriptions") && "true".equals(call.param("mine", ""))) {
			if (token == null) {
				error(call, 401, "required", "Login Required");
				return;
			}
			List<JSONObject> items = new ArrayList<>();
			JSONArray ids = data.getJSONObject("subscriptions").getJSONArray(token);
			for (int i = 0; i < ids.length(); i++) {
				JSONObject channel = StubServer.find(data.getJSONArray("channels"), ids.getString(i));
				items.add(new JSONObject().put("kind", "youtube#subscription").put("id", token.hashCode() + "." + channel.getString("id"))
						.put("snippet", snippet(call, channel.getString("title"), channel.getString("id"), channel.getString("title"), null)
								.put("resourceId", new JSONObject().put("kind", "youtube#channel").put("channelId", channel.getString("id"))))
						.put("contentDetails", new JSONObject().put("totalItemCount", videosOf(data, channel.getString("id"))).put("newItemCount", 0)));
			}
			page(call, "youtube#subscriptionListResponse", items);
		} else {
			error(call, 404, "notFound", "Not Found");
		}
	}

	/** chart=mostPopular: the region's videos by plays; else the videos of the ids asked. */
	private static void videos(StubServer.Call call, JSONObject data) throws Exception {
		JSONArray videos = data.getJSONArray("videos");
		List<JSONObject> found = new ArrayList<>();
		if ("mostPopular".equals(call.param("chart", ""))) {
			String region = call.param("regionCode", "US");
			for (int i = 0; i < videos.length(); i++) {
				if (videos.getJSONObject(i).getString("region").equalsIgnoreCase(region)) {
					found.add(videos.getJSONObject(i));
				}
			}
			found.sort((a, b) -> Long.compare(b.optLong("plays"), a.optLong("plays")));
		} else if (call.params.containsKey("id")) {
			for (String id : call.param("id", "").split(",")) {
				if (StubServer.find(videos, id) != null) {
					found.add(StubServer.find(videos, id));
				}
			}
		} else {
			error(call, 400, "missingRequiredParameter", "No filter selected.");
			return;
		}
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject video : found) {
			// Every video is reported as hd, unlike the real API, which gives sd for
			// standard-definition videos.
			JSONObject details = new JSONObject().put("definition", "hd");
			if (video.has("blocked")) {
				details.put("regionRestriction", new JSONObject().put("blocked", video.getJSONArray("blocked")));
			}
			items.add(new JSONObject().put("kind", "youtube#video").put("id", video.getString("id"))
					.put("snippet", videoSnippet(call, data, video)).put("contentDetails", details));
		}
		page(call, "youtube#videoListResponse", items);
	}

	/**
	 * relatedToVideoId: that video's related videos; else the channels (first) and videos (by
	 * plays) of "type" whose title, or channel's title, holds every word of q, of the channel
	 * channelId alone when it is given.
	 */
	private static void search(StubServer.Call call, JSONObject data) throws Exception {
		JSONArray videos = data.getJSONArray("videos");
		List<JSONObject> items = new ArrayList<>();
		String related = call.params.get("relatedToVideoId");
		if (related != null) {
			JSONObject video = StubServer.find(videos, related);
			if (video == null) {
				error(call, 404, "videoNotFound", "The video identified by the relatedToVideoId parameter cannot be found.");
				return;
			}
			JSONArray ids = video.getJSONArray("related");
			for (int i = 0; i < ids.length(); i++) {
				items.add(videoResult(call, data, StubServer.find(videos, ids.getString(i))));
			}
			page(call, "youtube#searchListResponse", items);
			return;
		}
		List<String> types = Arrays.asList(call.param("type", "video,channel,playlist").split(","));
		String[] words = call.param("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		String scope = call.params.get("channelId");
		JSONArray channels = data.getJSONArray("channels");
		for (int i = 0; types.contains("channel") && i < channels.length(); i++) {
			JSONObject channel = channels.getJSONObject(i);
			if ((scope == null || scope.equals(channel.getString("id"))) && matches(words, channel.getString("title"))) {
				items.add(new JSONObject().put("kind", "youtube#searchResult")
						.put("id", new JSONObject().put("kind", "youtube#channel").put("channelId", channel.getString("id")))
						.put("snippet", snippet(call, channel.getString("title"), channel.getString("id"), channel.getString("title"), null)));
			}
		}
		List<JSONObject> found = new ArrayList<>();
		for (int i = 0; types.contains("video") && i < videos.length(); i++) {
			JSONObject video = videos.getJSONObject(i);
			if ((scope == null || scope.equals(video.getString("channel")))
					&& matches(words, video.getString("title") + " " + StubServer.find(channels, video.getString("channel")).getString("title"))) {
				found.add(video);
			}
		}
		found.sort((a, b) -> Long.compare(b.optLong("plays"), a.optLong("plays")));
		for (JSONObject video : found) {
			items.add(videoResult(call, data, video));
		}
		page(call, "youtube#searchListResponse", items);
	}

	private static boolean matches(String[] words, String text) {
		String lower = text.toLowerCase(Locale.ROOT);
		for (String word : words) {
			if (!lower.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private static JSONObject videoResult(StubServer.Call call, JSONObject data, JSONObject video) throws Exception {
		return new JSONObject().put("kind", "youtube#searchResult")
				.put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")))
				.put("snippet", videoSnippet(call, data, video));
	}

	private static JSONObject videoSnippet(StubServer.Call call, JSONObject data, JSONObject video) throws Exception {
		JSONObject channel = StubServer.find(data.getJSONArray("channels"), video.getString("channel"));
		return snippet(call, video.getString("title"), channel.getString("id"), channel.getString("title"), video.optJSONArray("thumbnails"));
	}

	/** A snippet with a thumbnail of this server for each size named (default, medium and high when none are). */
	private static JSONObject snippet(StubServer.Call call, String title, String channelId, String channelTitle, JSONArray sizes) throws Exception {
		JSONObject thumbnails = new JSONObject();
		JSONArray names = sizes == null ? new JSONArray(Arrays.asList("default", "medium", "high")) : sizes;
		for (int i = 0; i < names.length(); i++) {
			thumbnails.put(names.getString(i), new JSONObject().put("url", call.media("image", title + " " + names.getString(i) + ".jpg")));
		}
		// The description is always empty in this stub, while the real API returns the video's or
		// channel's own text.
		return new JSONObject().put("title", title).put("channelId", channelId).put("channelTitle", channelTitle)
				.put("description", "").put("thumbnails", thumbnails);
	}

	/** One page of maxResults (5 by default, at most 50) from the offset that pageToken names. */
	private static void page(StubServer.Call call, String kind, List<JSONObject> items) throws Exception {
		int size = Math.max(0, Math.min(50, call.intParam("maxResults", 5)));
		String token = call.param("pageToken", "");
		int from = 0;
		if (!token.isEmpty()) {
			// Page tokens in this stub are "CB" plus the start offset, so CB10 starts at the
			// eleventh item, whereas the real API's tokens are opaque strings that a client cannot
			// build.
			from = token.matches("CB\\d+") ? Integer.parseInt(token.substring(2)) : -1;
			if (from < 0 || from > items.size()) {
				error(call, 400, "invalidPageToken", "The request specifies an invalid page token.");
				return;
			}
		}
		int to = Math.min(items.size(), from + size);
		JSONObject answer = new JSONObject().put("kind", kind)
				.put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", size))
				.put("items", new JSONArray(items.subList(from, to)));
		if (to < items.size()) {
			answer.put("nextPageToken", "CB" + to);
		}
		if (from > 0) {
			answer.put("prevPageToken", "CB" + Math.max(0, from - size));
		}
		call.json(answer);
	}

	private static int videosOf(JSONObject data, String channelId) throws Exception {
		int count = 0;
		JSONArray videos = data.getJSONArray("videos");
		for (int i = 0; i < videos.length(); i++) {
			count += videos.getJSONObject(i).getString("channel").equals(channelId) ? 1 : 0;
		}
		return count;
	}

	/** Google's error body. */
	private static void error(StubServer.Call call, int code, String reason, String message) throws Exception {
		JSONObject error = new JSONObject().put("code", code).put("message", message)
				.put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("reason", reason).put("message", message)));
		call.send(code, "application/json; charset=utf-8", new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
	}
}
