// Stand-in for the app's back-end, not the real server: a small HTTP server on 127.0.0.1 that answers the app's
// coded requests (GET /?ky=&cd=&pm=, encrypted with the device Token), version.xml, the update file and the public
// news pages, from in-memory state seeded by stubs/backend/backend.json. Tests drive and inspect it in-process.
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import backend.State.Account;
import backend.State.Device;
import backend.State.Fail;
import backend.State.Message;
import backend.State.PushLogin;

public final class Backend {

	/** The fixed IV of the app's aes/AESUitl. */
	private static final byte[] IV = {(byte) 0xC8, (byte) 0xDD, (byte) 0xA2, 0x07, 0x22, (byte) 0x87, 0x16, (byte) 0xBE,
			0x63, (byte) 0xB3, (byte) 0xBA, (byte) 0xA7, 0x28, (byte) 0xDC, 0x52, (byte) 0xFF};
	private static final Path DIR = Path.of("stubs/backend");
	private static final String UPDATE_PATH = "/server/mobilesecurity/";
	private static final String NEWS_PATH = "/MessageNews/news/";

	private final HttpServer server;
	private final State state;
	private final Codes codes;

	private Backend(int port) throws Exception {
		state = State.load(DIR.resolve("backend.json"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		codes = new Codes(state, base() + NEWS_PATH);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Loads the data file fresh and starts serving on 127.0.0.1:port (0 picks a free port). */
	public static Backend start(int port) {
		try {
			return new Backend(port);
		} catch (Exception e) {
			throw new IllegalStateException("The back-end stand-in did not start", e);
		}
	}

	public static void main(String[] args) {
		Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
		System.out.println("[backend] listening on " + backend.base());
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private String base() {
		return "http://127.0.0.1:" + port();
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/")) {
				String reply = request(ex.getRequestURI().getRawQuery());
				send(ex, 200, "text/plain; charset=GBK", reply.getBytes(Charset.forName("GBK")));
				return;
			}
			if (path.equals(UPDATE_PATH + "version.xml")) {
				send(ex, 200, "text/xml; charset=utf-8", versionXml().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(UPDATE_PATH + state.fileName + ".apk")) {
				updateFile(ex);
			} else if (path.startsWith(NEWS_PATH)) {
				newsPage(ex, path.substring(NEWS_PATH.length()));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
			System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + ex.getResponseCode());
		} catch (Exception e) {
			System.out.println("[backend] " + path + " error: " + e);
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	/** A coded request: the reply text, encrypted with the device Token (100010: plain; unknown device: empty). */
	private synchronized String request(String rawQuery) {
		Map<String, String> q = new HashMap<>();
		for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String cd = q.getOrDefault("cd", ""), pm = q.getOrDefault("pm", "");
		Device d = null;
		String reply;
		try {
			if (cd.equals("100010")) {
				reply = codes.register(new JSONObject(pm)).toString();
			} else {
				d = state.devicesByKey.get(q.get("ky"));
				if (d == null) {
					System.out.println("[backend] " + cd + " failed: unknown device, empty reply");
					return "";
				}
				boolean noPm = cd.equals("100012") || cd.equals("500012");
				reply = codes.handle(d, cd, noPm ? new JSONObject() : new JSONObject(decrypt(pm, d.token))).toString();
			}
			System.out.println("[backend] " + cd + " ok");
		} catch (Fail e) {
			reply = failure(cd, e.getMessage());
		} catch (Exception e) {
			reply = failure(cd, "Bad request");
		}
		return d == null ? reply : encrypt(reply, d.token);
	}

	private static String failure(String cd, String message) {
		System.out.println("[backend] " + cd + " failed: " + message);
		String flag = cd.equals("500010") || cd.equals("500011") ? "\"Status\":2" : "\"Success\":101";
		return "{" + flag + ",\"ReturnString\":" + JSONObject.quote(message) + "}";
	}

	private synchronized String versionXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
		tag(xml, "versionCode", String.valueOf(state.versionCode));
		tag(xml, "fileName", state.fileName);
		tag(xml, "loadUrl", base() + UPDATE_PATH + state.fileName + ".apk");
		tag(xml, "updateName", state.updateName);
		tag(xml, "newFeatures", state.newFeatures);
		for (int i = 0; i < state.features.size(); i++) {
			tag(xml, "features_" + (i + 1), state.features.get(i));
		}
		return xml.append("</update>\n").toString();
	}

	private static void tag(StringBuilder xml, String name, String text) {
		xml.append("  <").append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
	}

	/** The update file, whole or the part a "Range: bytes=a-b" (or "a-") header asks for. */
	private void updateFile(HttpExchange ex) throws IOException {
		byte[] data = Files.readAllBytes(DIR.resolve("update").resolve(state.fileName + ".apk"));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, "application/vnd.android.package-archive", data);
			return;
		}
		Matcher m = Pattern.compile("bytes=(\\d{1,9})-(\\d{0,9})").matcher(range.trim());
		int from = m.matches() ? Integer.parseInt(m.group(1)) : data.length;
		int to = m.matches() && !m.group(2).isEmpty() ? Math.min(Integer.parseInt(m.group(2)), data.length - 1) : data.length - 1;
		if (from >= data.length || to < from) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(ex, 206, "application/vnd.android.package-archive", Arrays.copyOfRange(data, from, to + 1));
	}

	private void newsPage(HttpExchange ex, String no) throws IOException {
		Message m = state.news.stream().filter(n -> String.valueOf(n.no).equals(no)).findFirst().orElse(null);
		String title = m == null ? "Message not found" : escape(m.title);
		String body = m == null ? "" : "<p>" + m.date + "</p>\n<p>" + escape(m.text) + "</p>\n";
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n<h1>"
				+ title + "</h1>\n" + body + "</body></html>\n";
		send(ex, m == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- The app's cipher: AES/CBC/PKCS5(=7) with the Token's bytes as key and AESUitl's IV, Base64 text ----

	static String encrypt(String text, String token) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, token).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String text, String token) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, token).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String token) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV));
		return cipher;
	}

	// ---- In-process API for tests and runs ----

	/** The last text-message code "sent", to anyone. */
	public synchronized String lastSms() {
		return state.lastSms;
	}

	/** The last text-message code "sent" for this account. */
	public synchronized String lastSms(String userId) {
		return state.lastSmsByUser.get(userId);
	}

	/** Makes a pending QR login session; returns the text its QR code holds (the Code a 200015 request sends). */
	public synchronized String newQrSession() {
		String code = State.random(20);
		state.qr.put(code, "");
		return code;
	}

	/** The UserID that logged in by this QR session, or null. */
	public synchronized String qrLogin(String code) {
		String userId = state.qr.get(code);
		return userId == null || userId.isEmpty() ? null : userId;
	}

	/** Makes a pending push login confirmation; returns the push text "700010|userId|code|text". */
	public synchronized String newPushLogin(String userId, String text) {
		String code = State.random(20);
		PushLogin push = new PushLogin();
		push.userId = userId;
		state.pushLogins.put(code, push);
		return "700010|" + userId + "|" + code + "|" + text;
	}

	/** The answer a 200016 request gave (1 confirm, 2 refuse), or null while pending or unknown. */
	public synchronized Integer pushAnswer(String code) {
		PushLogin push = state.pushLogins.get(code);
		return push == null ? null : push.answer;
	}

	/** Publishes this version: version.xml offers it. */
	public synchronized void setVersionCode(int versionCode) {
		state.versionCode = versionCode;
	}

	/** Feedback (100014) pm objects, {Context, Type}, in arrival order. */
	public synchronized List<JSONObject> feedback() {
		return new ArrayList<>(state.feedback);
	}

	/** 200021 pm objects, {UserToken, UserID, service, server}, in arrival order. */
	public synchronized List<JSONObject> resetRequests() {
		return new ArrayList<>(state.resets);
	}

	/** The push registration (100013 Code, "userId_channelId") of the device with this AppNo, or null. */
	public synchronized String pushRegistration(String appNo) {
		Device d = state.devicesByNo.get(appNo);
		return d == null ? null : d.push;
	}

	/** The shield setting (1 receive, 2 shielded) of message Type 1, 2, 5 or 6 on the device, or null. */
	public synchronized Integer shield(String appNo, int type) {
		Device d = state.devicesByNo.get(appNo);
		return d == null ? null : d.shield.get(type);
	}

	/** The UserIDs whose binding to the device is confirmed. */
	public synchronized List<String> boundAccounts(String appNo) {
		Device d = state.devicesByNo.get(appNo);
		return d == null ? List.of() : d.bindings.stream().filter(x -> x.confirmed).map(x -> x.account.id).toList();
	}

	/** Account lock and consumption lock (1 locked, 2 unlocked), stored password (MD5 hex), safe phone (null if none). */
	public synchronized int accountLock(String userId) {
		return account(userId).lock;
	}

	public synchronized int consumeLock(String userId) {
		return account(userId).consumeLock;
	}

	public synchronized String passwordHash(String userId) {
		return account(userId).password;
	}

	public synchronized String safePhone(String userId) {
		return account(userId).phone;
	}

	/** A game's lock: 1 locked, 2 unlocked. */
	public synchronized int gameLock(String userId, String gameCode) {
		return account(userId).games.stream().filter(g -> g.code.equals(gameCode)).findFirst().orElseThrow().type;
	}

	/** A protection service's state: 1 on, 2 off. */
	public synchronized int serviceState(String userId, String serviceCode) {
		return account(userId).services.stream().filter(s -> s.code.equals(serviceCode)).findFirst().orElseThrow().type;
	}

	private Account account(String userId) {
		Account a = state.accounts.get(userId);
		if (a == null) {
			throw new IllegalArgumentException("No account " + userId);
		}
		return a;
	}
}
