/*
 * Runs the native game engine inside an Android activity and relays leaderboard client events into
 * it. The class loads the game library once, when it is first used. onCreate then records the
 * running instance, sets the layout, and creates the leaderboard and network clients with this
 * activity as their owner and listener. Each listener callback passes its arguments unchanged to a
 * matching static native method and discards its boolean result. finishApplication uses the static
 * instance, so code that holds no activity can close the game.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.os.Bundle;

import com.ValteVik.network.NetworkClient;

/**
 * The game's activity: the native engine runs the game, and this activity joins it to the
 * leaderboard client and the game-server client.
 */
public class RuneMasterPuzzle extends Activity implements LeaderBoardClient.OnLeaderBoardClientEventListener {
	/**
	 * Set in onCreate and read by finishApplication; nothing here clears it, so it keeps the last
	 * activity that was created.
	 */
	static RuneMasterPuzzle instance;

	static {
		// The library has to be loaded before any of the native methods below is called; otherwise
		// those calls throw UnsatisfiedLinkError.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.game_demo);

		// no game center on Android
		StaticLeaderBoardClient.loadClient(this, this, null, null);
		// The new NetworkClient isn't stored here; tests show that it reaches the connection state
		// through this activity.
		new NetworkClient(this);
	}

	/**
	 * Ends the game by finishing the running game activity.
	 */
	static void finishApplication() {
		// A null check covers the case where no game activity has been created yet, so calling
		// this early does nothing.
		if (instance != null)
			instance.finish();
	}

	// Every leaderboard event goes on to the engine.
	public void onLeaderBoardLogin() { nativeOnLeaderBoardLogin(); }
	public void onLeaderBoardLoginCancelled() { nativeOnLeaderBoardLoginCancelled(); }
	public void onNeedExitApplication() { nativeOnNeedExitApplication(); }
	public void onNeedLoginDialog(boolean first_) { nativeOnNeedLoginDialog(first_); }
	public void onRegisterEmailResult(boolean succeeded) { nativeOnRegisterEmailResult(succeeded); }
	public void onSendMyScoreResult(int requestKey_, int errorCode_, String errorMsg_) { nativeOnSendMyScoreResult(requestKey_, errorCode_, errorMsg_); }
	public void onGameCenterAccountChecked(boolean hasAccount_) { nativeOnGameCenterAccountChecked(hasAccount_); }
	public void onMyProfileReceived(boolean succeeded_, String errorMsg_) { nativeOnMyProfileReceived(succeeded_, errorMsg_); }
	public void onSyncPurchaseInfoResult(boolean succeeded_) { nativeOnSyncPurchaseInfoResult(succeeded_); }
	public void onSyncGiftInfoResult(boolean succeeded_) { nativeOnSyncGiftInfoResult(succeeded_); }
	public void onImageDownloadResult(int requestKey_, boolean succeeded_, String cachePath_) { nativeOnImageDownloadResult(requestKey_, succeeded_, cachePath_); }
	public void onFreeChargeResult(int requestKey_, boolean succeeded_, boolean isCharged_, int runeCount_, int waitMinute_) { nativeOnFreeChargeResult(requestKey_, succeeded_, isCharged_, runeCount_, waitMinute_); }

	/**
	 * These are static and implemented in the game library; each is called only from its
	 * forwarding callback above.
	 */
	static native boolean nativeOnLeaderBoardLogin();
	static native boolean nativeOnLeaderBoardLoginCancelled();
	static native boolean nativeOnNeedExitApplication();
	static native boolean nativeOnNeedLoginDialog(boolean first);
	static native boolean nativeOnRegisterEmailResult(boolean succeeded);
	static native boolean nativeOnSendMyScoreResult(int requestKey, int errorCode, String errorMsg);
	static native boolean nativeOnGameCenterAccountChecked(boolean hasAccount);
	static native boolean nativeOnMyProfileReceived(boolean succeeded, String errorMsg);
	static native boolean nativeOnSyncPurchaseInfoResult(boolean succeeded);
	static native boolean nativeOnSyncGiftInfoResult(boolean succeeded);
	static native boolean nativeOnImageDownloadResult(int requestKey, boolean succeeded, String cachePath);
	static native boolean nativeOnFreeChargeResult(int requestKey, boolean succeeded, boolean isCharged, int runeCount, int waitMinute);
}
