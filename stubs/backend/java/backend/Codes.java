// Stand-in for the app's back-end, not the real server: the reply to each request code, computed from the
// request's pm and the in-memory State. Replies are plain JSON here; Backend encrypts them.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.State.Account;
import backend.State.Binding;
import backend.State.Device;
import backend.State.Fail;
import backend.State.Item;
import backend.State.Message;

final class Codes {

	private final State s;
	private final String newsUrl;

	Codes(State s, String newsUrl) {
		this.s = s;
		this.newsUrl = newsUrl;
	}

	/** 100010: registers the device; the only plain-text reply. */
	JSONObject register(JSONObject pm) throws Exception {
		String appNo = pm.optString("AppNo");
		if (appNo.isEmpty()) {
			throw new Fail("AppNo is missing");
		}
		Device d = s.devicesByNo.get(appNo);
		if (d == null) {
			d = new Device();
			d.appNo = appNo;
			d.appKey = State.random(24);
			d.token = State.random(16);
			s.devicesByNo.put(appNo, d);
			s.devicesByKey.put(d.appKey, d);
		}
		return ok().put("AppKey", d.appKey).put("Token", d.token);
	}

	JSONObject handle(Device d, String cd, JSONObject pm) throws Exception {
		switch (cd) {
		case "100011": {
			Binding b = s.binding(d, pm, false);
			if (!b.account.password.equals(pm.optString("Password"))) {
				throw new Fail("Wrong password");
			}
			return ok().put("Code", pm.optString("Code"));
		}
		case "100012": {
			JSONArray users = new JSONArray();
			for (Binding b : d.bindings) {
				if (b.confirmed) {
					users.put(new JSONObject().put("UserID", b.account.id).put("State", 1).put("UserNo", b.account.userNo));
				}
			}
			return ok().put("Users", users);
		}
		case "100013":
			d.push = nonEmpty(pm, "Code");
			return ok();
		case "100014":
			nonEmpty(pm, "Context");
			s.feedback.add(pm);
			System.out.println("[backend] feedback (" + pm.optString("Type") + "): " + pm.optString("Context"));
			return ok();
		case "100015":
			s.sendSms(s.binding(d, pm, false), "forgot");
			return ok();
		case "100016":
			s.checkSms(s.binding(d, pm, false), "forgot", pm.optString("Text"));
			return ok().put("Code", pm.optString("Code"));
		case "200010":
			return login(d, pm);
		case "200011":
			return ok().put("City", s.binding(d, pm, false).account.city).put("ReturnString", "");
		case "200012": {
			Account a = s.binding(d, pm, false).account;
			String password = pm.optString("Password");
			if (!password.matches("[0-9a-f]{32}")) {
				throw new Fail("Bad password");
			}
			a.password = password;
			s.notify(a, 2, "The password of " + a.id + " was changed.");
			return ok();
		}
		case "200013": {
			Account a = s.binding(d, pm, false).account;
			a.lock = onOff(pm.optInt("Type"));
			s.notify(a, 2, "Account lock of " + a.id + " turned " + word(a.lock) + ".");
			return ok();
		}
		case "200014":
			return ok().put("Type", s.binding(d, pm, false).account.lock).put("ReturnString", "");
		case "200015": {
			Account a = s.binding(d, pm, false).account;
			String code = pm.optString("Code");
			if (!"".equals(s.qr.get(code))) {
				throw new Fail("The QR code has expired");
			}
			s.qr.put(code, a.id);
			s.notify(a, 1, a.id + " logged in by QR code.");
			return ok();
		}
		case "200016": {
			State.PushLogin p = s.pushLogins.get(pm.optString("Code"));
			if (p == null || p.answer != null) {
				throw new Fail("The login confirmation has expired");
			}
			p.answer = onOff(pm.optInt("Type"));
			Account a = s.accounts.get(p.userId);
			if (a != null) {
				s.notify(a, 1, "Login of " + a.id + (p.answer == 1 ? " confirmed." : " refused."));
			}
			return ok();
		}
		case "200017":
			return ok().put("Games", items(s.binding(d, pm, false).account.games, 0));
		case "200018": {
			Account a = s.binding(d, pm, false).account;
			Item game = find(a.games, pm.optString("Code"), "Unknown game");
			game.type = onOff(pm.optInt("Type"));
			s.notify(a, 2, "Game lock of " + game.name + " (" + a.id + ") turned " + word(game.type) + ".");
			return ok();
		}
		case "200021":
			s.binding(d, pm, false);
			s.resets.add(pm);
			System.out.println("[backend] 200021 request: " + pm);
			return ok();
		case "300010": {
			Binding b = s.binding(d, pm, true);
			String name = pm.optString("Name"), card = pm.optString("Card"), phone = pm.optString("Phone");
			if (name.isEmpty() || card.isEmpty() || phone.isEmpty()) {
				throw new Fail("Name, ID card and phone are required");
			}
			b.account.name = name;
			b.account.card = card;
			b.account.phone = phone;
			s.sendSms(b, "bind");
			return ok();
		}
		case "300011": {
			Binding b = s.binding(d, pm, true);
			s.checkSms(b, "bind", pm.optString("Text"));
			d.bindings.removeIf(other -> other != b && other.account == b.account);
			b.confirmed = true;
			s.notify(b.account, 1, b.account.id + " was bound to a phone.");
			return ok();
		}
		case "300012":
			s.sendSms(s.binding(d, pm, true), "bind");
			return ok();
		case "300013":
			s.sendSms(s.binding(d, pm, false), "unbind");
			return ok();
		case "300014": {
			Binding b = s.binding(d, pm, false);
			s.checkSms(b, "unbind", pm.optString("Text"));
			s.notify(b.account, 2, b.account.id + " was unbound from a phone.");
			d.bindings.remove(b);
			return ok();
		}
		case "300015":
			return ok().put("Games", items(s.binding(d, pm, false).account.services, pm.optInt("Type")));
		case "300017":
			return protect(s.binding(d, pm, false), pm);
		case "500010":
			return messages(s.news, pm, true);
		case "500011":
			return messages(d.messages, pm, false);
		case "500012": {
			JSONArray list = new JSONArray();
			for (var e : d.shield.entrySet()) {
				list.put(new JSONObject().put("Type", e.getKey()).put("Status", e.getValue()));
			}
			return ok().put("Message", list);
		}
		case "500013": {
			// Messages are about bound accounts: a phone with none has nothing to shield.
			if (d.bindings.stream().noneMatch(b -> b.confirmed)) {
				throw new Fail("Bind an account to this phone first");
			}
			int set = onOff(pm.optInt("Set"));
			Set<Integer> types = types(pm.optString("Type"));
			if (types.isEmpty() || !d.shield.keySet().containsAll(types)) {
				throw new Fail("Unknown message type");
			}
			types.forEach(t -> d.shield.put(t, set));
			return ok();
		}
		case "600010":
			return ok().put("Type", s.binding(d, pm, false).account.consumeLock).put("ReturnString", "");
		case "600011": {
			Account a = s.binding(d, pm, false).account;
			a.consumeLock = onOff(pm.optInt("Type"));
			s.notify(a, 2, "Consumption lock of " + a.id + " turned " + word(a.consumeLock) + ".");
			return ok();
		}
		default:
			throw new Fail("Unknown request code");
		}
	}

