// Stand-in for the maker's backend, which can't be had here: a small JDK-only HTTP (127.0.0.1:80)
// and HTTPS (127.0.0.1:443) server doing the work of each endpoint the app calls, one store behind
// every hostname (the JVM maps the names here with -Djdk.net.hosts.file=stubs/server/hosts).
// System properties: stub.keystore and stub.storepass (the keytool-made key store), stub.data (the
// data dir). Requests carry the field `data` (JSON), form-encoded or multipart; replies are JSON.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
	/** JVM-wide: the server now holding the ports (each Robolectric sandbox loads its own copy of this class). */
	private static final String CURRENT = "stubserver.current";
	private static StubServer instance;

	public final Store store;
	private HttpServer http;
	private HttpsServer https;

	private StubServer(Store store) {
		this.store = store;
	}

	public static synchronized StubServer ensureStarted() {
		try {
			if (instance == null) {
				instance = new StubServer(new Store(new File(System.getProperty("stub.data", "stubs/server/data"))));
			}
			Object current = System.getProperties().get(CURRENT);
			if (current != instance) {
				if (current != null) {
					current.getClass().getMethod("stop").invoke(current);
				}
				instance.start();
				System.getProperties().put(CURRENT, instance);
			}
			return instance;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		System.out.println("stub backend on 127.0.0.1:80 and :443, data " + instance.store.dataDir);
		Thread.currentThread().join();
	}

	private void start() throws Exception {
		char[] pass = System.getProperty("stub.storepass").toCharArray();
		KeyStore keys = KeyStore.getInstance(new File(System.getProperty("stub.keystore")), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this);
		https.createContext("/", this);
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		System.getProperties().remove(CURRENT, this);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> form = new LinkedHashMap<String, String>();
			Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), form, files);
			} else {
				form(new String(body, StandardCharsets.UTF_8), form);
			}
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/") || path.startsWith("/pic/")) {
				String name = path.substring(path.lastIndexOf('/') + 1);
				File file = new File(new File(store.dataDir, "files"), name);
				byte[] bytes;
				synchronized (store) {
					bytes = path.startsWith("/pic/") ? store.pictures.get(name) : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				}
				String mime = URLConnection.guessContentTypeFromName(name);
				send(ex, bytes == null ? 404 : 200, mime == null ? "application/octet-stream" : mime, bytes == null ? new byte[0] : bytes);
				return;
			}
			String given;
			Object reply;
			synchronized (store) {
				if (!(ex instanceof HttpsExchange)) {
					store.plain.add(path);
				}
				given = store.replies.get(path);
				reply = given != null ? null : reply(path, form.get("data"), files, ex.getRequestHeaders().getFirst("Host"));
			}
			if (given != null) {
				send(ex, 200, "application/json; charset=utf-8", given.getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (reply == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void form(String encoded, Map<String, String> into) {
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private static void multipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (!name.find()) {
				continue;
			}
			byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, head).contains("filename=")) {
				files.put(name.group(1), content);
			} else {
				form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
	}

	private static Map<String, Object> result(Object code) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("resultCode", code);
		return r;
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? "" : String.valueOf(v);
	}

	@SuppressWarnings("unchecked")
	private Object reply(String path, String data, Map<String, byte[]> files, String host) {
		Map<String, Object> d = data == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) Json.parse(data);
		Store.Account a;
		Map<String, Object> r;
		switch (path) {
		case "/":
			return call(str(d, "c") + "." + str(d, "m"), d);
		case "/feedback.php":
			a = store.sessionUser(str(d, "sessionId"));
			if (a == null) {
				return result("10006");
			}
			r = new LinkedHashMap<String, Object>();
			r.put("username", a.username);
			r.put("message", str(d, "message"));
			r.put("contact", str(d, "contact"));
			store.feedback.add(r);
			return result("200");
		case "/defaultLogin.php":
			a = null;
			for (Store.Account u : store.users.values()) {
				if ("0".equals(u.type) && u.unique.equals(str(d, "unique"))) {
					a = u;
				}
			}
			if (a == null) {
				a = store.addAccount(null, "", "", "0");
				a.unique = str(d, "unique");
			}
			return loggedIn(a);
		case "/login.php":
			a = store.users.get(str(d, "username"));
			if (a == null) {
				return result("10004");
			}
			return a.password.equals(str(d, "password")) ? loggedIn(a) : result("10005");
		case "/sendMail.php":
			a = store.users.get(str(d, "username"));
			if (a == null) {
				return result("10004");
			}
			if (a.email.isEmpty()) {
				return result("10003");
			}
			store.mails.add(a.email);
			return result("200");
		case "/user_register.php":
			if (str(d, "username").isEmpty() || str(d, "password").isEmpty() || str(d, "email").isEmpty()) {
				return result("10001");
			}
			if (store.users.containsKey(str(d, "username"))) {
				return result("10002");
			}
			store.addAccount(str(d, "username"), str(d, "password"), str(d, "email"), "1");
			return result("200");
		case "/editUserInfo.php":
			a = store.sessionUser(str(d, "sessionId"));
			if (a == null) {
				return result("10006");
			}
			Map<String, Object> u = (Map<String, Object>) d.get("userInfo");
			a.email = str(u, "email");
			a.address = str(u, "address");
			a.fullName = str(u, "fullName");
			a.phoneNumber = str(u, "phoneNumber");
			a.nickname = str(u, "nickname");
			if (!str(u, "password").isEmpty()) {
				a.password = str(u, "password");
				a.type = "1";
			}
			if (files.get("pic") != null) {
				String name = a.uid + "-" + (store.pictures.size() + 1) + ".jpg";
				store.pictures.put(name, files.get("pic"));
				a.iconUrl = "http://" + host + "/pic/" + name;
			}
			r = result("200");
			r.put("iconUrl", a.iconUrl);
			r.put("type", a.type);
			return r;
		case "/appmsg.php":
			List<Object> out = new ArrayList<Object>();
			List<Object> all = store.messages.get(str(d, "lang"));
			long after = str(d, "msgId").isEmpty() ? Long.MIN_VALUE : Long.parseLong(str(d, "msgId"));
			for (Object m : all == null ? out : all) {
				if (Long.parseLong(str((Map<String, Object>) m, "id")) > after) {
					out.add(m);
				}
			}
			return out;
		case "/device_register.php":
			a = store.sessionUser(str(d, "sessionId"));
			List<Object> results = new ArrayList<Object>();
			for (Object o : (List<Object>) d.get("deviceInfos")) {
				Map<String, Object> dev = (Map<String, Object>) o;
				String unique = str(dev, "unique");
				Store.Device held = store.devices.get(unique);
				int code = 200;
				if (a == null) {
					code = -1;
				} else if (held != null && !held.owner.equals(a.username)) {
					code = 10008;
				} else if ("1".equals(str(dev, "hasDelete"))) {
					store.devices.remove(unique);
				} else {
					held = new Store.Device();
					held.unique = unique;
					held.dName = str(dev, "dName");
					held.wifiPwd = str(dev, "wifiPwd");
					held.owner = a.username;
					store.devices.put(unique, held);
				}
				r = result(code);
				r.put("unique", unique);
				results.add(r);
			}
			return results;
		default:
			return null;
		}
	}

	/** The requests sent to "/", told apart by their c (module) and m (method). */
	private Object call(String method, Map<String, Object> d) {
		Map<String, Object> r = result("200");
		switch (method) {
		case "device.feedback":
			store.reports.put(str(d, "appid"), d);
			return r;
		case "user.get_user_total":
			Map<String, Object> counts = new LinkedHashMap<String, Object>();
			counts.put("total", String.valueOf(store.users.size()));
			counts.put("au", String.valueOf(store.liveAccounts()));
			r.put("content", counts);
			return r;
		case "upgrade.get_info":
			r.put("content", store.upgrade);
			return r;
		case "ad.get_start_page":
			r.put("content", store.startPage);
			return r;
		case "device.get_rule_info":
			r.put("content", store.rules);
			return r;
		default:
			return result("10001");
		}
	}

	private Map<String, Object> loggedIn(Store.Account a) {
		Map<String, Object> r = result("200");
		String sessionId = store.newSession(a.username);
		r.put("sessionId", sessionId);
		r.put("seesionTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(store.sessions.get(sessionId).expires)));
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("uid", a.uid);
		u.put("type", a.type);
		u.put("fullName", a.fullName);
		u.put("email", a.email);
		u.put("address", a.address);
		u.put("phoneNumber", a.phoneNumber);
		u.put("nickname", a.nickname);
		u.put("iconUrl", a.iconUrl);
		u.put("username", a.username);
		r.put("userInfo", u);
		List<Object> devices = new ArrayList<Object>();
		for (Store.Device dev : store.devices.values()) {
			if (dev.owner.equals(a.username)) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("dName", dev.dName);
				m.put("unique", dev.unique);
				m.put("wifiPwd", dev.wifiPwd);
				devices.add(m);
			}
		}
		r.put("deviceInfo", devices);
		return r;
	}
}
