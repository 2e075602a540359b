/*
 * Drives NetworkClient2 by hand from the console and stands in for its native callbacks. After
 * switching the client to test mode and reading a member UID, main maps each typed short code to
 * one client request and prints whether the send succeeded. The receiver thread then routes server
 * commands to the static methods below, which print the decoded fields.
 */
package com.ValteVik.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class TestUnit {

	public static void main(String args[]) throws Exception {
		try {
			// The constructor registers this object as the shared instance only when none exists
			// yet, and the setters write through getInstance().
			NetworkClient2 networkClient = new NetworkClient2();
			// Test mode makes MATCH, START, RECV, RESULT, EXIT and EXCEPTION call the methods
			// below instead of the native ones.
			networkClient.setTestMode(true);
			networkClient.setMemberUid("64");
			networkClient.setNickname("\ufffd\ufffd\ufffd\u0334\ufffd");
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("input memberUid :");
			// The typed UID replaces "64"; connectServer reads it when it builds the CONNECT line.
			networkClient.setMemberUid(br.readLine());
			while (true) {
				String line = br.readLine();
				// A null line means standard input ended, which stops the loop.
				if (line == null) break;
				if ("cl".equals(line)) System.out.println(NetworkClient2.connectServer("L"));
				else if ("cf".equals(line)) System.out.println(NetworkClient2.connectServer("F"));
				else if ("r".equals(line)) System.out.println(NetworkClient2.readyGame());
				else if ("s".equals(line)) System.out.println(NetworkClient2.sendData("asdf asdf asdf asdf asdf 1234 1234 1234 1234 1234".getBytes()));
				else if ("ey".equals(line)) System.out.println(NetworkClient2.endGame("Y"));
				else if ("en".equals(line)) System.out.println(NetworkClient2.endGame("N"));
				else if ("d".equals(line)) System.out.println(NetworkClient2.disconnectServer());
				else if ("i".equals(line)) System.out.println(NetworkClient2.info());
				else if ("l".equals(line)) System.out.println(NetworkClient2.list());
				else if ("h".equals(line)) System.out.println(NetworkClient2.help());
				else {
					// An unmatched line is sent unchanged, so a full line such as "5 INFO 1.0" can
					// be typed.
					System.out.println(NetworkClient2.sendRawData(line));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The client ignores this return value and answers the server with OK whatever it is.
	 */
	public static boolean matchGame(String id, String profileImage, String grade,
			String rating, String win, String lose, String recent, String exType) {
		System.out.println("MATCH: id=[" + id + "], profileImage=[" + profileImage + "], grade=[" + grade + "], rating=[" + rating + "], win=[" + win + "], lose=[" + lose + "], recent=[" + recent + "], exType=[" + exType + "]");
		return true;
	}

	public static boolean startGame() {
		System.out.println("START!");
		return true;
	}

	public static boolean receiveData(String letter) {
		System.out.println("RECV " + letter);
		return true;
	}

	public static boolean resultGame(String point1, String grade, String rating, String win, String lose, String recent, String rune) {
		System.out.println("RESULT: grade=[" + grade + "], rating=[" + rating + "], win=[" + win + "], lose=[" + lose + "], recent=[" + recent + "], rune=[" + rune + "]");
		return true;
	}

	public static boolean exitServer() {
		System.out.println("EXIT");
		return true;
	}

	public static boolean receiveException(String errorCode) {
		System.out.println("EXCEPTION " + errorCode);
		return true;
	}
}