	/** 200010: a right account and password make a pending binding; with a safe phone the bind SMS goes now. */
	private JSONObject login(Device d, JSONObject pm) throws Exception {
		Account a = s.accounts.get(pm.optString("UserID"));
		if (a == null || !a.password.equals(pm.optString("Password"))) {
			throw new Fail("Wrong account or password");
		}
		long others = d.bindings.stream().filter(b -> b.confirmed && b.account != a).count();
		if (others >= 5) {
			throw new Fail("At most 5 accounts can be bound to a phone");
		}
		d.bindings.removeIf(b -> !b.confirmed && b.account == a);
		Binding b = new Binding();
		b.account = a;
		b.userToken = State.random(32);
		d.bindings.add(b);
		if (a.phone != null) {
			s.sendSms(b, "bind");
		}
		return ok().put("IsSafePhone", a.phone != null ? 1 : -1).put("UserToken", b.userToken)
				.put("UserNo", a.userNo).put("LockStatus", a.lock);
	}

	/** 300017: switches a service, after a matrix-card (Type 2) or SMS (Type 3) challenge if it has one. */
	private JSONObject protect(Binding b, JSONObject pm) throws Exception {
		Item service = find(b.account.services, pm.optString("Code"), "Unknown service");
		int type = onOff(pm.optInt("Type"));
		String key = pm.optString("Key"), text = pm.optString("Text");
		String slot = b.userToken + "|" + service.code;
		if (service.check.equals("matrix")) {
			if (key.isEmpty()) {
				List<String> cells = new ArrayList<>(b.account.matrix.keySet());
				Collections.shuffle(cells, State.RANDOM);
				String challenge = String.join(",", cells.subList(0, 3));
				s.challenges.put(slot, challenge);
				return ok().put("Type", 2).put("Code", challenge);
			}
			if (!key.equals(s.challenges.get(slot))) {
				throw new Fail("The matrix card challenge has expired");
			}
			String values = Arrays.stream(key.split(",")).map(b.account.matrix::get).collect(Collectors.joining(","));
			if (!values.equals(text.replace(" ", ""))) {
				throw new Fail("Wrong matrix card values");
			}
			s.challenges.remove(slot);
		} else if (service.check.equals("sms")) {
			if (text.isEmpty()) {
				s.sendSms(b, "protect " + service.code);
				return ok().put("Type", 3).put("Code", service.code);
			}
			s.checkSms(b, "protect " + service.code, text);
		}
		service.type = type;
		s.notify(b.account, 2, service.name + " of " + b.account.id + " turned " + word(type) + ".");
		return ok().put("Type", 1).put("Code", service.code);
	}

