/*
 * Lists the leaderboards available to a member as a column of buttons, fetched as JSON from the
 * leaderboard server. The caller passes memberUid and a board type as intent extras. onCreate
 * sends the request and onCommandCompleted fills the panel. Tapping a board opens
 * TopRankListActivity. An OK result from it, or confirming the exit dialog, quits the native game
 * and the application.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.ControlUtil;
import app.util.DisplayUtil;
import app.util.TextViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardListActivity extends Activity implements View.OnClickListener, Command.OnCommandCompletedListener
{
	/**
	 * onActivityResult does not check this code and reacts to any OK result.
	 */
	static final int REQUEST_CODE = 1;
	
	JSONObject responseBody;
	/**
	 * Holds the request in flight, or null. onCommandCompleted reads its body and error message.
	 */
	JSONCommand jsonCommand;
	String memberUid;
	Dialog exitDialog;
	String boardType;
	
    protected static native boolean nativeQuitGame();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leader_board_list);
		
		Intent intent = getIntent();
		memberUid = intent.getStringExtra("memberUid");
		boardType = intent.getStringExtra("type");
		
		findViewById(R.id.btn_leader_board_back).setOnClickListener(this);
		
		// 배경 이미지의 세로 길이 조정.
		RelativeLayout bgView = (RelativeLayout)findViewById(R.id.bg_leader_board);
		int width = getResources().getDisplayMetrics().widthPixels;
		// Keeps the background at a 480:720 ratio. For example, a screen 1080 pixels wide gives a
		// height of 1080 * 720 / 480 = 1620.
		int height = width * 720 / 480;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bgView.getLayoutParams());
		params.height = height;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		bgView.setLayoutParams(params);
		
		exitDialog = ControlUtil.getExitDialog(this, R.layout.exit_dialog, R.style.exidDialog, R.id.btn_ok, R.id.btn_cancel);
		ControlUtil.setExitOnClickListener(this, R.id.btn_ok, R.id.btn_cancel);
		
		sendRequest();
	}

	@Override
	protected void onDestroy()
	{
		cancelRequest();
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_leader_board_back:
			finish();
			break;
		case R.id.btn_leader_board_item:
		{
			// The tag holds the board's JSON object, set when onCommandCompleted built the button.
			JSONObject jsonObj = (JSONObject)v.getTag();
			startRankingListActivity(jsonObj);
		}
			break;
		case R.id.btn_ok:
			{
				LeaderBoardListActivity.nativeQuitGame();
				RuneMasterPuzzle.finishApplication();
			}
			break;
		case R.id.btn_cancel:
			exitDialog.dismiss();
			break;
		default:
			break;
		}
	}
	
	void sendRequest()
	{
		// Any earlier request is cancelled first, so jsonCommand tracks at most one request.
		cancelRequest();
		
		jsonCommand = new JSONCommand(this, Config.LEADER_BOARD_URL_BASE + "api/GetBoardList", memberUid);
		jsonCommand.addPostBodyVariable("memberUid", memberUid);
		jsonCommand.addPostBodyVariable("type", boardType);
		jsonCommand.setOnCommandResult(this);
		jsonCommand.execute();
		findViewById(R.id.leader_board_progress).setVisibility(View.VISIBLE);
	}
	
	void cancelRequest()
	{
		if (jsonCommand != null)
		{
			jsonCommand.cancel();
			jsonCommand = null;
		}
	}
	
	@Override
	public void onCommandCompleted(Command command)
	{
		findViewById(R.id.leader_board_progress).setVisibility(View.INVISIBLE);
		
		if (command.getErrorCode() == 0)
		{
			// The body is read from jsonCommand rather than from the command argument, which
			// assumes the completed command is the current one.
			responseBody = jsonCommand.getBody();
			JSONArray boardArray = null;
			try
			{
				boardArray = responseBody.getJSONArray("boardList");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// A missing or non-array boardList leaves the earlier buttons in place, with the
				// spinner already hidden.
				return;
			}
			
			ViewGroup panel = (ViewGroup)findViewById(R.id.leader_board_button_pannel);
			panel.removeAllViews();
			
			int size = boardArray.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject jsonObj = null;
				try
				{
					jsonObj = (JSONObject)boardArray.get(i);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				if (jsonObj == null)
					continue;
				final View button = createBoardItemButton(jsonObj);
				// skip entries whose fields could not be read
				if (button == null)
					continue;
				ImageButton btn = (ImageButton)button.findViewById(R.id.btn_leader_board_item);
				btn.setOnClickListener(this);
				btn.setTag(jsonObj);
				// Later items get a 6dp top margin. If entry 0 is skipped, the first button
				// actually added still gets that margin.
				if (i == 0)
				{
					panel.addView(button);
				}
				else
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, DisplayUtil.PixelFromDP(this, 6.0f), 0, 0);
					panel.addView(button, params);
				}
			}
		}
		else
		{
			AlertUtil.showAlertOK(this, "", jsonCommand.getErrorMsg());
		}
	}

	View createBoardItemButton(JSONObject jsonObj)
	{
		View v = null;
		try
		{
			String title = jsonObj.getString("name");
			String count = jsonObj.getString("totalCnt");
			String rank = jsonObj.getString("myRank");
			
			v = getLayoutInflater().inflate(R.layout.leader_board_list_item, null);
			
			TextViewUtil.setText(v, R.id.leader_board_item_title, title);
			// Shows the rank over the total, so myRank 12 and totalCnt 340 give "12 / 340". If any
			// of the three fields is missing, no view is returned.
			TextViewUtil.setText(v, R.id.leader_board_item_ranking, rank + " / " + count);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			v = null;
		}
		return v;
	}
	
	void startRankingListActivity(JSONObject jsonObj)
	{
		String jsonStr = jsonObj.toString();
		
		Intent intent = new Intent(this, TopRankListActivity.class);
		intent.putExtra("itemData", jsonStr);
		intent.putExtra("memberUid", memberUid);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK)
		{
			LeaderBoardListActivity.nativeQuitGame();
			RuneMasterPuzzle.finishApplication();
		}
			
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Back asks whether to exit the whole application, while the on-screen back button only
		// finishes this screen.
		exitDialog.show();
	}
}
