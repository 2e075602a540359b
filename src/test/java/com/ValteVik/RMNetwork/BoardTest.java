/*
 * Drives the leaderboard screens end to end. Members are registered and scores sent through
 * StaticLeaderBoardClient to AppHost's leaderboard server. LeaderBoardListActivity and
 * TopRankListActivity are then opened and their views and adapters checked. Board codes carry the
 * shared serial, so scores from one test don't reach another. Loading is asynchronous, so waits
 * poll view or adapter state with AppHost.idleUntil.
 */
package com.ValteVik.RMNetwork;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AppHost;

/** The board list and rank list screens against the leaderboard stand-in. */
public class BoardTest extends AppTest {
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String scoreAs(String name, String board, int score) {
		String email = register(name);
		int key = StaticLeaderBoardClient.sendMyScore(board, score);
		// Result 0 with "OK" printed for the returned request key confirms that the score was
		// stored.
		assertTrue(printed("nativeOnSendMyScoreResult(" + key + ", 0, OK)"));
		return email;
	}

	@Test
	public void boardListLogsInFirstThenShowsEachBoard() throws Exception {
		String board = "list" + (++serial);
		String email = scoreAs("lister", board, 70);
		// After logout, showBoardList has to ask for credentials before it opens anything.
		StaticLeaderBoardClient.logout();

		StaticLeaderBoardClient.showBoardList();
		assertNull(shadowOf(game).getNextStartedActivity());
		type(latestDialog(), R.id.leader_board_email, email);
		type(latestDialog(), R.id.leader_board_password, "pw" + serial);
		latestDialog().findViewById(R.id.btn_leader_board_login).performClick();

		LeaderBoardListActivity list = (LeaderBoardListActivity) AppHost.launchStarted();
		// "S" marks the single-player list, while the multi list below uses "M".
		assertEquals("S", list.boardType);
		ViewGroup panel = (ViewGroup) list.findViewById(R.id.leader_board_button_pannel);
		assertTrue(AppHost.idleUntil(() -> panel.getChildCount() > 0));
		View button = null;
		for (int i = 0; i < panel.getChildCount(); i++)
			if (text(panel.getChildAt(i), R.id.leader_board_item_title).equals(board))
				button = panel.getChildAt(i);
		// This member is the only scorer on the new board, so its rank reads "1 / 1".
		assertEquals("1 / 1", text(button, R.id.leader_board_item_ranking));

		button.findViewById(R.id.btn_leader_board_item).performClick();
		Intent rank = shadowOf(list).getNextStartedActivity();
		assertEquals(TopRankListActivity.class.getName(), rank.getComponent().getClassName());
		// The rank screen gets the board's JSON in the itemData extra.
		assertEquals(board, new JSONObject(rank.getStringExtra("itemData")).getString("boardCode"));

		list.findViewById(R.id.btn_leader_board_back).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void multiBoardListShowsTheDuelBoard() throws Exception {
		register("multi");
		StaticLeaderBoardClient.showMultiBoardList();
		LeaderBoardListActivity list = (LeaderBoardListActivity) AppHost.launchStarted();
		assertEquals("M", list.boardType);
		ViewGroup panel = (ViewGroup) list.findViewById(R.id.leader_board_button_pannel);
		assertTrue(AppHost.idleUntil(() -> panel.getChildCount() == 1));
		// The multi list holds one board, whose tag JSON has boardType "rate".
		assertEquals("rate", ((JSONObject) panel.getChildAt(0).findViewById(R.id.btn_leader_board_item).getTag()).getString("boardType"));
	}

	TopRankListActivity open(String board, String type) throws Exception {
		Intent intent = new Intent(game, TopRankListActivity.class);
		intent.putExtra("itemData", new JSONObject().put("boardCode", board).put("boardType", type).put("name", board).toString());
		intent.putExtra("memberUid", pref("memberUid"));
		return Robolectric.buildActivity(TopRankListActivity.class, intent).setup().get();
	}

	String row(TopRankListActivity screen, int position, int id) {
		ListView list = (ListView) screen.findViewById(R.id.rank_list);
		// Builds a row straight from the adapter, so rows outside the visible area can be read
		// too.
		return text(screen.adapter.getView(position, null, list), id);
	}

	@Test
	public void rankListRanksTiesTogetherAndPagesOn() throws Exception {
		String board = "rank" + (++serial);
		// Twelve members post one score each; the last one registered stays logged in and scored
		// 10.
		int[] scores = { 100, 90, 90, 80, 70, 60, 50, 40, 30, 20, 20, 10 };
		for (int score : scores)
			scoreAs("ranker", board, score);

		TopRankListActivity screen = open(board, "score");
		assertTrue(AppHost.idleUntil(() -> screen.adapter != null && screen.adapter.getCount() == 10));
		// The logged-in member holds the lowest score, 10, and so ranks 12 of 12.
		assertEquals("My rank 12 / 12", text(screen.getWindow().getDecorView(), R.id.board_list_my_rank));
		assertEquals("10", text(screen.getWindow().getDecorView(), R.id.board_list_my_score));
		assertEquals(R.drawable.kr, shadowOf(((ImageView) screen.findViewById(R.id.board_list_my_nation)).getDrawable()).getCreatedFromResId());
		assertEquals("1", row(screen, 0, R.id.rank_list_item_rank));
		assertEquals("2", row(screen, 2, R.id.rank_list_item_rank));
		// Tied scores share a rank and the next rank skips: both 90s are rank 2, so 80 is rank 4.
		assertEquals("4", row(screen, 3, R.id.rank_list_item_rank));
		assertEquals("90", row(screen, 2, R.id.rank_list_item_score));

		// the more footer pages on; the tie at 20 spans the two pages
		assertTrue(screen.footerView.isEnabled());
		screen.footerView.performClick();
		assertTrue(AppHost.idleUntil(() -> screen.adapter.getCount() == 12));
		assertEquals("10", row(screen, 10, R.id.rank_list_item_rank));
		// The two 20s fall at positions 9 and 10 across the page break and both rank 10, so the 10
		// after them ranks 12.
		assertEquals("12", row(screen, 11, R.id.rank_list_item_rank));
		// All 12 rows are loaded, so the footer is disabled.
		assertFalse(screen.footerView.isEnabled());

		// a period toggle reloads from the first page
		ViewGroup periods = (ViewGroup) screen.findViewById(R.id.board_list_bottom_panel);
		periods.findViewWithTag("W").performClick();
		assertTrue(AppHost.idleUntil(() -> screen.adapter != null && screen.adapter.getCount() == 10));
		assertTrue(((ToggleButton) periods.findViewWithTag("W")).isChecked());
		// The period toggles act as one group: checking W unchecks T.
		assertFalse(((ToggleButton) periods.findViewWithTag("T")).isChecked());
		assertEquals("1", row(screen, 0, R.id.rank_list_item_rank));
	}

	@Test
	public void rateBoardShowsWinsLossesAndRate() throws Exception {
		String email = register("rater");
		AppHost.board.findByEmail(email).win = 3;
		AppHost.board.findByEmail(email).lose = 1;
		// The counts are set directly on the server's member record; 3 wins out of 4 games shows
		// as 75%.
		TopRankListActivity screen = open("duel", "rate");
		assertTrue(AppHost.idleUntil(() -> screen.adapter != null && screen.adapter.getCount() > 0));
		assertEquals("3W", text(screen.getWindow().getDecorView(), R.id.board_list_my_win));
		assertEquals("1L", text(screen.getWindow().getDecorView(), R.id.board_list_my_lose));
		assertEquals("75%", text(screen.getWindow().getDecorView(), R.id.board_list_my_rate));
		int mine = 0;
		// Other members can be on the duel board, so this member's row is found by its id.
		while (!screen.adapter.getItem(mine).getString("id").equals("rater" + serial))
			mine++;
		assertEquals("75%", row(screen, mine, R.id.rank_list_item_rate));
		assertEquals("3W", row(screen, mine, R.id.rank_list_item_win));
	}

	@Test
	public void rankListBackKeyAsksBeforeQuitting() throws Exception {
		register("back");
		TopRankListActivity screen = open("duel", "rate");
		screen.onBackPressed();
		// Back opens the exit dialog instead of closing the screen, and OK then finishes it with
		// RESULT_OK.
		assertTrue(screen.exitDialog.isShowing());
		screen.exitDialog.findViewById(R.id.btn_ok).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
