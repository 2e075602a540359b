/*
 * Stand-in for the game server that NetworkClient talks to (the game's server is not rebuilt
 * here). A line protocol on loopback: each request "Command trid fields" gets the replies that
 * NetworkClient._receiveFromServer parses, computed from the request, the pairing of two players
 * and the members of the leaderboard stand-in it shares (LoginTry checks the password hash that
 * the leaderboard stand-in keeps).
 * Alone, with a leaderboard stand-in: mvn -q test-compile exec:exec -Dmain=stubs.GameServer
 */
package stubs;

import java.io.IOException;
import java.net.Socket;
import java.util.Random;

public class GameServer extends LineServer<GameServer.Player> {
	static final int COUPON_PRICE = 100;
	static final int WIN_RUNE = 50;

	final LeaderBoardServer board;
	final Random random = new Random();
	/** Clients older than this version ("a.b.c" as abbcc) are told to update: ErrorReply 105. */
	public int minVersion = 10000;
	Player waiting;

	class Player extends Peer {
		LeaderBoardServer.Member member;
		Player opponent;
		boolean ready, rematch;
		String exType = "0", rune = "0";

		Player(Socket socket) throws IOException {
			super(socket);
		}
	}

	public GameServer(LeaderBoardServer board, int port) throws IOException {
		super(port, board);
		this.board = board;
		start();
	}

	Player connected(Socket socket) throws IOException {
		return new Player(socket);
	}

	void disconnected(Player p) {
		if (waiting == p)
			waiting = null;
		if (p.opponent != null) {
			p.opponent.send("DisconnectNoti", "0");
			p.opponent.opponent = null;
		}
	}

	static String enc(Object value) {
		String s = String.valueOf(value);
		return s.isEmpty() ? "&x;" : s.replace(" ", "&s;");
	}

	/** Handles one request; false closes the connection. */
	boolean request(Player p, String[] f) {
		String cmd = f[0], trid = f.length > 1 ? f[1] : "0";
		if (cmd.equals("LoginTry")) {
			LeaderBoardServer.Member m = f.length > 3 ? board.findByEmail(f[2]) : null;
			int version = f.length > 6 && f[6].matches("\\d+") ? Integer.parseInt(f[6]) : 0;
			if (m == null || !m.password.equals(f[3])) {
				p.send("ErrorReply", trid, "101", enc("login failed"));
			} else if (version < minVersion) {
				p.send("ErrorReply", trid, "105", enc("update to " + minVersion));
			} else {
				p.member = m;
				p.send("LoginReply", trid, "0", "c" + m.uid + "x" + random.nextInt(1000000), enc(m.id), enc(m.rune),
						"&x;", enc(m.rating), enc(m.coupon), "0", "0");
			}
			return true;
		}
		if (cmd.equals("ErrorCodeAlert"))
			return false;
		if (p.member == null) {
			p.send("ErrorReply", trid, "102", enc("log in first"));
			return true;
		}
		LeaderBoardServer.Member me = p.member;
		Player op = p.opponent;
		switch (cmd) {
		case "QueryProfileTry":
			LeaderBoardServer.Member t = board.member(f.length > 2 ? f[2] : "");
			if (t == null) {
				p.send("ErrorReply", trid, "103", enc("no such member"));
				break;
			}
			p.send("QueryProfileReply", trid, "0", enc(t.uid), enc(t.id), enc(t.rune), enc(t.rating), enc(t.win), enc(t.lose),
					enc(t.recent), enc(streak(t)), "0", "0", "0", enc(rank(t)), "0", "0", "0", "0", enc(t.grade), enc(t.nation));
			break;
		case "MatchTry":
			p.exType = f.length > 2 ? f[2] : "0";
			p.ready = false;
			if (waiting == null || waiting == p) {
				waiting = p;
				p.send("MatchTryAck", trid, enc(players.size()), "1");
			} else {
				Player other = waiting;
				waiting = null;
				p.send("MatchTryAck", trid, enc(players.size()), "2");
				pair(p, other, trid);
			}
			break;
		case "ReadyTry":
			if (op == null) {
				p.send("ErrorReply", trid, "104", enc("no opponent"));
				break;
			}
			p.rune = f.length > 2 ? f[2] : "0";
			if (f.length > 3 && f[3].equals("coupon") && me.coupon > 0)
				me.coupon--;
			p.ready = true;
			p.send("ReadyReply", trid, "0");
			op.send("ReadyNoti", trid, enc(me.uid));
			if (op.ready) {
				String seed = String.valueOf(random.nextInt(Integer.MAX_VALUE));
				p.send("GameStartNoti", trid, enc(op.member.uid), enc(op.member.id), enc(op.member.grade), enc(op.member.rating), "0", p.rune, "0", op.rune, seed);
				op.send("GameStartNoti", trid, enc(me.uid), enc(me.id), enc(me.grade), enc(me.rating), "0", op.rune, "0", p.rune, seed);
			}
			break;
		case "SendDataText":
			if (op == null) {
				p.send("SendDataTextReply", trid, "1");
				break;
			}
			op.send("SendDataText", trid, f.length > 2 ? f[2] : "&x;");
			p.send("SendDataTextReply", trid, "0");
			break;
		case "ExitTry":
			p.send("ExitReply", trid, "0");
			if (op != null) {
				// leaving the game loses it
				result(op, me, true, trid);
				result(p, op.member, false, trid);
			}
			break;
		case "RematchTry":
			p.rematch = f.length > 2 && f[2].equals("Y");
			Player last = p.opponent;
			if (last != null && !p.rematch) {
				last.send("DisconnectNoti", trid);
				last.opponent = null;
				p.opponent = null;
			} else if (last != null && last.rematch) {
				pair(p, last, trid);
			}
			break;
		case "QueryStatusTry":
			p.send("QueryStatusReply", trid, op == null ? "0" : op.ready ? "2" : "1", enc(me.coupon), "0");
			break;
		case "BuyItemTry":
			int count = f.length > 3 && f[3].matches("\\d+") ? Integer.parseInt(f[3]) : 0;
			boolean bought = me.rune >= count * COUPON_PRICE;
			if (bought) {
				me.rune -= count * COUPON_PRICE;
				me.coupon += count;
			}
			p.send("BuyItemReply", trid, bought ? "0" : "1", f.length > 2 ? f[2] : "0", enc(bought ? count : 0), enc(me.coupon));
			break;
		case "MessageSender":
			if (op == null || f.length < 4) {
				p.send("MessageSenderReply", trid, "1");
				break;
			}
			op.send("MessageSender", trid, f[2], f[3]);
			p.send("MessageSenderReply", trid, "0");
			break;
		default:
			p.send("ErrorReply", trid, "100", enc("unknown " + cmd));
		}
		return true;
	}

