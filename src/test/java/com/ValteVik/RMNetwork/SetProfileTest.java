/*
 * Opens the profile-photo screen, hands it a photo as the camera or the album would, and checks
 * two things: whether its set button is enabled, and what the upload leaves in the profileImage
 * preference or in an alert. A camera result is imitated in two steps. A real JPEG is written to
 * the screen's capturedImageURI path first, and only then is the activity result delivered.
 */
package com.ValteVik.RMNetwork;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import app.util.FileUtil;
import app.util.PrefUtil;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppHost;

/** Setting the profile photo against the leaderboard stand-in. */
public class SetProfileTest extends AppTest {
	static void writeJpeg(String path) throws Exception {
		// The parent folder is made first because FileOutputStream does not create missing
		// directories. The 8 by 8 bitmap is compressed as a JPEG at quality 90.
		FileUtil.makeDirectory(FileUtil.extractFilePath(path));
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static boolean showsPhoto(SetProfileActivity screen) {
		// A photo counts as shown only when the image view holds a BitmapDrawable; no drawable, or
		// another kind, gives false.
		return ((ImageView) screen.findViewById(R.id.profile_image_view)).getDrawable() instanceof BitmapDrawable;
	}

	SetProfileActivity open() throws Exception {
		client.showSetProfileActivity();
		// launchStarted builds the activity that showSetProfileActivity started, waiting up to
		// about 10 seconds for it.
		SetProfileActivity screen = (SetProfileActivity) AppHost.launchStarted();
		// The set button starts disabled and is enabled only once a photo has been chosen.
		assertFalse(screen.setProfileButton.isEnabled());
		return screen;
	}

	/** The camera's result: a JPEG at the captured path. */
	static void takePhoto(SetProfileActivity screen) throws Exception {
		screen.findViewById(R.id.btn_leader_board_select_photo).performClick();
		// The first item of the chooser is taken as the camera. Its intent is then read from the
		// screen's started activities.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(screen).getNextStartedActivity();
		writeJpeg(screen.capturedImageURI.getPath());
		// The result carries no data intent; the photo is reached through the captured path.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(showsPhoto(screen));
		assertTrue(screen.setProfileButton.isEnabled());
	}

	@Test
	public void setUploadsTheNewPhoto() throws Exception {
		register("photo");
		String stored = AppHost.board.base() + "profile/stored.jpg";
		// A stored profile URL with a JPEG at its cache path makes the screen show the current
		// photo when it opens.
		PrefUtil.setStrValue(game, "profileImage", stored);
		writeJpeg(LeaderBoardClient.getFilenameFromUrl(game, stored));

		SetProfileActivity screen = open();
		assertTrue(showsPhoto(screen));
		takePhoto(screen);
		screen.setProfileButton.performClick();
		assertTrue(AppHost.idleUntil(screen::isFinishing));
		String url = pref("profileImage");
		// The upload replaces the preference with a new URL under profile/ on the board.
		assertTrue(url.startsWith(AppHost.board.base() + "profile/"));

		// The old URL is put back before asking for the profile, so getting the new URL proves the
		// board kept it.
		PrefUtil.setStrValue(game, "profileImage", stored);
		StaticLeaderBoardClient.requestMyProfile();
		assertTrue(printed("nativeOnMyProfileReceived(true, OK)"));
		assertEquals(url, pref("profileImage"));
	}

	@Test
	public void setWithNoMemberShowsTheServersError() throws Exception {
		// No member is registered here, so the upload is refused and the board's error is shown.
		SetProfileActivity screen = open();
		assertFalse(showsPhoto(screen));
		takePhoto(screen);
		screen.setProfileButton.performClick();
		// Waits for a dialog that is showing and already has text. It must hold the board's
		// message, and the screen must stay open.
		assertTrue(AppHost.idleUntil(() -> latestDialog() != null && latestDialog().isShowing() && message(latestDialog()).length() > 0));
		assertEquals("No such member.", message(latestDialog()));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void cameraPhotoOutlivesARecreatedScreenAndAPickWithoutAFileIsIgnored() throws Exception {
		// The activity is built directly, not through open, so that its controller can recreate
		// it.
		ActivityController<SetProfileActivity> controller = Robolectric.buildActivity(SetProfileActivity.class).setup();
		SetProfileActivity screen = controller.get();
		screen.findViewById(R.id.btn_leader_board_select_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		writeJpeg(screen.capturedImageURI.getPath());
		// the system recreates the screen while the camera runs
		screen = controller.recreate().get();
		// The result goes to the new instance, which must still know the captured path in order to
		// show the photo.
		screen.onActivityResult(screen.REQ_CAMERA_CAPTURE, Activity.RESULT_OK, null);
		assertTrue(showsPhoto(screen));
		assertTrue(screen.setProfileButton.isEnabled());

		SetProfileActivity picked = open();
		// A content URI with no file behind it leaves the button disabled.
		picked.onActivityResult(picked.REQ_ALBUM_SELECT, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.documents/image/1")));
		assertFalse(picked.setProfileButton.isEnabled());
	}
}