	/** 500010 / 500011: items of the asked Types newer (Sort 1) or older (Sort -1) than No, newest first. */
	private JSONObject messages(List<Message> all, JSONObject pm, boolean pub) throws Exception {
		Set<Integer> types = types(pm.optString("Type"));
		long no = pm.optLong("No");
		boolean older = "-1".equals(pm.optString("Sort"));
		List<Message> found = all.stream().filter(m -> types.isEmpty() || types.contains(m.type))
				.filter(m -> older ? m.no < no : m.no > no).sorted((x, y) -> Long.compare(y.no, x.no)).toList();
		JSONArray list = new JSONArray();
		for (Message m : found) {
			JSONObject item = new JSONObject().put("No", m.no).put("Title", m.title);
			if (pub) {
				item.put("Pic", "").put("Url", newsUrl + m.no);
			}
			list.put(item.put("Type", m.type).put("Date", m.date));
		}
		return new JSONObject().put("Status", 1).put("Message", list);
	}

	/** Games (list 0) or the services of one protection list, as {Code, Name, Desc, Type}. */
	private static JSONArray items(List<Item> all, int list) throws Exception {
		JSONArray array = new JSONArray();
		for (Item item : all) {
			if (item.list == list) {
				array.put(new JSONObject().put("Code", item.code).put("Name", item.name).put("Desc", item.desc)
						.put("Type", item.type));
			}
		}
		return array;
	}

	private static Item find(List<Item> items, String code, String failure) {
		return items.stream().filter(i -> i.code.equals(code)).findFirst().orElseThrow(() -> new Fail(failure));
	}

	private static Set<Integer> types(String list) {
		return Arrays.stream(list.split(",")).map(String::trim).filter(t -> t.matches("\\d+")).map(Integer::valueOf)
				.collect(Collectors.toSet());
	}

	/** A Type or Set, which must be 1 (on, locked, confirm) or 2 (off, unlocked, refuse). */
	private static int onOff(int type) {
		if (type != 1 && type != 2) {
			throw new Fail("Type must be 1 or 2");
		}
		return type;
	}

	private static String word(int type) {
		return type == 1 ? "on" : "off";
	}

	private static String nonEmpty(JSONObject pm, String key) {
		String value = pm.optString(key);
		if (value.isEmpty()) {
			throw new Fail(key + " is missing");
		}
		return value;
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("Success", 100).put("Date", State.now());
	}
}
