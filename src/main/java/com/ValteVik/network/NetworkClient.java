/*
 * Keeps one shared TCP connection to a game server and exchanges space-separated text lines with
 * it, each ending in CRLF. Static command senders build a line from the command, the next value of
 * the shared transaction counter and the arguments, then write it through _sendData. Replies are
 * read in one of two ways: by polling DoOneRead after DoConnect, whose socket has a 1 ms read
 * timeout, or by the receiver thread that _readySocket starts with a 5 s timeout. Both paths pass
 * each line to _receiveFromServer, which splits it, decodes the fields and forwards them to a
 * native callback. The volatile socketClosed flag is shared by these paths, and while it is set no
 * reads or sends are attempted. Credentials come from the Activity's stored preferences, so an
 * Activity should be attached through the constructor before loginTry.
 */
package com.ValteVik.network;

import android.app.Activity;
import android.util.Log;

import app.util.AppUtil;
import app.util.NetUtil;
import app.util.PrefUtil;

import com.ValteVik.RMNetwork.Config;
import com.ValteVik.RMNetwork.StaticLeaderBoardClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class NetworkClient {

	/**
	 * Selects which configured host and port pair setGameServer loads; the third constant picks
	 * the development server.
	 */
	public enum SERVER_TYPE {
		SERVER_GAME,
		SERVER_REVIEW,
		DERVER_DEV,
	};
	
	// 테스트 모드면 네이티브 메쏘드 호출 안 함.
	private boolean testMode = false;

	/**
	 * Connection target for DoConnect and _readySocket unless a redirect address is pending;
	 * starts as the production pair and changes only through setGameServer.
	 */
	private String host = Config.GAME_SERVER_IP;
	private int port = Config.GAME_SERVER_PORT;

	/**
	 * Only the target changes; an open socket stays on its old server until the next connect.
	 */
	public void setGameServer(SERVER_TYPE type_) {
		switch(type_) {
		case SERVER_GAME:
			host = Config.GAME_SERVER_IP;
			port = Config.GAME_SERVER_PORT;
			break;
		case SERVER_REVIEW:
			host = Config.REVIEW_GAME_SERVER_IP;
			port = Config.REVIEW_GAME_SERVER_PORT;
			break;
		case DERVER_DEV:
			host = Config.DEV_GAME_SERVER_IP;
			port = Config.DEV_GAME_SERVER_PORT;
			break;
		default:
			host = Config.GAME_SERVER_IP;
			port = Config.GAME_SERVER_PORT;
			break;
		}
	}

	/**
	 * Shared transaction counter; every sender pre-increments it, so the first line sent carries 1
	 * and each later line the next number.
	 */
	private static int trid = 0;

	/**
	 * The first object constructed becomes the shared client, and the static senders and read
	 * helpers all act on it.
	 */
	private static NetworkClient instance;

	private Activity activity;

	public NetworkClient() {
		if (instance == null) {
			instance = this;
		}
	}

	/**
	 * A second object built here is otherwise unused and only hands its Activity to the shared
	 * client.
	 */
	public NetworkClient(Activity activity) {
		if (instance == null) {
			instance = this;
		}
		// a recreated activity replaces the one that the shared client kept
		instance.activity = activity;
	}

	/**
	 * Lazily creates a client with no Activity if no constructor ran first.
	 */
	public static NetworkClient getInstance() {
		if (instance == null) {
			instance = new NetworkClient();
		}
		return instance;
	}

	public void setMemberUid(String _memberUid) {
		NetworkClient.getInstance().memberUid = _memberUid;
	}
	
	public void setNickname(String _nickname) {
		NetworkClient.getInstance().nickname = _nickname;
	}
	
	public void setEmail(String _email) {
		NetworkClient.getInstance().email = _email;
	}
	
	public void setPassword(String _password) {
		NetworkClient.getInstance().password = _password;
	}
	
	/**
	 * Connect timeout and the receiver thread's read timeout, both in milliseconds; closeTimeout
	 * reuses the connect value as the linger setting in _closeSocket.
	 */
	private final int connTimeout = 5000;
	private final int readTimeout = 5000;
	private final int closeTimeout = connTimeout;

	private String memberUid = null;
	private String nickname = null;
	private String email = null;
	private String password = null;
	private String version = null;
	
	/**
	 * These getters read the Activity's stored preferences rather than the fields above, returning
	 * null when a key was never saved.
	 */
	private String getMemberUid() {
		return PrefUtil.getStrValue(activity, "memberUid", null);
	}
	
	private String getEmail() {
		return PrefUtil.getStrValue(activity, "email", null);
	}
	
	private String getPassword() {
		return PrefUtil.getStrValue(activity, "password", null);
	}
	
	private String getNickname() {
		return PrefUtil.getStrValue(activity, "nickname", null);
	}

	/**
	 * Builds a digits-only version once and caches it: the major part, then the minor and patch
	 * parts each padded to two digits, so app version 1.2.13 becomes 1 + 02 + 13 = 10213. A
	 * version with fewer than three parts, or any other failure, leaves the literal default in
	 * place.
	 */
	private String getVersion() {
		if (version == null) {
			String plainVersion = "10000";
			try {
				String vers[] = AppUtil.getAppVersion(activity).split("\\.");
				plainVersion = vers[0] + (vers[1].length() > 1 ? vers[1] : "0"+vers[1]) + (vers[2].length() > 1 ? vers[2] : "0"+vers[2]);
			} catch (Exception e) {
			}
			version = plainVersion;
		}
		return version;
	}
	
	/**
	 * The socket, its line reader and its autoflushing writer are replaced together on every
	 * connect.
	 */
	private Socket socket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private Thread receiver = null;
	/**
	 * Volatile because the receiver thread and callers on other threads both read and write it;
	 * true means reads and sends are skipped.
	 */
	private volatile boolean socketClosed = true;
	/**
	 * Optional host:port target that the next connect uses once and then clears.
	 */
	private String redirectAddress = null;
	private String connectType = null;

	/**
	 * Checks only the socket's own state and ignores socketClosed, so it can return true after a
	 * read error has set that flag.
	 */
	public boolean isConnected() {
		return socket != null && !socket.isClosed() && socket.isConnected();
	}
	
	/**
	 * Opens the polling connection and returns 1 on success, or 0 after logging a timeout or any
	 * other failure. No receiver thread is started, so replies arrive only through DoOneRead.
	 */
	public int DoConnect() {
		int ret = 1;
		try {
			String connectHost = host;
			int connectPort = port;
			if (redirectAddress != null) {
				// The redirect is consumed before connecting, so a failed attempt still falls back
				// to host and port next time.
				String[] el = redirectAddress.split(":");
				connectHost = el[0];
				connectPort = Integer.parseInt(el[1]);
				redirectAddress = null;
			}

			// Old streams and the socket are closed first, and each close failure is ignored so
			// one broken stream cannot block the reconnect.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}

			SocketAddress sockaddr = new InetSocketAddress(connectHost, connectPort);
			socket = new Socket();
			socket.connect(sockaddr, connTimeout);
			// When called after _closeSocket, as loginTry does, a failed connect never reaches
			// this line and the flag stays set, so sends return false.
			socketClosed = false;
			// Nagle is turned off so each short command line goes out at once.
			socket.setTcpNoDelay(true);
			// A 1 ms read timeout makes each DoOneRead call return almost at once when nothing has
			// arrived.
			socket.setSoTimeout(1);

			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

		} catch (java.net.SocketTimeoutException e) {
			Log.i("RuneMaster", "SocketTimeout");
			ret = 0;
		} catch (Exception e) {
			Log.i("RuneMaster", "ERROR[" + e.getMessage() + "]");
			e.printStackTrace();
			ret = 0;
		}
		return ret;
	}

	/**
	 * Polls for one server line. Returns 1 when a line was handled, 0 when nothing arrived within
	 * the read timeout, -1 when socketClosed is set, the stream ended or a read failed, and -2
	 * when the handler rejects the line.
	 */
	public int DoOneRead() {
		int ret = -1;

		if (socketClosed == false) {
			try {
				// A line that the 1 ms read timeout cuts off is read again whole from this mark.
				in.mark(8192);
				// With nothing buffered, read() waits out the timeout or finds the end of the stream.
				if (in.ready() == false && in.read() == -1) {
					_closeSocket(true);
					return ret;
				}
				// Rewinds past the probe byte so readLine sees the whole line, including the
				// character that read() consumed.
				in.reset();

				String data = in.readLine();
				if (data == null) {
					_closeSocket(true);
					return ret;
				}

				boolean isOK = _receiveFromServer(data);
				if (isOK == false) {
					_closeSocket(true);
					return -2;
				}

				ret = 1;
			} catch (java.net.SocketTimeoutException e) {
				try {
					in.reset();
				} catch (Exception e2) {
				}
				// A timeout is the normal idle case, and 0 tells the caller to poll again later.
				ret = 0;
			} catch (Exception e) {
				// Any other read error disables the connection and closes both streams, but leaves
				// the socket for the next connect to close.
				socketClosed = true;
				e.printStackTrace();
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (Exception e2) {
				}
				return ret;
			}
		}

		return ret;
	}

	/**
	 * Returns 0, the same result as idle, while no client exists, so a poll loop can start before
	 * the client is created.
	 */
	public static int staticDoOneRead() {
		if(instance == null) return 0;
		return getInstance().DoOneRead();
	}

	/**
	 * On loss of connectivity it also marks the socket closed, so later reads return -1 and sends
	 * fail until a reconnect.
	 */
	public boolean isInternetConnected() {
		boolean ret = true;
		if (!NetUtil.isInternetConnected(activity)) {
			socketClosed = true;
			ret = false;
		}
		return ret;
	}

	public static boolean staticIsInternetConnected() {
		// No client yet counts as offline.
		if(instance == null) return false;
		return getInstance().isInternetConnected();
	}

	/**
	 * Ensures a usable connection for the thread-based read path. Returns true when the socket is
	 * open and socketClosed is clear. Otherwise it returns false if doReconnect is false, or
	 * reconnects with the 5 s read timeout and starts a receiver thread. A connect failure is
	 * caught and returns false.
	 */
	public boolean _readySocket(boolean doReconnect) {
		boolean ret = true;
		try {
			if (socket == null ||
					socket.isClosed() == true ||
					socket.isConnected() == false ||
					socketClosed == true) {

				if (doReconnect == false) return false;

				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
				}
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
				}

				String connectHost = host;
				int connectPort = port;
				if (redirectAddress != null) {
					String[] el = redirectAddress.split(":");
					connectHost = el[0];
					connectPort = Integer.parseInt(el[1]);
					redirectAddress = null;
				}

				// Cleared before connecting so the receiver thread started below enters its loop.
				socketClosed = false;
				SocketAddress sockaddr = new InetSocketAddress(connectHost, connectPort);
				socket = new Socket();
				socket.connect(sockaddr, connTimeout);
				socket.setTcpNoDelay(true);
				socket.setSoTimeout(readTimeout);

				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

				// The receiver blocks in readLine and hands each line to _receiveFromServer. A
				// read timeout only restarts the loop, so the thread lives until the stream ends,
				// the handler returns false, another error occurs or _closeSocket sets the flag.
				receiver = new Thread() {
					public void run() {
						while (socketClosed == false) {
							try {
								String data;
								while ((data = in.readLine()) != null) {
									boolean isOK = _receiveFromServer(data);
									if (isOK == false) break;
								}
								socketClosed = true;
								Log.d("RuneMaster", "Receiver Closed");
							} catch (java.net.SocketTimeoutException e) {
							} catch (Exception e) {
								// An error ends the loop and closes only the reader; the writer
								// and socket are left for _closeSocket.
								socketClosed = true;
								e.printStackTrace();
								try {
									if (in != null) {
										in.close();
									}
								} catch (Exception e2) {
								}
							}
						}

						if (redirectAddress != null) {
							String data = (++trid) + " CONNECT device_id ticket " + NetworkClient.getInstance().getMemberUid() + " " + connectType
									+ " 1.0";
							_closeSocket(true);
							_sendToServer(data);
						}
					}
				};
				receiver.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Tears down in a fixed order: set the flag so any receiver loop exits, wait for that thread,
	 * then shut down output and close the writer, reader and socket. Pass true when calling from
	 * the receiver thread itself, because a thread that joins itself waits forever.
	 */
	public void _closeSocket(boolean isSameThread) {
		socketClosed = true;

		try {
			// The wait can last up to the 5 s read timeout, since the receiver checks the flag
			// only after its blocking readLine returns.
			if (isSameThread == false && receiver != null) {
				receiver.join();
			}
		} catch (Exception e) {
		}
		receiver = null;

		try {
			if (socket != null) {
				// With linger on, close waits up to closeTimeout for unsent data instead of
				// dropping it.
				socket.setSoLinger(true, closeTimeout);
			}
		} catch (Exception e) {
		}

		try {
			if (socket != null) {
				// Shutting down output first signals end of stream to the server before the
				// streams are closed.
				socket.shutdownOutput();
			}
		} catch (Exception e) {
		}
		try {
			if (out != null) {
				out.close();
			}
			out = null;
		} catch (Exception e) {
		}
		try {
			if (in != null) {
				in.close();
				in = null;
			}
		} catch (Exception e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
			socket = null;
		} catch (Exception e) {
		}
	}
	public boolean _sendData(String data)
	{
		return _sendData(data, false);
	}

	/**
	 * Writes one CRLF-terminated line over the current connection and never reconnects. Returns
	 * false without writing when socketClosed is set, or when writing throws.
	 */
	public boolean _sendData(String data, boolean onlyExistsConnection)
	{
		boolean ret = true;
		try {
			if (socketClosed == false) {
				out.print(data + "\r\n");				
				out.flush();
			} else {
				ret = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	private boolean _sendToServer(String data) {
		return _sendToServer(data, false);
	}

	/**
	 * Unlike _sendData, this checks the socket through _readySocket first and, when doReconnect is
	 * true, may open a new connection and receiver thread before writing.
	 */
	private boolean _sendToServer(String data, boolean doReconnect) {
		boolean ret = false;
		try {
			boolean isReady = _readySocket(doReconnect);

			if (isReady) {
				out.print(data + "\r\n");				
				out.flush();
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Dispatches one server line. Fields are split on single spaces: field 0 is the command, field
	 * 1 the transaction id, and the rest are decoded from fixed positions and passed to the
	 * matching native callback. A line with too few fields throws on the missing index, which the
	 * catch logs; the line is dropped and true is still returned, so one bad line does not close
	 * the connection.
	 */
	private boolean _receiveFromServer(String line) {
		try {
			String[] param = line.split(" ");

			String command = param[0];
			// LoginReply carries the session cookie, so it is not logged
			if (!"LoginReply".equalsIgnoreCase(command)) Log.v("TEST", line);
			// every packet carries a transaction id after the command
			String transactionId = param[1];
			if ("LoginReply".equalsIgnoreCase(command)) {
				// A LoginReply of exactly 8 fields reports error 777 and clears all stored
				// preferences. Any other length needs at least 11 fields, and 9 or 10 fields end
				// in the catch.
				if (param.length == 8) {
					nativeErrorReply("777", "it does not work at test-server.");
					PrefUtil.clearAll(activity);
				}
				else {
					// LoginReply trid rescode cookie UserID RuneInfo itemInfo
					String resultCode = decode(param[2]);
					String cookie = decode(param[3]);
					String userId = decode(param[4]);
					String rune = decode(param[5]);
					String itemInfo = decode(param[6]);
					String honordec = decode(param[7]);
					String coupon = decode(param[8]);
					String couponRegenLeft = decode(param[9]);
					String instantWinBox = decode(param[10]);

					// 테스트 모드면 네이티브 메쏘드 호출 안 함.
					if(!testMode) nativeLoginReply(resultCode, cookie, userId, rune, itemInfo, honordec, coupon, couponRegenLeft, instantWinBox);
				}
			} else if ("QueryProfileReply".equalsIgnoreCase(command)) {
				String resultCode = decode(param[2]);
				String userId = decode(param[3]);
				String nickname = decode(param[4]);

				String rune = decode(param[5]);
				String honor = decode(param[6]);

				String win = decode(param[7]);
				String lose = decode(param[8]);
				String recent = decode(param[9]);
				String serialwinlose = decode(param[10]);

				String lastPlayedTime = decode(param[11]);

				String todayHonor = decode(param[12]);
				String weekHonor = decode(param[13]);

				String rank = decode(param[14]);
				String todayRank = decode(param[15]);
				String weekRank = decode(param[16]);

				String avatarHave = decode(param[17]);
				String avatarInUse = decode(param[18]);

				String level = decode(param[19]);
				String nation = decode(param[20]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeQueryProfileReply(resultCode, userId, nickname, rune, honor, win, lose, recent, serialwinlose, lastPlayedTime, todayHonor, weekHonor,
						rank, todayRank, weekRank, avatarHave, avatarInUse, level, nation);

			} else if ("MatchReply".equalsIgnoreCase(command)) {
				String resultCode = decode(param[2]);
				String nick = decode(param[3]);
				String profileImage = decode(param[4]);
				String rank = decode(param[5]);
				String level = decode(param[6]);
				String honor = decode(param[7]);
				String win = decode(param[8]);
				String lose = decode(param[9]);
				String recent = decode(param[10]);
				String serialwinlose = decode(param[11]);
				String exType = decode(param[12]);
				String opponentNationCode = decode(param[13]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeMatchReply(resultCode, nick, profileImage, rank, level, honor, win, lose, recent, serialwinlose, exType, opponentNationCode);
			} else if ("ReadyReply".equalsIgnoreCase(command)) {
				// ReadyReply trid rescode
				String resultCode = decode(param[2]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeReadyReply(resultCode);

			} else if ("ExitReply".equalsIgnoreCase(command)) {
				String resultCode = decode(param[2]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeExitReply(resultCode);

			} else if ("SendDataText".equalsIgnoreCase(command)) {
				String msg = decode(param[2]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeSendDataText(msg);
			} else if ("SendDataTextReply".equalsIgnoreCase(command)) {
				String msg = decode(param[2]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeSendDataTextReply(msg);
			} else if ("ReadyNoti".equalsIgnoreCase(command)) {
				String id = decode(param[2]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeReadyNoti(id);
			} else if ("GameStartNoti".equalsIgnoreCase(command)) {
				String id = decode(param[2]);
				String nick = decode(param[3]);
				String level = decode(param[4]);
				String honor = decode(param[5]);
				String myscore = decode(param[6]);
				String myspirit = decode(param[7]);
				String opscore = decode(param[8]);
				String opspirit = decode(param[9]);
				String randomseed = decode(param[10]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeGameStartNoti(id, nick, level, honor, myscore, myspirit, opscore, opspirit, randomseed);
			} else if ("GameResultNoti".equalsIgnoreCase(command)) {
				String result = decode(param[2]);
				String rank = decode(param[3]);
				String level = decode(param[4]);
				String honor = decode(param[5]);
				String win = decode(param[6]);
				String lose = decode(param[7]);
				String recent = decode(param[8]);
				String serialwinlose = decode(param[9]);
				String matchSerialwinlose = decode(param[10]);
				String rune = decode(param[11]);
				String matchRank = decode(param[12]);
				String matchLevel = decode(param[13]);
				String matchHonor = decode(param[14]);
				String winType = decode(param[15]);
				String couponLeft = decode(param[16]);
				String couponTime = decode(param[17]);
				String nextRune = "0";
				String winRune = "0";
				
				// The next-rune and win-rune fields are optional and default to "0", so lines of
				// 18, 19 or 20 fields are all accepted.
				if(param.length > 18)
				{
					nextRune = decode(param[18]);
				}
				
				if(param.length > 19)
				{
					winRune = decode(param[19]);
				}
				
				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeGameResultNoti(result, rank, level, honor, win, lose, recent, serialwinlose, matchSerialwinlose, rune, matchRank, matchLevel,
						matchHonor, winType, couponLeft, couponTime, nextRune, winRune);

			} else if ("DisconnectNoti".equalsIgnoreCase(command)) {
				// DisconnectNoti

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeDisconnectNoti();
			} else if ("QueryStatusReply".equalsIgnoreCase(command)) {
				// QueryStatusReply StatusCode CouponLeft CouponTime
				String statusCode = decode(param[2]);
				String couponLeft = decode(param[3]);
				String couponTime = decode(param[4]);

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeQueryStatusReply(statusCode, couponLeft, couponTime);
			} else if ("ErrorReply".equalsIgnoreCase(command)) {
				// ErrorReply Code Text...
				String errorCode = decode(param[2]);
				String errorData = decode(param[3]);
				
				// Error code 105 also shows the notice dialog, ignoring any failure, before the
				// error is passed on.
				if("105".equals(errorCode)) {
					try {	
						StaticLeaderBoardClient.showNoticeDialog();
					}catch (Exception e) {
					}
				}

				// 테스트 모드면 네이티브 메쏘드 호출 안 함.
				if(!testMode) nativeErrorReply(errorCode, errorData);

			} else if ("MatchTryAck".equalsIgnoreCase(command)) {
				// MatchTryAck trid UserNum MatchNum
				String userNum = decode(param[2]);
				String matchNum = decode(param[3]);

				// From here on the callbacks run even in test mode, unlike the branches above.
				nativeMatchTryAck(userNum, matchNum);
			} else if ("GameStatusNoti".equalsIgnoreCase(command)) {
				String statusCode = decode(param[2]);

				nativeGameStatusNoti(statusCode);
			} else if ("BuyItemReply".equalsIgnoreCase(command)) {
				// reply BuyItemTry StatusCode ItemType addCount totalCount
				String statusCode = decode(param[2]);
				String itemType = decode(param[3]);
				String addedCount = decode(param[4]);
				String finalCount = decode(param[5]);

				nativeBuyItemReply(statusCode, itemType, addedCount, finalCount);
			} else if ("MessageSender".equalsIgnoreCase(command)) {
				String msgID = decode(param[2]);
				String layerID = decode(param[3]);

				nativeMessageSender(msgID, layerID);
			} else if ("MessageSenderReply".equalsIgnoreCase(command)) {
				String statusCode = decode(param[2]);

				nativeMessageSenderReply(statusCode);
			}
			else {
				// Unknown commands are printed and ignored, and the connection stays open.
				System.out.println("Unknown Command : [" + command + "], line = [" + line + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true; // always return-true.
		}

		return true;
	}

	// ////////////////////////////////////////////////
	// Command Sender
	// ////////////////////////////////////////////////
	public static boolean disconnect(String reason) {
		// Tells the server the reason, then closes and waits for any receiver thread, so it must
		// not be called from that thread. Returns true whether or not the send worked.
		String data = "ErrorCodeAlert " + (++trid) + " " + reason;
		getInstance()._sendData(data);
		getInstance()._closeSocket(false);
		return true;
	}
	
	/**
	 * Picks the server for an account. The production target is set first, then replaced by the
	 * review server if the email is in the first list, or by the development server if it is in
	 * the second. A null email matches neither list and keeps production.
	 */
	public static void setTesterAndReviewer(String email){
		String partsReviewer[] = "reviewer01@example.com reviewer02@example.com reviewer03@example.com reviewer04@example.com reviewer05@example.com reviewer06@example.com reviewer07@example.com reviewer08@example.com reviewer09@example.com reviewer10@example.com reviewer11@example.com reviewer12@example.com".split(" ");
		
		// 실제 운영 서버에 접속한다.
		NetworkClient.getInstance().setGameServer(SERVER_TYPE.SERVER_GAME);
		
		// 리뷰어 비교
		for (int i = 0; i < partsReviewer.length; i++)
		{
			if (partsReviewer[i].equals(email))
			{
				// 리뷰어 서버에 접속한다.
				NetworkClient.getInstance().setGameServer(SERVER_TYPE.SERVER_REVIEW);
				return;
			}
		}
		
		// 개발용 계정을 비교한다
		partsReviewer = "qa01@example.com qa02@example.com qa03@example.com qa04@example.com qa05@example.com qa06@example.com qa07@example.com qa08@example.com".split(" ");
		
		for (int i = 0; i < partsReviewer.length; i++)
		{
			if (partsReviewer[i].equals(email))
			{
				// 개발서버에 접속한다.
				NetworkClient.getInstance().setGameServer(SERVER_TYPE.DERVER_DEV);
				return;
			}
		}
	}
	
	/**
	 * Logs in on a fresh polling connection. The server is chosen from the stored email, the old
	 * connection is closed and joined, DoConnect opens a new one and the LoginTry line is sent. If
	 * connecting or sending fails, the notice dialog and the connect-fail callback run, each with
	 * its errors ignored. Returns true only when the line was written; the reply arrives later
	 * through DoOneRead.
	 */
	public static boolean loginTry() {
		boolean result = false;
		
		setTesterAndReviewer(NetworkClient.getInstance().getEmail());
		
		// The line is built before reconnecting, and unlike sendDataText it does not pass the
		// email and password through encode.
		String data = "LoginTry " + (++trid) + " " + NetworkClient.getInstance().getEmail()
				+ " " + NetworkClient.getInstance().getPassword() + " DeviceUniqueID 2 " + NetworkClient.getInstance().getVersion()
				+ " PushToken";
		getInstance()._closeSocket(false);
		if(getInstance().DoConnect() == 0)
		{
			try {
				StaticLeaderBoardClient.showNoticeDialog();
			} catch (Exception e) {
			}
			
			try {
				nativeConnectFail();
			} catch (Exception e) {
			}
		}
		else
		{
			result = getInstance()._sendData(data);
			if(result == false)
			{
				try {
					StaticLeaderBoardClient.showNoticeDialog();
				} catch (Exception e) {
				}
				
				try {
					nativeConnectFail();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	// 정보 요청
	public static boolean queryProfileTry(String targetUid) {
		// QueryProfileTry 5 UserID
		String data = ("QueryProfileTry " + (++trid) + " " + targetUid);
		// This sender and those below write only over an open connection and return false while
		// socketClosed is set.
		return getInstance()._sendData(data);
	}

	// 매치 시작
	public static boolean matchTry(String exType) {
		// MatchTry 3 ExType
		String data = "MatchTry " + (++trid) + " " + exType;
		return getInstance()._sendData(data);
	}

	// 매치 완료
	public static boolean readyTry(String selectedRune, String coupon) {
		// ReadyTry 9 Rune nomal|coupon
		String data = "ReadyTry " + (++trid) + " " + selectedRune + " " + coupon;
		return getInstance()._sendData(data);
	}

	// 매치 종료
	public static boolean exitTry() {
		// ExitTry 03
		String data = "ExitTry " + (++trid);
		return getInstance()._sendData(data);
	}

	// 상점 구매
	public static boolean buyCoupon() {
		String data = "BuyItemTry " + (++trid) + " 0 1";
		return getInstance()._sendData(data);
	}

	/**
	 * Only this sender encodes its argument, so a message with spaces travels as one field; for
	 * example good game is sent as good&s;game.
	 */
	public static boolean sendDataText(String msg) {
		// SendDataText msg
		// needs encode.
		String data = "SendDataText " + (++trid) + " " + encode(msg);
		return getInstance()._sendData(data);
	}

	public static boolean queryStatusTry() {
		String data = "QueryStatusTry " + (++trid);
		return getInstance()._sendData(data);
	}
	
	public static boolean readyRematch(String nextRematch) {
		String data = "RematchTry " + (++trid) + " " + nextRematch;
		return getInstance()._sendData(data);
	}

	/**
	 * Replaces each space with &s; so the value stays a single field; null or empty gives the
	 * empty string.
	 */
	public static String encode(String str) {
		if(str == null || str.length()==0)
			return "";
		else
			return str.replaceAll(" ", "&s;");
	}

	/**
	 * A field equal to &x; decodes to the empty string, as does null; otherwise each &s; becomes a
	 * space, so good&s;game gives good game.
	 */
	public static String decode(String str) {
		if(str == null || "&x;".equals(str))
			return "";

		return str.replaceAll("&s;", " ");
	}

	/**
	 * Both ids are sent as they are, without encode.
	 */
	public static boolean messageSender(String msgID, String layerID) {
		String data = "MessageSender " + (++trid) + " " + msgID + " " + layerID;
		return getInstance()._sendData(data);
	}

	// ////////////////////////////////////////////////
	// JNI callbacks.
	// ////////////////////////////////////////////////
	protected static native boolean nativeLoginReply(String resultCode, String cookie, String userId, String rune, String itemInfo,
			String honorRank, String coupon, String couponRegenLeft, String box);

	/**
	 * Native callbacks are implemented through JNI. Each receives decoded fields in line order,
	 * and the callers here ignore their boolean results.
	 */
	protected static native boolean nativeQueryProfileReply(String resultCode, String userId, String nickname, String rune, String honor, String win,
			String lose, String recent, String serialwinlose, String lastPlayedTime, String todayHonor, String weekHonor, String rank, String todayRank,
			String weekRank, String avatarHave, String avatarInUse, String level, String nation);

	protected static native boolean nativeMatchReply(String resultCode, String nick, String profileImage, String rank, String level, String honor, String win,
			String lose, String recent, String serialwinlose, String exType, String opponentNationCode);

	protected static native boolean nativeReadyReply(String resultCode);

	protected static native boolean nativeReadyNoti(String uid);

	protected static native boolean nativeGameStartNoti(String id, String nick, String level, String honor, String myscore, String myspirit, String opscore,
			String opspirit, String randomseed);

	protected static native boolean nativeExitReply(String resultCode);

	protected static native boolean nativeSendDataText(String msg);

	protected static native boolean nativeSendDataTextReply(String msg);

	protected static native boolean nativeGameResultNoti(String result, String rank, String level, String honor, String win, String lose, String recent,
			String serialwinlose, String matchSerialwinlose, String rune, String matchRank, String matchLevel, String matchHonor, String winType,
			String couponLeft, String couponTime, String nextRune, String winRune);

	protected static native boolean nativeDisconnectNoti();

	/**
	 * Called by loginTry when connecting or sending the login line fails.
	 */
	protected static native boolean nativeConnectFail();

	protected static native boolean nativeQueryStatusReply(String statusCode, String couponLeft, String couponTime);

	/**
	 * Also called with code 777 for the 8-field LoginReply, and that call runs even in test mode.
	 */
	protected static native boolean nativeErrorReply(String errorCode, String errorData);

	protected static native boolean nativeMatchTryAck(String userNum, String matchNum);

	protected static native boolean nativeGameStatusNoti(String statusCode);

	protected static native boolean nativeBuyItemReply(String statusCode, String itemType, String addedCount, String finalCount);

	protected static native boolean nativeMessageSender(String msgID, String layerID);

	protected static native boolean nativeMessageSenderReply(String statusCode);
}
