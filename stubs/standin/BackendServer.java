/*
 * Stand-in for the backend and the web services the app calls (channel list, local-channel list,
 * programme guide, error report, plugin metadata and apk, channel images, streams, second-parse
 * pages, China weather, IP location, city search and forecast). JDK only; answers are computed
 * from the small JSON files in the data directory and from the request. Every url it hands out
 * points at itself. Start: java -cp <classes> standin.BackendServer <port> [dataDir]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {
	/** Error reports received, as "tv_id=.. err_id=..", in arrival order. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer http;
	private final File dataDir;
	private final String host;

	public BackendServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		host = "127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	/** This server's own address, e.g. http://127.0.0.1:18080 (port 0 picks a free one). */
	public String base() {
		return "http://" + host;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = new BackendServer(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("stand-in backend on " + server.base());
	}

	/** An answer: status, content type and body. */
	private static class Reply {
		final int code;
		final String type;
		final byte[] body;
		/** ms between the 16 KB pieces of a body sent over time; 0 sends it at once. */
		int pace;

		Reply(int code, String type, Object body) {
			this.code = code;
			this.type = type;
			this.body = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
		}
	}

	private static final Reply NOT_FOUND = new Reply(404, "text/plain", "not found");

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
					ex.getRemoteAddress().getAddress().getHostAddress());
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(reply.code, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
		int piece = reply.pace > 0 ? 16 * 1024 : Math.max(1, reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int at = 0; !head && at < reply.body.length; at += piece) {
				if (at > 0)
					Thread.sleep(reply.pace);
				out.write(reply.body, at, Math.min(piece, reply.body.length - at));
				out.flush();
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	private Reply route(String method, String path, Map<String, String> q, String ip) throws Exception {
		String[] p = path.substring(1).split("/");
		String id = p.length > 1 ? p[1].replaceFirst("\\..*$", "") : "";
		switch (p[0]) {
		case "tv":
			if (path.endsWith("tvnow_android_box.php"))
				return encoded(channelList());
			if (path.endsWith("tvnow_andriod_lab_df_v3.php"))
				return encoded(localList());
			return NOT_FOUND;
		case "program_v2.php":
			return guide(q.get("tv_id"), q.get("date"));
		case "report_err.php":
			return report(method, q.get("tv_id"), q.get("err_id"));
		case "list_plugin_meta.php":
			return pluginMeta(q.get("app_name_version"));
		case "plugin":
			File apk = pluginApk(id);
			return apk == null ? NOT_FOUND
					: new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
		case "img":
			return image(id, p.length > 2 ? p[2] : "frame.png");
		case "live":
			return stream(channel(id));
		case "cntv":
		case "letv":
		case "rtmp":
		case "lunbo":
			return secondParse(p[0], channel(id));
		case "hftv":
			return hftv(p, q);
		case "data":
			return weatherCn(id);
		case "ip_area.php":
			Map<String, Object> at = location(ip);
			return text("您的IP是：[" + ip + "] 来自：" + at.get("area") + " " + at.get("isp"));
		case "json":
			Map<String, Object> loc = new LinkedHashMap<>(location(ip));
			loc.put("query", ip);
			loc.remove("area");
			loc.remove("isp");
			return json(loc);
		case "v1":
			return path.endsWith("/city_search") ? citySearch(q.get("q")) : forecast(q.get("code"));
		default:
			return NOT_FOUND;
		}
	}

	// ---- channel lists -------------------------------------------------------------------

	/** The JSON text as base64 behind a 3-character prefix, as the app's lists come. */
	private Reply encoded(Object value) {
		return text("tvn" + Base64.getEncoder().encodeToString(toJson(value).getBytes(StandardCharsets.UTF_8)));
	}

	private List<Object> channelList() throws IOException {
		List<Object> out = new ArrayList<>();
		long now = System.currentTimeMillis() / 1000;
		for (Map<String, Object> c : list("channels.json")) {
			Map<String, Object> on = nowPlaying(str(c, "path"), now);
			String img = base() + "/img/" + c.get("id");
			List<?> tags = (List<?>) c.get("tags");
			Map<String, Object> o = map("tv_name", c.get("name"), "id", out.size() + 1, "tv_id", c.get("id"),
					"title", on == null ? "" : on.get("t"), "epg_title", on == null ? "暂无信息" : on.get("t"),
					"start_time", on == null ? 0 : on.get("st"), "end_time", on == null ? 0 : on.get("et"),
					"percent", on == null ? 0 : (now - (Long) on.get("st")) * 100 / ((Long) on.get("et") - (Long) on.get("st")),
					"nowtime", now, "previewimg", img + "/preview.png", "frameurl", img + "/frame.png",
					"icon_url", img + "/icon.png", "summary", c.get("name") + "，" + (on == null ? "直播" : "正在播出：" + on.get("t")),
					"groupname", tags.get(tags.size() > 1 ? 1 : 0), "tags", tags, "programtype", 0);
			o.putAll(common(c));
			o.put("active_url", o.get("url"));
			o.put("stream_type", o.get("url").toString().startsWith("http://") ? 0 : 1);
			out.add(o);
		}
		return out;
	}

	private List<Object> localList() throws IOException {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> c : list("conties.json")) {
			Map<String, Object> o = map("channel_id", c.get("id"), "channel_name", c.get("name"), "province", c.get("province"));
			o.putAll(common(c));
			out.add(o);
		}
		return out;
	}

	/**
	 * The fields both lists share: first url and the others as second_url (with {base}/{host} made
	 * this server's), path, rating, validity and pinyin ("hu nan wei shi" gives hunanweishi, hnws).
	 */
	private Map<String, Object> common(Map<String, Object> c) {
		List<String> urls = new ArrayList<>();
		for (Object u : (List<?>) c.get("urls"))
			urls.add(((String) u).replace("{base}", base()).replace("{host}", host));
		StringBuilder abb = new StringBuilder();
		for (String s : str(c, "py").split(" "))
			abb.append(s.isEmpty() ? "" : s.substring(0, 1));
		return map("url", urls.get(0), "second_url", urls.subList(1, urls.size()), "path", str(c, "path"),
				"rating", c.get("rating"), "stream_valid", c.containsKey("valid") ? c.get("valid") : 1,
				"tv_name_py", str(c, "py").replace(" ", ""), "tv_name_py_abb", abb.toString());
	}

	/** A main or local channel by its id, or null. */
	private Map<String, Object> channel(String id) throws IOException {
		for (String file : new String[] { "channels.json", "conties.json" })
			for (Map<String, Object> c : list(file))
				if (String.valueOf(c.get("id")).equals(id))
					return c;
		return null;
	}

	// ---- programme guide -----------------------------------------------------------------

	/** The programmes of a schedule on a date: each runs from its start to the next one's. */
	private List<Map<String, Object>> programmes(String path, LocalDate date) throws IOException {
		List<Map<String, Object>> out = new ArrayList<>();
		Object day = path.isEmpty() ? null : object("schedules.json").get(path);
		if (day == null)
			return out;
		ZoneId zone = ZoneId.systemDefault();
		List<?> rows = (List<?>) day;
		for (int i = 0; i < rows.size(); i++) {
			String time = (String) ((List<?>) rows.get(i)).get(0);
			long et = i + 1 < rows.size()
					? date.atTime(LocalTime.parse((String) ((List<?>) rows.get(i + 1)).get(0))).atZone(zone).toEpochSecond()
					: date.plusDays(1).atStartOfDay(zone).toEpochSecond();
			out.add(map("pid", i + 1, "t", ((List<?>) rows.get(i)).get(1), "st",
					date.atTime(LocalTime.parse(time)).atZone(zone).toEpochSecond(), "et", et, "showTime", time));
		}
		return out;
	}

	/** The programme on air at now (Unix seconds), or null. */
	private Map<String, Object> nowPlaying(String path, long now) throws IOException {
		for (Map<String, Object> o : programmes(path, LocalDate.now()))
			if ((Long) o.get("st") <= now && now < (Long) o.get("et"))
				return o;
		return null;
	}

	private Reply guide(String tvId, String date) throws IOException {
		Map<String, Object> c = channel(tvId);
		if (c == null || date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}"))
			return NOT_FOUND;
		return json(programmes(str(c, "path"), LocalDate.parse(date)));
	}

	private Reply report(String method, String tvId, String errId) {
		if (!method.equals("POST") || tvId == null || errId == null)
			return new Reply(400, "text/plain", "tv_id and err_id are posted");
		reports.add("tv_id=" + tvId + " err_id=" + errId);
		System.out.println("report tv_id=" + tvId + " err_id=" + errId);
		return text("ok");
	}

	// ---- plugin --------------------------------------------------------------------------

	/** The apk of a named plugin (only letv5_p2p_apk), when its file exists. */
	private static File pluginApk(String name) {
		File apk = new File(System.getProperty("plugin.apk", "target/plugin_letv5_p2p.apk"));
		return name.equals("letv5_p2p_apk") && apk.isFile() ? apk : null;
	}

	/** app_name_version=<app>,<plugin>,<version>: the plugin's md5 (upper-case hex) and link. */
	private Reply pluginMeta(String appNameVersion) throws Exception {
		String[] parts = appNameVersion == null ? new String[0] : appNameVersion.split(",");
		File apk = parts.length < 2 ? null : pluginApk(parts[1]);
		if (apk == null)
			return NOT_FOUND;
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath())))
			md5.append(String.format("%02X", b));
		return json(map(parts[1], map("md5", md5.toString(), "link", base() + "/plugin/" + parts[1] + ".apk",
				"size", apk.length())));
	}

	// ---- images, streams, second parse ---------------------------------------------------

	/** A solid PNG in a colour taken from the channel id; frame 16:9, preview larger, icon square. */
	private Reply image(String id, String kind) throws IOException {
		if (channel(id) == null)
			return NOT_FOUND;
		int w = kind.startsWith("icon") ? 64 : kind.startsWith("preview") ? 320 : 160;
		BufferedImage img = new BufferedImage(w, kind.startsWith("icon") ? 64 : w * 9 / 16, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((Integer.parseInt(id) * 0.618034f) % 1f, 0.55f, 0.75f);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	/**
	 * A known channel's live stream: MPEG-TS null packets (about 640 KB) sent in 16 KB pieces 250 ms
	 * apart, about ten seconds in all, so a player buffers in steps, plays and then hears the end.
	 * Anything else is not found.
	 */
	private Reply stream(Map<String, Object> c) {
		if (c == null)
			return NOT_FOUND;
		byte[] ts = new byte[188 * 3500];
		Arrays.fill(ts, (byte) 0xFF);
		for (int i = 0; i < ts.length; i += 188) {
			ts[i] = 0x47;
			ts[i + 1] = 0x1F;
			ts[i + 3] = 0x10;
		}
		Reply reply = new Reply(200, "video/mp2t", ts);
		reply.pace = 250;
		return reply;
	}

	/** The pages the second parse reads, each leading to the channel's live stream. */
	private Reply secondParse(String kind, Map<String, Object> c) throws IOException {
		if (c == null)
			return NOT_FOUND;
		// The live address ends in .m3u8, but the live route strips the extension and answers with
		// raw MPEG-TS bytes, not the HLS playlist text that an m3u8 address serves under the HLS
		// standard.
		String live = base() + "/live/" + c.get("id") + ".m3u8";
		switch (kind) {
		case "cntv":
			Object page = map("hls_url", map("hls1", live, "hls4", live), "title", c.get("name"));
			return new Reply(200, "text/html; charset=utf-8",
					"var html5VideoData = '" + toJson(page) + "';getHtml5VideoData(html5VideoData);");
		case "letv":
			return json(map("location", live));
		case "rtmp":
			return text(live);
		default: // lunbo: the programme on air and the next one, with their sources
			List<Map<String, Object>> progs = programmes(str(c, "path"), LocalDate.now());
			long now = System.currentTimeMillis() / 1000;
			int cur = 0;
			while (cur < progs.size() && (Long) progs.get(cur).get("et") <= now)
				cur++;
			List<Object> data = new ArrayList<>();
			for (int i = cur; i < Math.min(cur + 2, progs.size()) || data.isEmpty(); i++) {
				Map<String, Object> prog = i < progs.size() ? progs.get(i) : null;
				data.add(map("title", prog == null ? c.get("name") : prog.get("t"), "startTs", prog == null ? now : prog.get("st"),
						"endTs", prog == null ? now : prog.get("et"),
						"offsetTs", prog == null ? 0 : Math.max(0, now - (Long) prog.get("st")),
						"videos", Arrays.asList(map("tag", "高清", "url", live), map("tag", "普通", "url", live))));
			}
			return json(map("data", data));
		}
	}

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	/**
	 * /hftv/apply?VideoId=<id>: a page whose url carries a base64 token with nn_day/nn_begin;
	 * /hftv/live/<token>,<id>.m3u8 plays while the token's day is today (or yesterday).
	 */
	private Reply hftv(String[] p, Map<String, String> q) throws IOException {
		if (p.length > 1 && p[1].equals("apply")) {
			Map<String, Object> c = channel(q.get("VideoId"));
			if (c == null)
				return NOT_FOUND;
			String token = "nn_day=" + LocalDate.now().format(DAY) + "&nn_begin="
					+ LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")) + "&id=" + c.get("id");
			while (token.length() % 3 != 0)
				token += "&";
			String url = base() + "/hftv/live/" + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8))
					+ "," + c.get("id") + ".m3u8";
			return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<result state=\"0\"><video id=\"" + c.get("id") + "\" url=\"" + url + "\"/></result>\n");
		}
		Matcher m = Pattern.compile("([A-Za-z0-9]+),(\\d+)\\.m3u8").matcher(p.length > 2 ? p[2] : "");
		if (!m.matches())
			return NOT_FOUND;
		String token = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
		Matcher day = Pattern.compile("nn_day=(\\d{8})").matcher(token);
		boolean fresh = day.find() && (day.group(1).equals(LocalDate.now().format(DAY))
				|| day.group(1).equals(LocalDate.now().minusDays(1).format(DAY)));
		return fresh && token.contains("id=" + m.group(2)) ? stream(channel(m.group(2)))
				: new Reply(403, "text/plain", "stale token");
	}

	// ---- weather and location ------------------------------------------------------------

	private Reply weatherCn(String id) throws IOException {
		Object w = object("weather_cn.json").get(id);
		if (w == null)
			return NOT_FOUND;
		Map<?, ?> d = (Map<?, ?>) w;
		return json(map("weatherinfo", map("city", d.get("city"), "cityid", id, "date_y",
				LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy年M月d日")), "weather1", d.get("weather"),
				"temp1", d.get("temp"), "img1", d.get("img"))));
	}

	private Map<String, Object> location(String ip) throws IOException {
		Map<String, Map<String, Object>> all = load("locations.json");
		// Any address missing from the locations file gets the "*" entry, so every unknown caller
		// is placed at the same spot, where an IP-location service looks up each address.
		return all.containsKey(ip) ? all.get(ip) : all.get("*");
	}

	private Reply citySearch(String name) throws IOException {
		List<Object> places = new ArrayList<>();
		for (Map<String, Object> c : list("cities.json"))
			if (name != null && !name.trim().isEmpty()
					&& str(c, "name").toLowerCase().contains(name.trim().toLowerCase()))
				places.add(map("woeid", c.get("woeid"), "name", c.get("name"), "country", c.get("country")));
		return json(map("places", places));
	}

	/** Today's and tomorrow's forecast; a day given without a code has none in the answer. */
	private Reply forecast(String code) throws IOException {
		for (Map<String, Object> c : list("cities.json")) {
			if (!String.valueOf(c.get("woeid")).equals(code))
				continue;
			List<Object> days = new ArrayList<>();
			for (Object row : (List<?>) c.get("days")) {
				List<?> r = (List<?>) row;
				Map<String, Object> o = map("date", LocalDate.now().plusDays(days.size()).toString(), "low", r.get(0),
						"high", r.get(1), "text", r.get(2));
				if (r.size() > 3)
					o.put("code", String.valueOf(r.get(3)));
				days.add(o);
			}
			return json(map("city", c.get("name"), "forecast", days));
		}
		return NOT_FOUND;
	}

	// ---- data files, queries, JSON -------------------------------------------------------

	@SuppressWarnings("unchecked")
	private <T> T load(String name) throws IOException {
		return (T) new Json(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)).value();
	}

	private List<Map<String, Object>> list(String name) throws IOException {
		return load(name);
	}

	private Map<String, Object> object(String name) throws IOException {
		return load(name);
	}

	/** A JSON object from key, value pairs, in order. */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? "" : v.toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static Reply text(String body) {
		return new Reply(200, "text/plain; charset=utf-8", body);
	}

	private static Reply json(Object value) {
		return new Reply(200, "application/json; charset=utf-8", toJson(value));
	}

	static String toJson(Object v) {
		if (v == null)
			return "null";
		if (v instanceof String) {
			StringBuilder b = new StringBuilder("\"");
			for (char c : ((String) v).toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			return b.append('"').toString();
		}
		if (v instanceof Map) {
			StringBuilder b = new StringBuilder();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				b.append(b.length() == 0 ? "" : ",").append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
			return "{" + b + "}";
		}
		if (v instanceof Collection) {
			StringBuilder b = new StringBuilder();
			for (Object o : (Collection<?>) v)
				b.append(b.length() == 0 ? "" : ",").append(toJson(o));
			return "[" + b + "]";
		}
		return String.valueOf(v);
	}

	/** A small JSON reader: objects to LinkedHashMap, arrays to ArrayList, numbers to Long or Double. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				boolean obj = c == '{';
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				i++;
				while (true) {
					while (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')
						i++;
					if (s.charAt(i) == (obj ? '}' : ']')) {
						i++;
						return obj ? map : list;
					}
					if (obj) {
						String key = (String) value();
						while (s.charAt(i) != ':')
							i++;
						i++;
						map.put(key, value());
					} else {
						list.add(value());
					}
				}
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"';) {
					if (c == '\\') {
						c = s.charAt(i++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
							i += 4;
						} else if (c == 'n' || c == 't') {
							c = c == 'n' ? '\n' : '\t';
						}
					}
					b.append(c);
				}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0)
				i++;
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false"))
				return Boolean.valueOf(word);
			if (word.equals("null"))
				return null;
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}
	}
}
