/*
 * Drives the settings, password-check and profile screens for a logged-in user and reads the
 * results back through RandomTalkConfig. After dialog and spinner changes the main looper is
 * idled, so posted work runs before the asserts. The last test picks a picture and then fetches
 * its thumbnail from the upload server over HTTP.
 */
package inlive.cocoa.randomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, the password lock and the user's profile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppHost host;
	private String udid;
	private String id;
	private RandomTalkConfig config;
	
	@Before
	public void setUp() throws Exception {
		udid = "settings-" + System.nanoTime();
		host = new AppHost(udid);
		id = host.login(udid);
		config = new RandomTalkConfig(host.app);
	}
	
	@After
	public void tearDown() {
		host.close();
	}
	
	/**
	 * Types into the latest dialog's password field and presses its positive button. The idle then
	 * lets the click's posted work finish.
	 */
	static void enter(String text) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dlg.findViewById(R.id.mypassword)).setText(text);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void settingsSaveEachBoxPasswordAndGreeting() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// Each box is clicked once and its setting compared with the value read before, so the
		// test holds whatever the defaults are.
		int[] boxes = {R.id.use_push, R.id.use_translate, R.id.use_enter, R.id.use_autoclean, R.id.use_autokeypadhidden, R.id.use_autofirstmsg};
		boolean[] before = {config.getUsePush(), config.getUseTranslate(), config.getUseEnter(), config.getUseAutoClean(), config.getUseAutoKeyHide(), config.getUseAutoHello()};
		for (int box : boxes) setting.findViewById(box).performClick();
		boolean[] after = {config.getUsePush(), config.getUseTranslate(), config.getUseEnter(), config.getUseAutoClean(), config.getUseAutoKeyHide(), config.getUseAutoHello()};
		for (int i = 0; i < boxes.length; i++) assertEquals(!before[i], after[i]);
		
		setting.findViewById(R.id.use_password).performClick();
		// A three-digit password is expected to be refused, leaving the lock off, while a
		// four-digit one switches it on.
		enter("123");
		assertFalse(config.isUsePassword());
		enter("1234");
		assertTrue(config.isUsePassword());
		assertEquals("1234", config.getPassword());
		
		((EditText)setting.findViewById(R.id.firstmsg)).setText("Hello from me");
		setting.findViewById(R.id.save_hello_msg).performClick();
		assertEquals("Hello from me", config.getHelloMessage());
		
		// The flag is set first so the click can be seen clearing it.
		config.saveNoticeNew(true);
		setting.findViewById(R.id.notice).performClick();
		assertFalse(config.getNoticeNew());
		Intent notice = shadowOf(setting).getNextStartedActivity();
		// The URL is the resource prefix followed by the language, en in the test's locale, and
		// the device.
		assertEquals(setting.getString(R.string.url_notice) + "en&device=android", notice.getData().toString());
		
		setting.findViewById(R.id.profile).performClick();
		assertEquals(MyProfile.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void passwordCheckUnlocksOnlyOnMatch() {
		config.saveUsePassword(true);
		config.savePassword("4321");
		config.saveNeedPassword(true);
		PasswordCheck check = Robolectric.buildActivity(PasswordCheck.class).setup().get();
		EditText input = check.findViewById(R.id.mypassword);
		input.setText("1234");
		check.findViewById(R.id.ok).performClick();
		// A wrong password keeps the screen open and the lock still needed.
		assertFalse(check.isFinishing());
		assertTrue(config.getNeedPassword());
		
		input.setText("4321");
		check.findViewById(R.id.ok).performClick();
		assertTrue(check.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		assertFalse(config.getNeedPassword());
	}
	
	
	@Test
	public void profileNeedsYearThenGenderAndIsSaved() {
		config.setNeedProfile(false);
		MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
		// Save is pressed only once the host reports a login.
		assertTrue(AppHost.waitFor(() -> host.isLogin()));
		profile.findViewById(R.id.save).performClick();
		assertEquals(profile.getString(R.string.profile_year_select), RegistrationTest.alert());
		
		Spinner year = profile.findViewById(R.id.profile_year);
		// The item at position 21 is what the saved year is compared with at the end, so no year
		// value is fixed in the test.
		year.setSelection(21);
		shadowOf(Looper.getMainLooper()).idle();
		profile.findViewById(R.id.save).performClick();
		assertEquals(profile.getString(R.string.profile_gender_select), RegistrationTest.alert());
		
		((Spinner)profile.findViewById(R.id.profile_gender)).setSelection(2);
		((EditText)profile.findViewById(R.id.profile_nick)).setText("Mina");
		shadowOf(Looper.getMainLooper()).idle();
		profile.findViewById(R.id.save).performClick();
		assertTrue(AppHost.waitFor(() -> profile.getString(R.string.profile_ok).equals(RegistrationTest.alert())));
		assertEquals("Mina", config.getProfileNick());
		assertEquals("FEMALE", config.getProfileGender());
		assertEquals(year.getItemAtPosition(21).toString(), config.getProfileYear());
	}
	
	@Test
	public void profilePictureIsUploadedAsThumbnail() throws Exception {
		config.saveProfileYear("1990");
		config.saveProfileGender("MALE");
		new File(Environment.getExternalStorageDirectory(), "randomtalk").mkdirs();
		MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
		assertTrue(AppHost.waitFor(() -> host.isLogin()));
		
		AppHost.pickPicture(profile, 11);
		// The photo is shown decoded at a reduced size, not at its full 600 pixels.
		Bitmap shown = ((BitmapDrawable)((ImageView)profile.findViewById(R.id.profile_pic)).getDrawable()).getBitmap();
		assertTrue(shown.getWidth() < 600);
		
		profile.findViewById(R.id.save).performClick();
		assertTrue(AppHost.waitFor(() -> profile.isFinishing()));
		// The server stores the thumbnail under the uploaded file name with -128X128 before the
		// extension, so the user id names both.
		assertTrue(config.getProfilePic().endsWith(id + ".JPG"));
		HttpURLConnection thumbnail = (HttpURLConnection)new URL("http://pf.profiles.example/" + id + "-128X128.JPG").openConnection();
		assertEquals(200, thumbnail.getResponseCode());
	}
}
