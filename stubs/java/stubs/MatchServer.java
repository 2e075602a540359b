/*
 * Stand-in for the match server that NetworkClient2 (and so the TestUnit console) talks to; the
 * game's server is not rebuilt here. Requests are "trid COMMAND args", each answered with
 * "R COMMAND trid case text"; the server's own lines are "trid COMMAND args", which the client
 * acknowledges with an "R" line. Two players connected with the same game type are matched;
 * state is in memory.
 * Alone: mvn -q test-compile exec:exec -Dmain=stubs.MatchServer
 */
package stubs;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class MatchServer extends LineServer<MatchServer.Player> {
	int serverTrid;

	class Player extends Peer {
		String memberId, gameType;
		Player opponent;
		boolean ready;
		int grade = 1, rating = 1000, win, lose, rune;
		String recent = "";

		Player(Socket socket) throws IOException {
			super(socket);
		}

		/** A line of the server's own, which the client acknowledges. */
		void command(String command) {
			send((++serverTrid) + " " + command);
		}
	}

	public MatchServer(int port) throws IOException {
		super(port, new Object());
		start();
	}

	Player connected(Socket socket) throws IOException {
		return new Player(socket);
	}

	void disconnected(Player p) {
		if (p.opponent != null)
			p.opponent.opponent = null;
	}

	boolean request(Player p, String[] f) {
		if (f[0].equals("R")) {
			// the client's acknowledgement; after EXIT the session is over
			return !(f.length > 1 && f[1].equals("EXIT"));
		}
		String trid = f[0], command = f.length > 1 ? f[1] : "";
		String reply = "OK";
		switch (command) {
		case "CONNECT":
			if (f.length < 6) {
				p.send("R CONNECT " + trid + " 1 FORMAT");
				return true;
			}
			p.memberId = f[4];
			p.gameType = f[5];
			p.send("R CONNECT " + trid + " 0 OK");
			for (Player o : players)
				if (o != p && o.opponent == null && o.memberId != null && o.gameType.equals(p.gameType)) {
					p.opponent = o;
					o.opponent = p;
					p.command(match(o));
					o.command(match(p));
					break;
				}
			return true;
		case "READY":
			p.ready = true;
			p.send("R READY " + trid + " 0 OK");
			if (p.opponent != null && p.opponent.ready) {
				p.command("START");
				p.opponent.command("START");
			}
			return true;
		case "SEND":
			if (p.opponent == null) {
				p.send("R SEND " + trid + " 1 NO_OPPONENT");
				p.command("EXCEPTION 1");
				return true;
			}
			p.send("R SEND " + trid + " 0 OK");
			p.opponent.command("RECV " + p.memberId + " " + (f.length > 3 ? f[3] : "&x;"));
			return true;
		case "END":
			boolean won = f.length > 2 && f[2].equals("Y");
			if (won) {
				p.win++;
				p.rating += 10;
				p.rune += 10;
			} else {
				p.lose++;
				p.rating -= 10;
			}
			p.grade = 1 + p.win / 10;
			p.recent = (won ? "W" : "L") + p.recent;
			p.ready = false;
			p.send("R END " + trid + " 0 OK");
			p.command("RESULT " + (won ? "10" : "-10") + " " + p.grade + " " + p.rating + " " + p.win + " " + p.lose + " " + p.recent + " " + p.rune);
			return true;
		case "DISCONNECT":
			p.send("R DISCONNECT " + trid + " 0 OK");
			p.command("EXIT");
			return true;
		case "INFO":
			reply = "players=" + players.size() + ",port=" + port();
			break;
		case "LIST":
			List<String> ids = new ArrayList<String>();
			for (Player o : players)
				if (o.memberId != null)
					ids.add(o.memberId);
			reply = ids.isEmpty() ? "&x;" : String.join(",", ids);
			break;
		case "HELP":
			reply = "CONNECT,READY,SEND,END,DISCONNECT,INFO,LIST,HELP";
			break;
		default:
			p.send("R " + command + " " + trid + " 99 UNKNOWN");
			return true;
		}
		p.send("R " + command + " " + trid + " 0 " + reply);
		return true;
	}

	String match(Player o) {
		return "MATCH " + o.memberId + " &x; " + o.grade + " " + o.rating + " " + o.win + " " + o.lose + " "
				+ (o.recent.isEmpty() ? "&x;" : o.recent) + " " + o.rune;
	}

	public static void main(String[] args) throws Exception {
		MatchServer server = new MatchServer(10301);
		System.out.println("Match server stand-in at 127.0.0.1:" + server.port());
		Thread.currentThread().join();
	}
}
