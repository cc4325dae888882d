// Part of the stand-in for the maker's backend (see StubServer): what the backend keeps. Accounts,
// sessions, devices, device reports, feedback, sent mails and uploaded pictures live in memory;
// device rules, messages, upgrade info and the launch-ad config are read from the data files. Tests
// read these fields.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
	public static final long SESSION_MS = 7L * 24 * 3600 * 1000;

	public static class Account {
		public String uid, username, password, email, type;
		public String fullName = "", address = "", phoneNumber = "", nickname = "", iconUrl = "", unique = "";
	}

	public static class Session {
		public String username;
		public long expires;
	}

	public static class Device {
		public String unique, dName, wifiPwd, owner;
	}

	public final File dataDir;
	public final Map<String, Account> users = new LinkedHashMap<String, Account>();
	public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	public final Map<String, Map<String, Object>> reports = new LinkedHashMap<String, Map<String, Object>>();
	public final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
	public final List<String> mails = new ArrayList<String>();
	/** Paths of the requests that came over plain HTTP rather than HTTPS. */
	public final List<String> plain = new ArrayList<String>();
	public final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
	public final Map<String, List<Object>> messages = new LinkedHashMap<String, List<Object>>();
	/** Bodies sent as they are for a path in place of its endpoint's work, e.g. a malformed reply. */
	public final Map<String, String> replies = new LinkedHashMap<String, String>();
	public Map<String, Object> upgrade, startPage;
	public List<Object> rules;

	public Store(File dataDir) {
		this.dataDir = dataDir;
		reset();
	}

	/** Forgets everything kept in memory and reads the data files again. */
	@SuppressWarnings("unchecked")
	public synchronized void reset() {
		users.clear();
		sessions.clear();
		devices.clear();
		reports.clear();
		feedback.clear();
		mails.clear();
		plain.clear();
		pictures.clear();
		messages.clear();
		replies.clear();
		upgrade = (Map<String, Object>) read("upgrade.json");
		startPage = (Map<String, Object>) read("start_page.json");
		rules = (List<Object>) read("rules.json");
		for (String name : dataDir.list()) {
			if (name.startsWith("messages_") && name.endsWith(".json")) {
				messages.put(name.substring(9, name.length() - 5), (List<Object>) read(name));
			}
		}
	}

	private Object read(String name) {
		try {
			return Json.parse(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized Account addAccount(String username, String password, String email, String type) {
		Account a = new Account();
		a.uid = String.valueOf(1000 + users.size() + 1);
		a.username = username == null ? "guest" + a.uid : username;
		a.password = password;
		a.email = email;
		a.type = type;
		users.put(a.username, a);
		return a;
	}

	public synchronized String newSession(String username) {
		Session s = new Session();
		s.username = username;
		s.expires = System.currentTimeMillis() + SESSION_MS;
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, s);
		return id;
	}

	/** The account behind a session that has not run out, else null. */
	public synchronized Account sessionUser(String sessionId) {
		Session s = sessionId == null ? null : sessions.get(sessionId);
		if (s == null || s.expires < System.currentTimeMillis()) {
			return null;
		}
		return users.get(s.username);
	}

	/** Accounts with at least one session that has not run out. */
	public synchronized int liveAccounts() {
		List<String> names = new ArrayList<String>();
		for (Session s : sessions.values()) {
			if (s.expires >= System.currentTimeMillis() && !names.contains(s.username)) {
				names.add(s.username);
			}
		}
		return names.size();
	}
}
