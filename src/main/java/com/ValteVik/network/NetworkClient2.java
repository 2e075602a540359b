package com.ValteVik.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Client for a line-based text protocol: each request is "trid COMMAND args", each line ends with
 * CRLF, and arguments are separated by single spaces, so a space inside an argument must be sent
 * as "&s;".
 */
public class NetworkClient2 {

	private static NetworkClient2 instance;
	/**
	 * Shared by every request builder and incremented before use, so the first request carries
	 * trid 1; the server echoes it back in replies that start with "R".
	 */
	private static int trid = 0;

	private boolean testMode = false;
	private final String host = System.getProperty("networkclient2.host", "203.0.113.10");
	private final int port = Integer.getInteger("networkclient2.port", 10301);
	private String memberUid = null;
	private String nickname = null;

	private Socket socket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private Thread receiver = null;

	/**
	 * Only the first constructed object becomes the shared instance; later objects keep their own
	 * fields, while the setters below always write to the shared one.
	 */
	public NetworkClient2() {
		if (instance == null) {
			instance = this;
		}
	}

	public static NetworkClient2 getInstance() {
		if (instance == null) {
			instance = new NetworkClient2();
		}
		return instance;
	}

	/*****************************************************************************************
	 *****************************************************************************************
	 ************************************************************** 초기 아이디 설정부분 시작
	 *****************************************************************************************
	 *****************************************************************************************/
	/**
	 * 멤버 UID 설정
	 *
	 * @param _memberUid
	 *            사용자의 UID
	 **/
	public void setMemberUid(String _memberUid) {
		// Writes to the shared instance rather than this object, because connectServer reads the
		// UID from getInstance().
		getInstance().memberUid = _memberUid;
	}

	/**
	 * 닉네임 설정
	 *
	 * @param _nickname
	 *            사용자의 닉네임
	 **/
	public void setNickname(String _nickname) {
		getInstance().nickname = _nickname;
	}

	/**
	 * In test mode the server's commands go to TestUnit's routines instead of the native methods.
	 */
	public void setTestMode(boolean _testMode) {
		getInstance().testMode = _testMode;
	}

	private String getMemberUid() {
		return memberUid;
	}

	private String getNickname() {
		return nickname;
	}
	/*****************************************************************************************
	 *****************************************************************************************
	 ************************************************************ 초기 아이디 설정부분 끝
	 *****************************************************************************************
	 *****************************************************************************************/

