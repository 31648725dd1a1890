/*
 * Stand-in for the app's vendor server, which can't be had: a small HTTP and HTTPS server on the
 * JDK's com.sun.net.httpserver that answers every call the app makes from real state: accounts and
 * mobile units (sign-up, phone and PIN match, account lists, push ids), forms (each in the project
 * that forms/projects.properties names) and lookup tables served from stubs/server/forms and
 * stubs/server/lookups, submissions stored in their three phases, dispatch and get-data records with
 * their status, notices, support logs, help links and branding images. The URLs it hands out point
 * back to itself.
 *
 * Tests start it in-process with StubServer.start() (in @Before) and end it with StubServer.stop()
 * (in @After), so that each test begins with fresh state and no server outlives its Robolectric
 * sandbox; they seed and read its state through the public members below. main() starts it alone
 * (README "Server stand-in"). It listens on ports 80 (http) and 443 (https) of the address in the
 * system property server.ip (default 127.0.0.1); the app's host names reach it through the hosts
 * file and the trust store that the build writes (stubs/server/setup.py).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class StubServer implements HttpHandler {

	/** An account ("mdt account", the website name of sign-up) and what it serves its units. */
	public static class Account {
		public final String name;
		public String firstName = "", lastName = "", email = "", password = "", industry = "", country = "", state = "";
		public boolean campaign;
		/** isPaidAccount; null leaves the key out */
		public Boolean paid = false;
		/** accountFlavors: basic, professional or dispatch */
		public String flavor = "basic";
		/** past its quota: get data answers 500 */
		public boolean overQuota;
		/** branding: banner and text colours, the logo (a path of this server) */
		public String bannerColor = "#1F4E79", textColor = "#FFFFFF", logo = "/media/logo.png";
		/** mobileNoticeActive: whether the app asks for the notices */
		public boolean noticesActive = true;
		/** mobile-settings keys sent with the account, e.g. assBehaviorAllowMobileUserChange */
		public final Map<String, Object> settings = new LinkedHashMap<String, Object>();
		/** mobilenoticelist: key to notice text */
		public final Map<String, String> notices = new TreeMap<String, String>();
		/** ids of the forms in forms/ that the account has; null: all */
		public List<String> forms;
		/** the project of the forms that projects.properties doesn't name */
		public String projectId, projectName = "Sample forms";

		Account(String name) {
			this.name = name;
			this.projectId = name;
		}
	}

	/** A mobile unit: one phone and PIN in one account, known by its mobile key. */
	public static class Unit {
		public final String key, account;
		public String phone, pin, nickname = "", pushId = "";

		Unit(String key, String account, String phone, String pin) {
			this.key = key;
			this.account = account;
			this.phone = phone;
			this.pin = pin;
		}
	}

	/** A record: a dispatch sent to a unit or a submission (smskey); its files lie in dir. */
	public static class Record {
		public final String key, account, formId;
		public final boolean dispatch;
		/** the unit it is dispatched to, or that last sent it */
		public String unitKey;
		/** New (dispatch not yet taken), Received, Viewed or Rejected (by its unit), Locked (taken by get data) or "" */
		public String status;
		public boolean completed, deleted;
		public final File dir;
		/** names of the media files received (phase 2) or dispatched with it */
		public final List<String> media = new ArrayList<String>();

		Record(String key, String account, String formId, boolean dispatch, File dir) {
			this.key = key;
			this.account = account;
			this.formId = formId;
			this.dispatch = dispatch;
			this.dir = dir;
		}

		public String xml() throws IOException {
			File f = new File(dir, "data.xml");
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		}
	}

	/** A support log received: its form fields and the stored file. */
	public static class LogEntry {
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public File file;
	}

	private static StubServer running;

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, Unit> units = new LinkedHashMap<String, Unit>();
	public final Map<String, Record> records = new LinkedHashMap<String, Record>();
	public final List<LogEntry> logs = new ArrayList<LogEntry>();
	/** MobileAppVersion sent with accounts; null leaves the key out */
	public String latestAppVersion;
	/** stubs/server: forms/, lookups/, media/, help/, links.properties */
	public final File home;
	/** where received records and logs are stored */
	public final File data;
	private HttpServer http;
	private HttpsServer https;

	private StubServer() {
		home = new File(System.getProperty("server.home", "stubs/server"));
		data = new File(System.getProperty("server.data", "target/stub-server"));
	}

	/** Starts the server (fresh state) unless it runs already in this class loader. */
	public static synchronized StubServer start() throws Exception {
		if (running == null) {
			StubServer s = new StubServer();
			s.listen();
			running = s;
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.https.stop(0);
			running = null;
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start();
		System.out.println("Server stand-in on " + s.http.getAddress() + " and " + s.https.getAddress() + " (forms from " + new File(s.home, "forms").getAbsolutePath() + "), Ctrl-C ends it");
		Thread.sleep(Long.MAX_VALUE);
	}

	private void listen() throws Exception {
		deleteAll(data);
		String ip = System.getProperty("server.ip", "127.0.0.1");
		String store = System.getProperty("server.keystore", "target/server-keystore.p12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(store);
		try {
			ks.load(in, "stubserver".toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "stubserver".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		try {
			http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
			https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
		} catch (BindException e) {
			if (http != null) {
				http.stop(0);
			}
			throw new IllegalStateException("Ports 80 and 443 of " + ip + " are taken: another stand-in runs there (another build, or one not stopped); -Dserver.ip=127.x.y.z picks another address", e);
		}
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", this);
		https.createContext("/", this);
		http.start();
		https.start();
	}

	// ---- state that tests seed and read ----

	public synchronized Account addAccount(String name) {
		Account a = new Account(name);
		accounts.put(name.toLowerCase(), a);
		return a;
	}

	public synchronized Account account(String name) {
		return accounts.get(name.toLowerCase());
	}

	/** A new mobile unit of the account, with a new mobile key. */
	public synchronized Unit addUnit(String account, String phone, String pin) {
		Unit u = new Unit(newKey("M"), account(account).name, phone, pin);
		units.put(u.key, u);
		return u;
	}

	/** Dispatches a record of form formId to the unit: an instance XML and its media files. */
	public synchronized Record dispatch(String unitKey, String formId, String xml, Map<String, byte[]> media) throws IOException {
		Record r = addRecord(units.get(unitKey), formId, true, xml, media);
		r.status = "New";
		return r;
	}

	/** A record as if the unit had sent it completely, for get data. */
	public synchronized Record submit(String unitKey, String formId, String xml, Map<String, byte[]> media) throws IOException {
		Record r = addRecord(units.get(unitKey), formId, false, xml, media);
		r.completed = true;
		return r;
	}

	private Record addRecord(Unit u, String formId, boolean dispatch, String xml, Map<String, byte[]> media) throws IOException {
		String key = newKey("R");
		Record r = new Record(key, u.account, formId, dispatch, new File(data, "records/" + key));
		r.unitKey = u.key;
		r.status = "";
		r.dir.mkdirs();
		Files.write(new File(r.dir, "data.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		if (media != null) {
			for (Map.Entry<String, byte[]> m : media.entrySet()) {
				Files.write(new File(r.dir, m.getKey()).toPath(), m.getValue());
				r.media.add(m.getKey());
			}
		}
		records.put(key, r);
		return r;
	}

	private static String newKey(String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
	}

	// ---- forms and lookup tables, read from their folders at each call ----

	static class Form {
		String id, name, version, projectId, projectName;
		File file;
		List<String> lookups = new ArrayList<String>();
	}

	private static final Pattern TITLE = Pattern.compile("<(?:h:)?title>([^<]*)</");
	/** the id attribute of the main instance's root, which submissions carry too */
	private static final Pattern FORM_ID = Pattern.compile("<instance>\\s*<[^>]*?\\sid=\"([^\"]+)\"");

	/**
	 * The account's forms: forms/*.xml, each known by the id of its instance's root (else its file
	 * name), in the project that forms/projects.properties gives its file name (its id made of the
	 * name's letters and digits; else the account's project), with the lookup tables whose name the
	 * form quotes.
	 */
	List<Form> forms(Account a) throws IOException {
		List<Form> list = new ArrayList<Form>();
		String[] names = new File(home, "forms").list();
		String[] tables = new File(home, "lookups").list();
		if (names == null) {
			return list;
		}
		Properties projects = properties("forms/projects.properties");
		Arrays.sort(names);
		for (String n : names) {
			if (!n.endsWith(".xml")) {
				continue;
			}
			Form f = new Form();
			f.file = new File(home, "forms/" + n);
			byte[] bytes = Files.readAllBytes(f.file.toPath());
			String text = new String(bytes, StandardCharsets.UTF_8);
			Matcher m = FORM_ID.matcher(text);
			f.id = m.find() ? m.group(1) : n.substring(0, n.length() - 4);
			if (a.forms != null && !a.forms.contains(f.id)) {
				continue;
			}
			m = TITLE.matcher(text);
			f.name = m.find() ? m.group(1).trim() : f.id;
			f.version = crc(bytes);
			f.projectName = projects.getProperty(n, a.projectName);
			f.projectId = projects.containsKey(n) ? f.projectName.toLowerCase().replaceAll("[^a-z0-9]", "") : a.projectId;
			for (int i = 0; tables != null && i < tables.length; i++) {
				String t = tables[i].replaceFirst("\\.csv$", "");
				if (tables[i].endsWith(".csv") && (text.contains("\"" + t + "\"") || text.contains("'" + t + "'"))) {
					f.lookups.add(t);
				}
			}
			list.add(f);
		}
		return list;
	}

	Form form(Account a, String id) throws IOException {
		for (Form f : forms(a)) {
			if (f.id.equals(id)) {
				return f;
			}
		}
		return null;
	}

	static String formKey(String formId) {
		return "fk-" + formId;
	}

	static String crc(byte[] bytes) {
		CRC32 c = new CRC32();
		c.update(bytes);
		return Long.toHexString(c.getValue());
	}

	// ---- HTTP ----

	static class Reply {
		int status;
		String type;
		byte[] body;
		String location;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Reply text(int status, String s) {
		return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static Reply json(int status, JSONObject o) {
		return new Reply(status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply xml(String s) {
		return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject message(String key, String text) throws Exception {
		return new JSONObject().put(key, text);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
			synchronized (this) {
				r = route(ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Content-Type"), body, base);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = text(500, "Server error: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.location != null) {
			ex.getResponseHeaders().set("Location", r.location);
		}
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		ex.getResponseBody().write(r.body);
		ex.close();
	}

	Reply route(String path, Map<String, String> q, String type, byte[] body, String base) throws Exception {
		if (path.equals("/clientMobileSetup")) {
			return setup(jsonBody(type, body));
		} else if (path.equals("/formList")) {
			return formList(q.get("id"), base);
		} else if (path.equals("/form")) {
			return formFile(q, base);
		} else if (path.equals("/lookup")) {
			return lookup(q);
		} else if (path.equals("/recordList")) {
			return recordList(q.get("id"), base);
		} else if (path.equals("/record")) {
			return recordFile(q, base);
		} else if (path.equals("/blob")) {
			Record r = records.get(q.get("id"));
			String name = q.get("blobName");
			if (r == null || r.deleted || !r.media.contains(name)) {
				return text(404, "No such file");
			}
			return new Reply(200, "application/octet-stream", Files.readAllBytes(new File(r.dir, name).toPath()));
		} else if (path.equals("/updateDispatchStatus")) {
			return dispatchStatus(q);
		} else if (path.equals("/getDataRecordList")) {
			return getDataList(jsonBody(type, body), base);
		} else if (path.equals("/UpdateGetDataStatus")) {
			return getDataStatus(q);
		} else if (path.equals("/submission")) {
			return submission(multipart(type, body), base);
		} else if (path.equals("/submissionlog")) {
			return supportLog(multipart(type, body));
		} else if (path.equals("/mobilenoticelist")) {
			Unit u = units.get(q.get("id"));
			return u == null ? text(900, "Unknown mobile unit") : json(200, new JSONObject(account(u.account).notices));
		} else if (path.equals("/settinginfo")) {
			return link("kind" + q.get("Kind"), base);
		} else if (path.equals("/videogetstarted")) {
			return link("video", base);
		} else if (path.equals("/customer/customerService")) {
			return checkWebsiteName(q);
		} else if (path.equals("/mdtadmin/mdtadminaccount")) {
			return signUp(jsonBody(type, body));
		} else if (path.equals("/mobileunit/mobileUnit")) {
			Unit u = units.get(q.get("mobileUnitKey"));
			if (!"EDIT_PN_DEVICE_ID".equals(q.get("fnId")) || u == null) {
				return text(900, "Unknown mobile unit or function");
			}
			u.pushId = q.get("PN_DEVICE_ID");
			return text(200, "Successful");
		} else if (path.matches("/(media|help)/[A-Za-z0-9._-]+")) {
			File f = new File(home, path.substring(1));
			if (!f.isFile()) {
				return text(404, "No such file");
			}
			String type2 = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
			return new Reply(200, type2, Files.readAllBytes(f.toPath()));
		}
		return text(404, "Not found");
	}

	// ---- accounts and mobile units ----

	/**
	 * Account check at sign-in and at each sync: phone and PIN give one account (or the one named by
	 * mdtaccount) with its flavour, branding and settings, a list of accounts, or 900.
	 */
	Reply setup(JSONObject j) throws Exception {
		String phone = digits(j.optString("mobileNumber"));
		String pin = j.optString("mobilePin");
		String named = j.optString("mdtaccount");
		List<Unit> found = new ArrayList<Unit>();
		Unit unit = null;
		for (Unit u : units.values()) {
			if (phone.length() > 0 && digits(u.phone).equals(phone) && u.pin.equals(pin)) {
				found.add(u);
				if (u.account.equalsIgnoreCase(named)) {
					unit = u;
				}
			}
		}
		if (found.isEmpty()) {
			return text(900, "Wrong phone number or PIN");
		}
		if (unit == null && found.size() == 1) {
			unit = found.get(0);
		}
		if (unit == null) {
			JSONObject list = new JSONObject();
			for (int i = 0; i < found.size(); i++) {
				list.put("acc_" + i, found.get(i).account);
			}
			return json(200, list);
		}
		if (j.has("mobileNickname")) {
			unit.nickname = j.optString("mobileNickname");
		}
		if (j.optString("PN_DEVICE_ID").length() > 0) {
			unit.pushId = j.optString("PN_DEVICE_ID");
		}
		Account a = account(unit.account);
		JSONObject o = new JSONObject();
		o.put("MobileKey", unit.key);
		if (a.paid != null) {
			o.put("isPaidAccount", String.valueOf(a.paid));
		}
		o.put("accountFlavors", a.flavor);
		o.put("Account", a.name);
		o.put("mobileNoticeActive", String.valueOf(a.noticesActive));
		if (latestAppVersion != null) {
			o.put("MobileAppVersion", latestAppVersion);
		}
		o.put("baner_mobile_background_color", a.bannerColor);
		o.put("smartphone_branding_text_color", a.textColor);
		o.put("smartphone_branding_text", a.name);
		o.put("mobile_logo_image", a.logo);
		for (Map.Entry<String, Object> s : a.settings.entrySet()) {
			o.put(s.getKey(), s.getValue());
		}
		return json(200, o);
	}

	/** Sign-up: is the website name free? */
	Reply checkWebsiteName(Map<String, String> q) throws Exception {
		String name = q.containsKey("WebsiteName") ? q.get("WebsiteName").trim() : "";
		if (!"CHK".equals(q.get("FID"))) {
			return json(400, message("message", "Unknown function"));
		} else if (name.length() == 0) {
			return json(200, message("error", "Website name is required"));
		} else if (account(name) != null) {
			return json(409, message("error", "Website name is taken"));
		}
		return json(200, message("WebsiteName", name));
	}

	/** Sign-up: a free account and its first mobile unit. */
	Reply signUp(JSONObject j) throws Exception {
		if (!"MOBILEADD".equals(j.optString("action"))) {
			return json(400, message("message", "Unknown action"));
		}
		for (String k : new String[] { "websiteName", "emailAddress", "password", "mobileNumber", "pin" }) {
			if (j.optString(k).trim().length() == 0) {
				return json(400, message("message", k + " is required"));
			}
		}
		String name = j.optString("websiteName").trim();
		if (account(name) != null) {
			return json(409, message("message", "Website name is already taken"));
		}
		Account a = addAccount(name);
		a.firstName = j.optString("firstName");
		a.lastName = j.optString("lastName");
		a.email = j.optString("emailAddress");
		a.password = j.optString("password");
		a.industry = j.optString("industry");
		a.campaign = "on".equals(j.optString("campaignList"));
		a.country = j.optString("billingCountry");
		a.state = j.optString("billingState");
		Unit u = addUnit(name, j.optString("mobileNumber"), j.optString("pin"));
		return json(200, message("mobileKey", u.key));
	}

	// ---- forms ----

	/**
	 * The unit's form list, each form with its project and lookup tables; each URL carries the mobile
	 * key and ends with the version.
	 */
	Reply formList(String id, String base) throws Exception {
		Unit u = units.get(id);
		if (u == null) {
			return text(401, "Unknown mobile unit");
		}
		Account a = account(u.account);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<forms>\n");
		for (Form f : forms(a)) {
			StringBuilder lookups = new StringBuilder();
			for (String t : f.lookups) {
				lookups.append(lookups.length() > 0 ? "," : "").append(base).append("/lookup?table=").append(enc(t)).append("&version=").append(crc(Files.readAllBytes(new File(home, "lookups/" + t + ".csv").toPath())));
				if (new File(home, "lookups/" + t + ".facings").exists()) {
					lookups.append("&facings=true");
				}
			}
			sb.append("<form url=\"").append(esc(base + "/form?id=" + enc(u.key) + "&formId=" + enc(f.id) + "&version=" + f.version))
					.append("\" projectId=\"").append(esc(f.projectId)).append("\" projectName=\"").append(esc(f.projectName))
					.append("\" formId=\"").append(esc(f.id)).append("\" formKey=\"").append(esc(formKey(f.id)))
					.append("\" lookupUrls=\"").append(esc(lookups.toString())).append("\">").append(f.name).append("</form>\n");
		}
		return xml(sb.append("</forms>\n").toString());
	}

	/** A form file: the form with the unit's key in its mobilekey element and hint images linked here. */
	Reply formFile(Map<String, String> q, String base) throws Exception {
		Unit u = units.get(q.get("id"));
		Form f = u == null ? null : form(account(u.account), q.get("formId"));
		if (f == null) {
			return text(404, "No such form");
		}
		String text = fillKey(new String(Files.readAllBytes(f.file.toPath()), StandardCharsets.UTF_8), u.key);
		text = text.replaceAll("hintlink=\"(?!https?:)([^\"]+)\"", "hintlink=\"" + Matcher.quoteReplacement(base) + "/media/$1\"");
		return xml(text);
	}

	static String fillKey(String xml, String key) {
		return xml.replaceFirst("<mobilekey\\s*/>|<mobilekey>[^<]*</mobilekey>", "<mobilekey>" + key + "</mobilekey>");
	}

	/**
	 * A lookup table: rows [from, to) of lookups/<table>.csv, the header first, 206 until the last;
	 * or its facings captions.
	 */
	Reply lookup(Map<String, String> q) throws Exception {
		String t = q.get("table");
		File csv = new File(home, "lookups/" + t + ".csv");
		if (t == null || t.contains("/") || !csv.isFile()) {
			return text(404, "No such lookup table");
		}
		if ("data".equals(q.get("facings"))) {
			File facings = new File(home, "lookups/" + t + ".facings");
			return facings.isFile() ? text(200, new String(Files.readAllBytes(facings.toPath()), StandardCharsets.UTF_8).trim() + "\n") : text(404, "No facings");
		}
		List<String> lines = new ArrayList<String>();
		for (String l : new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
			if (l.trim().length() > 0) {
				lines.add(l);
			}
		}
		int rows = lines.size() - 1;
		int from = q.containsKey("from") ? Integer.parseInt(q.get("from")) : 0;
		int to = q.containsKey("to") ? Integer.parseInt(q.get("to")) : rows;
		StringBuilder sb = new StringBuilder(from == 0 ? lines.get(0) + "\n" : "");
		for (int i = from; i < Math.min(to, rows); i++) {
			sb.append(lines.get(i + 1)).append('\n');
		}
		Reply r = text(to >= rows ? 200 : 206, sb.toString());
		r.type = "text/csv; charset=UTF-8";
		return r;
	}

	// ---- dispatch and get-data records ----

	String recordElement(Record r, String forKey, String base) throws Exception {
		Account a = account(r.account);
		Form f = form(a, r.formId);
		List<String> recordName = answers(r.xml(), "Record_Name");
		return "<record id=\"" + esc(r.key) + "\" url=\"" + esc(base + "/record?id=" + enc(r.key) + "&mobileKey=" + enc(forKey))
				+ "\" projectId=\"" + esc(f == null ? a.projectId : f.projectId) + "\" projectName=\"" + esc(f == null ? a.projectName : f.projectName) + "\" formId=\"" + esc(r.formId)
				+ "\" formName=\"" + (f == null ? esc(r.formId) : f.name) + "\" recordName=\"" + esc(recordName.isEmpty() ? "" : recordName.get(0))
				+ "\" formKey=\"" + esc(formKey(r.formId)) + "\"/>\n";
	}

	/** Dispatch list: the records dispatched to the unit and not yet received. */
	Reply recordList(String id, String base) throws Exception {
		if (!units.containsKey(id)) {
			return text(401, "Unknown mobile unit");
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records>\n");
		for (Record r : records.values()) {
			if (r.dispatch && !r.deleted && id.equals(r.unitKey) && "New".equals(r.status)) {
				sb.append(recordElement(r, id, base));
			}
		}
		return xml(sb.append("</records>\n").toString());
	}

	/** A dispatch or get-data record: its XML, its mobilekey that of the unit asking, its media linked here. */
	Reply recordFile(Map<String, String> q, String base) throws Exception {
		Record r = records.get(q.get("id"));
		if (r == null || r.deleted) {
			return text(404, "No such record");
		}
		String text = fillKey(r.xml(), q.containsKey("mobileKey") ? q.get("mobileKey") : r.unitKey);
		for (String m : r.media) {
			text = text.replace(">" + m + "<", ">" + esc(base + "/blob?id=" + enc(r.key) + "&blobName=" + m) + "<");
		}
		return xml(text);
	}

	/** Dispatch status: Received, Viewed or Rejected by the unit it was dispatched to. */
	Reply dispatchStatus(Map<String, String> q) {
		Record r = records.get(q.get("id"));
		if (r == null || r.deleted) {
			return text(901, "Record has been deleted");
		} else if (!r.dispatch || !r.unitKey.equals(q.get("mobileKey")) || !q.containsKey("status")) {
			return text(200, "Failed: not dispatched to this mobile unit");
		}
		r.status = q.get("status");
		return text(200, "Successful");
	}

	/**
	 * Get data search: the account's completed records of the form in the project (any project for "")
	 * whose answer meets the condition.
	 */
	Reply getDataList(JSONObject j, String base) throws Exception {
		Unit u = units.get(j.optString("mobilekey"));
		if (u == null) {
			return text(401, "Unknown mobile unit");
		}
		Account a = account(u.account);
		if (a.overQuota) {
			return text(500, "Over quota");
		}
		String question = j.isNull("question") ? "" : j.optString("question");
		String answer = j.isNull("answer") ? "" : j.optString("answer");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<records>\n");
		int found = 0, free = 0;
		for (Record r : records.values()) {
			Form f = form(a, r.formId);
			if (r.account.equals(a.name) && r.completed && !r.deleted && ("".equals(j.optString("projectkey")) || f != null && f.projectId.equals(j.optString("projectkey")))
					&& formKey(r.formId).equals(j.optString("formkey")) && meets(r, question, answer)) {
				found++;
				if (!"Locked".equals(r.status)) {
					free++;
					sb.append(recordElement(r, u.key, base));
				}
			}
		}
		if (found == 0) {
			return text(404, "No record");
		} else if (free == 0) {
			return text(800, "Records locked");
		}
		return xml(sb.append("</records>\n").toString());
	}

	/** A search condition: text contained (any case), or a range from$to, numbers or text. */
	static boolean meets(Record r, String question, String answer) throws Exception {
		if (question.length() == 0 || answer.length() == 0 || answer.equals("$")) {
			return true;
		}
		int cut = answer.indexOf('$');
		for (String v : answers(r.xml(), question)) {
			if (cut < 0 ? v.toLowerCase().contains(answer.toLowerCase())
					: compare(v, answer.substring(0, cut)) >= 0 && compare(v, answer.substring(cut + 1)) <= 0) {
				return true;
			}
		}
		return false;
	}

	/** The value against a bound; an empty bound is always met. A date-time value meets a date. */
	static int compare(String value, String bound) {
		if (bound.length() == 0) {
			return 0;
		}
		try {
			return Double.compare(Double.parseDouble(value), Double.parseDouble(bound));
		} catch (NumberFormatException e) {
			return value.substring(0, Math.min(value.length(), bound.length())).compareTo(bound);
		}
	}

	/** Get data status: Locked, or "" to release; a deleted record gives 901. */
	Reply getDataStatus(Map<String, String> q) {
		Record r = records.get(q.get("id"));
		String status = q.containsKey("status") ? q.get("status") : "";
		if (r == null || r.deleted) {
			return text(901, "Record has been deleted");
		} else if (status.equals("Locked") && status.equals(r.status)) {
			return text(200, "Failed: record is locked");
		}
		r.status = status;
		return text(200, "Successful");
	}

	// ---- submissions and support logs ----

	static class Part {
		String name, filename;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.ISO_8859_1);
		}
	}

	/** Submission: phase 1 (record, gives the smskey), 2 (one media file each) and 3 (completed). */
	Reply submission(List<Part> parts, String base) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		List<Part> xmls = new ArrayList<Part>();
		Part media = null;
		for (Part p : parts) {
			if (p.name.equals("xml_submission_file")) {
				xmls.add(p);
			} else if (p.filename != null) {
				media = p;
			} else if (!fields.containsKey(p.name)) {
				fields.put(p.name, p.text());
			}
		}
		Unit u = units.get(fields.get("id"));
		if (u == null) {
			return text(401, "Mobile unit unavailable");
		}
		long size = media == null ? 0 : media.data.length;
		for (Part p : xmls) {
			size += p.data.length;
		}
		if (xmls.isEmpty() || !fields.containsKey("checksum") || (long) Double.parseDouble(fields.get("checksum")) != size) {
			return text(500, "Checksum does not match the files received");
		}
		byte[] xml = xmls.get(xmls.size() - 1).data;
		String smskey = fields.containsKey("smskey") ? fields.get("smskey") : "";
		Record r;
		if (smskey.length() == 0) {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			r = addRecord(u, d.getDocumentElement().getAttribute("id"), false, "", null);
		} else {
			r = records.get(smskey);
			if (r == null || r.deleted) {
				return text(901, "Record has been deleted in server");
			}
		}
		r.unitKey = u.key;
		Files.write(new File(r.dir, "data.xml").toPath(), xml);
		if (media != null) {
			String name = new File(media.name).getName();
			Files.write(new File(r.dir, name).toPath(), media.data);
			if (!r.media.contains(name)) {
				r.media.add(name);
			}
		} else if ("true".equals(fields.get("completed"))) {
			r.completed = true;
		} else {
			r.completed = false;
			Reply reply = json(201, message("smskey", r.key));
			reply.location = base + "/record?id=" + enc(r.key);
			return reply;
		}
		return text(201, "Created");
	}

	/** Support log: a support log file and its fields, stored. */
	Reply supportLog(List<Part> parts) throws IOException {
		LogEntry log = new LogEntry();
		for (Part p : parts) {
			if (p.filename == null) {
				log.fields.put(p.name, p.text());
			} else {
				File dir = new File(data, "logs");
				dir.mkdirs();
				log.file = new File(dir, (logs.size() + 1) + "_" + new File(p.filename).getName());
				Files.write(log.file.toPath(), p.data);
			}
		}
		if (!units.containsKey(log.fields.get("id"))) {
			return text(900, "Unknown mobile unit");
		}
		logs.add(log);
		return text(200, "Received");
	}

	/** Help and video links: a link of links.properties; a path is a page of this server. */
	Reply link(String key, String base) throws IOException {
		String link = properties("links.properties").getProperty(key, "");
		return text(200, link.startsWith("/") ? base + link : link);
	}

	// ---- helpers ----

	/** A properties file under home; none there: empty. */
	Properties properties(String path) throws IOException {
		Properties p = new Properties();
		File f = new File(home, path);
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	static List<Part> multipart(String type, byte[] body) {
		List<Part> parts = new ArrayList<Part>();
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!m.find()) {
			return parts;
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
			Part p = new Part();
			p.name = headerParam(head, "name");
			p.filename = headerParam(head, "filename");
			p.data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			parts.add(p);
			at = next;
		}
		return parts;
	}

	static String headerParam(String head, String name) {
		Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		for (int i = from; i <= a.length - b.length; i++) {
			int k = 0;
			while (k < b.length && a[i + k] == b[k]) {
				k++;
			}
			if (k == b.length) {
				return i;
			}
		}
		return -1;
	}

	static JSONObject jsonBody(String type, byte[] body) throws Exception {
		Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
		return new JSONObject(new String(body, m.find() ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1));
	}

	static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	/** The texts of the elements with this name in the XML. */
	static List<String> answers(String xml, String name) throws Exception {
		List<String> list = new ArrayList<String>();
		if (xml.length() > 0) {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName(name);
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add(nodes.item(i).getTextContent().trim());
			}
		}
		return list;
	}

	static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void deleteAll(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		f.delete();
	}
}
