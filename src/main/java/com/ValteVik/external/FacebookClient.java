/*
 * Posts a gift announcement to the user's Facebook feed and then asks the leaderboard client to
 * grant the gift rune. post stores the gift fields and restores a saved session; with a valid
 * session it goes straight to _doPost. Otherwise it authorizes with publish_stream permission,
 * LoginDialogListener queries "me", and QueryRequestListener stores the user id, saves the session
 * and calls _doPost. Failures on the login and query path report through
 * RuneMasterPuzzle.do_giftComplete with false and "0", while the feed post's own result is only
 * logged or shown in a toast.
 */
package com.ValteVik.external;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.util.PrefUtil;

import com.ValteVik.RMNetwork.R;
import com.ValteVik.RMNetwork.RuneMasterPuzzle;
import com.ValteVik.RMNetwork.StaticLeaderBoardClient;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookClient implements ExternalClient {
	// Facebook Application ID
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Preference keys under which sessionSave stores the access token, its expiry and the user id,
	 * so later posts can reuse them.
	 */
	private static final String TOKEN = "facebook_access_token";
	private static final String EXPIRES = "facebook_expires_in";
	private static final String USER_ID = "facebook_user_id";
	private String[] permissions = { "publish_stream" };
	private String giftType;
	private String giftCnt;
	private Activity activity;

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * userId is restored from preferences or filled from the "me" query, and it forms the feed
	 * path used by _doPost.
	 */
	public String userId;
	private String giftId;
	private static final String TAG = "RuneMaster";

	public FacebookClient(Activity activity) {
		this.activity = activity;

		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	}

	public void post(String giftType, String giftId, String giftCnt) {
		this.giftType = giftType;
		this.giftId = giftId;
		this.giftCnt = giftCnt;
		// Session Load
		sessionRestore();
		if (mFacebook.isSessionValid()) {
			_doPost();
		} else {
			mFacebook.authorize(this.activity, permissions, new LoginDialogListener());
		}
		return;
	}

	public void _doPost() {
		Bundle params = new Bundle();
		params.putString("name", "RuneMaster Duel");
		params.putString("link", "http://www.game-site.example");
		params.putString("picture", "http://www.game-site.example/image/icon/rmsingle_icon.png");
		params.putString("message", "RuneMaster Duel");
		// A "w" gift uses the win caption and description and "v" uses the visit ones; any other
		// type posts without a caption or description.
		if ("w".equals(this.giftType)) {
			params.putString("caption", activity.getString(R.string.external_caption_win));
			params.putString("description", activity.getString(R.string.external_description_win));
		} else if ("v".equals(this.giftType)) {
			params.putString("caption", activity.getString(R.string.external_caption_visit));
			params.putString("description", activity.getString(R.string.external_description_visit));
		}
		// The feed post runs asynchronously and its result goes to WallPostRequestListener. The
		// rune request below is scheduled on the UI thread right away, without waiting for that
		// result.
		mAsyncRunner.request(this.userId + "/feed", params, "POST", new WallPostRequestListener(), null);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				StaticLeaderBoardClient.requestGiftRune(giftType, giftId, giftCnt);
			}
		});

		return;
	}

	private void sessionSave() {
		PrefUtil.setStrValue(activity, TOKEN, mFacebook.getAccessToken());
		PrefUtil.setLongValue(activity, EXPIRES, mFacebook.getAccessExpires());
		PrefUtil.setStrValue(activity, USER_ID, this.userId);
	}

	private void sessionRestore() {
		mFacebook.setAccessToken(PrefUtil.getStrValue(activity, TOKEN, null));
		mFacebook.setAccessExpires(PrefUtil.getLongValue(activity, EXPIRES, 0));
		userId = PrefUtil.getStrValue(activity, USER_ID, null);
	}

	private void sessionClear() {
		PrefUtil.removeValue(activity, TOKEN);
		PrefUtil.removeValue(activity, EXPIRES);
	}

	// ///////////// Dialog Events and Etc.. //////////////////////

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Login only yields a token, so the user id is fetched from "me" before posting.
			mAsyncRunner.request("me", new QueryRequestListener());
		}

		public void onFacebookError(FacebookError error) {
			Log.i(TAG, error.getMessage());
			RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
		}

		public void onError(DialogError error) {
			Log.i(TAG, error.getMessage());
			RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
		}

		public void onCancel() {
			Log.i(TAG, "Action Canceled");
			RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
		}
	}

	// /////////////////// ASYNC ////////////////////////

	public class WallPostRequestListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(final String response, final Object state) {
			Log.d("Facebook-Example", "Got response: " + response);
			try {
				// A parsed reply lacking a "message" key ends in the JSONException branch, which
				// shows "Success!". A FacebookError shows "Fail!", and a reply that does contain
				// "message" shows no toast.
				Util.parseJson(response).getString("message");
			} catch (JSONException e) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Success!", Toast.LENGTH_SHORT).show();
					}
				});
				Log.w("Facebook-Example", "JSON Error in response");
			} catch (FacebookError e) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, "Fail!", Toast.LENGTH_SHORT).show();
					}
				});
				Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
			}
		}

		/**
		 * These error callbacks of the feed post only log; unlike the login path, they do not call
		 * do_giftComplete.
		 */
		public void onIOException(IOException e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}

		public void onFacebookError(FacebookError e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
		}
	}

	// ///////// ASYNC FOR USER INFO ///////////////
	public class QueryRequestListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(String response, Object state) {
			try {
				JSONObject json = Util.parseJson(response);
				// The id must be stored before sessionSave and _doPost, since both read userId.
				userId = json.getString("id");

				sessionSave();
				_doPost();
			} catch (JSONException e) {
				Log.w("Facebook-Example", "JSON Error in response");
				RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
			} catch (FacebookError e) {
				Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
				RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
			}
		}

		public void onIOException(IOException e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
			RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
			RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
		}

		public void onMalformedURLException(MalformedURLException e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
			RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
		}

		public void onFacebookError(FacebookError e, Object state) {
			Log.e("Facebook", e.getMessage());
			e.printStackTrace();
			RuneMasterPuzzle.do_giftComplete(false, giftType, "0");
		}
	}

}
