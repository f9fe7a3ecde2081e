/*
 * Stub server: stands in, in memory, for the servers that the SDK names (im.example,
 * pages.portal.example, mmp.portal.example, metrics.example, pushweb.example, push.example,
 * lb.games.example) and for the Facebook graph that the Facebook stand-in asks (graph.example).
 * It answers from what it was sent, checks the SDK's tags and hashes with the game's API key and
 * refuses what fails. It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, with the
 * keystore stubs/stub-server.p12); stubs/hosts points the host names here.
 *
 * Its data (games and their API keys, graph users, the signed-in graph user, push contents) comes
 * from a JSON file given at start, or from load(String) in the same JVM. Run it alone with
 * main(path of the data file).
 */
package com.calvotor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

	/** What the server was given and what it keeps; every handler works on it under its lock. */
	private static final JSONObject DATA = new JSONObject();

	/** The fields of each identity path that its tag covers, in order; the API key follows. */
	private static final Map<String, String[]> TAG_FIELDS = new HashMap<String, String[]>();

	private static final String[][] TAGS = { { "/i2", "gameId", "platformCode", "extID" },
			{ "/xli", "gameId", "platform", "version", "email" },
			{ "/li", "gameId", "platformCode", "version", "deviceCode", "email" },
			{ "/rg3", "gameId", "platform", "version", "email" },
			{ "/lo", "gameId", "platformCode", "version", "token", "mid" },
			{ "/fp", "gameId", "platform", "version", "email" },
			{ "/rve", "gameId", "platformCode", "version", "deviceCode", "email" },
			{ "/drd", "gameId", "platformCode", "version", "deviceCode" },
			{ "/up", "gameId", "platform", "version", "deviceCode", "mid" } };

	private static boolean started;

	private static int nextId = 1000;

	static {
		for (final String[] tag : TAGS) {
			TAG_FIELDS.put(tag[0], java.util.Arrays.copyOfRange(tag, 1, tag.length));
		}
		try {
			for (final String key : new String[] { "games", "users", "contents", "ids", "accounts", "tokens",
					"devices", "metrics", "registrations", "scores", "graphTokens" }) {
				DATA.put(key, new JSONObject());
			}
		} catch (final JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(final String[] args) throws Exception {
		startWith(args[0]);
		System.out.println("Stub server listening on 127.0.0.1:80 and :443");
	}

	/** Starts the server once in this JVM and gives it the data of the JSON file. */
	public static void startWith(final String dataFile) throws Exception {
		start();
		load(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
	}

	/** Starts the server once in this JVM; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		final char[] password = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(
				System.getProperty("javax.net.ssl.trustStore", "stubs/stub-server.p12"))) {
			keyStore.load(in, password);
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (final HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		// One handshake now, before Robolectric puts its own security provider first in this JVM,
		// so that the JDK's TLS classes initialise with the JDK's providers.
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		final SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", 443)) {
			socket.startHandshake();
		}
		started = true;
	}

	/** Merges the given JSON into the data: games, users, contents are added, login replaced. */
	public static void load(final String json) throws JSONException {
		synchronized (DATA) {
			final JSONObject given = new JSONObject(json);
			for (final String key : new String[] { "games", "users", "contents" }) {
				final JSONObject part = given.optJSONObject(key);
				for (final String name : names(part)) {
					DATA.getJSONObject(key).put(name, part.get(name));
				}
			}
			if (given.has("login")) {
				DATA.put("login", given.get("login"));
			}
		}
	}

	/** A copy of everything the server holds, as JSON. */
	public static String state() {
		synchronized (DATA) {
			return DATA.toString();
		}
	}

	private static void handle(final HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer;
		try {
			final String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			final String path = exchange.getRequestURI().getPath();
			final String query = exchange.getRequestURI().getRawQuery();
			final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			final Object result;
			synchronized (DATA) {
				result = route(host, path, query == null ? body : query);
			}
			if (result instanceof byte[]) {
				answer = (byte[]) result;
			} else {
				final JSONObject json = (JSONObject) result;
				status = json.optInt("http", 200);
				json.remove("http");
				answer = (json.has("html") ? json.getString("html") : json.toString()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type",
						(json.has("html") ? "text/html" : "application/json") + "; charset=UTF-8");
			}
		} catch (final Exception e) {
			status = 400;
			answer = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static Object route(final String host, final String path, final String input) throws Exception {
		switch (host) {
		case "im.example":
			return identity(path, form(input));
		case "pages.portal.example":
			if (path.endsWith("/success")) {
				return ok().put("message", "You are logged in with Facebook");
			}
			return path.endsWith("/error") ? ok().put("message", "Login with Facebook failed") : refuse(404, "Unknown page");
		case "metrics.example":
			return metrics(form(input));
		case "pushweb.example":
			return registerPush(new JSONObject(input));
		case "push.example":
			final String content = DATA.getJSONObject("contents").optString(new JSONObject(input).optString("cid"), null);
			return content == null ? refuse(404, "Unknown content") : ok().put("html", content);
		case "lb.games.example":
			return leaderboard(path, form(input));
		case "graph.example":
			return graph(path, form(input));
		default:
			return refuse(404, "Unknown host " + host);
		}
	}

	// ---------------------------------------------------------------- identity (im.example)

	private static JSONObject identity(final String path, final Map<String, List<String>> form) throws Exception {
		final String[] fields = TAG_FIELDS.get(path);
		if (fields == null) {
			return refuse(404, "Unknown path");
		}
		final String gameId = first(form, "gameId");
		final String apiKey = DATA.getJSONObject("games").optString(gameId, null);
		final StringBuilder tagged = new StringBuilder();
		for (final String field : fields) {
			tagged.append(first(form, field)).append(':');
		}
		if (apiKey == null || !sha1(tagged + apiKey).equals(first(form, "tag"))) {
			return refuse(403, "Invalid tag");
		}
		final String deviceCode = first(form, "deviceCode");
		final JSONObject devices = DATA.getJSONObject("devices");
		if (deviceCode.length() > 0 && !devices.has(deviceCode)) {
			devices.put(deviceCode, new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
		}
		final JSONObject accounts = DATA.getJSONObject("accounts");
		final JSONObject account = accounts.optJSONObject(first(form, "email"));
		switch (path) {
		case "/i2":
			return ok().put("mid", idFor(first(form, "extID")));
		case "/xli":
			final JSONObject fbLogin = ok().put("mid", idFor(first(form, "fb_id"))).put("token", newToken(first(form, "fb_id")));
			return account == null ? fbLogin : fbLogin.put("avatar_name", account.optString("avatar_name"));
		case "/rg3":
			if (account != null) {
				return error("Email already registered");
			}
			final JSONObject created = new JSONObject().put("mid", idFor("")).put("pd", first(form, "pd"))
					.put("real_name", first(form, "real_name")).put("avatar_name", first(form, "avatar_name"))
					.put("dob", first(form, "dob")).put("topics", new JSONArray(form.containsKey("subTopicList")
							? form.get("subTopicList") : new ArrayList<String>()));
			accounts.put(first(form, "email"), created);
			return login(created);
		case "/li":
			if (account == null || !account.getString("pd").equals(first(form, "pd"))) {
				return error("Invalid email or password");
			}
			return login(account);
		case "/lo":
			if (!first(form, "mid").equals(DATA.getJSONObject("tokens").optString(first(form, "token"), null))) {
				return refuse(401, "Unknown token");
			}
			DATA.getJSONObject("tokens").remove(first(form, "token"));
			return ok();
		case "/fp":
		case "/rve":
			return account == null ? error("Unknown email") : ok();
		case "/drd":
			return ok().put("date", devices.getString(deviceCode));
		default: // "/up"
			for (final String email : names(accounts)) {
				final JSONObject each = accounts.getJSONObject(email);
				if (each.getString("mid").equals(first(form, "mid"))) {
					each.put("avatar_name", first(form, "avatar_name"));
					return ok();
				}
			}
			return error("Unknown player");
		}
	}

	/** The same mat id for the same external id, a new one for a new id; "" is always new. */
	private static String idFor(final String externalId) throws JSONException {
		final JSONObject ids = DATA.getJSONObject("ids");
		if (externalId.length() > 0 && ids.has(externalId)) {
			return ids.getString(externalId);
		}
		final String mid = "mid" + (++nextId);
		if (externalId.length() > 0) {
			ids.put(externalId, mid);
		}
		return mid;
	}

	private static String newToken(final String externalId) throws JSONException {
		final String token = UUID.randomUUID().toString();
		DATA.getJSONObject("tokens").put(token, idFor(externalId));
		return token;
	}

	private static JSONObject login(final JSONObject account) throws JSONException {
		final String token = UUID.randomUUID().toString();
		DATA.getJSONObject("tokens").put(token, account.getString("mid"));
		return ok().put("mid", account.getString("mid")).put("token", token).put("avatar_name",
				account.optString("avatar_name"));
	}

	// ---------------------------------------------------------------- metrics and push

	private static JSONObject metrics(final Map<String, List<String>> form) throws Exception {
		final String log = first(form, "l");
		final byte[] zipped = Base64.getDecoder().decode(log);
		final JSONObject payload = new JSONObject(
				new String(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8));
		final String mid = payload.optString("mid");
		final JSONObject games = DATA.getJSONObject("games");
		for (final String game : names(games)) {
			if (sha1(mid + game + "1.0android" + log.length() + games.getString(game)).equals(first(form, "h"))) {
				final JSONObject kept = DATA.getJSONObject("metrics");
				kept.put(mid, kept.has(mid) ? kept.getJSONArray(mid) : new JSONArray());
				kept.getJSONArray(mid).put(payload);
				return ok();
			}
		}
		return refuse(403, "Invalid hash");
	}

	private static JSONObject registerPush(final JSONObject device) throws Exception {
		final String apiKey = DATA.getJSONObject("games").optString(device.optString("gameid"), null);
		if (apiKey == null || !sha1(apiKey + device.optString("mid") + device.optString("gameid")
				+ device.optString("uid")).equals(device.optString("hash"))) {
			return refuse(403, "Invalid hash");
		}
		DATA.getJSONObject("registrations").put(device.getString("token"), device);
		return ok();
	}

	// ---------------------------------------------------------------- leaderboards

	private static JSONObject leaderboard(final String path, final Map<String, List<String>> form) throws Exception {
		final String log = first(form, "l");
		final String[] p = first(form, "p").split("\\|\\|");
		final String apiKey = DATA.getJSONObject("games").optString(p[1], null);
		if (apiKey == null || !sha1(p[0] + p[1] + "1.0android" + log.length() + apiKey).equals(first(form, "h"))) {
			return refuse(403, "Invalid hash");
		}
		final boolean higher = "1".equals(p[5]);
		final JSONObject request = new JSONObject(log);
		final String event = request.getString("en");
		final JSONObject scores = DATA.getJSONObject("scores");
		scores.put(event, scores.has(event) ? scores.getJSONObject(event) : new JSONObject());
		final JSONObject eventScores = scores.getJSONObject(event);
		switch (path) {
		case "/rs":
			final long score = Long.parseLong(request.getString("sc"));
			final JSONObject best = eventScores.optJSONObject(p[0]);
			if (best == null || (higher ? score > best.getLong("score") : score < best.getLong("score"))) {
				final JSONObject entry = new JSONObject().put("score", score).put("fbname", request.optString("fbname"))
						.put("fbid", request.optString("fbId"));
				final JSONObject md = request.optJSONObject("md");
				for (final String field : names(md)) {
					entry.put(field, md.getString(field));
				}
				eventScores.put(p[0], entry);
			}
			return ok();
		case "/lb":
			final JSONArray lbs = request.getJSONArray("lbs");
			final JSONArray answer = new JSONArray();
			for (int i = 0; i < lbs.length(); i++) {
				final JSONObject criteria = lbs.getJSONObject(i).getJSONObject("criteria");
				final List<JSONObject> ranked = ranked(eventScores, null, "1".equals(criteria.getString("higher")));
				final int start = Math.max(1, Integer.parseInt(criteria.getString("strank")));
				final int end = Math.min(ranked.size(), start - 1 + Integer.parseInt(criteria.getString("count")));
				answer.put(new JSONObject().put("lbsname", lbs.getJSONObject(i).optString("lbsname"))
						.put("players", new JSONArray(ranked.subList(Math.min(start - 1, end), end))));
			}
			return ok().put("lbs", answer);
		case "/flb":
			return ok().put("frnds", new JSONArray(ranked(eventScores, request.getJSONArray("fl"), higher)));
		default:
			return refuse(404, "Unknown path");
		}
	}

	/** The event's scores, of the listed Facebook ids only when given, ranked from 1. */
	private static List<JSONObject> ranked(final JSONObject eventScores, final JSONArray fbIds, final boolean higher)
			throws JSONException {
		final List<JSONObject> list = new ArrayList<JSONObject>();
		for (final String mid : names(eventScores)) {
			final JSONObject entry = new JSONObject(eventScores.getJSONObject(mid).toString());
			if (fbIds == null || fbIds.toString().contains("\"" + entry.getString("fbid") + "\"")) {
				list.add(entry);
			}
		}
		list.sort((a, b) -> higher ? Long.compare(b.optLong("score"), a.optLong("score"))
				: Long.compare(a.optLong("score"), b.optLong("score")));
		for (int i = 0; i < list.size(); i++) {
			list.get(i).put("rank", i + 1);
		}
		return list;
	}

	// ---------------------------------------------------------------- Facebook graph

	private static Object graph(final String path, final Map<String, List<String>> form) throws Exception {
		final JSONObject users = DATA.getJSONObject("users");
		if (path.startsWith("/pic/")) {
			// /pic/ID-VERSION-WxH.png: a picture in the user's own colour, of the asked size
			final String[] parts = path.substring(5, path.length() - 4).split("-");
			final String[] size = parts[2].split("x");
			final BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
					BufferedImage.TYPE_INT_RGB);
			final java.awt.Graphics graphics = image.getGraphics();
			// Real graph pictures are the user's profile photo; here every picture is one solid
			// colour taken from the hash of the user id, in the size that the path asks for.
			graphics.setColor(new Color(parts[0].hashCode() & 0xffffff));
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			final ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		}
		// The real token endpoint needs the app's secret and a sign-in code; here every form field
		// is ignored and a token is issued for whichever user the loaded data names as signed in.
		if (path.equals("/oauth/access_token")) {
			if (!DATA.has("login") || !users.has(DATA.getString("login"))) {
				return graphError("OAuthException", "No user signed in");
			}
			final String token = UUID.randomUUID().toString();
			DATA.getJSONObject("graphTokens").put(token, DATA.getString("login"));
			return ok().put("access_token", token);
		}
		final String me = DATA.getJSONObject("graphTokens").optString(first(form, "access_token"), null);
		if (me == null) {
			return graphError("OAuthException", "Invalid access token");
		}
		final String fields = first(form, "fields");
		if (path.equals("/me/friends")) {
			final JSONArray friends = new JSONArray();
			final JSONArray ids = users.getJSONObject(me).optJSONArray("friends");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				friends.put(user(ids.getString(i), fields));
			}
			return ok().put("data", friends);
		}
		// Unlike the real graph, any path other than /me and /me/friends is read whole as a user
		// id, so a path such as /42/feed answers with an unknown-user error.
		final String id = path.equals("/me") ? me : path.substring(1);
		return users.has(id) ? user(id, fields) : graphError("GraphMethodException", "Unknown user " + id);
	}

	private static JSONObject user(final String id, final String fields) throws JSONException {
		final JSONObject given = DATA.getJSONObject("users").getJSONObject(id);
		// The real graph returns only the fields asked for; here these five are returned whatever
		// fields holds. The picture is added only when fields contains height(H).width(W), in that
		// order.
		final JSONObject user = new JSONObject().put("id", id).put("name", given.optString("name"))
				.put("email", given.optString("email")).put("birthday", given.optString("birthday"))
				.put("installed", given.optBoolean("installed"));
		final java.util.regex.Matcher size = java.util.regex.Pattern.compile("height\\((\\d+)\\)\\.width\\((\\d+)\\)")
				.matcher(fields);
		if (size.find()) {
			final String width = size.group(2);
			final String height = size.group(1);
			user.put("picture", new JSONObject().put("data", new JSONObject().put("width", Integer.parseInt(width))
					.put("height", Integer.parseInt(height)).put("url", "https://graph.example/pic/" + id + "-"
							+ given.optString("picture", "v1") + "-" + width + "x" + height + ".png")));
		}
		return user;
	}

	private static JSONObject graphError(final String type, final String message) throws JSONException {
		return new JSONObject().put("http", 400).put("error", new JSONObject().put("type", type).put("message", message));
	}

	// ---------------------------------------------------------------- plumbing

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", 1);
	}

	private static JSONObject error(final String message) throws JSONException {
		return new JSONObject().put("status", 0).put("error", message);
	}

	private static JSONObject refuse(final int http, final String message) throws JSONException {
		return error(message).put("http", http);
	}

	/** Splits a form body and URL-decodes its values. */
	private static Map<String, List<String>> form(final String body) throws IOException {
		final Map<String, List<String>> form = new HashMap<String, List<String>>();
		for (final String pair : body.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				final String value = pair.substring(eq + 1);
				form.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<String>())
						.add(URLDecoder.decode(value, "UTF-8"));
			}
		}
		return form;
	}

	private static List<String> names(final JSONObject json) {
		final List<String> names = new ArrayList<String>();
		for (final java.util.Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext();) {
			names.add(keys.next());
		}
		return names;
	}

	private static String first(final Map<String, List<String>> form, final String key) {
		return form.containsKey(key) ? form.get(key).get(0) : "";
	}

	private static String sha1(final String text) throws Exception {
		final StringBuilder hex = new StringBuilder();
		for (final byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static byte[] readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
