/*
 * The app's host: Robolectric stands in for the Android device. It starts the leaderboard and
 * game-server stand-ins on loopback, points Config at them, runs SplashScreen and launches each
 * activity that the app starts, as Android would. The engine stand-in (stubs/engine.c) prints
 * its calls.
 * Start: mvn -q test-compile exec:exec   (Enter or end of input quits)
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ValteVik.RMNetwork.Config;
import com.ValteVik.RMNetwork.SplashScreen;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	public static LeaderBoardServer board;
	public static GameServer game;

	/** Starts the stand-ins once and points every server setting of Config at them. */
	public static void startServers() throws IOException {
		if (board == null) {
			board = new LeaderBoardServer(0);
			game = new GameServer(board, 0);
		}
		Config.LEADER_BOARD_URL_BASE = Config.LEADER_BOARD_URL_BASE_TEST = board.base();
		Config.DEV_LEADER_BOARD_URL_BASE = Config.DEV_LEADER_BOARD_URL_BASE_TEST = board.base();
		Config.REVIEW_LEADER_BOARD_URL_BASE = Config.REVIEW_LEADER_BOARD_URL_BASE_TEST = board.base();
		Config.GAME_SERVER_IP = Config.DEV_GAME_SERVER_IP = Config.REVIEW_GAME_SERVER_IP = "127.0.0.1";
		Config.GAME_SERVER_PORT = Config.DEV_GAME_SERVER_PORT = Config.REVIEW_GAME_SERVER_PORT = game.port();
	}

	/** Runs the main thread's messages until done holds; false after 10 s. */
	public static boolean idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Launches the next activity that the app started, as Android would; null when none came. */
	public static Activity launchStarted() throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		if (!idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null))
			return null;
		Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/** A new app process: the stand-ins, SplashScreen, then the game activity that it opens. */
	public static Activity startApp() throws Exception {
		startServers();
		// a new process has made no NetworkClient yet
		ReflectionHelpers.setStaticField(Class.forName("com.ValteVik.network.NetworkClient"), "instance", null);
		Robolectric.buildActivity(SplashScreen.class).setup();
		return launchStarted();
	}

	@Test
	public void run() throws Exception {
		Activity game = startApp();
		System.out.println("Running " + game.getClass().getSimpleName() + ", leaderboard " + board.base() + ", game server port "
				+ AppHost.game.port() + ". Enter quits.");
		Thread input = new Thread(() -> {
			try {
				System.in.read();
			} catch (IOException e) {
			}
		});
		input.start();
		BooleanSupplier started = () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		while (input.isAlive() && !game.isFinishing()) {
			idleUntil(() -> !input.isAlive() || started.getAsBoolean());
			if (started.getAsBoolean())
				System.out.println("Launched " + launchStarted().getClass().getSimpleName());
		}
		game.finish();
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppHost.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