	public boolean _readySocket() {
		try {
			// A socket that was never connected or was closed is rebuilt from scratch, so a send
			// after a drop reconnects without notice.
			if (socket == null || socket.isClosed() || !socket.isConnected()) {
				// Each teardown step is wrapped on its own so that one failed close does not stop
				// the others.
				try { if (receiver != null) receiver.stop(); } catch (Exception ignore) { }
				try { if (out != null) out.close(); } catch (Exception ignore) { }
				try { if (in != null) in.close(); } catch (Exception ignore) { }
				try { if (socket != null) socket.close(); } catch (Exception ignore) { }
				
				socket = new Socket(host, port);
				// Packets are short lines, so Nagle delay is turned off to send each one right
				// away.
				socket.setTcpNoDelay(true);

				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// The writer has autoflush on, but print does not trigger it, which is why
				// _sendToServer flushes explicitly.
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

				// Reads run on a separate thread; every incoming line is handled and answered from
				// this thread.
				receiver = new Thread() {
					public void run() {
						try {
							while (true) {
								String line = in.readLine();
								// A null line means the server closed the stream.
								if (line == null) {
									break;
								}
								_receiveFromServer(line);
							}
						} catch (Exception e) {
							try { if (in != null) in.close(); } catch (Exception ignore) { }
						}
						// Closing the socket lets the next send connect again.
						try { socket.close(); } catch (Exception ignore) { }
					}
				};
				receiver.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while connecting returns false, and the caller then sends nothing.
			return false;
		}
		return true;
	}

	private boolean _sendToServer(String str) {
		System.out.println("sendToServer[" + str + "]");
		try {
			// When the socket cannot be readied, nothing is written and the method returns false,
			// as it does when the write itself throws.
			if (_readySocket()) {
				// CRLF is appended by hand so the terminator does not depend on the platform line
				// separator.
				out.print(str + "\r\n");
				out.flush();
			}
			else return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Handles one server line. Apart from replies marked "R", every command is acknowledged with
	 * "R command trid 0 OK", or "R command trid 99 UNKNOWN" if it is not recognised.
	 */
	private boolean _receiveFromServer(String line) {
		System.out.println("line=[" + line + "]");
		String[] strParams = line.split(" ");
		String rtrid = strParams[0];
		try {
			// This is the one-argument decode, which uses the platform default charset, and it is
			// used only for logging; a line that is not URL-encoded is still handled.
			try { System.out.println("line=[" + URLDecoder.decode(line) + "]"); } catch (IllegalArgumentException e) { }
			if ("R".equalsIgnoreCase(rtrid)) {
				System.out.println(line);
			} else {
				// Fields are taken by fixed position, so a short line throws
				// ArrayIndexOutOfBoundsException. The exception is caught below, and no
				// acknowledgement is sent.
				String command = strParams[1];
				boolean unknown = false;
				if ("MATCH".equalsIgnoreCase(command)) {
					String id = decode(strParams[2]);
					String profileImage = decode(strParams[3]);
					String grade = decode(strParams[4]);
					String rating = decode(strParams[5]);
					String win = decode(strParams[6]);
					String lose = decode(strParams[7]);
					String recent = decode(strParams[8]);
					String rune = decode(strParams[9]);
					if (testMode) { TestUnit.matchGame(id, profileImage, grade, rating, win, lose, recent, rune); } else { nativeMatchGame(id, profileImage, grade, rating, win, lose, recent, rune); }
				} else if ("START".equalsIgnoreCase(command)) {
					if (testMode) { TestUnit.startGame(); } else { _native_startGame(); }
				} else if ("RECV".equalsIgnoreCase(command)) {
					// Field 2 is skipped, and the payload is read from field 3.
					String recvData = decode(strParams[3]);
					System.out.println("recvData=[" + recvData + "]");
					// getBytes uses the platform default charset, and so does sendData, so both
					// ends must use the same charset.
					if (testMode) { TestUnit.receiveData(recvData); } else { _native_receiveData(recvData.getBytes()); }
				} else if ("RESULT".equalsIgnoreCase(command)) {
					String point1 = decode(strParams[2]);
					String grade = decode(strParams[3]);
					String rating = decode(strParams[4]);
					String win = decode(strParams[5]);
					String lose = decode(strParams[6]);
					String recent = decode(strParams[7]);
					String rune = decode(strParams[8]);
					if (testMode) { TestUnit.resultGame(point1, grade, rating, win, lose, recent, rune); } else { nativeResultGame(point1, grade, rating, win, lose, recent, rune); }
				} else if ("EXIT".equalsIgnoreCase(command)) {
					if (testMode) { TestUnit.exitServer(); } else { _native_exitServer(); }
				} else if ("EXCEPTION".equalsIgnoreCase(command)) {
					String errorCode = decode(strParams[2]);
					if (testMode) { TestUnit.receiveException(errorCode); } else { nativeReceiveException(errorCode); }
				} else {
					unknown = true;
					System.out.println("Unknown Command : [" + command + "], line = [" + line + "]");
				}
				if (unknown) {
					// An unknown command is still acknowledged, but with case 99 so the server can
					// tell it apart from a handled command.
					String _case = "99";
					String _sendStr = "R " + command + " " + rtrid + " " + _case + " " + "UNKNOWN";
					NetworkClient2.getInstance()._sendToServer(_sendStr);
				} else {
					String _case = "0";
					String _sendStr = "R " + command + " " + rtrid + " " + _case + " " + "OK";
					NetworkClient2.getInstance()._sendToServer(_sendStr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 서버에 접속하여 ID를 등록합니다. packet = CONNECT device_id ticket memberId g_type
	 * g_p_ver
	 * 
	 * @param g_type
	 *            게임타입 (L: Ladder, F:Free)
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean connectServer(String g_type) {
		String deviceId = "device_id";
		String ticket = "ticket";
		String ver = "1.0";
		String memberId = getInstance().getMemberUid();
		// The device id and ticket are fixed literals. Example: after UID "64" is set, the first
		// connect in Ladder mode sends "1 CONNECT device_id ticket 64 L 1.0".
		String _sendStr = (++trid) + " CONNECT " + deviceId + " " + ticket + " " + memberId + " " + g_type + " " + ver;
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에서 게임 시작을 위한 Ready 신호를 보냅니다. packet = READY g_p_ver
	 * 
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean readyGame() {
		String ver = "1.0";
		String _sendStr = (++trid) + " READY " + ver;
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에 데이터를 전송합니다. packet = SEND g_p_ver data
	 * 
	 * @param data
	 *            전송할 String 형식의 데이터
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean sendDataStr(String data) {
		String ver = "1.0";
		String _sendStr = (++trid) + " SEND " + ver + " " + encode(data);
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에 데이터를 전송합니다. packet = SEND g_p_ver data (게임 데이터 전송에 사용)
	 * 
	 * @param data
	 *            전송할 byte[] 데이터 (공백은 "&s;"로 치환되어 전송)
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean sendData(byte[] data) {
		String ver = "1.0";
		// Example: "a b" is sent as "3 SEND 1.0 a&s;b", which keeps the payload a single field.
		String _sendStr = (++trid) + " SEND " + ver + " " + encode(new String(data));
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에 게임 종료 신호를 보냅니다. packet = END win g_p_ver
	 * 
	 * @param win
	 *            승리 여부 (Y, N)
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean endGame(String win) {
		String ver = "1.0";
		String _sendStr = (++trid) + " END " + win + " " + ver;
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에 접속 해제신호를 보냅니다. packet = DISCONNECT g_p_ver
	 * 
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean disconnectServer() {
		String ver = "1.0";
		String _sendStr = (++trid) + " DISCONNECT " + ver;
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에 접속중인 서버 정보를 요청합니다. packet = INFO g_p_ver
	 * 
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean info() {
		String ver = "1.0";
		String _sendStr = (++trid) + " INFO " + ver;
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에 사용자 명단을 요청합니다. packet = LIST g_p_ver
	 * 
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean list() {
		String ver = "1.0";
		String _sendStr = (++trid) + " LIST " + ver;
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에 명령 리스트를 요청합니다. packet = HELP g_p_ver
	 * 
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean help() {
		String ver = "1.0";
		String _sendStr = (++trid) + " HELP " + ver;
		return NetworkClient2.getInstance()._sendToServer(_sendStr);
	}

	/**
	 * 서버에 원본 그대로 데이터를 전송합니다. 테스팅 목적으로만 사용하세요.
	 * 
	 * @param data
	 *            전송할 데이터
	 * @return true: 트랜잭션 생성에 성공, false: 트랜잭션 생성에 실패
	 **/
	public static boolean sendRawData(String data) {
		// The string is sent unchanged with no trid, so the server's reply cannot be matched to a
		// request number.
		return NetworkClient2.getInstance()._sendToServer(data);
	}
	
	/**
	 * Null or empty input becomes "", which adds no field at all after the separating space.
	 */
	public static String encode(String str) {
		if (str == null || str.length() == 0) return "";
		// replaceAll treats its first argument as a regex; a single space has no special meaning
		// there, so every space is replaced.
		return str.replaceAll(" ", "&s;");
	}
	
	public static String decode(String str) {
		// "&x;" is the marker for an empty field and decodes to "". Null also decodes to "".
		if (str == null || "&x;".equals(str)) return "";
		return str.replaceAll("&s;", " ");
	}


	/**
	 * NATIVE Section
	 */

	/**
	 * 매칭이 되면 상대방의 정보를 전달합니다.
	 * 
	 * @param id
	 *            상대방 ID
	 * @param profileImage
	 *            상대방 프로필 이미지 주소
	 * @param grade
	 *            상대방 급수
	 * @param rating
	 *            상대방 rating
	 * @param win
	 *            상대방의 승 수
	 * @param lose
	 *            상대방의 패 수
	 * @param recent
	 *            상대방 최근 대전기록
	 * @param exType
	 *            MATCH 패킷의 마지막 항목
	 * @return true: 정상처리, false: 처리에 실패
	 **/
	protected static native boolean nativeMatchGame(String id, String profileImage, String grade, String rating, String win, String lose, String recent, String exType);

	/**
	 * 서버에서 게임 시작을 위한 신호를 받았음을 알립니다.
	 * 
	 * @return true: 정상처리, false: 처리에 실패
	 **/
	protected static native boolean _native_startGame();

	/**
	 * 서버에서 받은 게임 데이터를 전송합니다.
	 * 
	 * @param letter
	 *            상대방에게서 받을 데이터
	 * @return true: 정상처리, false: 처리에 실패
	 **/
	protected static native boolean _native_receiveDataStr(String letter);

	/**
	 * 서버에서 게임 데이터를 전송합니다.
	 * 
	 * @param letter
	 *            상대방에게서 받을 데이터
	 * @return true: 정상처리, false: 처리에 실패
	 **/
	protected static native boolean _native_receiveData(byte[] letter);

	/**
	 * 게임종료 신호를 받았음을 알립니다.
	 * 
	 * @param result
	 *            자신의 승패 결과
	 * @param grade
	 *            플레이어의 실력급수 값
	 * @param rating
	 *            플레이어의 rating 값
	 * @param win
	 *            플레이어의 승 수
	 * @param lose
	 *            플레이어의 패 수
	 * @param recent
	 *            플레이어 최근 대전기록
	 * @param rune
	 *            플레이어가 획득한 룬(알)의 개수
	 * @return true: 정상처리, false: 처리에 실패
	 **/
	protected static native boolean nativeResultGame(String result, String grade, String rating, String win, String lose, String recent, String rune);

	/**
	 * 서버측에서 접속을 종료합니다.
	 * 
	 * @return true: 정상처리, false: 처리에 실패
	 **/
	protected static native boolean _native_exitServer();

	/**
	 * 서버에서 에러코드를 받아 처리합니다.
	 * 
	 * @param errorCode
	 *            에러코드
	 * @return true: 정상처리, false: 처리에 실패
	 **/
	protected static native boolean nativeReceiveException(String errorCode);
}
