/*
 * Connects the game to a leaderboard web service for login, member registration, score upload,
 * profile, purchase and gift sync, free rune charges and image downloads, using Android dialogs to
 * collect credentials. Request methods build a JSONCommand or HttpCommand, tag it with a CID_
 * constant, store a serial request key in its data field and register this object as its result
 * listener. Every reply comes back through onCommandCompleted, which switches on the tag, copies
 * reply fields into preferences through PrefUtil and reports to the
 * OnLeaderBoardClientEventListener. Preferences are the shared state: a stored memberUid marks the
 * user as logged in and is sent with each member request. The server base URL held in apiUrl is
 * read when each command is built, so setGameServer must run before a request is created to affect
 * it.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.HttpCommand;
import app.pattern.JSONCommand;
import app.pattern.SimpleCommand;
import app.util.AlertUtil;
import app.util.DigestUtil;
import app.util.FileUtil;
import app.util.PrefUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardClient implements Command.OnCommandCompletedListener {
	
	/**
	 * Tag values stored in each command's tag field; onCommandCompleted switches on them to choose
	 * how the reply is handled.
	 */
	static final int CID_LOGIN							= 1;
	static final int CID_REGISTER_MEMBER				= 2;
	static final int CID_SET_SCORE						= 3;
	static final int CID_CHECK_GAME_CENTER_ACCOUNT		= 4;
	static final int CID_GET_MY_PROFILE				= 5;
	static final int CID_SYNC_PURCHASE_INFO				= 6;
	static final int CID_DOWNLOAD_IMAGE					= 7;
	static final int CID_FREE_CHARGE					= 8;
	static final int CID_REGISTER_EMAIL					= 9;
	static final int CID_NOTICE_DIALOG					= 10;
	static final int CID_SYNC_GIFT_INFO					= 11;


	
	/**
	 * Last issued request key; getRequestKey pre-increments it, so the first key is 1 and 0 never
	 * names a request.
	 */
	int reqSerial = 0;
	/**
	 * Pending keyed requests, so cancelRequest(int) can find them; completion handlers remove
	 * their entry, while login, registration, email and notice commands are never added and are
	 * reached only through jsonCommand.
	 */
	HashMap<Integer, SimpleCommand> mapRequest = new HashMap<Integer, SimpleCommand>();

	Activity activity;
	OnLeaderBoardClientEventListener listener;
	/**
	 * Spinner shown during login, registration and email requests; onCommandCompleted dismisses
	 * and clears it on any reply, whatever the tag.
	 */
	ProgressDialog progDlg;
	
	/**
	 * Set when showBoardList needed a login first; the login or registration success handler
	 * clears it and opens the board list, and every cancel path clears it.
	 */
	boolean showLeaderboardAfterLogin;
	/**
	 * Board type remembered with showLeaderboardAfterLogin so the deferred showBoardList call
	 * opens the same multi or single board.
	 */
	boolean isMultiBoard;
	
	// registration temp data;
	String regTempUserId;
	/**
	 * Kept across failed attempts so showRegisterDialog can refill the fields; the register button
	 * in the login dialog clears them for a fresh form.
	 */
	String regTempPassword;
	String regTempConfirm;
	String regTempEmail;
	/**
	 * Numeric country code computed from the locale in showRegisterDialog or showGuestDialog and
	 * sent as the nation field at registration.
	 */
	String regCountryCode;
	
	/**
	 * Every request method except sendMyScore and sendErrorLog assigns it, so cancelRequest()
	 * cancels whichever of those was started last.
	 */
	JSONCommand jsonCommand;		// last request;
	/**
	 * SHA-1 of the password last sent by login or registration; stored under the password
	 * preference when that request succeeds.
	 */
	String hashedPassword;
	/**
	 * Keeps showLoginDialog from stacking a second dialog; each button, cancel or submit path
	 * resets it to false.
	 */
	boolean isShowLoginDialog = false;
	
	String gameCenterName = null;
	String gameCenterUserId = null;
	
	/**
	 * Read when each command is built, so a change by setGameServer affects only requests created
	 * afterwards.
	 */
	private String apiUrl = Config.LEADER_BOARD_URL_BASE_TEST;

	/**
	 * Game center name and user id may be null; hasGameCenterId checks only the user id, and
	 * getGameCenterPassword joins both with a colon.
	 */
	public LeaderBoardClient(Activity a_, OnLeaderBoardClientEventListener listener_, String gameCenterName_, String gameCenterUserId_) {
		activity = a_;
		listener = listener_;
		gameCenterName = gameCenterName_;
		gameCenterUserId = gameCenterUserId_;
	}
	
	public enum SERVER_TYPE{
		SERVER_GAME,
		SERVER_REVIEW,
		DERVER_DEV
	}
	
	/**
	 * Selects the base URL for later requests; setTesterAndReviewer calls it on every login to
	 * pick a server from the email.
	 */
	public void setGameServer(SERVER_TYPE type_)
	{
		switch (type_)
		{
		case SERVER_GAME:
			apiUrl = Config.LEADER_BOARD_URL_BASE_TEST;
			break;
		case SERVER_REVIEW:
			apiUrl = Config.REVIEW_LEADER_BOARD_URL_BASE_TEST;
			break;
		case DERVER_DEV:
			apiUrl = Config.DEV_LEADER_BOARD_URL_BASE_TEST;
			break;
		default:
			apiUrl = Config.LEADER_BOARD_URL_BASE_TEST;
			break;
		}
	}
	
	/**
	 * True when no email is stored or the stored email is empty, for example for a member
	 * registered without one.
	 */
	public boolean needRegisterEmail() {
		String value = PrefUtil.getStrValue(activity, "email", null);
		return value == null || value.length() == 0;
	}
	
	/**
	 * Login state is only the presence of a memberUid preference, written by the login,
	 * registration and game center check handlers and removed by logout.
	 */
	public boolean needLogin() {
		String value = PrefUtil.getStrValue(activity, "memberUid", null);
		return value == null;
	}
	/**
	 * memberType comes from the login or registration reply; the value "2" marks a guest account,
	 * which showGuestDialog also tests.
	 */
	public boolean isGuest() {
		String memberType = PrefUtil.getStrValue(activity, "memberType", null);
		return "2".equals(memberType);
	}
	
	
	/**
	 * Asks whether a member already exists for this game center account; the password sent is
	 * SHA-1 of gameCenterName:gameCenterUserId, the same string the login and register dialogs
	 * place in their hidden password fields.
	 */
	public int requestGameCenterAccount() {		// api/CheckRegistration
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		Integer reqKey = getRequestKey();
		jsonCommand = new JSONCommand(activity, apiUrl + "api/CheckRegistration", memberUid);
		jsonCommand.data = reqKey;
		jsonCommand.tag = CID_CHECK_GAME_CENTER_ACCOUNT;
		jsonCommand.addPostBodyVariable("exType", gameCenterName);
		jsonCommand.addPostBodyVariable("exId", gameCenterUserId);
		// With a null game center name the joined string starts with "null:", since string
		// concatenation renders null that way.
		jsonCommand.addPostBodyVariable("password", DigestUtil.sha1(getGameCenterPassword()));

		jsonCommand.setOnCommandResult(this);
		mapRequest.put(reqKey, jsonCommand);
		jsonCommand.execute();
		// Returns the key so the caller can cancel the request; the result arrives through
		// onGameCenterAccountChecked.
		return reqKey;
	}
	
	/**
	 * Requests a free rune charge for the stored member; handleFreeCharge decodes the reply and
	 * reports it with this key.
	 */
	public int requestFreeCharge() {	// api/FreeCharge
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		Integer reqKey = getRequestKey();
		jsonCommand = new JSONCommand(activity, apiUrl + "api/FreeCharge", memberUid);
		jsonCommand.data = reqKey;
		jsonCommand.tag = CID_FREE_CHARGE;
		jsonCommand.setOnCommandResult(this);
		mapRequest.put(reqKey, jsonCommand);
		jsonCommand.execute();
		return reqKey;
	}
	
	/**
	 * Synchronized so that concurrent callers never receive the same key.
	 */
	synchronized Integer getRequestKey() {
		return ++reqSerial;
	}
	
	
	// user data
	public static String getProfileData(Activity a_, String name) {
		return PrefUtil.getStrValue(a_, name, null);
	}
	
	/**
	 * Builds the path of the application's own directory under the system data directory and
	 * creates it before returning.
	 */
	public static String getDownloadCachePath(Activity a_) {
		String path = Environment.getDataDirectory().getAbsolutePath() + "/data/" + a_.getPackageName();
		FileUtil.makeDirectory(path);
		return path;
	}
	
	/**
	 * Downloads url_ to a cache file named by getFilenameFromUrl; the caller gets the key back and
	 * onImageDownloadResult later reports it with the file path.
	 */
	public int requestDownloadImage(String url_) {
		Integer reqKey = getRequestKey();

		HttpCommand nc = new HttpCommand();
		nc.setUrl(url_);
		String filename = getFilenameFromUrl(activity, url_);
		nc.setFilename(filename);
		nc.tag = CID_DOWNLOAD_IMAGE;
		nc.setOnCommandResult(this);
		nc.data = reqKey;
		mapRequest.put(reqKey, nc);
		nc.execute();
		return reqKey;
	}
	
	public static String getFilenameFromUrl(Activity a_, String url_) {
		// strip http:// and replace &, /, % with _
		String filename = url_.replace("http://", "");
		filename = filename.replace("&", "_");
		filename = filename.replace("/", "_");
		filename = filename.replace("%", "_");
		String path = getDownloadCachePath(a_) + "/images/" + filename;
		return path;
	}
	
	/**
	 * On reply handleGetMyProfile stores the profile fields in preferences and calls
	 * onMyProfileReceived.
	 */
	public int requestMyProfile() {	// api/GetProfile
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		Integer reqKey = getRequestKey();
		jsonCommand = new JSONCommand(activity, apiUrl + "api/GetProfile", memberUid);
		jsonCommand.data = reqKey;
		jsonCommand.tag = CID_GET_MY_PROFILE;
		jsonCommand.setOnCommandResult(this);
		mapRequest.put(reqKey, jsonCommand);
		jsonCommand.execute();
		return reqKey;
	}
	
	public void showSetProfileActivity() {
		activity.startActivity(new Intent(activity, SetProfileActivity.class));
	}
	
	/**
	 * Sends the order and signature data of a purchase; handleSyncPurchaseInfo stores the returned
	 * rune count.
	 */
	public int requestSyncPurchaseInfo(String orderId_, String itemId_, String signedData_, String signature_) {
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		Integer reqKey = getRequestKey();
		jsonCommand = new JSONCommand(activity, apiUrl + "api/SyncPurchaseInfo", memberUid);
		jsonCommand.data = reqKey;
		jsonCommand.tag = CID_SYNC_PURCHASE_INFO;
		jsonCommand.addPostBodyVariable("orderId", orderId_);
		jsonCommand.addPostBodyVariable("itemId", itemId_);
		jsonCommand.addPostBodyVariable("signedData", signedData_);
		jsonCommand.addPostBodyVariable("signature", signature_);
		jsonCommand.setOnCommandResult(this);
		mapRequest.put(reqKey, jsonCommand);
		jsonCommand.execute();
		return reqKey;
	}
	
	/**
	 * Sends gift type, id and count; handleSyncGiftInfo stores the returned gift type and rune
	 * count.
	 */
	public int requestSyncGiftInfo(String giftType_, String giftId_, String giftCnt_) {
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		Integer reqKey = getRequestKey();
		jsonCommand = new JSONCommand(activity, apiUrl + "api/SyncGiftInfo", memberUid);
		jsonCommand.data = reqKey;
		jsonCommand.tag = CID_SYNC_GIFT_INFO;
		jsonCommand.addPostBodyVariable("giftType", giftType_);
		jsonCommand.addPostBodyVariable("giftId", giftId_);
		jsonCommand.addPostBodyVariable("giftCnt", giftCnt_);
		jsonCommand.setOnCommandResult(this);
		mapRequest.put(reqKey, jsonCommand);
		jsonCommand.execute();
		return reqKey;
	}
	public String getMemberUid() {
		return PrefUtil.getStrValue(activity, "memberUid", null);
	}
	public String getUserId() {
		return PrefUtil.getStrValue(activity, "userId", null);
	}
	/**
	 * Opens the board list when a member is stored; otherwise remembers the request, shows the
	 * login dialog and returns false, and a successful login later calls this again with the saved
	 * board type.
	 */
	public boolean showBoardList(boolean isMulti_) {
		boolean bReturn = true;
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		if (memberUid == null) {
			showLeaderboardAfterLogin = true;
			isMultiBoard = isMulti_;
			showLoginDialog();
			bReturn = false;
		} else {
			Intent intent = new Intent(activity, LeaderBoardListActivity.class);
			intent.putExtra("memberUid", memberUid);
			// The list activity receives "M" for a multi board and "S" for a single board.
			if (isMulti_)
				intent.putExtra("type", "M");
			else
				intent.putExtra("type", "S");
			activity.startActivity(intent);
		}
		return bReturn;
	}
	
	/**
	 * Clears every preference PrefUtil holds, so needLogin becomes true and the stored email and
	 * password are gone too.
	 */
	public void logout() {
		PrefUtil.clearAll(activity);
	}
	
	/**
	 * Returns 0 without sending anything when no member is stored or its uid is empty; otherwise
	 * returns the key that onSendMyScoreResult will report.
	 */
	public int sendMyScore(String boardCode_, int score_) {
		int reqKey = 0;
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		if (memberUid != null && memberUid.length() != 0) {
			Integer key = getRequestKey();
			// A local command, so the jsonCommand field still points to the last login-type
			// request and cancelRequest() does not cancel score uploads.
			JSONCommand jsonCommand = new JSONCommand(activity, apiUrl + "api/SetScore", memberUid);
			jsonCommand.data = key;
			jsonCommand.tag = CID_SET_SCORE;
			
			jsonCommand.addPostBodyVariable("boardCode", boardCode_);
			jsonCommand.addPostBodyVariable("score", String.valueOf(score_));
			jsonCommand.setOnCommandResult(this);
			mapRequest.put(key, jsonCommand);					// if completed, then remove from map.
			jsonCommand.execute();
			reqKey = key;
		}
		return reqKey;
	}
	
	/**
	 * Sends one pipe-separated log record and registers no result listener, so nothing is reported
	 * back; it is skipped when no member is stored.
	 */
	public void sendErrorLog(String msg_) {
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		if (memberUid == null || memberUid.length() == 0)
			return;
		
		JSONCommand jc = new JSONCommand(activity, apiUrl + "api/ServiceLog", memberUid);
		String logList = "m:" + msg_ + "|t:ERROR|s:runemaster_duel|o:A|k:GS";
		jc.addPostBodyVariable("logList", logList);
		jc.execute();
	}

	/**
	 * Removes the entry before cancelling; an unknown or already completed key is ignored.
	 */
	public void cancelRequest(int requestId) {
		Integer key = requestId;
		if (mapRequest.containsKey(key)) {
			SimpleCommand command = mapRequest.get(key);
			mapRequest.remove(key);
			command.cancel();
		}
	}

	/**
	 * Only used for keyed commands, whose data holds the request key; login-type commands carry an
	 * email string in data.
	 */
	void removeCommandFromMap(Command command_) {
		Integer data = (Integer)((SimpleCommand)command_).data;		// SimpleCommand.data holds request key;
		mapRequest.remove(data);
	}
	
	@Override
	public void onCommandCompleted(Command command_) {
		
		
		if (progDlg != null) {
			progDlg.dismiss();
			progDlg = null;
		}
		
		// Every command tag in this class belongs to a SimpleCommand subclass, so the cast holds
		// for each reply routed here.
		SimpleCommand cmdS = (SimpleCommand)command_;

		
		switch (cmdS.tag) {
			case CID_NOTICE_DIALOG:
				JSONCommand cn = (JSONCommand)command_;
				boolean succeeded = false;
				if (command_.getErrorCode() == 0) {
					succeeded = true;
				}
				// On success the notice text comes from the body; if the body lacks "notice" the
				// alert is shown with empty text.
				String noticeContent = "";
				if (succeeded) {
					try {
						JSONObject body = cn.getBody();
						noticeContent = body.getString("notice");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					noticeContent = cn.getErrorMsg();
				}
				AlertUtil.showAlertOK(activity, "", noticeContent);
				break;
				
			case CID_REGISTER_EMAIL:
				if (command_.getErrorCode() == 0) {
					JSONCommand jc = (JSONCommand)command_;
					// sendRegisterEmailRequest put the submitted email in data; the password saved
					// with it is the one the server returns.
					String email = (String)jc.data;
					String password = "";
					try {
						JSONObject body = jc.getBody();
						password = body.getString("password");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					PrefUtil.setStrValue(activity, "email", email);
					PrefUtil.setStrValue(activity, "password", password);

					if (listener != null)
						listener.onRegisterEmailResult(true);
				} else {
					// On failure the server message is shown and the email dialog reopens with
					// regTempEmail filled in.
					AlertUtil.showAlertOK(activity, "", ((JSONCommand)command_).getErrorMsg(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showRegisterEmailDialog();
						}
					});
				}
				
				break;
				
			case CID_LOGIN:
				if (command_.getErrorCode() == 0) {			// OK
					try {
						// All fields are read before any is stored, so a missing key stores none
						// of them, yet onLeaderBoardLogin is still called below.
						JSONObject body = ((JSONCommand)command_).getBody();
						String memberUid = body.getString("memberUid");
						String email = body.getString("email");
						String userId = body.getString("id");
						String profileImage = body.getString("profileImage");
						String grade = body.getString("grade");
						String rating = body.getString("rating");
						String win = body.getString("win");
						String lose = body.getString("lose");
						String recent = body.getString("recent");
						String rune = body.getString("rune");
						String rank = body.getString("rank");
						String memberType = body.getString("memberType");

						PrefUtil.setStrValue(activity, "email", email);
						PrefUtil.setStrValue(activity, "memberUid", memberUid);
						PrefUtil.setStrValue(activity, "userId", userId);
						PrefUtil.setStrValue(activity, "profileImage", profileImage);
						PrefUtil.setStrValue(activity, "grade", grade);
						PrefUtil.setStrValue(activity, "rating", rating);
						PrefUtil.setStrValue(activity, "win", win);
						PrefUtil.setStrValue(activity, "lose", lose);
						PrefUtil.setStrValue(activity, "recent", recent);
						PrefUtil.setStrValue(activity, "rune", rune);
						PrefUtil.setStrValue(activity, "rank", rank);
						// The daily "today" value is reset to "0" whenever a login, registration
						// or profile fetch succeeds.
						PrefUtil.setStrValue(activity, "today", "0");
						PrefUtil.setStrValue(activity, "memberType", memberType);
						// Stores the digest computed in sendLoginRequest, not a server value.
						PrefUtil.setStrValue(activity, "password", hashedPassword);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (listener != null)
						listener.onLeaderBoardLogin();
					if (showLeaderboardAfterLogin) {
						// Cleared before the call because showBoardList sets it again if memberUid
						// is still missing, which would otherwise loop through the login dialog.
						showLeaderboardAfterLogin = false;
						showBoardList(isMultiBoard);
					}
				} else {
					AlertUtil.showAlertOK(activity, "", ((JSONCommand)command_).getErrorMsg(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if( listener != null){
								// Hands the next step to the listener with false instead of
								// reopening the login dialog here.
								listener.onNeedLoginDialog(false);
							}
						}
					});
				}
				break;
			case CID_REGISTER_MEMBER:
				if (command_.getErrorCode() == 0) {			// OK
					try {
						JSONObject body = ((JSONCommand)command_).getBody();
						String memberUid = body.getString("memberUid");
						String email = body.getString("email");
						String userId = body.getString("id");
						String profileImage = body.getString("profileImage");
						String grade = body.getString("grade");
						String rating = body.getString("rating");
						String win = body.getString("win");
						String lose = body.getString("lose");
						String recent = body.getString("recent");
						String rune = body.getString("rune");
						String rank = body.getString("rank");
						String memberType = body.getString("memberType");

						PrefUtil.setStrValue(activity, "email", email);
						PrefUtil.setStrValue(activity, "memberUid", memberUid);
						PrefUtil.setStrValue(activity, "userId", userId);
						PrefUtil.setStrValue(activity, "profileImage", profileImage);
						PrefUtil.setStrValue(activity, "grade", grade);
						PrefUtil.setStrValue(activity, "rating", rating);
						PrefUtil.setStrValue(activity, "win", win);
						PrefUtil.setStrValue(activity, "lose", lose);
						PrefUtil.setStrValue(activity, "recent", recent);
						PrefUtil.setStrValue(activity, "rune", rune);
						PrefUtil.setStrValue(activity, "rank", rank);
						PrefUtil.setStrValue(activity, "today", "0");
						PrefUtil.setStrValue(activity, "memberType", memberType);
						// hashedPassword here is the digest made in sendRegisterRequest, for the
						// guest path the digest of "guest".
						PrefUtil.setStrValue(activity, "password", hashedPassword);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (listener != null)
						listener.onLeaderBoardLogin();
					if (showLeaderboardAfterLogin) {
						showLeaderboardAfterLogin = false;
						showBoardList(isMultiBoard);
					}
				} else {
					AlertUtil.showAlertOK(activity, "", ((JSONCommand)command_).getErrorMsg(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The guest path in showGuestDialog registers with a fixed email, so a
							// failed guest registration returns to the login dialog while a normal
							// one reopens the register form with the saved input.
							if (((JSONCommand)command_).data == "guest@puzzlegame.example") {
								showLoginDialog();
							} else
								showRegisterDialog();
						}
					});
				}
				break;
				
			// Score replies are only forwarded: the entry leaves mapRequest and the key, error
			// code and message go to the listener.
			case CID_SET_SCORE:		// api/SetScore
				JSONCommand jcSS = (JSONCommand)command_;
				Integer reqKey = (Integer)jcSS.data;
				mapRequest.remove(reqKey);
				if (listener != null) {
					listener.onSendMyScoreResult(reqKey, jcSS.getErrorCode(), jcSS.getErrorMsg());
				}
				break;
				
			case CID_CHECK_GAME_CENTER_ACCOUNT:	// api/CheckRegistration
				removeCommandFromMap(command_);
				boolean isCMember = false;
				// A failed check or a reply missing any field leaves isCMember false; no
				// preference is written unless all four fields parse.
				if (command_.getErrorCode() == 0) {			// OK means has registered member using this game center account
					try {
						JSONCommand jc = (JSONCommand)command_;
						String memberUid = jc.getBody().getString("memberUid");
						String userId = jc.getBody().getString("id");
						String email = jc.getBody().getString("email");
						String password = jc.getBody().getString("password");

						PrefUtil.setStrValue(activity, "memberUid", memberUid);
						PrefUtil.setStrValue(activity, "userId", userId);
						PrefUtil.setStrValue(activity, "email", email);
						PrefUtil.setStrValue(activity, "password", password);
						isCMember = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (listener != null) {
					listener.onGameCenterAccountChecked(isCMember);
				}
				break;
				
			// Profile, purchase and gift handlers each drop the map entry before decoding the
			// reply.
			case CID_GET_MY_PROFILE:
				removeCommandFromMap(command_);
				JSONCommand jcGetMyProfile = (JSONCommand)command_;
				handleGetMyProfile(jcGetMyProfile);
				break;
			case CID_SYNC_PURCHASE_INFO:
				removeCommandFromMap(command_);
				JSONCommand jcSyncPurchaseInfo = (JSONCommand)command_;
				handleSyncPurchaseInfo(jcSyncPurchaseInfo);
				break;
				
			case CID_SYNC_GIFT_INFO:
				removeCommandFromMap(command_);
				JSONCommand jcSyncGiftInfo = (JSONCommand)command_;
				handleSyncGiftInfo(jcSyncGiftInfo);
				break;
				
			case CID_DOWNLOAD_IMAGE:
				removeCommandFromMap(command_);
				if (listener != null) {
					Integer _reqKey = (Integer)((SimpleCommand)command_).data;
					// The reported path is the file name set in requestDownloadImage, passed
					// whether or not the download succeeded.
					listener.onImageDownloadResult(_reqKey, command_.getErrorCode() == 0, ((HttpCommand)command_).getFilename());
				}
				break;
				
			case CID_FREE_CHARGE:
				handleFreeCharge(command_);
				break;
		}		


	}
	
	/**
	 * Decodes the free charge reply: "success" equal to "Y" means a charge happened, "rune" is
	 * optional and "wait" is required; for example success Y and rune 5 without wait gives
	 * isCharged true, runeCount 5, waitMinute 0 and succeeded still true.
	 */
	void handleFreeCharge(Command command_) {
		boolean succeeded = false;
		JSONCommand jc = (JSONCommand)command_;
		Integer reqKey = (Integer)jc.data;
		removeCommandFromMap(command_);
		boolean isCharged = false;
		int runeCount = 0;
		int waitMinute = 0;

		if (command_.getErrorCode() == 0) {
			succeeded = true;
			try {
				isCharged = jc.getBody().getString("success").equals("Y");
				if (jc.getBody().has("rune")) {
					runeCount = jc.getBody().getInt("rune");
				}
				waitMinute = jc.getBody().getInt("wait");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (listener != null) {
			listener.onFreeChargeResult(reqKey, succeeded, isCharged, runeCount, waitMinute);
		}
	}
	
	
	/**
	 * Asks for confirmation to play as a guest; an existing guest just gets onLeaderBoardLogin,
	 * anyone else is registered with fixed guest credentials.
	 */
	void showGuestDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.leader_board_login_guest_alert);

        builder.setPositiveButton(R.string.leader_board_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            	isShowLoginDialog = false;
            	
            	String memberType = PrefUtil.getStrValue(activity, "memberType", null);
				if ("2".equals(memberType)) {
	    			if (listener != null) 
	    				listener.onLeaderBoardLogin();
	    			return;
				}
    			
		        String nationcode = Locale.getDefault().getCountry();
		        // Locales without a two-letter country fall back to "KR".
		        if (nationcode == null || nationcode.length() < 2) nationcode = "KR";
		        
			    char highByte;
			    char lowByte;
			    char[] charArray = new char[3];
			    nationcode.getChars(0, 2, charArray, 0);
			    lowByte = charArray[0];
			    highByte = charArray[1];
			    // Packs the two letters into one number, first letter in the low byte: "US" gives
			    // 85 + 83 * 256 = 21333.
			    int nCountryCode = lowByte + (highByte * 256);
			    regCountryCode = String.valueOf(nCountryCode);
            	
				
    			String loginId = "guest";
    			String email = "guest@puzzlegame.example";
    			String password = "guest";
				sendRegisterRequest(loginId, password, email, regCountryCode);
            }
        });
        builder.setNegativeButton(R.string.leader_board_login_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.dismiss();
            			isShowLoginDialog = false;
            			showLeaderboardAfterLogin = false;
            			if (listener != null)
            				listener.onLeaderBoardLoginCancelled();
    					// Both cancel paths notify the listener and then return to the login
    					// dialog instead of leaving the login flow.
    					showLoginDialog();
                    }
                }
        );
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {				// event when canceled by back key;
     			@Override
     			public void onCancel(DialogInterface dialog) {
    				dialog.dismiss();
    				isShowLoginDialog = false;
    				showLeaderboardAfterLogin = false;
    				if (listener != null)
    					listener.onLeaderBoardLoginCancelled();
					showLoginDialog();
     			}
         	}
        );
       
        builder.show();
	}
	

	
	/**
	 * Shows the login form with register, guest and cancel buttons; the login button is part of
	 * the inflated view, so the dialog stays open until its handler dismisses it.
	 */
	void showLoginDialog() {
		if (isShowLoginDialog)
			return;
		
		isShowLoginDialog = true;
		
		final View loginView = activity.getLayoutInflater().inflate(R.layout.login_view, null);
		
		// With a game center account the password field is hidden and holds
		// gameCenterName:gameCenterUserId, so login sends the same digest that registration used.
		if (hasGameCenterId()) {
			EditText edit = (EditText)loginView.findViewById(R.id.leader_board_password);
			edit.setText(getGameCenterPassword());
			edit.setVisibility(View.GONE);
		}
		
		// add neutral button;
		final AlertDialog dlg;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.leader_board_login_button_login);
		builder.setPositiveButton(R.string.leader_board_login_button_register, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            	isShowLoginDialog = false;
        		// Starting registration from here clears inputs left by an earlier attempt.
        		regTempUserId = null;
        		regTempPassword = null;
        		regTempConfirm = null;
        		regTempEmail = null;
        		
            	showRegisterDialog();
            }
        });
		
		builder.setNeutralButton(R.string.leader_board_login_button_guest, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
				isShowLoginDialog = false;
				showGuestDialog();
            }
        });
		builder.setNegativeButton(R.string.leader_board_login_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                isShowLoginDialog = false;
    			showLeaderboardAfterLogin = false;
                if (listener != null) {
                    listener.onLeaderBoardLoginCancelled();
                }
            }
        });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {				// event when canceled by back key;
 			@Override
 			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				isShowLoginDialog = false;
				showLeaderboardAfterLogin = false;
				if (listener != null)
					listener.onLeaderBoardLoginCancelled();
 			}
     	}
     );
		builder.setView(loginView);
		// show() returns the dialog, kept final so the view's button handler can dismiss it.
		dlg = builder.show();
		       
	    Button okBtn = (Button)loginView.findViewById(R.id.btn_leader_board_login);
	    okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	String email = null;
			    	String password = null;
			    	
					// Lookups and text reads are wrapped so that any failure just leaves the
					// dialog open.
					try {
				    	EditText edit = (EditText)loginView.findViewById(R.id.leader_board_email);        	
				    	EditText editPass = (EditText)loginView.findViewById(R.id.leader_board_password);
				    	email = edit.getText().toString().trim();
				    	password = editPass.getText().toString().trim();
				    	
					} catch (Exception e) {
			        	return;
					}
					
		        	// Trimmed values go to sendLoginRequest, which picks the server from the email
		        	// before building the request.
		        	if (email != null && password != null) {
		        		dlg.dismiss();
		                isShowLoginDialog = false;
		        		sendLoginRequest(email, password);
		        	}
				}
	    });
	}
	
	/**
	 * Collects an email for an existing member; an invalid address shows an error and reopens this
	 * dialog with the last input, a valid one goes to sendRegisterEmailRequest.
	 */
	void showRegisterEmailDialog() {
		final View registerView = activity.getLayoutInflater().inflate(R.layout.register_email_view, null);
		if (regTempEmail != null) {		// saved previous input data;
			EditText edit = (EditText)registerView.findViewById(R.id.leader_board_email);
			edit.setText(regTempEmail);
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("");
        builder.setPositiveButton(R.string.leader_board_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	EditText editEmail = (EditText)registerView.findViewById(R.id.leader_board_email);
            	regTempEmail = editEmail.getText().toString().trim();

	    		dialog.dismiss();
	    		
	    		if (!validateEmailFormat(regTempEmail)) {
	    			AlertUtil.showAlertOK(activity, "", activity.getString(R.string.leader_board_register_err_invalid_email), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    					showRegisterEmailDialog();		// must redisplay dialog;
	    				}
	    			});
	    		} else {
	    			sendRegisterEmailRequest(regTempEmail);
	    		}
            }
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
        		dialog.dismiss();
            	listener.onRegisterEmailResult(false);
			}
        });
        
        
        
        builder.setNegativeButton(R.string.leader_board_login_button_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.dismiss();
                    	listener.onRegisterEmailResult(false);
                    }
                }
        ) ;
 
        builder.setView(registerView);
        builder.show();
	}
	
	/**
	 * Registration form that refills fields from the regTemp values, hides both password fields
	 * for game center accounts and shows the locale's flag.
	 */
	void showRegisterDialog() {
		final View registerView = activity.getLayoutInflater().inflate(R.layout.register_view, null);
		if (regTempUserId != null) {		// saved previous input data;
			EditText edit = (EditText)registerView.findViewById(R.id.leader_board_id);
			edit.setText(regTempUserId);
		}
		EditText edittext = (EditText)registerView.findViewById(R.id.leader_board_id);
		
		// Keeps the id to ASCII letters, digits and the listed punctuation; an insertion with any
		// other character is dropped entirely, while the empty source of a deletion passes.
		edittext.setFilters(new InputFilter[]{
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
							Spanned dest, int dstart, int dend) {

						if(source.equals("") || source.toString().matches("[0-9a-zA-Z\\Q~`!@#$%^&*()-+=\\|[]{}<>,.?/;:'\"\\E]+")){
							 return source;
						}else{
							return "";
						}
					

					}
				}
		
		});
		
		
		if (regTempPassword != null) {
			EditText edit = (EditText)registerView.findViewById(R.id.leader_board_password);
			edit.setText(regTempPassword);
		}
		// The confirm field is restored only when a password was saved, since both are saved
		// together on submit.
		if (regTempPassword != null) {
			EditText edit = (EditText)registerView.findViewById(R.id.leader_board_confirm);
			edit.setText(regTempConfirm);
		}
		if (regTempEmail != null) {
			EditText edit = (EditText)registerView.findViewById(R.id.leader_board_email);
			edit.setText(regTempEmail);
		}
		
		
		if (hasGameCenterId()) {
			String password = getGameCenterPassword();
			EditText editPass = (EditText)registerView.findViewById(R.id.leader_board_password);
			editPass.setText(password);
			editPass.setVisibility(View.GONE);
			
			editPass = (EditText)registerView.findViewById(R.id.leader_board_confirm);
			editPass.setText(password);
			editPass.setVisibility(View.GONE);
		}

        String nationcode = Locale.getDefault().getCountry();
        if (nationcode == null || nationcode.length() < 2) nationcode = "KR";
        
	    char highByte;
	    char lowByte;
	    char[] charArray = new char[3];
	    nationcode.getChars(0, 2, charArray, 0);
	    lowByte = charArray[0];
	    highByte = charArray[1];
	    int nCountryCode = lowByte + (highByte * 256);
	    regCountryCode = String.valueOf(nCountryCode);
		
	    // The lowercased country code doubles as the drawable name of the flag, e.g. "US" looks up
	    // drawable "us".
	    nationcode = nationcode.toLowerCase();
	    
	    if (nationcode.equalsIgnoreCase("do")) {		// same with do command;
	    	nationcode = "do1";
	    }
	    
	    ImageView nationFlag = (ImageView) registerView.findViewById(R.id.imageView_nationflag);
	    int imageId = activity.getResources().getIdentifier("@drawable/"+nationcode,null,activity.getPackageName());
	    nationFlag.setImageResource(imageId);
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.leader_board_login_button_register);
        builder.setPositiveButton(R.string.leader_board_login_button_register, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	EditText editId = (EditText)registerView.findViewById(R.id.leader_board_id);
	        	EditText editPass = (EditText)registerView.findViewById(R.id.leader_board_password);
	        	EditText editConfirm = (EditText)registerView.findViewById(R.id.leader_board_confirm);
            	EditText editEmail = (EditText)registerView.findViewById(R.id.leader_board_email);
            	// Inputs are saved before validation so each error path can reopen the form with
            	// them filled in.
            	regTempUserId = editId.getText().toString().trim();
            	regTempPassword = editPass.getText().toString().trim();
            	regTempConfirm = editConfirm.getText().toString().trim();
            	regTempEmail = editEmail.getText().toString().trim();

            	dialog.dismiss();
            	
            	// The product is zero when any field is empty, e.g. lengths 5, 8, 8 and 0 give 0.
            	if (regTempUserId.length() * regTempPassword.length() * regTempConfirm.length() * regTempEmail.length() == 0) {
	    			AlertUtil.showAlertOK(activity, "", activity.getString(R.string.leader_board_register_err_need_input), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    					showRegisterDialog();		// must redisplay dialog;
	    				}
	    			});
            	} else if (!regTempPassword.equals(regTempConfirm)) {
	    			AlertUtil.showAlertOK(activity, "", activity.getString(R.string.leader_board_register_err_invalid_confirm), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    					showRegisterDialog();		// must redisplay dialog;
	    				}
	    			});
            	} else if (!validateEmailFormat(regTempEmail)) {
	    			AlertUtil.showAlertOK(activity, "", activity.getString(R.string.leader_board_register_err_invalid_email), new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();
	    					showRegisterDialog();		// must redisplay dialog;
	    				}
	    			});
            	} else {
    				sendRegisterRequest(regTempUserId, regTempPassword, regTempEmail, regCountryCode);
            	}
            }
        });
        
        // Back key and cancel both send onNeedLoginDialog(false) rather than reopening the login
        // dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
        		dialog.dismiss();
            	if (listener != null)
            		listener.onNeedLoginDialog(false);
			}
        });
        
        builder.setNegativeButton(R.string.leader_board_login_button_cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
            			if (listener != null) {
            				listener.onNeedLoginDialog(false);
            			}
                    }
                }
        ) ;
 
        builder.setView(registerView);
        builder.show();
	}
	boolean validateEmailFormat(String email) {
		return Pattern.matches("^(?:\\w+\\.?)*\\w+@(?:\\w+\\.)+\\w+$", email);
	}
	/**
	 * Cancels and forgets the last request assigned to jsonCommand; keyed requests in mapRequest
	 * stay untouched.
	 */
	void cancelRequest() {
		if (jsonCommand != null) {
			// cancel pending request
			jsonCommand.cancel();
			jsonCommand = null;
		}
	}
	/**
	 * Resets to the game server first so an earlier review or dev choice does not carry over; an
	 * email in the first list selects the review server, one in the second list the dev server.
	 */
	void setTesterAndReviewer(String email) {
		// Review Server
		String[] testerAndReviewerList = "t1@r.com t2@r.com lg1@r.com lg2@r.com 2@2.2 3@3.3 4@4.4 5@5.5 6@6.6 7@7.7 8@8.8 9@9.9".split(" ");
		setGameServer(SERVER_TYPE.SERVER_GAME);
		for (int x=0; x < testerAndReviewerList.length; x++){
			if (email.equals(testerAndReviewerList[x])) {
				setGameServer(SERVER_TYPE.SERVER_REVIEW);
				return;
			}
		}
		
		// Dev Server
		String[] devList = "a@tester.com b@tester.com c@tester.com d@tester.com e@tester.com f@tester.com g@tester.com h@tester.com".split(" ");
		for (int x=0; x < devList.length; x++){
			if (email.equals(devList[x])) {
				setGameServer(SERVER_TYPE.DERVER_DEV);
				return;
			}
		}
	}
	
	/**
	 * Order matters: the old request is cancelled and the server chosen before the URL is built
	 * from apiUrl.
	 */
	void sendLoginRequest(String email, String password) {
		cancelRequest();
		setTesterAndReviewer(email);
		// No member uid yet; the reply handler stores the one the server returns.
		jsonCommand = new JSONCommand(activity, apiUrl + "api/Login", null);
		jsonCommand.setOnCommandResult(this);
		jsonCommand.addPostBodyVariable("email", email);
		String digest = DigestUtil.sha1(password);
		hashedPassword = digest;
		jsonCommand.addPostBodyVariable("password", digest);
		jsonCommand.tag = CID_LOGIN;
		// data holds the email instead of a request key, so this command is never put in
		// mapRequest.
		jsonCommand.data = email;
		jsonCommand.execute();
		showProgressDialog();
	}
	
	/**
	 * Adds an email to the stored member; the CID_REGISTER_EMAIL handler saves the email and the
	 * password the server returns.
	 */
	void sendRegisterEmailRequest(String email) {
		cancelRequest();
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		jsonCommand = new JSONCommand(activity, apiUrl + "api/RegisterEmail", memberUid);
		jsonCommand.addPostBodyVariable("email", email);
		jsonCommand.tag = CID_REGISTER_EMAIL;
		jsonCommand.setOnCommandResult(this);
		jsonCommand.data = email;

		jsonCommand.execute();
		showProgressDialog();
	}
	
	// Cache email and password string;
	void sendRegisterRequest(String loginId, String password, String email, String countryCode) {
		cancelRequest();
		jsonCommand = new JSONCommand(activity, apiUrl + "api/RegisterMember", null);
		jsonCommand.addPostBodyVariable("id", loginId);
		String digest = DigestUtil.sha1(password);
		hashedPassword = digest;
		jsonCommand.addPostBodyVariable("password", digest);
		jsonCommand.addPostBodyVariable("email", email);
		// Links the new member to the game center account when one was given.
		if (hasGameCenterId()) {
			jsonCommand.addPostBodyVariable("exType", gameCenterName);
			jsonCommand.addPostBodyVariable("exId", gameCenterUserId);
		}
		jsonCommand.addPostBodyVariable("nation", countryCode);
		jsonCommand.tag = CID_REGISTER_MEMBER;
		jsonCommand.data = email;
		jsonCommand.setOnCommandResult(this);
		jsonCommand.execute();
		showProgressDialog();
	}
	/**
	 * Replaces progDlg with a new spinner; cancelling it with the back key cancels the last
	 * request and asks the listener for the login dialog.
	 */
	void showProgressDialog() {
		progDlg = new ProgressDialog(activity);
		progDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDlg.setCancelable(true);
		progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				cancelRequest();
				if (listener != null)
					listener.onNeedLoginDialog(false);
			}
		});
		progDlg.show();
	}

	/**
	 * Fetches the notice text and shows it in an alert when the reply arrives; no spinner is
	 * shown, though the reply still dismisses one if present.
	 */
	void showNoticeDialog() {
		jsonCommand = new JSONCommand(activity, apiUrl + "api/Notice", null);
		jsonCommand.tag = CID_NOTICE_DIALOG;
		jsonCommand.setOnCommandResult(this);
		jsonCommand.execute();
	}
	boolean hasGameCenterId() {
		return gameCenterUserId != null && gameCenterUserId.length() > 0;
	}

	String getGameCenterPassword() {
		return gameCenterName + ":" + gameCenterUserId;
	}

	/**
	 * Error codes 0 and 1 both count as success; the message is "OK" only for 0, so code 1 gives
	 * succeeded true with the server's message, and a missing field turns the result into a
	 * failure after earlier fields were read but none stored.
	 */
	void handleGetMyProfile(JSONCommand command_) {
		int ec = command_.getErrorCode();
		String error = ec != 0 ? command_.getErrorMsg() : "OK";
		boolean succeeded = (ec == 0 || ec == 1);
		JSONObject jo;
		if (succeeded) {
			jo = command_.getBody();
			try {
				String profileImage = jo.getString("profileImage");
				String grade = jo.getString("grade");
				String rating = jo.getString("rating");
				String win = jo.getString("win");
				String lose = jo.getString("lose");
				String recent = jo.getString("recent");
				String rune = jo.getString("rune");
				String rank = jo.getString("rank");
				
				PrefUtil.setStrValue(activity, "profileImage", profileImage);
				PrefUtil.setStrValue(activity, "grade", grade);
				PrefUtil.setStrValue(activity, "rating", rating);
				PrefUtil.setStrValue(activity, "win", win);
				PrefUtil.setStrValue(activity, "lose", lose);
				PrefUtil.setStrValue(activity, "recent", recent);
				PrefUtil.setStrValue(activity, "rune", rune);
				PrefUtil.setStrValue(activity, "rank", rank);
				PrefUtil.setStrValue(activity, "today", "0");
			} catch (JSONException e) {
				e.printStackTrace();
				succeeded = false;
			}
		}
		if (listener != null) {
			listener.onMyProfileReceived(succeeded, error);
		}
	}
	
	/**
	 * A successful reply must carry "rune"; it replaces the stored rune count, and a missing field
	 * reports failure.
	 */
	void handleSyncPurchaseInfo(JSONCommand command_) {
		boolean succeeded = false;
		if (command_.getErrorCode() == 0) {
			succeeded = true;
		}
		JSONObject jo;
		if (succeeded) {
			jo = command_.getBody();
			try {
				String runeCount = jo.getString("rune");
				PrefUtil.setStrValue(activity, "rune", runeCount);
			} catch (JSONException e) {
				e.printStackTrace();
				succeeded = false;
			}
		}
		if (listener != null) {
			listener.onSyncPurchaseInfoResult(succeeded);
		}
	}
	
	/**
	 * Stores the gift type first and then the rune count, so a reply missing "rune" keeps the new
	 * gift type yet reports failure.
	 */
	void handleSyncGiftInfo(JSONCommand command_) {
		boolean succeeded = false;
		if (command_.getErrorCode() == 0) {
			succeeded = true;
		}
		JSONObject jo = command_.getBody();
		// an error reply carries no body
		if (succeeded) try {
			String giftType = jo.getString("giftType");
			PrefUtil.setStrValue(activity, "giftType", giftType);
			String runeCount = jo.getString("rune");
			if (runeCount != null)
				PrefUtil.setStrValue(activity, "rune", runeCount);
		} catch (JSONException e) {
			e.printStackTrace();
			succeeded = false;
		}
		if (listener != null) {
			listener.onSyncGiftInfoResult(succeeded);
		}
	}
	
	
	/**
	 * Implemented by the host to receive every result of this client; all callbacks here come from
	 * dialog handlers or onCommandCompleted.
	 */
	public interface OnLeaderBoardClientEventListener {
		public void onLeaderBoardLogin();
		public void onLeaderBoardLoginCancelled();
		public void onNeedExitApplication();
		/**
		 * Called with false each time a login or registration flow is abandoned or fails.
		 */
		public void onNeedLoginDialog(boolean first_);
		public void onRegisterEmailResult(boolean succeeded);
		public void onSendMyScoreResult(int requestKey_, int errorCode_, String errorMsg_);
		public void onGameCenterAccountChecked(boolean hasAccount_);
		public void onMyProfileReceived(boolean succeeded_, String errorMsg_);
		public void onSyncPurchaseInfoResult(boolean succeeded_);
		public void onSyncGiftInfoResult(boolean succeeded_);
		/**
		 * Reports the cache file path chosen in requestDownloadImage together with the download
		 * outcome.
		 */
		public void onImageDownloadResult(int requestKey_, boolean succeeded_, String cachePath_);
		public void onFreeChargeResult(int requestKey_, boolean succeeded_, boolean isCharged_, int runeCount_, int waitMinute_);
	}

}
