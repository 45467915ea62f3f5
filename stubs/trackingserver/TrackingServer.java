// Plain stand-in for the tracking platform's SOAP server (openapiv3.asmx), which commands the
// devices and is not rebuilt here. It answers the app's SOAP 1.1 calls from data.json, kept in
// memory for the life of the process, and serves voice audio (/voice/<id>.amr) and the APK (/app.apk).
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TrackingServer {
	// Milliseconds after which a simulated online device answers a sent command.
	public static volatile long answerDelayMs = 3000;
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String[] SET_FIELDS = { "sos1", "sos2", "sos3", "centerPhone", "uploadTime", "ZD", "AA", "TIM",
			"VOX", "SPOF", "POW", "hrtstart" };
	private static final Map<String, String> SET_BY = Map.of("UR", "centerPhone", "S7101", "centerPhone", "WKMD",
			"uploadTime", "D1", "uploadTime", "HRTSTART", "hrtstart");
	private static HttpServer server;
	private static JSONObject data;
	private static String base;
	private static final Map<Integer, byte[]> audio = new HashMap<>();
	private static final Map<String, Integer> lastIds = new HashMap<>();

	private interface Row {
		JSONObject of(JSONObject o) throws JSONException;
	}

	// The live data (users, devices, positions, warnings, ...); times are epoch ms in "t"/"rt".
	public static JSONObject data() {
		return data;
	}

	public static synchronized String start() {
		stop();
		try {
			data = new JSONObject(new String(TrackingServer.class.getResourceAsStream("data.json").readAllBytes(),
					StandardCharsets.UTF_8));
			long now = System.currentTimeMillis();
			int day = data.getJSONObject("config").getInt("dayMinutes");
			double since = (now - LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) / 60000.0;
			double f = Math.min(1, since / (day + 1));
			for (String n : new String[] { "positions", "warnings", "notices", "commands", "health", "voices" })
				for (JSONObject o : list(n))
					for (String k : new String[] { "ago", "respAgo" })
						if (o.has(k)) {
							double a = o.getDouble(k);
							o.put(k.equals("ago") ? "t" : "rt", now - (long) (a * (a <= day ? f : 1) * 60000));
						}
			for (String n : new String[] { "users", "devices" })
				for (JSONObject o : list(n))
					if (o.optString("timeZone").isEmpty())
						o.put("timeZone", ZoneId.systemDefault().getId());
			audio.clear();
			lastIds.clear();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				try {
					handle(ex);
				} catch (Exception e) {
					e.printStackTrace();
					ex.sendResponseHeaders(500, -1);
				} finally {
					ex.close();
				}
			});
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			return base + "/openapiv3.asmx";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println(start());
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath(), type = "text/xml; charset=utf-8";
		byte[] out = null;
		int code = 200;
		if (path.equals("/app.apk")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bos)) {
				zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
				zip.write("stand-in update package".getBytes(StandardCharsets.UTF_8));
			}
			out = bos.toByteArray();
			type = "application/vnd.android.package-archive";
		} else if (path.startsWith("/voice/")) {
			synchronized (TrackingServer.class) {
				JSONObject v = find("voices", num(path.replaceAll("\\D", ""), 0));
				out = v == null ? null : audio.containsKey(v.getInt("id")) ? audio.get(v.getInt("id")) : amr(v.getInt("len"));
			}
			type = "audio/amr";
		} else if (path.endsWith(".asmx") && "POST".equals(ex.getRequestMethod())) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element body = (Element) dbf.newDocumentBuilder().parse(ex.getRequestBody())
					.getElementsByTagNameNS("*", "Body").item(0);
			Element call = next(body.getFirstChild());
			Map<String, String> p = new HashMap<>();
			for (Element c = next(call.getFirstChild()); c != null; c = next(c.getNextSibling()))
				if (!"true".equals(c.getAttributeNS(XSI, "nil")) && !"true".equals(c.getAttributeNS(XSI, "null")))
					p.put(c.getLocalName(), c.getTextContent());
			String m = call.getLocalName(), res = null, fault = "Invalid Key";
			synchronized (TrackingServer.class) {
				if (data.getJSONObject("config").getString("key").equals(p.get("Key"))) {
					res = dispatch(m, p);
					fault = "Unknown method " + m;
				}
			}
			if (res == null)
				code = 500;
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
					+ (res != null ? "<" + m + "Response xmlns=\"http://tempuri.org/\"><" + m + "Result>" + esc(res) + "</" + m
							+ "Result></" + m + "Response>"
							: "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(fault)
									+ "</faultstring></soap:Fault>")
					+ "</soap:Body></soap:Envelope>";
			out = xml.getBytes(StandardCharsets.UTF_8);
			if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
					gz.write(out);
				}
				out = bos.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
	}

	private static Element next(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String dispatch(String m, Map<String, String> p) throws JSONException {
		settle();
		String lang = s(p, "Language");
		JSONObject d = find("devices", i(p, "DeviceID", 0)), u;
		ZoneId z = zone(p.containsKey("TimeZones") ? p.get("TimeZones") : p.get("TimeZone"),
				d != null ? d : find("users", i(p, "UserID", i(p, "ID", 0))));
		long now = System.currentTimeMillis();
		switch (m) {
		case "Login": {
			String name = s(p, "Name").trim(), pass = s(p, "Pass");
			boolean byUser = i(p, "LoginType", 0) == 0;
			for (JSONObject o : list(byUser ? "users" : "devices"))
				if ((byUser ? name.equals(o.getString("loginName")) : name.equals(o.getString("sn")) || name.equals(o.getString("name")))
						&& pass.equals(o.getString("password"))) {
					JSONObject info = pick(o, "timeZone").put("warnStr", o.optString("warnStr"))
							.put("version", data.getJSONObject("config").getInt("version"))
							.put("url", base + "/app.apk");
					if (byUser)
						return ok().put("userInfo", info.put("userID", o.getInt("id")).put("name", o.getString("name"))).toString();
					return ok().put("deviceInfo", info.put("deviceID", o.getInt("id")).put("deviceName", o.getString("name"))
							.put("model", o.getInt("model")).put("modelName", o.getString("modelName")).put("sn", o.getString("sn"))).toString();
				}
			return state(1);
		}
		case "GetDeviceSetFormat":
			return new JSONObject().put("Code", 1).put("list", data.getJSONArray("setFormats")).toString();
		case "GetDeviceList": {
			List<JSONObject> ds = new ArrayList<>();
			for (JSONObject o : list("devices"))
				if (i(p, "TypeID", 0) == 0 ? o.getInt("user") == i(p, "ID", 0) : o.getInt("id") == i(p, "ID", 0))
					ds.add(o);
			return page(ds, p, o -> pick(o, "id", "name", "model", "modelName", "sendCommand", "sn"));
		}
		case "GetDeviceStatus": {
			if (d == null)
				return state(2002);
			JSONObject w = null;
			String mask = s(p, "FilterWarn");
			for (JSONObject o : of("warnings", d, "id", true))
				if (w == null && !(mask.length() > o.getInt("kind") && mask.charAt(o.getInt("kind")) == '1'))
					w = o;
			return ok().put("status", status(d)).put("warnTxt", w == null ? "" : txt(w.get("text"), lang))
					.put("warnTime", w == null ? "" : fmt(t(w), z)).toString();
		}
		case "GetUserInfo":
			return (u = find("users", i(p, "UserID", 0))) == null ? state(2002)
					: pick(u, "name", "loginName", "contact", "phone", "email", "address").put("state", 0).toString();
		case "UpdateUserPass":
		case "UpdateDevicePass":
			u = m.equals("UpdateUserPass") ? find("users", i(p, "UserID", 0)) : d;
			if (u == null || !u.getString("password").equals(s(p, "OldPass")))
				return "0";
			u.put("password", s(p, "NewPass"));
			return "1";
		case "UpdateDevice":
			if (d == null)
				return state(2002);
			d.put("name", s(p, "DeviceName").trim()).put("phone", s(p, "PhoneNumbe").trim())
					.put("userName", s(p, "CarUserName").trim()).put("cellPhone", s(p, "CellPhone").trim());
			return state(2005);
		case "GetDeviceDetail":
			return d == null ? state(2002)
					: pick(d, "name", "sn", "hireExpireTime", "phone", "userName", "cellPhone").put("type", d.getString("modelName"))
							.put("state", 0).toString();
		case "GetNewWarn": {
			int id = i(p, "ID", 0);
			for (JSONObject o : sorted(list("warnings"), "id", true)) {
				JSONObject od = find("devices", o.getInt("d"));
				if (o.getInt("id") > i(p, "LastID", 0) && od != null
						&& (i(p, "TypeID", 0) == 0 ? od.getInt("user") == id : od.getInt("id") == id))
					return ok().put("id", o.getInt("id")).put("deviceID", od.getInt("id")).put("warnTxt", txt(o.get("text"), lang))
							.put("warnTime", fmt(t(o), zone(p.get("TimeZones"), od))).toString();
			}
			return state(2002);
		}
		case "GetTracking": {
			JSONObject q = d == null ? null : track(d, z);
			return q == null ? state(2002) : q.put("state", 0).toString();
		}
		case "GetAddressByLatlng": {
			double lat = dbl(s(p, "Lat")), lng = dbl(s(p, "Lng")), best = Double.MAX_VALUE;
			String text = String.format(java.util.Locale.US, "%.6f,%.6f", lat, lng);
			for (JSONObject o : list("places")) {
				double dist = meters(lat, lng, o.getDouble("lat"), o.getDouble("lng"));
				if (dist < best) {
					best = dist;
					text = txt(o.get("name"), lang) + (lang.equals("zh") ? "附近" : " (") + Math.round(dist)
							+ (lang.equals("zh") ? "米" : " m)");
				}
			}
			return text;
		}
		case "SendCommandByAPP": {
			if (d == null)
				return "-1";
			String type = s(p, "CommandType");
			if (cmdName(d, type) == null)
				return "-4";
			boolean on = code(d) != 3;
			int id = nextId("commands");
			data.getJSONArray("commands").put(new JSONObject().put("id", id).put("d", d.getInt("id")).put("type", type)
					.put("param", s(p, "Paramter")).put("t", now).put("isSend", on ? 1 : 0).put("isResponse", 0).put("responseText", ""));
			return on ? String.valueOf(id) : "-2";
		}
		case "GetResponse":
			return (u = find("commands", i(p, "CommandID", 0))) == null ? state(2002)
					: pick(u, "isResponse", "responseText").put("state", 0).toString();
		case "GetCommandList":
			return page(of("commands", d, "id", true), p, o -> {
				String n = cmdName(find("devices", o.getInt("d")), o.getString("type"));
				return pick(o, "isResponse", "isSend", "responseText")
						.put("commandName", (n == null ? o.getString("type") : n) + (o.getString("param").isEmpty() ? "" : " " + o.getString("param")))
						.put("sendDate", fmt(t(o), z)).put("responseDate", o.has("rt") ? fmt(o.getLong("rt"), z) : "");
			}).replaceFirst("\"arr\":", "\"commandArr\":");
		case "GetDeviceSetInfo": {
			if (d == null)
				return state(2002);
			JSONObject r = ok(), set = settings(d);
			for (String f : SET_FIELDS)
				r.put(f, set.optString(f));
			return r.toString();
		}
		case "GetMonitorByUserID": {
			JSONArray arr = new JSONArray();
			for (JSONObject o : list("devices")) {
				JSONObject q = o.getInt("user") == i(p, "UserID", 0) ? track(o, zone(p.get("TimeZones"), o)) : null;
				if (q != null)
					arr.put(q);
			}
			return ok().put("devices", arr).toString();
		}
		case "GetDevicesHistory": {
			long from = time(p.get("StartTime"), z, midnight(z)), to = time(p.get("EndTime"), z, now);
			JSONArray arr = new JSONArray();
			for (JSONObject o : of("positions", d, "t", false))
				if (t(o) >= from && t(o) <= to && (o.getInt("g") != 0 || i(p, "ShowLBS", 1) == 1) && arr.length() < i(p, "SelectCount", 10000))
					arr.put(pick(o, "lat", "lng", "c", "s", "stop", "g", "stm").put("pt", fmt(t(o), z)));
			return arr.length() == 0 ? state(2002) : ok().put("devices", arr).toString();
		}
		case "SaveGeofence": {
			JSONObject g = find("geofences", i(p, "GeofenceID", 0));
			if (d == null || g == null && i(p, "GeofenceID", 0) != 0)
				return "0";
			if (g == null)
				data.getJSONArray("geofences").put(g = new JSONObject().put("id", nextId("geofences")));
			g.put("d", d.getInt("id")).put("user", i(p, "UserID", 0)).put("name", s(p, "GeofenceName").trim()).put("lat", s(p, "Lat"))
					.put("lng", s(p, "Lng")).put("radius", s(p, "Radius")).put("mapType", s(p, "MapType"));
			return String.valueOf(g.getInt("id"));
		}
		case "GetGeofence":
			return page(of("geofences", d, "id", false), new HashMap<>(), o -> pick(o, "id", "name", "lat", "lng", "radius"));
		case "DelGeofence": {
			JSONObject g = find("geofences", i(p, "GeofenceID", 0));
			return g != null && d != null && g.getInt("d") == d.getInt("id") && remove("geofences", g) ? "1" : "0";
		}
		case "GetJiankang": {
			long from = time(p.get("StartTime"), z, midnight(z)), to = time(p.get("EndTime"), z, midnight(z) + 86399999);
			JSONArray arr = new JSONArray();
			for (JSONObject o : of("health", d, "t", true))
				if (t(o) >= from && t(o) <= to)
					arr.put(pick(o, "diya", "gaoya", "maibo").put("time", DateTimeFormatter.ofPattern("HH:mm").withZone(z).format(Instant.ofEpochMilli(t(o)))));
			return arr.length() == 0 ? state(2002) : ok().put("arr", arr).toString();
		}
		case "GetVoiceList":
			return page(of("voices", d, "id", true), p, o -> voice(o, z));
		case "GetVoiceNew": {
			JSONArray arr = new JSONArray();
			for (JSONObject o : of("voices", d, "id", false))
				if (o.getInt("id") > i(p, "VoiceId", 0) && o.getString("src").equals("1"))
					arr.put(voice(o, z));
			return arr.length() == 0 ? state(2002) : ok().put("arr", arr).toString();
		}
		case "SendVoice": {
			if (d == null)
				return state(2002);
			String hex = s(p, "Voice");
			byte[] b = new byte[hex.length() / 2];
			for (int k = 0; k < b.length; k++)
				b[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
			JSONObject v = addVoice(d, "0", i(p, "Length", 0));
			audio.put(v.getInt("id"), b);
			return ok().put("Path", voice(v, z).getString("Path")).toString();
		}
		case "DelVoice": {
			JSONObject v = find("voices", num(s(p, "VoiceID"), 0));
			return v != null && remove("voices", v) ? "1" : "0";
		}
		case "GetWarnList":
			return page(of("warnings", d, "id", true), p, o -> new JSONObject().put("id", o.getInt("id"))
					.put("warnTxt", txt(o.get("text"), lang)).put("warnTime", fmt(t(o), z)));
		case "GetNoticeList": {
			List<JSONObject> ns = new ArrayList<>();
			for (JSONObject o : sorted(list("notices"), "id", true))
				if (o.getInt("user") == 0 || o.getInt("user") == i(p, "UserID", 0))
					ns.add(o);
			return page(ns, p, o -> pick(o, "id", "title", "content", "url").put("time", fmt(t(o), z)));
		}
		}
		return null;
	}

	// The simulated devices: an online device takes stored commands and answers each one
	// answerDelayMs after it was sent, applying it to its settings, voices and positions.
	private static void settle() throws JSONException {
		long now = System.currentTimeMillis();
		for (JSONObject c : list("commands")) {
			JSONObject d = find("devices", c.getInt("d"));
			if (d == null || code(d) == 3 || c.getInt("isResponse") == 1)
				continue;
			if (c.getInt("isSend") == 0)
				c.put("isSend", 1).put("t", now);
			if (now < t(c) + answerDelayMs)
				continue;
			c.put("isResponse", 1).put("rt", now).put("responseText", "OK");
			String type = c.getString("type"), par = c.getString("param"), f = SET_BY.getOrDefault(type, type);
			JSONObject set = settings(d);
			if (type.equals("S7102")) {
				String[] n = par.split("-", -1);
				set.put("sos1", n[0]).put("sos2", n.length > 1 ? n[1] : "");
			} else if (List.of(SET_FIELDS).contains(f))
				set.put(f, par);
			else if (type.equals("REC") || type.equals("SREC"))
				addVoice(d, "1", type.equals("SREC") ? num(par, 10) : 10);
			else if (type.equals("CR")) {
				List<JSONObject> ps = of("positions", d, "t", true);
				if (!ps.isEmpty())
					data.getJSONArray("positions").put(new JSONObject(ps.get(0).toString()).put("t", now));
			}
		}
	}

	private static JSONObject addVoice(JSONObject d, String src, int len) throws JSONException {
		JSONObject v = new JSONObject().put("id", nextId("voices")).put("d", d.getInt("id")).put("src", src)
				.put("t", System.currentTimeMillis()).put("len", len);
		data.getJSONArray("voices").put(v);
		return v;
	}

	private static JSONObject voice(JSONObject o, ZoneId z) throws JSONException {
		return new JSONObject().put("VoiceId", o.getInt("id")).put("Path", base + "/voice/" + o.getInt("id") + ".amr")
				.put("CreateTime", fmt(t(o), z)).put("Length", o.getInt("len")).put("Source", o.getString("src"));
	}

	// AMR-NB file of len seconds of NO_DATA frames (50 a second).
	private static byte[] amr(int len) {
		byte[] b = new byte[6 + 50 * Math.max(1, len)];
		java.util.Arrays.fill(b, (byte) 0x7C);
		System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 6);
		return b;
	}

	private static JSONObject track(JSONObject d, ZoneId z) throws JSONException {
		List<JSONObject> ps = of("positions", d, "t", true);
		if (ps.isEmpty())
			return null;
		JSONObject q = ps.get(0);
		return pick(d, "id", "name", "model", "modelName").put("positionTime", fmt(t(q), z)).put("lat", q.get("lat"))
				.put("lng", q.get("lng")).put("course", q.getInt("c")).put("speed", q.get("s")).put("isStop", q.getInt("stop"))
				.put("stm", q.getInt("stm")).put("isGPS", q.getInt("g")).put("status", status(d));
	}

	private static Object status(JSONObject d) throws JSONException {
		String st = d.getString("status");
		return st.contains("-") ? st : (Object) Integer.parseInt(st);
	}

	private static int code(JSONObject d) throws JSONException {
		return num(d.getString("status").split("-")[0], 0);
	}

	private static String cmdName(JSONObject d, String type) throws JSONException {
		for (JSONObject f : list("setFormats"))
			if (f.getString("model").equals(d.getString("model")))
				for (int k = 0; k < f.getJSONArray("commands").length(); k++)
					if (f.getJSONArray("commands").getJSONObject(k).getString("type").equals(type))
						return f.getJSONArray("commands").getJSONObject(k).getString("name");
		return null;
	}

	private static JSONObject settings(JSONObject d) throws JSONException {
		JSONObject all = data.getJSONObject("settings"), set = all.optJSONObject(d.getString("id"));
		if (set == null)
			all.put(d.getString("id"), set = new JSONObject());
		return set;
	}

	private static String page(List<JSONObject> all, Map<String, String> p, Row row) throws JSONException {
		int size = Math.max(1, i(p, "PageCount", all.size())), from = Math.max(0, i(p, "PageNo", 1) - 1) * size;
		JSONArray arr = new JSONArray();
		for (int k = from; k < Math.min(all.size(), from + size); k++)
			arr.put(row.of(all.get(k)));
		return arr.length() == 0 ? state(2002) : ok().put("resSize", all.size()).put("arr", arr).toString();
	}

	private static List<JSONObject> list(String name) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = data.optJSONArray(name);
		for (int k = 0; a != null && k < a.length(); k++)
			l.add(a.getJSONObject(k));
		return l;
	}

	// Records of one device (none for an unknown one), sorted by key.
	private static List<JSONObject> of(String name, JSONObject d, String key, boolean desc) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : list(name))
			if (d != null && o.getInt("d") == d.getInt("id"))
				l.add(o);
		return sorted(l, key, desc);
	}

	private static List<JSONObject> sorted(List<JSONObject> l, String key, boolean desc) {
		Comparator<JSONObject> c = Comparator.comparingLong(o -> key.equals("t") ? t(o) : o.optLong(key));
		l.sort(desc ? c.reversed() : c);
		return l;
	}

	private static JSONObject find(String name, int id) throws JSONException {
		for (JSONObject o : list(name))
			if (o.getInt("id") == id)
				return o;
		return null;
	}

	private static boolean remove(String name, JSONObject o) throws JSONException {
		JSONArray a = data.getJSONArray(name);
		for (int k = 0; k < a.length(); k++)
			if (a.get(k) == o) {
				a.remove(k);
				return true;
			}
		return false;
	}

	private static int nextId(String name) throws JSONException {
		int max = lastIds.getOrDefault(name, 0);
		for (JSONObject o : list(name))
			max = Math.max(max, o.getInt("id"));
		lastIds.put(name, max + 1);
		return max + 1;
	}

	private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys)
			if (o.has(k))
				r.put(k, o.get(k));
		return r;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("state", 0);
	}

	private static String state(int s) throws JSONException {
		return new JSONObject().put("state", s).toString();
	}

	private static String txt(Object o, String lang) {
		return o instanceof JSONObject ? ((JSONObject) o).optString(lang, ((JSONObject) o).optString("en")) : String.valueOf(o);
	}

	private static long t(JSONObject o) {
		return o.optLong("t", System.currentTimeMillis());
	}

	private static ZoneId zone(String tz, JSONObject owner) {
		for (String s : new String[] { tz, owner == null ? null : owner.optString("timeZone") })
			try {
				return ZoneId.of(s);
			} catch (RuntimeException e) {
			}
		return ZoneId.systemDefault();
	}

	private static String fmt(long t, ZoneId z) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(z).format(Instant.ofEpochMilli(t));
	}

	private static long midnight(ZoneId z) {
		return LocalDate.now(z).atStartOfDay(z).toInstant().toEpochMilli();
	}

	// "yyyy-MM-dd HH:mm[:ss]" or "yyyy/MM/dd HH:mm[:ss]" in zone z; def when absent or unreadable.
	private static long time(String s, ZoneId z, long def) {
		try {
			s = s.trim().replace('/', '-');
			return LocalDateTime.parse(s.length() == 16 ? s + ":00" : s, DateTimeFormatter.ofPattern("yyyy-M-d H:mm:ss"))
					.atZone(z).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static double meters(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static String s(Map<String, String> p, String k) {
		return p.getOrDefault(k, "");
	}

	private static int i(Map<String, String> p, String k, int def) {
		return num(p.get(k), def);
	}

	private static int num(String s, int def) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
