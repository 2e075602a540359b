/*
 * Lets the user pick a new profile photo with the camera or from the gallery, previews it, and
 * uploads it to the leaderboard server. onCreate shows the image cached for the stored profile
 * URL. The select button opens a dialog that starts a camera or gallery activity. onActivityResult
 * decodes the returned file into newProfileImage and enables the set button. sendRequest posts the
 * image through a JSONCommand, whose completion stores the returned URL and closes the screen;
 * each send and onDestroy cancel the previous command, so at most one is held.
 */
package com.ValteVik.RMNetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.ImageUtil;
import app.util.PrefUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;

public class SetProfileActivity extends Activity implements View.OnClickListener, Command.OnCommandCompletedListener {

	ImageView profileImageView;
	/**
	 * Stays null until a picture is picked; the set button is enabled only while it is non-null,
	 * which keeps sendRequest from compressing a null bitmap.
	 */
	Bitmap newProfileImage;
	Button setProfileButton;

	/**
	 * Request codes that let onActivityResult tell the camera result from the gallery result.
	 */
	final int REQ_CAMERA_CAPTURE = 1011;
	final int REQ_ALBUM_SELECT = 1012;
	/**
	 * File URI the camera is told to write into; onActivityResult reads the photo back from its
	 * path.
	 */
	Uri capturedImageURI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leader_board_set_profile);
		// the camera's file survives the system recreating this screen while the camera runs
		if (savedInstanceState != null)
			capturedImageURI = savedInstanceState.getParcelable("capturedImageURI");

		profileImageView = (ImageView)findViewById(R.id.profile_image_view);
		// FIT_XY stretches the bitmap to fill the view in both directions, ignoring its aspect
		// ratio.
		profileImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		// get my profile image URL from preference
		String profileImageUrl = PrefUtil.getStrValue(this, "profileImage", null);
		// With no stored URL, or no decodable cached file, the view keeps whatever image the
		// layout gives it.
		if (profileImageUrl != null) {
			String filename = LeaderBoardClient.getFilenameFromUrl(this, profileImageUrl);
			Bitmap bitmap = ImageUtil.createImageFromFile(filename);
			if (bitmap != null) {
				profileImageView.setImageBitmap(bitmap);
			}
		}

		checkSetProfileButtonEnable();
		
		// setup button listener
		this.findViewById(R.id.btn_leader_board_select_photo).setOnClickListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("capturedImageURI", capturedImageURI);
	}

	/**
	 * Called from onCreate and again after each new pick, so the button's enabled state follows
	 * newProfileImage; the listener is set again on each call.
	 */
	void checkSetProfileButtonEnable() {
		setProfileButton = (Button)findViewById(R.id.btn_leader_board_set);
		setProfileButton.setEnabled(newProfileImage != null);
		setProfileButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_leader_board_set:
			sendRequest();
			break;

		case R.id.btn_leader_board_select_photo:
			showImageSelectDialog();
			break;
		}
	}

	/**
	 * A single-choice list where item 0 starts the camera and any other item opens the gallery;
	 * the dialog is dismissed before either activity launches.
	 */
	void showImageSelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("이미지 선택");

		String[] TYPES = { "사진찍기", "사진첩에서 선택" };
		builder.setSingleChoiceItems(TYPES, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (which == 0) {
					// 사진 찍기를 선택한 경우

					Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

					// Using a temporary filename for the captured image
					String newImageFilename = LeaderBoardClient.getDownloadCachePath(SetProfileActivity.this) + "/images/temp_my_profile.jpg";
					// Passing EXTRA_OUTPUT makes the camera write the full image to this file; the
					// same name is used every time, so each capture overwrites the last one.
					capturedImageURI = Uri.fromFile(new File(newImageFilename));
					intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, capturedImageURI);
					startActivityForResult(intent, REQ_CAMERA_CAPTURE);
				} 
				else {
					// 앨범에서 선택한 경우
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// If no app handles GET_CONTENT, the exception is only logged and the screen
					// stays as it was.
					try {
						startActivityForResult(intent, REQ_ALBUM_SELECT);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}

			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result leaves the preview and the button unchanged.
		if (resultCode == RESULT_OK) {

			String srcImagePath = null;
			switch(requestCode) {
			case REQ_CAMERA_CAPTURE:
				// capturedImageURI is set in the camera branch of the dialog, or restored in onCreate.
				srcImagePath = capturedImageURI.getPath();
				break;

			case REQ_ALBUM_SELECT:
				Uri uri = data.getData();
				String[] proj = { android.provider.MediaStore.Images.Media.DATA };
				// Resolves the content URI returned by the gallery to a file path through the
				// MediaStore DATA column; a provider without that column or row gives no path.
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				// Comes out as -1 when there is no cursor or no DATA column, so getString is
				// skipped and srcImagePath stays null.
				int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(android.provider.MediaStore.Images.Media.DATA);
				if (columnIndex >= 0 && cursor.moveToFirst())
					srcImagePath = cursor.getString(columnIndex);
				break;
			}

			if (srcImagePath != null) {
				newProfileImage = ImageUtil.createImageFromFile(srcImagePath);
				profileImageView.setImageBitmap(newProfileImage);

				// If decoding returned null, this disables the button again, so a failed decode
				// cannot be uploaded.
				checkSetProfileButtonEnable();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Cancels any pending upload and drops the reference before the activity goes away.
		cancelCommand();
		super.onDestroy();
	}

	/**
	 * The one request in flight, or null when none is held; onCommandCompleted reads its body and
	 * error message.
	 */
	JSONCommand jsonCommand;

	/**
	 * On success the new photo's URL replaces the stored one and the screen closes; an error
	 * shows its message and the screen stays.
	 */
	@Override
	public void onCommandCompleted(Command command) {
		// An error code of 0 counts as success; any other value shows the command's message and
		// keeps the screen open.
		if (command.getErrorCode() == 0) {
			try {
				// If the body has no "profileImage" string, the exception is only logged, the old
				// stored URL remains, and the screen still finishes.
				PrefUtil.setStrValue(this, "profileImage", jsonCommand.getBody().getString("profileImage"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finish();
		}
		else {
			AlertUtil.showAlertOK(this, "", jsonCommand.getErrorMsg());
		}
	}

	/**
	 * Does nothing when no command is held, so callers can call it unconditionally.
	 */
	void cancelCommand() {
		if (jsonCommand != null) {
			jsonCommand.cancel();
			jsonCommand = null;
		}
	}

	/**
	 * Uploads the new image as JPEG in Base64 under "profileImage".
	 */
	void sendRequest() {
		// Repeated taps on the set button therefore leave only the newest upload pending.
		cancelCommand();
		String memberUid = PrefUtil.getStrValue(this, "memberUid", null);
		jsonCommand = new JSONCommand(this, Config.LEADER_BOARD_URL_BASE + "api/SetProfile", memberUid);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		newProfileImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		// NO_WRAP keeps line breaks out of the encoded text, so it goes as one continuous string.
		jsonCommand.addPostBodyVariable("profileImage", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
		// The listener is registered before execute so that completion reaches onCommandCompleted.
		jsonCommand.setOnCommandResult(this);
		jsonCommand.execute();
	}
}
