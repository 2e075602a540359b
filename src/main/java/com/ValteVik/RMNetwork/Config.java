/*
 * Holds static endpoints for three server setups. Each setup has leaderboard base URLs that end in
 * a slash, so API paths such as api/GetBoardList are appended directly, plus a game server host
 * and port. Review uses port 4000.
 */
package com.ValteVik.RMNetwork;

public class Config
{
	//본섭
	public static String LEADER_BOARD_URL_BASE = "http://duel-a.example/";
	public static String LEADER_BOARD_URL_BASE_TEST = "http://duel-a.example/";
	public static String GAME_SERVER_IP = "duel-p.example";
	public static int GAME_SERVER_PORT = 5000;
	
	//개발서버
	public static String DEV_LEADER_BOARD_URL_BASE = "http://dev-a.example/";
	public static String DEV_LEADER_BOARD_URL_BASE_TEST = "http://dev-a.example/";
	
	public static String DEV_GAME_SERVER_IP = "dev-game.example";

	public static int DEV_GAME_SERVER_PORT = 5000;
	
	//심사 서버
	public static String REVIEW_LEADER_BOARD_URL_BASE = "http://duel-a.example/";
	public static String REVIEW_LEADER_BOARD_URL_BASE_TEST = "http://duel-a.example/";
	public static String REVIEW_GAME_SERVER_IP = "duel-p.example";
	public static int REVIEW_GAME_SERVER_PORT = 4000;
}
