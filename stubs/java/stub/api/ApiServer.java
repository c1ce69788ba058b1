// Stand-in for the app's server: the Mibebex JSON API (the PHP scripts under mibebex_api,
// http://localhost:18089/api/) and its images (mibebex_images, http://localhost:18089/images/).
// Written from the app's callers. Everything lives in memory and starts empty; the avatars are the
// image files in stubs/data/avatars (system property mibebex.avatars overrides the directory).
// Score of a user: 10 per tip, 10 per job, 5 per rated company, 2 per comment.
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	public static final int PORT = 18089;
	static final String IMAGES = "http://localhost:" + PORT + "/images/";

	private static HttpServer sServer;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Map<String, User> SESSIONS = new HashMap<>();
	private static final List<User> USERS = new ArrayList<>();
	private static final List<Company> COMPANIES = new ArrayList<>();
	private static final List<Tip> TIPS = new ArrayList<>();
	private static final List<Job> JOBS = new ArrayList<>();
	private static final List<String[]> FEEDBACKS = new ArrayList<>();
	private static final List<String[]> REPORTS = new ArrayList<>();
	/** The request lines served ("GET /api/x.php?a=1"), as a server's access log keeps them. */
	public static final List<String> ACCESS_LOG = Collections.synchronizedList(new ArrayList<>());
	/** Creation order of users, tips and jobs, for "newest first". */
	private static long sSeq;

	private static class Item {
		int id;
		long seq = ++sSeq;
		String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String region = "", lang = "";
	}

	private static class User extends Item {
		String username, email, password = "", firstname = "", lastname = "", age = "0";
		String avatar = "", imageUrl = "", notification = "0", fbUid;
		String[] favs = {"0", "0", "0"};
	}

	private static class Company extends Item {
		String name;
		/** Per user: four categories of {average, r1, r2, r3, r4}. */
		Map<User, double[][]> ratings = new LinkedHashMap<>();
	}

	private static class Tip extends Item {
		User user;
		Company company;
		String type, text;
		Set<User> likes = new HashSet<>(), unlikes = new HashSet<>();
		List<Comment> comments = new ArrayList<>();
	}

	private static class Comment {
		User user;
		long time = System.currentTimeMillis() / 1000;
		String text;
	}

	private static class Job extends Item {
		User user;
		Company company;
		String position, description, industry, salary, deadline, tendance, jobtype;
	}

	/** Starts the server once per JVM; a port already bound counts as running. Returns the port. */
	public static synchronized int start() {
		if (sServer == null) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
				server.createContext("/", ApiServer::handle);
				server.start();
				sServer = server;
			} catch (BindException e) {
				// started by another class loader or process
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return PORT;
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("Mibebex API stand-in on http://localhost:" + PORT + "/api/");
	}

	// HTTP

	private static void handle(HttpExchange ex) throws IOException {
		try {
			ACCESS_LOG.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			String path = ex.getRequestURI().getRawPath();
			byte[] body = null;
			String type = "application/json; charset=utf-8";
			if (path.startsWith("/images/")) {
				File file = new File(avatarDir(), decode(path.substring(8)));
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
					type = file.getName().endsWith(".png") ? "image/png" : "image/jpeg";
				}
			} else if (path.startsWith("/api/")) {
				Map<String, String> p = new HashMap<>();
				parse(ex.getRequestURI().getRawQuery(), p);
				if (ex.getRequestMethod().equals("POST")) {
					parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
				}
				JSONObject reply;
				synchronized (ApiServer.class) {
					reply = answer(path.substring(5), p);
				}
				if (reply != null) {
					body = reply.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (JSONException e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** Reads "a=1&b=2", decoding '+' and %xx; a value that can't be decoded is kept as it came. */
	private static void parse(String query, Map<String, String> into) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				into.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			} else if (!pair.isEmpty()) {
				into.put(decode(pair), "");
			}
		}
	}

	/** UTF-8, or ISO-8859-1 when the bytes aren't UTF-8 (a form POST may send that, undeclared). */
	private static String decode(String s) {
		try {
			String text = URLDecoder.decode(s, StandardCharsets.UTF_8);
			return text.indexOf('\uFFFD') < 0 ? text : URLDecoder.decode(s, StandardCharsets.ISO_8859_1);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static File avatarDir() {
		return new File(System.getProperty("mibebex.avatars", "stubs/data/avatars"));
	}

	// Scripts

	private static JSONObject answer(String script, Map<String, String> p) throws JSONException {
		String session = get(p, "session").isEmpty() ? get(p, "session_id") : get(p, "session");
		User me = SESSIONS.get(session);
		// like_user (a session id) names whose Like / UnLike the tips tell
		User viewer = SESSIONS.containsKey(get(p, "like_user")) ? SESSIONS.get(get(p, "like_user")) : me;
		switch (script) {
			case "apiLogin.php":
				return login(p);
			case "apiRegister.php":
				return register(p);
			case "apiLogout.php":
				return elements(SESSIONS.remove(session) != null ? "SUCCESS" : "NULL");
			case "apiForgotPass.php":
				return new JSONObject().put("Forgot Password",
						new JSONArray().put(userBy(null, get(p, "email")) != null ? "SUCCESS" : "UNKNOWN"));
			case "updateProfile.php":
				return updateProfile(me, p);
			case "getAvatar.php":
				return avatars();
			case "getScore.php":
				return new JSONObject().put("score", me == null ? "NULL" : Integer.toString(score(me)));
			case "getUserProfileById.php":
				return userProfile(p);
			case "getlatest.php":
				return latest(p, viewer);
			case "latesttips.php":
				return numbered(tips(p, me), viewer);
			case "tips.php":
				return tipsByCompany(tips(p, me), viewer);
			case "getTips.php":
				return me == null ? elements("NULL") : own(TIPS, me);
			case "insertTips.php":
				return elements(insertTip(me, p) ? "YES" : "NO");
			case "addLikeTip.php":
				return vote(me, p, true);
			case "unLikeTip.php":
				return vote(me, p, false);
			case "getCommentsByTip.php":
				return comments(p);
			case "addComment.php":
				return new JSONObject().put("success", addComment(me, p) ? "TRUE" : "FALSE");
			case "latestjobs.php":
				return numbered(jobs(p, me), null);
			case "jobs.php":
				return jobsByCompany(jobs(p, me));
			case "getJobs.php":
				return me == null ? elements("NULL") : own(JOBS, me);
			case "insertJobs.php":
				return new JSONObject().put("Jobs", new JSONArray().put(insertJob(me, p) ? "YES" : "NO"));
			case "getCompany.php":
				return session.isEmpty() ? companies(p) : favourites(me);
			case "insertCompany.php":
				return me == null ? elements("NULL") : insertCompany(p);
			case "insertRate.php":
				return me == null ? elements("NULL") : elements(rate(me, p) ? "SUCCESS" : "NO");
			case "profileCompUpdate.php":
				return me == null ? elements("NULL") : updateFavourites(me, p);
			case "addFeedback.php":
				FEEDBACKS.add(new String[] {get(p, "user_id"), get(p, "feedback")});
				return new JSONObject().put("Feedback", new JSONArray().put(get(p, "feedback").isEmpty() ? "NO" : "SUCCESS"));
			case "report.php":
				REPORTS.add(new String[] {me == null ? "" : Integer.toString(me.id), get(p, "id"), get(p, "type"), get(p, "comment")});
				return elements("Email Sent Successfully");
			default:
				return null;
		}
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static JSONObject elements(String word) throws JSONException {
		return new JSONObject().put("elements", new JSONArray().put(word));
	}

	/** Whether an item passes the region and lang filters sent (an empty one lets all through). */
	private static boolean shown(Map<String, String> p, Item item) {
		String region = get(p, "region"), lang = get(p, "lang");
		return (region.isEmpty() || region.equals(item.region)) && (lang.isEmpty() || lang.equals(item.lang));
	}

	private static <T extends Item> T byId(List<T> items, String id) {
		for (T item : items) {
			if (Integer.toString(item.id).equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static <T extends Item> T add(List<T> items, T item, Map<String, String> p) {
		item.id = items.size() + 1;
		item.region = get(p, "region");
		item.lang = get(p, "lang");
		items.add(item);
		return item;
	}

	// Accounts

	private static User userBy(String username, String email) {
		for (User u : USERS) {
			if ((username != null && u.username.equalsIgnoreCase(username))
					|| (email != null && !email.isEmpty() && u.email.equalsIgnoreCase(email))) {
				return u;
			}
		}
		return null;
	}

	private static String imageOf(String avatar) {
		return avatar.isEmpty() || avatar.startsWith("http") ? avatar : IMAGES + avatar;
	}

	private static int score(User u) {
		int score = 0;
		for (Tip t : TIPS) {
			score += t.user == u ? 10 : 0;
			for (Comment c : t.comments) {
				score += c.user == u ? 2 : 0;
			}
		}
		for (Job j : JOBS) {
			score += j.user == u ? 10 : 0;
		}
		for (Company c : COMPANIES) {
			score += c.ratings.containsKey(u) ? 5 : 0;
		}
		return score;
	}

	private static JSONObject profile(User u) throws JSONException {
		JSONObject o = new JSONObject().put("id_user", Integer.toString(u.id)).put("username", u.username)
				.put("email", u.email).put("password", u.password).put("firstname", u.firstname)
				.put("lastname", u.lastname).put("age", u.age).put("avatar", u.avatar).put("image_url", u.imageUrl)
				.put("notification", u.notification);
		for (int i = 0; i < 3; i++) {
			o.put("company_fav_" + (i + 1), u.favs[i]);
		}
		o.put("score", Integer.toString(score(u)));
		if (u.fbUid != null) {
			o.put("fb_uid", u.fbUid);
		}
		return o;
	}

	private static JSONObject login(Map<String, String> p) throws JSONException {
		User user = null;
		if (get(p, "fbconnect").equals("yes") && !get(p, "uid").isEmpty()) {
			for (User u : USERS) {
				if (get(p, "uid").equals(u.fbUid)) {
					user = u;
				}
			}
			if (user == null) {
				user = add(USERS, new User(), p);
				user.fbUid = get(p, "uid");
				user.username = get(p, "username");
				user.email = get(p, "email");
				user.firstname = get(p, "firstname");
				user.lastname = get(p, "lastname");
				user.imageUrl = get(p, "avatar");
			}
		} else {
			User u = userBy(get(p, "username"), null);
			if (u != null && !u.password.isEmpty() && u.password.equals(get(p, "password"))) {
				user = u;
			}
		}
		JSONObject reply = new JSONObject();
		if (user == null) {
			reply.put("session", "NULL");
		} else {
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			StringBuilder session = new StringBuilder();
			for (byte b : bytes) {
				session.append(String.format("%02x", b));
			}
			SESSIONS.put(session.toString(), user);
			reply.put("session", session.toString())
					.put("profile", new JSONObject().put(Integer.toString(user.id), profile(user)));
		}
		return new JSONObject().put("elements", reply);
	}

	private static JSONObject register(Map<String, String> p) throws JSONException {
		String username = get(p, "username").trim(), email = get(p, "email").trim();
		if (username.isEmpty() || email.isEmpty() || get(p, "password").isEmpty() || userBy(username, email) != null) {
			return elements("NO");
		}
		User u = add(USERS, new User(), p);
		u.username = username;
		u.email = email;
		u.password = get(p, "password");
		u.firstname = get(p, "firstname");
		u.lastname = get(p, "lastname");
		u.age = get(p, "age").isEmpty() ? "0" : get(p, "age");
		u.avatar = get(p, "avatar");
		u.imageUrl = imageOf(u.avatar);
		return elements("YES");
	}

	private static JSONObject updateProfile(User me, Map<String, String> p) throws JSONException {
		if (me == null) {
			return elements("NULL");
		}
		User other = userBy(null, get(p, "email"));
		if (other != null && other != me) {
			return elements("NO");
		}
		me.region = p.getOrDefault("region", me.region);
		me.lang = p.getOrDefault("lang", me.lang);
		me.notification = p.getOrDefault("notification", me.notification);
		me.password = get(p, "password").isEmpty() ? me.password : get(p, "password");
		me.email = get(p, "email").isEmpty() ? me.email : get(p, "email");
		me.firstname = p.getOrDefault("firstname", me.firstname);
		me.lastname = p.getOrDefault("lastname", me.lastname);
		me.age = get(p, "age").isEmpty() ? "0" : get(p, "age");
		if (p.containsKey("avatar") || p.containsKey("image_url")) {
			me.avatar = get(p, "avatar");
			me.imageUrl = get(p, "image_url").isEmpty() ? imageOf(me.avatar) : get(p, "image_url");
		}
		return elements("SUCCESS");
	}

	private static JSONObject avatars() throws JSONException {
		JSONArray list = new JSONArray();
		String[] names = avatarDir().list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				if (name.matches("(?i).*\\.(png|jpe?g)")) {
					list.put(new JSONObject().put("image_url", IMAGES + name).put("image_name", name));
				}
			}
		}
		return new JSONObject().put("elements", list);
	}

	private static JSONObject userProfile(Map<String, String> p) throws JSONException {
		JSONArray list = new JSONArray();
		User u = byId(USERS, get(p, "userid"));
		if (u != null) {
			list.put(new JSONObject().put("firstname", u.firstname).put("lastname", u.lastname).put("age", u.age)
					.put("email", u.email).put("score", Integer.toString(score(u))).put("avatar", u.avatar));
		}
		return new JSONObject().put("elements", list);
	}

	// Tips and jobs

	/** The filtered items, newest first; mycompany=yes keeps the session user's favourite companies. */
	private static <T extends Item> List<T> filter(List<T> items, Map<String, String> p, User me) {
		boolean mine = get(p, "mycompany").equals("yes");
		List<T> list = new ArrayList<>();
		for (T item : items) {
			Company c = item instanceof Tip ? ((Tip) item).company : ((Job) item).company;
			if (shown(p, item) && (!mine || (me != null && Arrays.asList(me.favs).contains(Integer.toString(c.id))))) {
				list.add(0, item);
			}
		}
		return list;
	}

	private static List<Tip> tips(Map<String, String> p, User me) {
		return filter(TIPS, p, me);
	}

	private static List<Job> jobs(Map<String, String> p, User me) {
		return filter(JOBS, p, me);
	}

	private static String yes(boolean b) {
		return b ? "Yes" : "No";
	}

	private static JSONObject tip(Tip t, User viewer) throws JSONException {
		return new JSONObject().put("id_tip", Integer.toString(t.id)).put("id_user", Integer.toString(t.user.id))
				.put("email", t.user.email).put("avatar", t.user.avatar).put("image_url", t.user.imageUrl)
				.put("id_company", Integer.toString(t.company.id)).put("name", t.company.name).put("type", t.type)
				.put("description", t.text).put("date_created", t.created).put("username", t.user.username)
				.put("lang", t.lang).put("region", t.region)
				.put("LikeCount", Integer.toString(t.likes.size())).put("UnLikeCount", Integer.toString(t.unlikes.size()))
				.put("Like", yes(t.likes.contains(viewer))).put("UnLike", yes(t.unlikes.contains(viewer)));
	}

	private static JSONObject job(Job j) throws JSONException {
		return new JSONObject().put("id_job", Integer.toString(j.id)).put("id_user", Integer.toString(j.user.id))
				.put("email", j.user.email).put("avatar", j.user.avatar).put("image_url", j.user.imageUrl)
				.put("id_company", Integer.toString(j.company.id)).put("CompanyName", j.company.name)
				.put("position", j.position).put("description", j.description).put("industry", j.industry)
				.put("salary", j.salary).put("date_deadline", j.deadline).put("datecreated", j.created)
				.put("username", j.user.username).put("lang", j.lang).put("region", j.region)
				.put("jobtype", j.jobtype).put("tendance", j.tendance);
	}

	private static JSONObject json(Item item, User viewer) throws JSONException {
		return item instanceof Tip ? tip((Tip) item, viewer) : job((Job) item);
	}

	/** {"elements":[{"1":item,"2":item,...}]} */
	private static JSONObject numbered(List<? extends Item> items, User viewer) throws JSONException {
		JSONObject all = new JSONObject();
		for (Item item : items) {
			all.put(Integer.toString(all.length() + 1), json(item, viewer));
		}
		return new JSONObject().put("elements", new JSONArray().put(all));
	}

	/** {"elements":[item,...]}: the user's own items, newest first. */
	private static JSONObject own(List<? extends Item> items, User me) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			if ((item instanceof Tip ? ((Tip) item).user : ((Job) item).user) == me) {
				list.put(json(item, me));
			}
		}
		return new JSONObject().put("elements", list);
	}

	/** {"elements":{company:{category:{"tips":{"0":tip,...}}}}} */
	private static JSONObject tipsByCompany(List<Tip> tips, User viewer) throws JSONException {
		JSONObject all = new JSONObject();
		for (Tip t : tips) {
			JSONObject company = all.optJSONObject(t.company.name);
			if (company == null) {
				all.put(t.company.name, company = new JSONObject());
			}
			JSONObject category = company.optJSONObject(t.type);
			if (category == null) {
				company.put(t.type, category = new JSONObject().put("tips", new JSONObject()));
			}
			JSONObject list = category.getJSONObject("tips");
			list.put(Integer.toString(list.length()), tip(t, viewer));
		}
		return new JSONObject().put("elements", all);
	}

	/** {"elements":{company:{"1":job,...}}} */
	private static JSONObject jobsByCompany(List<Job> jobs) throws JSONException {
		JSONObject all = new JSONObject();
		for (Job j : jobs) {
			JSONObject company = all.optJSONObject(j.company.name);
			if (company == null) {
				all.put(j.company.name, company = new JSONObject());
			}
			company.put(Integer.toString(company.length() + 1), job(j));
		}
		return new JSONObject().put("elements", all);
	}

	private static JSONObject latest(Map<String, String> p, User viewer) throws JSONException {
		List<Item> items = new ArrayList<>();
		items.addAll(USERS);
		items.addAll(TIPS);
		items.addAll(JOBS);
		items.sort((a, b) -> Long.compare(b.seq, a.seq));
		int limit = get(p, "limit").matches("\\d+") ? Integer.parseInt(get(p, "limit")) : Integer.MAX_VALUE;
		JSONObject all = new JSONObject();
		for (Item item : items) {
			if (all.length() >= limit || !shown(p, item)) {
				continue;
			}
			User author = item instanceof User ? (User) item : item instanceof Tip ? ((Tip) item).user : ((Job) item).user;
			JSONObject o = new JSONObject().put("id", Integer.toString(item.id)).put("avatar", author.avatar)
					.put("image_url", author.imageUrl).put("date", item.created).put("subscription", author.created);
			if (item instanceof Tip) {
				Tip t = (Tip) item;
				JSONObject full = tip(t, viewer);
				o.put("type", "tips").put("Useremail", author.email).put("lang", t.lang).put("region", t.region)
						.put("description", t.text).put("title", t.type).put("company", t.company.name)
						.put("tips_userId", Integer.toString(author.id)).put("tips_username", author.username);
				for (String key : new String[] {"LikeCount", "UnLikeCount", "Like", "UnLike"}) {
					o.put(key, full.getString(key));
				}
			} else if (item instanceof Job) {
				Job j = (Job) item;
				o.put("type", "jobs").put("Useremail", author.email).put("lang", j.lang).put("region", j.region)
						.put("title", j.position).put("company", j.company.name)
						.put("description", j.description).put("salary", j.salary).put("industry", j.industry)
						.put("position", j.position).put("date_deadline", j.deadline)
						.put("jobs_userId", Integer.toString(author.id)).put("jobs_username", author.username)
						.put("jobtype", j.jobtype).put("tendance", j.tendance);
			} else {
				o.put("type", "member").put("username", author.username);
			}
			all.put(Integer.toString(all.length() + 1), o);
		}
		return new JSONObject().put("elements", new JSONArray().put(all));
	}

	private static boolean insertTip(User me, Map<String, String> p) {
		Company company = byId(COMPANIES, get(p, "company_id"));
		if (me == null || company == null || get(p, "type").isEmpty() || get(p, "tip").trim().isEmpty()) {
			return false;
		}
		Tip t = add(TIPS, new Tip(), p);
		t.user = me;
		t.company = company;
		t.type = get(p, "type");
		t.text = get(p, "tip");
		return true;
	}

	private static JSONObject vote(User me, Map<String, String> p, boolean like) throws JSONException {
		Tip t = byId(TIPS, get(p, "tipId"));
		String message;
		if (t == null) {
			return new JSONObject().put("elements", new JSONObject().put("Message", "NO").put("Count", "0"));
		} else if (me == null) {
			message = "NULL";
		} else if (t.likes.contains(me) || t.unlikes.contains(me)) {
			message = "ALREADY VOTED";
		} else {
			(like ? t.likes : t.unlikes).add(me);
			message = "SUCCESS";
		}
		String count = Integer.toString((like ? t.likes : t.unlikes).size());
		return new JSONObject().put("elements", new JSONObject().put("Message", message).put("Count", count));
	}

	private static JSONObject comments(Map<String, String> p) throws JSONException {
		JSONArray list = new JSONArray();
		Tip t = byId(TIPS, get(p, "idTip"));
		if (t != null) {
			for (Comment c : t.comments) {
				list.put(new JSONObject().put("UserId", Integer.toString(c.user.id)).put("Username", c.user.username)
						.put("Date", Long.toString(c.time)).put("Comment", c.text));
			}
		}
		return new JSONObject().put("comments", list);
	}

	private static boolean addComment(User me, Map<String, String> p) {
		Tip t = byId(TIPS, get(p, "idTip"));
		if (me == null || t == null || get(p, "comment").trim().isEmpty()) {
			return false;
		}
		Comment c = new Comment();
		c.user = me;
		c.text = get(p, "comment");
		t.comments.add(c);
		return true;
	}

	private static boolean insertJob(User me, Map<String, String> p) {
		Company company = byId(COMPANIES, get(p, "company_id"));
		if (me == null || company == null || get(p, "position").trim().isEmpty()) {
			return false;
		}
		Job j = add(JOBS, new Job(), p);
		j.user = me;
		j.company = company;
		j.position = get(p, "position");
		j.description = get(p, "job");
		j.industry = get(p, "industry");
		j.salary = get(p, "salary");
		j.tendance = get(p, "tendance");
		j.jobtype = get(p, "jobtype").isEmpty() ? "0" : get(p, "jobtype");
		// The app sends "yyyy-MM-dd" and reads back "yyyy-MM-dd HH:mm:ss".
		j.deadline = get(p, "deadline").length() == 10 ? get(p, "deadline") + " 00:00:00" : get(p, "deadline");
		return true;
	}

	// Companies and ratings

	private static String number(double d) {
		return Double.toString(Math.round(d * 100) / 100.0);
	}

	private static JSONObject company(Company c) throws JSONException {
		JSONObject categories = new JSONObject();
		double general = 0;
		for (int k = 0; k < 4 && !c.ratings.isEmpty(); k++) {
			double[] mean = new double[5];
			for (double[][] r : c.ratings.values()) {
				for (int i = 0; i < 5; i++) {
					mean[i] += r[k][i] / c.ratings.size();
				}
			}
			general += mean[0] / 4;
			categories.put(Integer.toString(k + 1), new JSONObject().put("rate_avg", number(mean[0]))
					.put("category", Integer.toString(k + 1)).put("subCategory",
							number(mean[1]) + "||" + number(mean[2]) + "||" + number(mean[3]) + "||" + number(mean[4])));
		}
		return new JSONObject().put("name", c.name).put("id_company", Integer.toString(c.id))
				.put("rate_avg", c.ratings.isEmpty() ? "" : number(general)).put("avgAry", categories);
	}

	/** All companies passing the filters, newest first: {"elements":{"1":company,...}}. */
	private static JSONObject companies(Map<String, String> p) throws JSONException {
		JSONObject all = new JSONObject();
		for (int i = COMPANIES.size() - 1; i >= 0; i--) {
			if (shown(p, COMPANIES.get(i))) {
				all.put(Integer.toString(all.length() + 1), company(COMPANIES.get(i)));
			}
		}
		return new JSONObject().put("elements", all);
	}

	/** The session user's favourites keyed by slot "1".."3", or ["NULL"]. */
	private static JSONObject favourites(User me) throws JSONException {
		JSONObject all = new JSONObject();
		for (int i = 0; me != null && i < 3; i++) {
			Company c = byId(COMPANIES, me.favs[i]);
			if (c != null) {
				all.put(Integer.toString(i + 1), new JSONObject().put("id_company", Integer.toString(c.id)).put("name", c.name));
			}
		}
		return all.length() == 0 ? elements("NULL") : new JSONObject().put("elements", all);
	}

	private static JSONObject insertCompany(Map<String, String> p) throws JSONException {
		String name = get(p, "name").trim();
		for (Company c : COMPANIES) {
			if (c.name.equalsIgnoreCase(name)) {
				name = "";
			}
		}
		if (name.isEmpty()) {
			return elements("NO");
		}
		Company c = add(COMPANIES, new Company(), p);
		c.name = name;
		return elements(Integer.toString(c.id));
	}

	/** category_1..4 = "avg||r1||r2||r3||r4"; the user's new rating replaces an earlier one. */
	private static boolean rate(User me, Map<String, String> p) {
		Company c = byId(COMPANIES, get(p, "company_id"));
		double[][] rating = new double[4][5];
		try {
			for (int k = 0; k < 4; k++) {
				String[] parts = get(p, "category_" + (k + 1)).split("\\|\\|");
				for (int i = 1; i < 5; i++) {
					rating[k][i] = Double.parseDouble(parts[i]);
					if (rating[k][i] <= 0 || rating[k][i] > 5) {
						return false;
					}
					rating[k][0] += rating[k][i] / 4;
				}
			}
		} catch (RuntimeException e) {
			return false;
		}
		if (c == null) {
			return false;
		}
		c.ratings.put(me, rating);
		return true;
	}

	private static JSONObject updateFavourites(User me, Map<String, String> p) throws JSONException {
		String[] ids = get(p, "com_Fav").split(",");
		for (int i = 0; i < 3; i++) {
			me.favs[i] = i < ids.length && byId(COMPANIES, ids[i].trim()) != null ? ids[i].trim() : "0";
		}
		return new JSONObject().put("elements", new JSONObject().put(Integer.toString(me.id), profile(me)));
	}
}
