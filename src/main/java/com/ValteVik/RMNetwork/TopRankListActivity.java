/*
 * Shows one leaderboard as a paged list, plus the member's own rank, fetched from the leaderboard
 * server. onCreate builds the views and calls reload. reload resets paging and ranking state,
 * syncs the D/W/T toggles with dateRange and calls sendRequest. Each reply arrives in
 * onCommandCompleted, which fills the my-rank panel, appends rows with computed ranks and enables
 * the footer only while more pages exist. Tapping the footer sends the next page using the saved
 * prevUid cursor, while tapping a toggle changes dateRange and starts over through reload.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.ControlUtil;
import app.util.ImageUtil;
import app.util.TextViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopRankListActivity extends Activity implements Command.OnCommandCompletedListener, View.OnClickListener {
	Context mContext;
	JSONCommand jsonCommand;
	/**
	 * prevUid is the paging cursor from the last reply; null means the next request asks for the
	 * first page.
	 */
	String memberUid, boardCode, boardType, boardName, prevUid;
	String dateRange = "T"; // 기본값 전체
	ArrayAdapter<JSONObject> adapter;
	/**
	 * lastRank and lastScore carry over between pages, so a tie that spans a page boundary keeps
	 * one shared rank.
	 */
	int lastRank = 1;
	String lastScore = "";
	View footerView;
	boolean hasMore = false;
	Dialog exitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Intent intent = getIntent();
		memberUid = intent.getStringExtra("memberUid");
		try {
			// If itemData is missing or malformed the exception is only printed and boardType
			// stays null; "rate".equalsIgnoreCase(null) is false, so the score layout is used.
			JSONObject boardData = new JSONObject(intent.getStringExtra("itemData"));
			boardCode = boardData.getString("boardCode");
			boardType = boardData.getString("boardType");
			boardName = boardData.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if ("rate".equalsIgnoreCase(this.boardType)) {
			setContentView(R.layout.winning_rate_list);
		}
		else {
			setContentView(R.layout.top_rank_list);
		}


		// FooterView 등록
		ListView lv = (ListView) findViewById(R.id.rank_list);
		footerView = getLayoutInflater().inflate(R.layout.rank_list_more, null);
		// The footer starts disabled and is enabled in onCommandCompleted only when the server
		// reports hasMore as "Y".
		footerView.setClickable(true);
		footerView.setEnabled(false);
		footerView.setOnClickListener(this);
		lv.addFooterView(footerView);

		// reload must run after setContentView and the footer setup, because it looks up the
		// toggle buttons and the reply it triggers fills the list.
		reload();
		// 리더보드 Title
		TextViewUtil.setText(this, R.id.leader_board_title, boardName);
		// 내랭킹정보 - 없음상태로 출력
		TextViewUtil.setText(this, R.id.board_list_my_rank, "-");
		TextViewUtil.setText(this, R.id.board_list_my_score, "-");
		TextViewUtil.setText(this, R.id.board_list_my_win, "-");
		TextViewUtil.setText(this, R.id.board_list_my_lose, "-");
		TextViewUtil.setText(this, R.id.board_list_my_rate, "%");

		// 닫기버튼
		findViewById(R.id.btn_leader_board_back).setOnClickListener(this);

		// GET BG SIZE BY RATIO
		RelativeLayout bg = (RelativeLayout) findViewById(R.id.bg_leader_board);
		final int LAYOUT_WIDTH_RATIO = 480;
		final int LAYOUT_HEIGHT_RATIO = 720;
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final int width = metrics.widthPixels;
		// Keeps the background at a 480:720 aspect ratio based on screen width; for example, a
		// 1080-pixel-wide screen gives 1080 * 720 / 480 = 1620 pixels of height.
		int iSize = width * LAYOUT_HEIGHT_RATIO / LAYOUT_WIDTH_RATIO;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bg.getLayoutParams());
		layoutParams.height = iSize;
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		bg.setLayoutParams(layoutParams);

		//exit dialog
		exitDialog =ControlUtil.getExitDialog(TopRankListActivity.this,R.layout.exit_dialog,R.style.exidDialog,R.id.btn_ok,R.id.btn_cancel);
		ControlUtil.setExitOnClickListener(TopRankListActivity.this, R.id.btn_ok,R.id.btn_cancel);
	}
	void updateMyInfo(String myRank, String totalCnt, String myScore, int myNation) {
		// The string resource holds [my_rank] and [total_member_count] placeholders that are
		// replaced literally, so rank "3" of "250" fills both values into the template.
		String myRankText = getString(R.string.leader_board_format_my_rank).replace("[my_rank]", myRank).replace("[total_member_count]", totalCnt);
		TextViewUtil.setText(this, R.id.board_list_my_rank, myRankText);
		TextViewUtil.setText(this, R.id.board_list_my_score, myScore);
		ImageUtil.setImageNation(this, this, R.id.board_list_my_nation, myNation);
	}
	/**
	 * Win-rate variant of updateMyInfo; the caller has already added the W, L and % suffixes to
	 * the values.
	 */
	void updateMyInfo(String myRank, String totalCnt, String myWin, String myLose, String myRate, int myNation) {
		String myRankText = getString(R.string.leader_board_format_my_rank).replace("[my_rank]", myRank).replace("[total_member_count]", totalCnt);
		TextViewUtil.setText(this, R.id.board_list_my_rank, myRankText);
		TextViewUtil.setText(this, R.id.board_list_my_win, myWin);
		TextViewUtil.setText(this, R.id.board_list_my_lose, myLose);
		TextViewUtil.setText(this, R.id.board_list_my_rate, myRate);

		ImageUtil.setImageNation(this, this, R.id.board_list_my_nation, myNation);
	}
	@Override
	protected void onDestroy() {
		// Cancels the pending request before the activity is torn down.
		cancelRequest();
		super.onDestroy();
	}

	@Override
	public void onCommandCompleted(Command command) {
		findViewById(R.id.leader_board_progress).setVisibility(View.INVISIBLE);
		// The reply is read from the jsonCommand field rather than the command argument, so this
		// relies on sendRequest having stored the request that completes.
		if (jsonCommand.getErrorCode() == 0) {
			ListView lv = (ListView) findViewById(R.id.rank_list);
			JSONObject jsonResponse = jsonCommand.getBody();
			try {
				// A missing prevUid or hasMore key throws here and skips the rest of the reply,
				// including the list rows.
				prevUid = jsonResponse.getString("prevUid");
				hasMore = jsonResponse.getString("hasMore").equals("Y");
				// MY RANK정보
				String myRank, totalCnt = "-", myScore = "-", myWin = "-", myLose = "-", myRate = "%";
				int nation = 0;

				// Without myRank the panel keeps whatever it showed before: either the "-"
				// placeholders from onCreate or the values from an earlier reply.
				if (jsonResponse.has("myRank")) {
					myRank = jsonResponse.getString("myRank");
					if (jsonResponse.has("totalCnt")) totalCnt = jsonResponse.getString("totalCnt");
					if(totalCnt==null) totalCnt = "-";

					if (jsonResponse.has("myScore")) myScore = jsonResponse.getString("myScore");
					// A server value of "-" is left without a suffix; otherwise a win count of
					// "12" becomes "12W", and likewise L is added for losses and % for the rate.
					if (jsonResponse.has("myWin") && !"-".equals(jsonResponse.getString("myWin"))) myWin = jsonResponse.getString("myWin") + "W";
					if (jsonResponse.has("myLose") && !"-".equals(jsonResponse.getString("myLose"))) myLose = jsonResponse.getString("myLose") + "L";
					if (jsonResponse.has("myRate") && !"-".equals(jsonResponse.getString("myRate"))) myRate = jsonResponse.getString("myRate") + "%";
					if (jsonResponse.has("myNation")) nation = jsonResponse.getInt("myNation");

					if ("rate".equalsIgnoreCase(TopRankListActivity.this.boardType)) {
						updateMyInfo(myRank, totalCnt, myWin, myLose, myRate, nation);
					}
					else {
						updateMyInfo(myRank, totalCnt, myScore, nation);
					}
				}
				footerView.setEnabled(hasMore);
				JSONArray rankList = jsonResponse.getJSONArray("rankList");
				// adapter is null after reload, so the first page of each load creates a new
				// adapter and sets it on the list, replacing the previous rows; later pages append
				// to it.
				if (adapter == null) {
					adapter = new ArrayAdapter<JSONObject>(this, 0) {
						public View getView(int position, View convertView, ViewGroup parent) {
							if (convertView == null) {
								if ("rate".equalsIgnoreCase(TopRankListActivity.this.boardType)) {
									convertView = getLayoutInflater().inflate(R.layout.winning_rate_list_item, null);
								} else {
									convertView = getLayoutInflater().inflate(R.layout.top_rank_list_item, null);
								}
							}
							// Row 0 gets the top background and top margin. Other rows alternate
							// backgrounds by parity and hide the margin, which matters because a
							// recycled view may have been row 0 before.
							if (position == 0) {
								convertView.setBackgroundResource(R.drawable.bg_rank_list_top);
								convertView.findViewById(R.id.rank_list_top_margin).setVisibility(View.VISIBLE);
							} else {
								convertView.findViewById(R.id.rank_list_top_margin).setVisibility(View.GONE);
								if (position % 2 == 0) convertView.setBackgroundResource(R.drawable.bg_rank_list_body_even);
								else convertView.setBackgroundResource(R.drawable.bg_rank_list_body_odd);
							}
							JSONObject item = getItem(position);
							try {
								TextViewUtil.setText(convertView, R.id.rank_list_item_rank, item.getString("rank"));
								TextViewUtil.setText(convertView, R.id.rank_list_item_nickname, item.getString("id"));

								if ("rate".equalsIgnoreCase(TopRankListActivity.this.boardType)) {
									TextViewUtil.setText(convertView, R.id.rank_list_item_win, item.getString("win") + "W");
									TextViewUtil.setText(convertView, R.id.rank_list_item_lose, item.getString("lose") + "L");
									TextViewUtil.setText(convertView, R.id.rank_list_item_rate, item.getString("rate") + "%");
								}
								else {
									TextViewUtil.setText(convertView, R.id.rank_list_item_score, item.getString("score"));
								}
								// Every field is read with getString or getInt, so an item lacking
								// one stops filling that row at that point and the exception is
								// only printed.
								ImageUtil.setImageNation(mContext, convertView, R.id.rank_list_item_nation, item.getInt("nation"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return convertView;
						}
					};
					lv.setAdapter(adapter);
				}
				// Tied scores share a rank: a new score takes the count of rows already present
				// plus one, and an equal score repeats the previous rank. Scores 100, 90, 90, 80
				// give ranks 1, 2, 2, 4. Each item must carry "score" even on win-rate boards, and
				// its rank is written into the item before it is added.
				int size = rankList.length();
				for (int i = 0; i < size; i++) {
					JSONObject item = rankList.getJSONObject(i);
					String score = item.getString("score");
					if (lastScore.equals(score) == false) { // 이전과 점수가 다르면 순서대로 rank를 준다.
						lastRank = adapter.getCount() + 1;
					}
					lastScore = score;
					item.put("rank", "" + lastRank);
					adapter.add(item);
				}
				// Called once after the whole page is added, so the list refreshes a single time.
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			// Any non-zero error code shows the server's message and leaves the current list
			// untouched.
			AlertUtil.showAlertOK(this,"",jsonCommand.getErrorMsg());
		}
	}

	@Override
	public void onClick(View v) {
		// 더보기
		if(v == footerView){
			// Uses the prevUid cursor kept from the last reply, so the request fetches the
			// following page.
			sendRequest();
		}
		else {
			Object tag = v.getTag();
			// The date range toggles carry their range code as a String tag, which is how they are
			// told apart from the other buttons here. reload then re-sets each toggle's checked
			// state, overriding the flip the toggle made on its own click.
			if (tag != null && tag.getClass().equals(String.class)) {
				this.dateRange = (String) tag;
				reload();
			}
			else {
				switch (v.getId()){
					// btn_ok and btn_cancel belong to the exit dialog shown by onBackPressed.
					case R.id.btn_ok:
						setResult(RESULT_OK);
						finish();
						break;
					case R.id.btn_cancel:
						exitDialog.dismiss();
						break;
					case R.id.btn_leader_board_back://닫기
						finish();
						break;
				}
			}
		}
	}

	void sendRequest() {
		// Cancelling first means only one request is held at a time, so onCommandCompleted reads
		// the latest one.
		cancelRequest();
		jsonCommand = new JSONCommand(this, Config.LEADER_BOARD_URL_BASE+"api/GetRankList", memberUid);
		jsonCommand.addPostBodyVariable("boardCode", boardCode);
		jsonCommand.addPostBodyVariable("type", dateRange);
		// Omitting prevUid asks the server for the first page.
		if (prevUid != null) {
			jsonCommand.addPostBodyVariable("prevUid", prevUid);
		}
		jsonCommand.setOnCommandResult(this);
		jsonCommand.execute();
		findViewById(R.id.leader_board_progress).setVisibility(View.VISIBLE);
	}
	void cancelRequest() {
		if (jsonCommand != null) {
			jsonCommand.cancel();
			jsonCommand = null;
		}
	}
	void reload() {
		prevUid = null;
		// Dropping the adapter makes the next reply build a fresh list instead of appending to the
		// old one.
		adapter = null;
		lastRank = 1;
		lastScore = "";
		ViewGroup typeViewGroup = (ViewGroup) findViewById(R.id.board_list_bottom_panel);
		ToggleButton d = (ToggleButton) typeViewGroup.findViewWithTag("D");
		d.setChecked(dateRange.equals("D"));
		d.setOnClickListener(this);

		ToggleButton w = (ToggleButton) typeViewGroup.findViewWithTag("W");
		w.setChecked(dateRange.equals("W"));
		w.setOnClickListener(this);


		ToggleButton t = (ToggleButton) typeViewGroup.findViewWithTag("T");
		t.setChecked(dateRange.equals("T"));
		t.setOnClickListener(this);

		sendRequest();
	}

	@Override
	public void onBackPressed() {
		// Back does not finish the activity directly; it ends only when the dialog's OK button is
		// pressed.
		exitDialog.show();
	}

	private static native boolean nativeQuitGame();
}