	void pair(Player a, Player b, String trid) {
		a.opponent = b;
		b.opponent = a;
		a.ready = b.ready = a.rematch = b.rematch = false;
		a.send(matchReply(trid, b));
		b.send(matchReply(trid, a));
	}

	String[] matchReply(String trid, Player other) {
		LeaderBoardServer.Member o = other.member;
		return new String[] { "MatchReply", trid, "0", enc(o.id), enc(o.profileImage), enc(rank(o)), enc(o.grade), enc(o.rating),
				enc(o.win), enc(o.lose), enc(o.recent), enc(streak(o)), enc(other.exType), enc(o.nation) };
	}

	String rank(LeaderBoardServer.Member m) {
		return LeaderBoardServer.rankOf(board.ranking(LeaderBoardServer.RATE_BOARD, "T"), m);
	}

	/** How many games in a row the member last won or lost. */
	static int streak(LeaderBoardServer.Member m) {
		int n = 0;
		while (n < m.recent.length() && m.recent.charAt(n) == m.recent.charAt(0))
			n++;
		return n;
	}

	void result(Player p, LeaderBoardServer.Member other, boolean won, String trid) {
		LeaderBoardServer.Member m = p.member;
		if (won) {
			m.win++;
			m.rating += 10;
			m.rune += WIN_RUNE;
		} else {
			m.lose++;
			m.rating -= 10;
		}
		m.recent = (won ? "W" : "L") + m.recent.substring(0, Math.min(9, m.recent.length()));
		m.grade = 1 + m.win / 10;
		p.send("GameResultNoti", trid, won ? "W" : "L", enc(rank(m)), enc(m.grade), enc(m.rating), enc(m.win), enc(m.lose), enc(m.recent),
				enc(streak(m)), enc(streak(other)), enc(m.rune), enc(rank(other)), enc(other.grade), enc(other.rating), "0", enc(m.coupon), "0",
				enc(WIN_RUNE), enc(won ? WIN_RUNE : 0));
	}

	public static void main(String[] args) throws Exception {
		LeaderBoardServer board = new LeaderBoardServer(8080);
		GameServer game = new GameServer(board, 5000);
		System.out.println("Leaderboard stand-in at " + board.base() + ", game server stand-in at 127.0.0.1:" + game.port());
		Thread.currentThread().join();
	}
}
