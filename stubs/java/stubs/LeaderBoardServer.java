/*
 * Stand-in for the leaderboard web API that JSONCommand posts to (the game's server is not
 * rebuilt here). It listens on loopback, keeps its members, scores and files in memory, and
 * answers each api/<Name> form post with {"errorCode","errorMsg","body"} computed from what the
 * requests carried. Any other GET path serves a published file's bytes.
 * Alone: mvn -q test-compile exec:exec -Dmain=stubs.LeaderBoardServer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardServer {
	/** The address the client registers its guests with. */
	static final String GUEST_EMAIL = "guest@puzzlegame.example";
	static final String RATE_BOARD = "duel";
	static final int PAGE_SIZE = 10;
	static final int FREE_CHARGE_RUNE = 1000;
	static final int FREE_CHARGE_WAIT_MINUTES = 60;
	static final long DAY = 24 * 3600 * 1000L;
	static final Set<String> MEMBER_APIS = Set.of("RegisterEmail", "GetProfile", "SetProfile", "SetScore", "FreeCharge");

	public static class Member {
		public final int uid;
		public String id, email, password, nation, exType, exId, deviceId;
		public String memberType = "1", profileImage = "";
		public int grade = 1, rating = 1000, win, lose, rune = 500, coupon = 3;
		public String recent = "";
		long lastCharge;
		final Set<String> gifts = new HashSet<String>();

		Member(int uid) {
			this.uid = uid;
		}

		int rate() {
			return win + lose == 0 ? 0 : win * 100 / (win + lose);
		}
	}

	static class Score {
		final Member member;
		final int score;
		final long time;

		Score(Member member, int score, long time) {
			this.member = member;
			this.score = score;
			this.time = time;
		}
	}

	final HttpServer server;
	final Map<Integer, Member> members = new HashMap<Integer, Member>();
	final Map<String, Map<Integer, Score>> boards = new HashMap<String, Map<Integer, Score>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Set<String> paidOrders = new HashSet<String>();
	public final List<String> serviceLog = new ArrayList<String>();
	public String notice = "Welcome to the duel.";
	int photoSerial;

	public LeaderBoardServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Serves bytes at a path, as a file server would. */
	public synchronized void publish(String path, byte[] bytes) {
		files.put(path, bytes);
	}

	/** A test's own call: the payment of this order went through. */
	public synchronized void markPaid(String orderId) {
		paidOrders.add(orderId);
	}

	public synchronized Member findByEmail(String email) {
		for (Member m : members.values())
			if (email != null && email.equals(m.email))
				return m;
		return null;
	}

	public synchronized Member member(String uid) {
		try {
			return members.get(Integer.valueOf(uid));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		byte[] out;
		int status = 200;
		if (path.startsWith("api/")) {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject reply = new JSONObject();
			try {
				synchronized (this) {
					api(path.substring(4), form, reply);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			out = reply.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		} else {
			synchronized (this) {
				out = files.get(path);
			}
			if (out == null) {
				status = 404;
				out = ("no file " + path).getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static void error(JSONObject reply, int code, String msg) throws JSONException {
		reply.put("errorCode", String.valueOf(code));
		reply.put("errorMsg", msg);
	}

	void api(String name, Map<String, String> f, JSONObject reply) throws JSONException {
		JSONObject body = new JSONObject();
		Member me = member(f.get("memberUid"));
		if (me == null && MEMBER_APIS.contains(name)) {
			error(reply, 3, "No such member.");
			return;
		}
		switch (name) {
		case "Login":
			me = findByEmail(f.get("email"));
			if (me == null || !me.password.equals(f.get("password"))) {
				error(reply, 1, "The email or the password is wrong.");
				return;
			}
			profile(me, body, true);
			break;
		case "RegisterMember":
			// a device registers one guest; any other email once
			boolean guest = GUEST_EMAIL.equals(f.get("email"));
			me = null;
			for (Member m : members.values())
				if (guest && "2".equals(m.memberType) && m.deviceId.equals(f.get("deviceId")))
					me = m;
			if (!guest && findByEmail(f.get("email")) != null) {
				error(reply, 2, "This email is registered already.");
				return;
			}
			if (me == null) {
				me = new Member(members.size() + 1);
				me.id = f.get("id");
				me.email = f.get("email");
				me.password = f.get("password");
				me.nation = f.get("nation");
				me.exType = f.get("exType");
				me.exId = f.get("exId");
				me.deviceId = f.get("deviceId");
				me.memberType = guest ? "2" : "1";
				members.put(me.uid, me);
			}
			profile(me, body, true);
			break;
		case "RegisterEmail":
			if (findByEmail(f.get("email")) != null) {
				error(reply, 2, "This email is registered already.");
				return;
			}
			me.email = f.get("email");
			me.memberType = "1";
			body.put("password", me.password);
			break;
		case "CheckRegistration":
			Member found = null;
			for (Member m : members.values())
				if (m.exId != null && m.exType.equals(f.get("exType")) && m.exId.equals(f.get("exId")))
					found = m;
			if (found == null) {
				error(reply, 4, "No member has this account.");
				return;
			}
			body.put("memberUid", String.valueOf(found.uid)).put("id", found.id).put("email", found.email).put("password", found.password);
			break;
		case "GetProfile":
			profile(me, body, false);
			break;
		case "SetProfile":
			String photo = "profile/" + me.uid + "_" + (++photoSerial) + ".jpg";
			files.put(photo, Base64.getDecoder().decode(f.get("profileImage")));
			me.profileImage = base() + photo;
			body.put("profileImage", me.profileImage);
			break;
		case "SetScore":
			boards.computeIfAbsent(f.get("boardCode"), code -> new HashMap<Integer, Score>()).put(me.uid, new Score(me, Integer.parseInt(f.get("score")), System.currentTimeMillis()));
			break;
		case "GetBoardList":
			JSONArray list = new JSONArray();
			if ("M".equals(f.get("type"))) {
				list.put(board(RATE_BOARD, "Duel", "rate", ranking(RATE_BOARD, "T"), me));
			} else {
				for (String code : new TreeSet<String>(boards.keySet()))
					list.put(board(code, code, "score", ranking(code, "T"), me));
			}
			body.put("boardList", list);
			break;
		case "GetRankList":
			rankList(f, me, body);
			break;
		case "FreeCharge":
			long now = System.currentTimeMillis();
			long waited = (now - me.lastCharge) / 60000;
			boolean charged = waited >= FREE_CHARGE_WAIT_MINUTES;
			if (charged) {
				me.rune += FREE_CHARGE_RUNE;
				me.lastCharge = now;
			}
			body.put("success", charged ? "Y" : "N").put("rune", me.rune).put("wait", charged ? FREE_CHARGE_WAIT_MINUTES : FREE_CHARGE_WAIT_MINUTES - waited);
			break;
		case "SyncGiftInfo":
			if (me == null || !me.gifts.add(f.get("giftId"))) {
				error(reply, 6, "This gift was taken already.");
				return;
			}
			me.rune += Integer.parseInt(f.get("giftCnt"));
			body.put("giftType", f.get("giftType")).put("rune", String.valueOf(me.rune));
			break;
		case "SyncPurchaseInfo":
			if (me == null || !paidOrders.remove(f.get("orderId"))) {
				error(reply, 5, "This order is not paid.");
				return;
			}
			me.rune += Integer.parseInt(f.get("itemId").replaceAll("\\D", ""));
			body.put("rune", String.valueOf(me.rune));
			break;
		case "Notice":
			body.put("notice", notice);
			break;
		case "ServiceLog":
			serviceLog.add(f.get("memberUid") + " " + f.get("logList"));
			break;
		default:
			error(reply, 9, "Unknown API " + name);
			return;
		}
		error(reply, 0, "OK");
		reply.put("body", body);
	}

	void profile(Member m, JSONObject body, boolean account) throws JSONException {
		if (account)
			body.put("memberUid", String.valueOf(m.uid)).put("email", m.email).put("id", m.id).put("memberType", m.memberType);
		body.put("profileImage", m.profileImage).put("grade", String.valueOf(m.grade)).put("rating", String.valueOf(m.rating))
				.put("win", String.valueOf(m.win)).put("lose", String.valueOf(m.lose)).put("recent", m.recent)
				.put("rune", String.valueOf(m.rune)).put("rank", rankOf(ranking(RATE_BOARD, "T"), m));
	}

	/** Best first; the duel board ranks players by win rate, the others by their score. */
	List<Score> ranking(String code, String period) {
		List<Score> ranked = new ArrayList<Score>();
		long since = "D".equals(period) ? System.currentTimeMillis() - DAY : "W".equals(period) ? System.currentTimeMillis() - 7 * DAY : 0;
		if (RATE_BOARD.equals(code)) {
			for (Member m : members.values())
				if (m.win + m.lose > 0)
					ranked.add(new Score(m, m.rate(), 0));
		} else if (boards.containsKey(code)) {
			for (Score s : boards.get(code).values())
				if (s.time >= since)
					ranked.add(s);
		}
		ranked.sort((a, b) -> a.score != b.score ? b.score - a.score : a.member.uid - b.member.uid);
		return ranked;
	}

	/** 1 + the number of better scores, "-" when not on the board. */
	static String rankOf(List<Score> ranked, Member m) {
		for (Score s : ranked)
			if (m != null && s.member == m) {
				int better = 0;
				for (Score t : ranked)
					if (t.score > s.score)
						better++;
				return String.valueOf(better + 1);
			}
		return "-";
	}

	static JSONObject board(String code, String name, String type, List<Score> ranked, Member me) throws JSONException {
		return new JSONObject().put("name", name).put("boardCode", code).put("boardType", type)
				.put("totalCnt", String.valueOf(ranked.size())).put("myRank", rankOf(ranked, me));
	}

	void rankList(Map<String, String> f, Member me, JSONObject body) throws JSONException {
		List<Score> ranked = ranking(f.get("boardCode"), f.get("type"));
		int start = 0;
		String prevUid = f.get("prevUid");
		for (int i = 0; prevUid != null && i < ranked.size(); i++)
			if (String.valueOf(ranked.get(i).member.uid).equals(prevUid))
				start = i + 1;
		int end = Math.min(start + PAGE_SIZE, ranked.size());
		JSONArray items = new JSONArray();
		for (Score s : ranked.subList(start, end)) {
			Member m = s.member;
			items.put(new JSONObject().put("uid", String.valueOf(m.uid)).put("id", m.id).put("score", String.valueOf(s.score))
					.put("nation", Integer.parseInt(m.nation)).put("win", m.win).put("lose", m.lose).put("rate", m.rate()));
		}
		body.put("rankList", items);
		body.put("prevUid", end > start ? String.valueOf(ranked.get(end - 1).member.uid) : prevUid == null ? "" : prevUid);
		body.put("hasMore", end < ranked.size() ? "Y" : "N");
		body.put("myRank", rankOf(ranked, me)).put("totalCnt", String.valueOf(ranked.size()));
		if (me != null) {
			body.put("myNation", Integer.parseInt(me.nation));
			String myScore = "-";
			for (Score s : ranked)
				if (s.member == me)
					myScore = String.valueOf(s.score);
			body.put("myScore", myScore).put("myWin", String.valueOf(me.win)).put("myLose", String.valueOf(me.lose)).put("myRate", String.valueOf(me.rate()));
		}
	}

	public static void main(String[] args) throws Exception {
		LeaderBoardServer server = new LeaderBoardServer(8080);
		System.out.println("Leaderboard stand-in at " + server.base());
	}
}
