/*
 * Runs the chat service end to end through AppHost. Each test gets a fresh device id, logs in, and
 * drives the service either through ServiceManager or through AppHost.Peer connections that speak
 * the line protocol directly. Messages the callback hears collect in received, and got polls that
 * list, so asserts wait for text rather than for a fixed time. The last three tests build
 * RandomTalkMain to check its tabs and badges, the password redirect and the alerts for refused or
 * reported users.
 */
package inlive.cocoa.randomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTabHost;

/** The main tabs and the chat connection, with the service's reply handling. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private AppHost host;
	private String udid;
	private RandomTalkConfig config;
	/**
	 * Filled by the callback. Results and arrivals of direct messages get a RESULT or DIRECT
	 * prefix, so asserts can tell them apart from plain messages.
	 */
	final List<String> received = new ArrayList<String>();
	
	private IRandomTalkServiceCallback callback = new IRandomTalkServiceCallback.Stub() {
		public void onReady() {
		}
		public void receiveMessage(int sender, String message) {
			received.add(message);
		}
		public void resultSendDirectMessage(String message) {
			received.add("RESULT " + message);
		}
		public void receiveDirectMessage(String message) {
			received.add("DIRECT " + message);
		}
	};
	
	@Before
	public void setUp() throws Exception {
		// The nanosecond suffix gives every test its own device id, and so a user of its own at
		// login.
		udid = "svc-" + System.nanoTime();
		host = new AppHost(udid);
		config = new RandomTalkConfig(host.app);
	}
	
	@After
	public void tearDown() {
		host.close();
	}
	
	boolean got(String text) {
		// Polls received through AppHost.waitFor until some message contains the text. Gives false
		// if none does within the wait.
		return AppHost.waitFor(() -> received.stream().anyMatch(m -> m.contains(text)));
	}
	
	ServiceManager connect() {
		ServiceManager manager = new ServiceManager(host.app, 1);
		manager.bindService(callback);
		// The always-true wait puts one pass of AppHost.waitFor between binding and start.
		AppHost.waitFor(() -> true);
		manager.start();
		// connect returns only after CONNECT_OK, so callers may send commands at once.
		assertTrue(got("CONNECT_OK"));
		return manager;
	}
	
	/** Makes the app's user and another user friends, the app's user answering by protocol. */
	static AppHost.Peer befriend(String udid) throws Exception {
		AppHost.Peer me = new AppHost.Peer(udid);
		AppHost.Peer other = new AppHost.Peer("friend-" + System.nanoTime());
		// The app's user's own peer sees the request and allows it. The other side then waits for
		// friendallow, so the friendship exists before the peer closes.
		other.send("friendrequest|mkey=FRIENDREQUEST|tid=" + me.id);
		assertNotNull(me.await("friendrequest"));
		me.send("friendresponse|mkey=FRIENDRESPONSE|tid=" + other.id + "|allow=1");
		assertNotNull(other.await("friendallow"));
		me.close();
		// the server notices the closed connection on its own thread; until then a notice to me is lost
		String status;
		// Repeats the friend list until the app's user is no longer listed as ONLINE. A null from
		// await also ends the loop.
		do {
			other.send("friendlist|mkey=FRIENDLIST");
			status = other.await("tid=" + me.id);
		} while (status != null && status.contains("ustatus=ONLINE"));
		return other;
	}
	
	/**
	 * Counts the friend's rows whose column 7 equals where, opening and closing its own adapter on
	 * each call.
	 */
	static int count(android.content.Context app, String where, String tid) {
		MessageDBAdapter db = new MessageDBAdapter(app).open();
		Cursor c = db.select(tid);
		int n = 0;
		while (c.moveToNext()) if (c.getString(7).equals(where)) n++;
		c.close();
		db.close();
		return n;
	}
	
	@Test
	public void connectionLoadsFriendsDelayedMessagesAndNoticeDate() throws Exception {
		String id = host.login(udid);
		AppHost.Peer other = befriend(udid);
		// The note goes out Base64 encoded while the app's user is offline, so it waits to be
		// fetched when the service connects.
		String note = new String(Base64.encodeBase64("while you were away".getBytes()));
		other.send("directtalknotify|mkey=DM_" + id + "_1|tid=" + id + "|type=note|note=" + note);
		assertNotNull(other.await("OK DM_" + id + "_1"));
		
		// A second screen's start right after the first finds the connection loop running.
		host.binder().i_start();
		connect();
		assertEquals(1, received.stream().filter(m -> m.equals("CONNECT_START")).count());
		assertTrue(got("GETDELAYMESSAGE_OK"));
		assertTrue(got("OK FRIENDLIST"));
		FriendDBAdapter friends = new FriendDBAdapter(host.app).open();
		Cursor c = friends.select(other.id);
		assertTrue(c.moveToFirst());
		assertEquals("ONLINE", c.getString(FriendDBAdapter.F_ONLINE));
		c.close();
		friends.close();
		
		// The fetched note is stored as one unread row, and the fetch makes the server send the
		// sender a readmessage notice.
		assertEquals(1, count(host.app, "NOREAD", other.id));
		assertNotNull(other.await("note=readmessage"));
		assertTrue(got("NOTICE_NEW"));
		assertTrue(config.getNoticeNew());
		// Fourteen characters is the length of a yyyyMMddHHmmss date.
		assertTrue(config.getNoticeTime().length() == 14);
		
		// A login registers for location updates once, in place of the last login's listener.
		ShadowLocationManager location = shadowOf((LocationManager)host.app.getSystemService(Context.LOCATION_SERVICE));
		// The count after login is kept, so a second registGPSManager call can be shown to replace
		// a listener rather than add one.
		int listeners = location.getLocationUpdateListeners().size();
		assertTrue(listeners > 0);
		host.service.get().registGPSManager();
		assertEquals(listeners, location.getLocationUpdateListeners().size());
	}
	
	@Test
	public void directMessageErrorsKeepTheirReasonAndRemovedFriendGoes() throws Exception {
		String id = host.login(udid);
		AppHost.Peer other = befriend(udid);
		ServiceManager manager = connect();
		MessageDBAdapter db = new MessageDBAdapter(host.app);
		
		// A user who is no friend: the server refuses and the row keeps the reason.
		AppHost.Peer stranger = new AppHost.Peer("stranger-" + System.nanoTime());
		// The row is written first with the same mkey that send_message sends, so the refusal for
		// that mkey can be matched to the row.
		db.open().insert_send("DM_" + stranger.id + "_2", "", id, stranger.id, "note", "hello", "", "", "", "");
		db.close();
		manager.send_message(stranger.id, "DM_" + stranger.id + "_2", "hello");
		assertTrue(AppHost.waitFor(() -> count(host.app, "ERROR", stranger.id) == 1));
		Cursor c = db.open().select(stranger.id);
		c.moveToFirst();
		// The reason is expected to be the app's own text for a not-friend refusal.
		assertEquals(host.app.getString(R.string.directtalk_error_notfriend), c.getString(MessageDBAdapter.F_REASON));
		c.close();
		db.close();
		
		// A friend whom the server no longer lists is marked UNREG.
		other.send("friendremove|mkey=FRIENDREMOVE|tid=" + id);
		// Polls until select on the removed friend's tid finds no row.
		assertTrue(AppHost.waitFor(() -> {
			FriendDBAdapter friends = new FriendDBAdapter(host.app).open();
			Cursor f = friends.select(other.id);
			boolean gone = !f.moveToFirst();
			f.close();
			friends.close();
			return gone;
		}));
	}
	
	@Test
	public void typingNoticeIsThrottledAndProfileCommandCarriesGivenFields() throws Exception {
		String id = host.login(udid);
		ServiceManager manager = connect();
		AppHost.Peer partner = new AppHost.Peer("typing-" + System.nanoTime());
		// The partner joins first and is queued; its info notice carries its own id.
		partner.send("randomtalkjoin|mkey=RTALKJOIN|gender=FEMALE");
		assertNotNull(partner.await("id=" + partner.id));
		manager.join("MALE", false);
		// A join notice naming the app's user shows that the two were paired.
		assertNotNull(partner.await("note=randomtalkjoin|id=" + id));
		
		// The sequence is two key inputs, a chat line, then one more key input. The three awaits
		// expect written, the rnote and written, so the second key input is expected to send
		// nothing.
		manager.send_keyinput();
		manager.send_keyinput();
		manager.send_random_chat("x");
		manager.send_keyinput();
		assertTrue(partner.await("noti|").contains("note=written"));
		assertTrue(partner.await("noti|").contains("type=rnote"));
		assertTrue(partner.await("noti|").contains("note=written"));
		
		// Only a nick and a year are given. The lookup then expects the nick Base64 encoded and an
		// agent field.
		manager.update_profile("Mina", "1990", "", "");
		assertTrue(got("OK UPDATEPROFILE"));
		partner.send("getprofile|mkey=GETPROFILE1|tid=" + id);
		assertNotNull(partner.await("nick=" + RandomChatTest.b64("Mina") + "|agent="));
		// The server answers ERR only when none of nick, age, introduction or idphoto_utime is
		// present. So empty fields are expected to be left out of the command.
		manager.update_profile("", "", "", "");
		assertTrue(got("ERR UPDATEPROFILE"));
	}
	
	@Test
	public void mainTabsShowBadgesAndDropStrangersMessages() throws Exception {
		host.login(udid);
		FriendDBAdapter friends = new FriendDBAdapter(host.app).open();
		// Friend 77 is in the friend table and 88 is not, so only 77's unread row should count on
		// the friend tab.
		friends.insert("77", "", "MALE", "Kim", "", "", "OFFLINE", "kr");
		friends.close();
		MessageDBAdapter db = new MessageDBAdapter(host.app).open();
		db.insert_receive("", "77", "1", "note", "from a friend", "", "", "", "");
		db.insert_receive("", "88", "1", "note", "from a stranger", "", "", "", "");
		db.close();
		config.saveNoticeNew(true);
		
		// Made again from its saved state, as after a rotation.
		RandomTalkMain main = Robolectric.buildActivity(RandomTalkMain.class).setup().recreate().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		assertEquals(Chat.class.getName(), shadowOf(tabs.getSpecByTag("tab1")).getContentAsIntent().getComponent().getClassName());
		assertEquals(MyFriend.class.getName(), shadowOf(tabs.getSpecByTag("tab2")).getContentAsIntent().getComponent().getClassName());
		assertEquals(Setting.class.getName(), shadowOf(tabs.getSpecByTag("tab3")).getContentAsIntent().getComponent().getClassName());
		TextView count = shadowOf(tabs.getSpecByTag("tab2")).getIndicatorAsView().findViewById(R.id.msgcnt);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("1", count.getText().toString());
		TextView notice = shadowOf(tabs.getSpecByTag("tab3")).getIndicatorAsView().findViewById(R.id.msgcnt);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals("N", notice.getText().toString());
	}
	
	@Test
	public void mainAsksPasswordAndAlertsOnLoginFailures() throws Exception {
		// This id is not registered on the server, so the login after the password screen fails.
		config.saveUserid("999999999");
		config.saveUsePassword(true);
		config.savePassword("1234");
		config.saveNeedPassword(true);
		RandomTalkMain main = Robolectric.buildActivity(RandomTalkMain.class).setup().get();
		assertEquals(PasswordCheck.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		
		// An id the server does not know.
		assertTrue(AppHost.waitFor(() -> RegistrationTest.alert() != null
				&& RegistrationTest.alert().startsWith(main.getString(R.string.loginfailed))));
	}
	
	@Test
	public void reportedUserIsToldAndMainCloses() throws Exception {
		String id = host.login(udid);
		// Three distinct reporters is the count at which the server answers auth with limit=1.
		for (int i = 0; i < 3; i++) {
			AppHost.Peer reporter = new AppHost.Peer("reporter-" + i + "-" + System.nanoTime());
			reporter.send("reportillegal|mkey=POLICE|suspect=" + id);
			assertNotNull(reporter.await("OK POLICE"));
		}
		RandomTalkMain main = Robolectric.buildActivity(RandomTalkMain.class).setup().get();
		assertTrue(AppHost.waitFor(() -> main.getString(R.string.youbaduser).equals(RegistrationTest.alert())));
		// Pressing the positive button on this alert is expected to finish the main screen.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> main.isFinishing()));
	}
}
