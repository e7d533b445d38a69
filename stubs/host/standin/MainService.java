/*
 * Stand-in for the SOAP web service MainService.asmx (namespace http://tempuri.org/) that the app
 * calls on port 8888 under five host names (stubs/hosts points them at 127.0.0.1). Written from the
 * app's callers (see the web methods below); JDK classes only, so it runs alone:
 *     java stubs/host/standin/MainService.java stubs/service-seed.txt
 * and in-process from tests: MainService.start(8888, seed) ... stop().
 * SOAP 1.1: the method is the first element of <soap:Body> and must match the SOAPAction header;
 * parameters are matched by name. The answer is <MethodResponse><MethodResult>, holding either a
 * text (scalar) or one element per record whose children are the record's fields. Business
 * errors answer a text, malformed calls a soap:Fault (HTTP 500).
 * Records live in memory, loaded from the seed file and changed by the calls (nothing is saved).
 *
 * Seed file format: UTF-8, one record per line, '#' starts a comment line, blank lines skipped.
 *     kind|field=value|field=value|...
 * (a value runs to the next '|'; it may be empty). Kinds and their fields (wire names of the app):
 *     user    userid username password realname departid pathstring role   (role: user|manager|authinit)
 *     group   groupId groupName groupContent manager groupUp groupCode remark departid  (groupUp 0 = root)
 *     lock    lockId groupid lockName lockCode ruleCode lockAddr lockContent lockGcode state createUser createTime remark
 *     key     lockKeyId keyName ruleCode keyCode keyContent strartTime endTime useTime createTime createUser userid lockpath remark
 *     apply   applyId keyName lockRule lockCode userid groupid content state start end applyTime verifyTime
 *             buildKey verifyUser extendnum departid pathString userpathString userName   (state: 待审|拒绝|已授权)
 *     device  deviceId deviceName deviceAddr userId initDeviceTime initLockTime createUser createTime remark logTime
 * Dates are written yyyy-MM-ddTHH:mm:ss. A user's devicearray is the MACs of his devices.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MainService {
	static final String NS = "http://tempuri.org/";
	static final String NOLOG = "2000-01-01 00:00:00";
	static final String NOTIME = "0001-01-01T00:00:00";
	static final Map<String, String[]> FIELDS = new HashMap<>();
	static {
		FIELDS.put("user", "userid username realname departid pathstring role devicearray".split(" "));
		FIELDS.put("group", "groupId groupName groupContent manager groupUp groupCode remark".split(" "));
		FIELDS.put("lock", "lockId groupid lockName lockCode ruleCode lockAddr lockContent lockGcode state createUser createTime remark".split(" "));
		FIELDS.put("key", "lockKeyId keyName ruleCode keyCode keyContent strartTime endTime useTime createTime createUser userid lockpath remark".split(" "));
		FIELDS.put("apply", "applyId keyName lockRule lockCode userid groupid content state start end applyTime verifyTime buildKey verifyUser extendnum departid pathString userpathString userName".split(" "));
		FIELDS.put("device", "deviceId deviceName deviceAddr userId initDeviceTime initLockTime createUser createTime remark logTime".split(" "));
	}
	static final Map<String, String> ITEM = Map.of("group", "DataGroup", "lock", "DataLock", "key", "DataLockKey", "apply", "DataApply", "device", "DataDevice");

	final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	final Map<String, String[]> images = new HashMap<>();   // lockId -> 5 base64 slots
	final Map<String, String> lastlog = new HashMap<>();    // mac -> newest uploaded log time (D19)
	HttpServer server;

	public static void main(String[] args) throws Exception {
		start(8888, Paths.get(args.length > 0 ? args[0] : "stubs/service-seed.txt"));
		System.out.println("MainService stand-in: http://127.0.0.1:8888/MainService.asmx");
	}

	public static MainService start(int port, Path seed) throws IOException {
		MainService s = new MainService();
		for (String kind : FIELDS.keySet())
			s.tables.put(kind, new ArrayList<>());
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] parts = line.split("\\|", -1);
			Map<String, String> rec = new LinkedHashMap<>();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				rec.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
			s.tables.get(parts[0]).add(rec);
		}
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/MainService.asmx", s::handle);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String answer;
		int code = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = child(f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement(), "Body");
			Element call = child(body, null);
			String method = call.getLocalName();
			String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			if (!action.equals(NS + method))
				throw new IllegalArgumentException("Server did not recognize the value of HTTP Header SOAPAction: " + action);
			Map<String, String> p = new HashMap<>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					p.put(n.getLocalName(), n.getTextContent().trim());
			String result = call(method, p);
			answer = "<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + result
					+ "</" + method + "Result></" + method + "Response>";
		} catch (Exception e) {
			code = 500;
			answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(String.valueOf(e))
					+ "</faultstring></soap:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	synchronized String call(String m, Map<String, String> p) throws Exception {
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		Map<String, String> r;
		switch (m) {
			case "GetUserForLogin":
				r = find("user", "username", p.get("username"));
				if (r == null || !r.get("password").equals(p.get("password")))
					return "";
				return fields("user", user(r.get("userid")));
			case "GetLastTimeForMac":
				return lastlog.getOrDefault(p.get("macaddr"), NOLOG);
			case "AddDeviceNew":
				r = rec("device", "deviceId", nextId("device", "deviceId"), "deviceName", p.get("name"), "deviceAddr", p.get("address"),
						"userId", p.get("userid"), "initDeviceTime", now, "initLockTime", "", "createUser", user(p.get("userid")).get("username"),
						"createTime", now, "remark", p.get("remark"), "logTime", lastlog.getOrDefault(p.get("address"), NOLOG).replace(' ', 'T'));
				return r.get("deviceId");
			case "GetDeviceListForUser":
				return items("device", "userId", p.get("userid"), null);
			case "DelDevice":
				return delete("device", "deviceId", p.get("deviceid"));
			case "GetGroupListForDepart":
				return items("group", "departid", p.get("departid"), null);
			case "GetLockListForGroup":
				return items("lock", "groupid", p.get("groupid"), null);
			case "GetApplyListWaitForUser":    // the user's applications not yet turned into keys
				return items("apply", "userid", p.get("userid"), a -> !a.get("state").equals("已授权"));
			case "GetApplyListWaitForDepart":
				return items("apply", "departid", p.get("departid"), a -> a.get("state").equals("待审"));
			case "GetApplyListForDepartAndDate": {
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
				String from = day.format(day.parse(p.get("start"))), to = day.format(day.parse(p.get("end")));
				return items("apply", "departid", p.get("departid"),
						a -> a.get("applyTime").substring(0, 10).compareTo(from) >= 0 && a.get("applyTime").substring(0, 10).compareTo(to) <= 0);
			}
			case "DeleteApplyForId":
				return delete("apply", "applyId", p.get("applyidlist"));
			case "AddApply": {
				Map<String, String> u = user(p.get("userid"));
				String start = p.get("dt1").replace(' ', 'T'), end = p.get("dt2").replace(' ', 'T');
				if (start.compareTo(end) >= 0)
					return "开始时间须早于结束时间";
				List<Map<String, String>> locks = new ArrayList<>();
				for (String code : p.get("locklist").split(",")) {
					if ((r = find("lock", "lockCode", code.trim())) == null)
						return "电房不存在:" + code;
					locks.add(r);
				}
				for (Map<String, String> lock : locks)
					rec("apply", "applyId", nextId("apply", "applyId"), "keyName", lock.get("lockName"), "lockRule", "0",
							"lockCode", lock.get("lockCode"), "userid", u.get("userid"), "groupid", lock.get("groupid"), "content", "",
							"state", "待审", "start", start, "end", end, "applyTime", now, "verifyTime", NOTIME, "buildKey", "",
							"verifyUser", "", "extendnum", "0", "departid", u.get("departid"),
							"pathString", path(lock.get("groupid")) + "/" + lock.get("lockName"),
							"userpathString", u.get("pathstring"), "userName", u.get("realname"));
				return "1";
			}
			case "VerifyApplyForid":
			case "RefuseApplyForid": {
				Map<String, String> u = user(p.get("userid"));
				if (!u.get("role").equals("manager") && !u.get("role").equals("authinit"))
					return "无权审核";
				if ((r = find("apply", "applyId", p.get("applyid"))) == null || !r.get("state").equals("待审"))
					return "申请不存在或已处理";
				r.put("verifyUser", u.get("realname"));
				r.put("verifyTime", now);
				if (m.startsWith("Refuse")) {
					r.put("state", "拒绝");
					return "1";
				}
				r.put("state", "已授权");
				Map<String, String> k = rec("key", "lockKeyId", nextId("key", "lockKeyId"), "keyName", r.get("keyName"),
						"ruleCode", r.get("lockRule"), "keyCode", r.get("lockCode"), "keyContent", r.get("content"),
						"strartTime", r.get("start"), "endTime", r.get("end"), "useTime", "", "createTime", now,
						"createUser", u.get("username"), "userid", r.get("userid"), "lockpath", r.get("pathString"), "remark", "");
				r.put("buildKey", k.get("lockKeyId"));
				return "1";
			}
			case "GetLockkeyListForUser":
				return items("key", "userid", p.get("userid"), null);
			case "DeleteLockkeyForId":
				return delete("key", "lockKeyId", p.get("keyidlist"));
			case "WebSetUpdateMainLock":
				if ((r = find("lock", "lockId", p.get("lockid"))) == null)
					return "0";
				r.put("lockName", p.get("lockname"));
				r.put("lockAddr", p.get("lockaddr"));
				r.put("lockContent", p.get("content"));
				r.put("lockGcode", p.get("gcode"));
				r.put("remark", p.get("remark"));
				return "1";
			case "WebSetUpdateMainLockImage": {
				int i = Integer.parseInt(p.get("imgindex"));
				if (find("lock", "lockId", p.get("lockid")) == null || i < 1 || i > 5)
					return "0";
				images.computeIfAbsent(p.get("lockid"), id -> new String[5])[i - 1] = p.get("imgbase64").replaceAll("\\s", "");
				return "1";
			}
			case "WebGetMainLockImage": {
				StringBuilder sb = new StringBuilder();
				for (String img : images.getOrDefault(p.get("lockid"), new String[5]))
					sb.append(img == null ? "<string />" : "<string>" + esc(img) + "</string>");
				return sb.toString();
			}
			case "WebInitLock":
				if ((r = find("lock", "lockId", p.get("lockid"))) == null)
					return "0";
				r.put("state", "正常");
				return "1";
			case "UploadLogNew": {
				byte[] zip = Base64.getMimeDecoder().decode(p.get("logzip").replace("%2B", "+").replace("%3D", "="));
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				new GZIPInputStream(new ByteArrayInputStream(zip)).transferTo(text);
				String newest = lastlog.getOrDefault(p.get("mac"), NOLOG);
				SimpleDateFormat d19 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String[] logs = text.toString("UTF-8").split("\\|");
				for (String log : logs) {
					String[] f = log.split(",");
					if (f.length > 1) {
						String t = d19.format(d19.parse(f[1].trim()));
						if (t.compareTo(newest) > 0)
							newest = t;
					}
				}
				lastlog.put(p.get("mac"), newest);
				for (Map<String, String> d : tables.get("device"))
					if (d.get("deviceAddr").equals(p.get("mac")))
						d.put("logTime", newest.replace(' ', 'T'));
				System.out.println("UploadLogNew " + p.get("mac") + " from " + p.get("username") + ": " + logs.length + " records, newest " + newest);
				return "1";
			}
		}
		throw new IllegalArgumentException("unknown web method " + m);
	}

	Map<String, String> find(String kind, String field, String value) {
		for (Map<String, String> r : tables.get(kind))
			if (r.get(field).equals(value))
				return r;
		return null;
	}

	Map<String, String> user(String userid) {
		Map<String, String> u = find("user", "userid", userid);
		if (u == null)
			throw new IllegalArgumentException("unknown userid " + userid);
		StringBuilder macs = new StringBuilder();
		for (Map<String, String> d : tables.get("device"))
			if (d.get("userId").equals(userid))
				macs.append(macs.length() == 0 ? "" : ",").append(d.get("deviceAddr"));
		u.put("devicearray", macs.toString());
		return u;
	}

	Map<String, String> rec(String kind, String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			r.put(kv[i], kv[i + 1]);
		tables.get(kind).add(r);
		return r;
	}

	String nextId(String kind, String field) {
		long max = 0;
		for (Map<String, String> r : tables.get(kind))
			max = Math.max(max, Long.parseLong(r.get(field)));
		return String.valueOf(max + 1);
	}

	// path of a group: names from the root down, joined by '/'
	String path(String groupid) {
		Map<String, String> g = find("group", "groupId", groupid);
		if (g == null)
			return "";
		String up = g.get("groupUp").equals("0") ? "" : path(g.get("groupUp"));
		return up.isEmpty() ? g.get("groupName") : up + "/" + g.get("groupName");
	}

	// ids joined by ',': "1" when every one was found and deleted, else "0"
	String delete(String kind, String field, String idlist) {
		boolean all = true;
		for (String id : idlist.split(","))
			all &= tables.get(kind).removeIf(r -> r.get(field).equals(id.trim()));
		return all ? "1" : "0";
	}

	String items(String kind, String field, String value, Predicate<Map<String, String>> also) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> r : tables.get(kind))
			if (r.get(field).equals(value) && (also == null || also.test(r)))
				sb.append('<').append(ITEM.get(kind)).append('>').append(fields(kind, r)).append("</").append(ITEM.get(kind)).append('>');
		return sb.toString();
	}

	String fields(String kind, Map<String, String> r) {
		StringBuilder sb = new StringBuilder();
		for (String f : FIELDS.get(kind)) {
			String v = r.getOrDefault(f, "");
			sb.append(v.isEmpty() ? "<" + f + " />" : "<" + f + ">" + esc(v) + "</" + f + ">");
		}
		return sb.toString();
	}

	static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		throw new IllegalArgumentException("no element " + localName + " in " + parent.getLocalName());
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
