/*
 * Covers launch through Start, registration in RandomTalkMain, the terms in RegisterAgree, the
 * phone number in RegisterGetAuthTarget and the SMS code in RegisterSetAuthNumber. Results are
 * read from RandomTalkConfig values, the next started activity, and the latest alert's message via
 * alert(). Two tests hold the lock on AppHost.servers() during steps that check a screen before
 * any reply.
 */
package inlive.cocoa.randomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Launch, first-run registration, terms, phone number and SMS code. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private AppHost host;
	private String udid;
	
	@Before
	public void setUp() throws Exception {
		// setUp does not log in, so each test begins from an unregistered device.
		udid = "reg-" + System.nanoTime();
		host = new AppHost(udid);
	}
	
	@After
	public void tearDown() {
		host.close();
	}
	
	/**
	 * The message of the latest alert, or null if none has been shown.
	 */
	static String alert() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		return dlg == null ? null : shadowOf(dlg).getMessage().toString();
	}
	
	@Test
	public void launchAsksCountryThenOpensMain() {
		// Back during the splash: no country request starts, so its wait dialog never shows.
		Robolectric.buildActivity(Start.class).setup().pause().stop().destroy();
		// idleFor advances the main looper's clock by 1.5 s, running anything scheduled within
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// No dialog of any kind was shown.
		assertNull(ShadowDialog.getLatestDialog());
		
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(AppHost.waitFor(() -> start.isFinishing()));
		// After the country answer the saved registration step is "4", and RandomTalkMain is
		// started.
		assertEquals("4", new RandomTalkConfig(start).getRegistStep());
		assertNotNull(host.next(start, RandomTalkMain.class));
	}
	
	@Test
	public void launchClosesWhenCountryServerIsSilent() throws Exception {
		// Idles first, so work already queued runs before the lock is taken.
		shadowOf(Looper.getMainLooper()).idle();
		Start start = Robolectric.buildActivity(Start.class).setup().get();
		synchronized (AppHost.servers()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			// 11 s pass with the lock held; Start must then finish without starting another
			// screen.
			Thread.sleep(11000);
		}
		assertTrue(AppHost.waitFor(() -> start.isFinishing()));
		assertNull(shadowOf(start).getNextStartedActivity());
	}
	
	@Test
	public void firstRunRegistersAndKnownDeviceKeepsItsId() {
		RandomTalkConfig config = new RandomTalkConfig(host.app);
		// The first setup registers the device, and the saved id is all digits.
		Robolectric.buildActivity(RandomTalkMain.class).setup();
		String id = config.getUserid();
		assertTrue(id.matches("\\d+"));
		
		// The same device again: the server answers REGSTERED_<id> and that id is saved.
		config.saveUserid("");
		Robolectric.buildActivity(RandomTalkMain.class).setup();
		assertEquals(id, config.getUserid());
	}
	
	@Test
	public void termsNeedBothBoxes() {
		// Left while the terms are still on their way: the wait dialog goes with the screen.
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the wait dialog shown by setup, destroys the screen, and the dialog must no longer
		// show.
		synchronized (AppHost.servers()) {
			ActivityController<RegisterAgree> left = Robolectric.buildActivity(RegisterAgree.class).setup();
			Dialog wait = ShadowDialog.getLatestDialog();
			left.pause().stop().destroy();
			assertFalse(wait.isShowing());
		}
		
		RegisterAgree agree = Robolectric.buildActivity(RegisterAgree.class).setup().get();
		TextView text2 = agree.findViewById(R.id.contents2);
		// The terms load asynchronously, so the test polls for the second text.
		assertTrue(AppHost.waitFor(() -> text2.getText().toString().startsWith("Terms 2")));
		
		((CheckBox)agree.findViewById(R.id.acceptagree1)).setChecked(true);
		// With one box checked, Next only alerts need_accept_agree and starts nothing.
		agree.findViewById(R.id.next).performClick();
		assertEquals(agree.getString(R.string.need_accept_agree), alert());
		assertNull(shadowOf(agree).getNextStartedActivity());
		
		((CheckBox)agree.findViewById(R.id.acceptagree2)).setChecked(true);
		agree.findViewById(R.id.next).performClick();
		assertNotNull(host.next(agree, RegisterGetAuthTarget.class));
	}
	
	@Test
	public void phoneNumberPreselectsLocaleCountryAndNeedsSixDigits() {
		RegisterGetAuthTarget target = Robolectric.buildActivity(RegisterGetAuthTarget.class).setup().get();
		// The country code field starts at "+1" under the test's locale.
		assertEquals("+1", ((TextView)target.findViewById(R.id.countrycode)).getText().toString());
		
		EditText mobile = target.findViewById(R.id.mobile_number);
		// Five digits are refused with need_mobile_number; ten are accepted.
		mobile.setText("01234");
		target.findViewById(R.id.next).performClick();
		assertEquals(target.getString(R.string.need_mobile_number), alert());
		
		mobile.setText("0101234567");
		target.findViewById(R.id.next).performClick();
		RandomTalkConfig config = new RandomTalkConfig(target);
		assertEquals("0101234567", config.getPhoneNumber());
		// The full number is "1" from "+1" joined to the number without its leading 0: "1" +
		// "101234567" = "1101234567".
		assertEquals("1101234567", config.getPhoneFullNumber());
		assertEquals("US", config.getCountryCode());
		assertNotNull(host.next(target, RegisterSetAuthNumber.class));
	}
	
	@Test
	public void smsCodeIsAskedOnceAndChecked() {
		RandomTalkConfig config = new RandomTalkConfig(host.app);
		config.savePhoneNumber("0101234567");
		config.saveCountryCode("US");
		RegisterSetAuthNumber screen = Robolectric.buildActivity(RegisterSetAuthNumber.class).setup().get();
		// Creating the screen saves step "3" and requests a code for this udid.
		assertEquals("3", config.getRegistStep());
		assertTrue(AppHost.waitFor(() -> AppHost.servers().smsCodeFor(udid) != null));
		String code = AppHost.servers().smsCodeFor(udid);
		
		// Made again, the screen asks no second code.
		Robolectric.buildActivity(RegisterSetAuthNumber.class).setup();
		// A second instance must leave the code unchanged, so no new request was made.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(code, AppHost.servers().smsCodeFor(udid));
		
		screen.findViewById(R.id.next).performClick();
		// Next with an empty field alerts need_authnumber.
		assertEquals(screen.getString(R.string.need_authnumber), alert());
		
		EditText input = screen.findViewById(R.id.auth_number);
		// Picks a wrong code that always differs from the real one: "1111" if the code is "0000",
		// otherwise "0000".
		input.setText(code.equals("0000") ? "1111" : "0000");
		screen.findViewById(R.id.next).performClick();
		assertTrue(AppHost.waitFor(() -> screen.getString(R.string.sms_error_notmatch).equals(alert())));
		
		input.setText(code);
		screen.findViewById(R.id.next).performClick();
		// The right code finishes the screen, saves auth and step "4", and opens RandomTalkMain.
		assertTrue(AppHost.waitFor(() -> screen.isFinishing()));
		assertTrue(config.getAuth());
		assertEquals("4", config.getRegistStep());
		assertNotNull(host.next(screen, RandomTalkMain.class));
	}
	
	@Test
	public void smsCodeResendAndCancel() {
		// A phone number with no saved country code makes the first request fail with
		// sms_error_country.
		new RandomTalkConfig(host.app).savePhoneNumber("0101234567");
		RegisterSetAuthNumber screen = Robolectric.buildActivity(RegisterSetAuthNumber.class).setup().get();
		// No country was chosen: the server refuses and the screen says why.
		assertTrue(AppHost.waitFor(() -> screen.getString(R.string.sms_error_country).equals(alert())));
		
		new RandomTalkConfig(host.app).saveCountryCode("KR");
		// With KR saved, Resend gets a code issued for this udid.
		screen.findViewById(R.id.resend).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.servers().smsCodeFor(udid) != null));
		
		// Cancel finishes the screen and returns to RegisterGetAuthTarget.
		screen.findViewById(R.id.cancel).performClick();
		assertTrue(screen.isFinishing());
		assertNotNull(host.next(screen, RegisterGetAuthTarget.class));
	}
}
