// Stand-in for the app's back-end, not the real server: its in-memory state, seeded from backend.json, and the
// steps several codes share (finding a binding, "sending" and checking a text message, making private messages).
package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class State {

	/** A failed request: its message is the reply's ReturnString. */
	static final class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	static final class Account {
		String id, password, phone, name, card, userNo, city;
		int lock, consumeLock;
		final List<Item> games = new ArrayList<>();
		final List<Item> services = new ArrayList<>();
		final Map<String, String> matrix = new HashMap<>();
	}

	/** A game (Type 1 locked, 2 unlocked) or a protection service of list 1, 2 or 3 (Type 1 on, 2 off). */
	static final class Item {
		String code, name, desc, check;
		int list, type;
	}

	static final class Binding {
		Account account;
		String userToken;
		boolean confirmed;
	}

	static final class Device {
		String appNo, appKey, token, push;
		final Map<Integer, Integer> shield = new TreeMap<>(Map.of(1, 1, 2, 1, 5, 2, 6, 2));
		final List<Binding> bindings = new ArrayList<>();
		final List<Message> messages = new ArrayList<>();
	}

	static final class Message {
		long no;
		int type;
		String title, text, date;
	}

	static final class PushLogin {
		String userId;
		Integer answer;
	}

	static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final SecureRandom RANDOM = new SecureRandom();

	final Map<String, Account> accounts = new LinkedHashMap<>();
	final Map<String, Device> devicesByNo = new HashMap<>();
	final Map<String, Device> devicesByKey = new HashMap<>();
	final List<Message> news = new ArrayList<>();
	final Map<String, String> sms = new HashMap<>();        // UserToken|purpose -> pending code
	final Map<String, String> challenges = new HashMap<>(); // UserToken|service Code -> matrix cells
	final Map<String, String> qr = new HashMap<>();         // session code -> UserID, "" while pending
	final Map<String, PushLogin> pushLogins = new HashMap<>();
	final List<JSONObject> feedback = new ArrayList<>();
	final List<JSONObject> resets = new ArrayList<>();
	final Map<String, String> lastSmsByUser = new HashMap<>();
	String lastSms;
	long nextNo;
	int versionCode;
	String fileName, updateName, newFeatures;
	final List<String> features = new ArrayList<>();

	static State load(Path file) throws Exception {
		JSONObject data = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
		State s = new State();
		JSONArray accounts = data.getJSONArray("Accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			Account account = new Account();
			account.id = a.getString("UserID");
			account.password = md5(a.getString("Password"));
			account.phone = a.optString("Phone", null);
			account.name = a.optString("Name", null);
			account.card = a.optString("Card", null);
			account.userNo = a.getString("UserNo");
			account.city = a.getString("City");
			account.lock = a.getInt("Lock");
			account.consumeLock = a.getInt("ConsumeLock");
			items(a.getJSONArray("Games"), account.games);
			items(a.getJSONArray("Services"), account.services);
			JSONObject matrix = a.optJSONObject("Matrix");
			if (matrix != null) {
				for (String row : new String[] {"A", "B", "C", "D", "E"}) {
					String[] values = matrix.getString(row).split(" ");
					for (int col = 0; col < values.length; col++) {
						account.matrix.put(row + (col + 1), values[col]);
					}
				}
			}
			s.accounts.put(account.id, account);
		}
		JSONArray news = data.getJSONArray("News");
		long now = System.currentTimeMillis();
		for (int i = 0; i < news.length(); i++) {
			JSONObject n = news.getJSONObject(i);
			Message m = new Message();
			m.no = n.getLong("No");
			m.type = n.getInt("Type");
			m.title = n.getString("Title");
			m.text = n.getString("Text");
			m.date = date(now - n.getLong("MinutesAgo") * 60000);
			s.news.add(m);
			s.nextNo = Math.max(s.nextNo, m.no + 1);
		}
		JSONObject update = data.getJSONObject("Update");
		s.versionCode = update.getInt("VersionCode");
		s.fileName = update.getString("FileName");
		s.updateName = update.getString("UpdateName");
		s.newFeatures = update.getString("NewFeatures");
		JSONArray features = update.getJSONArray("Features");
		for (int i = 0; i < features.length(); i++) {
			s.features.add(features.getString(i));
		}
		return s;
	}

	private static void items(JSONArray array, List<Item> items) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			Item item = new Item();
			item.code = o.getString("Code");
			item.name = o.getString("Name");
			item.desc = o.optString("Desc");
			item.check = o.optString("Check");
			item.list = o.optInt("List");
			item.type = o.getInt("Type");
			items.add(item);
		}
	}

	/** The binding of the request's UserToken on this device; only confirmed ones unless pending ones may act. */
	Binding binding(Device d, JSONObject pm, boolean pendingToo) {
		String token = pm.optString("UserToken");
		for (Binding b : d.bindings) {
			if (b.userToken.equals(token) && (b.confirmed || pendingToo)) {
				return b;
			}
		}
		throw new Fail("Unknown UserToken");
	}

	void sendSms(Binding b, String purpose) {
		if (b.account.phone == null) {
			throw new Fail("The account has no safe phone");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		sms.put(b.userToken + "|" + purpose, code);
		lastSms = code;
		lastSmsByUser.put(b.account.id, code);
		// Unlike a real back-end, no text message is sent: the six-digit code is only printed to
		// the console and kept in sms, lastSms and lastSmsByUser.
		System.out.println("[backend] SMS to " + b.account.phone + ": " + code);
	}

	void checkSms(Binding b, String purpose, String text) {
		String key = b.userToken + "|" + purpose;
		if (text.isEmpty() || !text.equals(sms.get(key))) {
			throw new Fail("Wrong verification code");
		}
		sms.remove(key);
	}

	/** A private message (Type 1 login, 2 security) to every device the account is bound to, unless shielded there. */
	void notify(Account account, int type, String title) {
		for (Device d : devicesByKey.values()) {
			boolean bound = d.bindings.stream().anyMatch(b -> b.confirmed && b.account == account);
			if (bound && d.shield.get(type) != 2) {
				Message m = new Message();
				m.no = nextNo++;
				m.type = type;
				m.title = title;
				m.date = now();
				d.messages.add(m);
			}
		}
	}

	static String now() {
		return date(System.currentTimeMillis());
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	static String random(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
		}
		return sb.toString();
	}

	/** Lowercase MD5 hex, as the app's Utils.toMessageDigest(text, 32). */
	static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
