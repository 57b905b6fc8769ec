/*
 * Drives the chat tab and ChatRoom inside an AppHost. In the pairing tests a Peer joins the random
 * queue before the room opens. Checks then look at lines that peer receives and at rows in
 * room.m_alList. Text notes travel Base64-encoded and are built with b64. Some tests call
 * resProc_FRIENDREQUEST or notiProc directly with hand-made lines. This tests how replies are
 * parsed, with no server round trip.
 */
package inlive.cocoa.randomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The random chat tab, the random chat room and translation. */
@RunWith(RobolectricTestRunner.class)
public class RandomChatTest {
	private AppHost host;
	private String udid;
	private String id;
	private RandomTalkConfig config;
	
	@Before
	public void setUp() throws Exception {
		// A fresh udid each run, so login registers a new user.
		udid = "chat-" + System.nanoTime();
		host = new AppHost(udid);
		id = host.login(udid);
		config = new RandomTalkConfig(host.app);
	}
	
	@After
	public void tearDown() {
		host.close();
	}
	
	/**
	 * Encodes the default-charset bytes of s. FriendsTest also uses this to match note= fields.
	 */
	static String b64(String s) {
		return new String(Base64.encodeBase64(s.getBytes()));
	}
	
	/**
	 * Every room here asks for a MALE partner, and no test goes on until the service reports
	 * login, so sends can go out.
	 */
	ChatRoom openRoom() {
		ChatRoom room = Robolectric.buildActivity(ChatRoom.class, new Intent().putExtra("GENDER", "MALE")).setup().get();
		assertTrue(AppHost.waitFor(() -> host.isLogin()));
		return room;
	}
	
	/**
	 * Polls until some row's contents equal the text exactly.
	 */
	boolean shows(ChatRoom room, String text) {
		return AppHost.waitFor(() -> room.m_alList.stream().anyMatch(b -> b.m_contents.equals(text)));
	}
	
	@Test
	public void chatTabShowsUserCountSavesModeAndOpensRoom() {
		Chat chat = Robolectric.buildActivity(Chat.class).setup().get();
		TextView count = chat.findViewById(R.id.usercount);
		// The count text must read "Users online: ", then digits, then a trailing space.
		assertTrue(AppHost.waitFor(() -> count.getText().toString().matches("Users online: \\d+ ")));
		
		// The world button saves world chat as on and shows the world notice; the local button
		// saves it as off.
		chat.findViewById(R.id.button_world).performClick();
		assertTrue(config.getUseWorldChat());
		assertEquals(chat.getString(R.string.notice_world_chat_main), ((TextView)chat.findViewById(R.id.notice_chatmode)).getText().toString());
		chat.findViewById(R.id.button_local).performClick();
		assertFalse(config.getUseWorldChat());
		
		// The female button starts ChatRoom with GENDER set to FEMALE.
		chat.findViewById(R.id.button_female).performClick();
		Intent room = shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatRoom.class.getName(), room.getComponent().getClassName());
		assertEquals("FEMALE", room.getStringExtra("GENDER"));
	}
	
	@Test
	public void roomPairsTwoUsersAndCarriesTextBothWays() throws Exception {
		// Turns translation off before the room opens.
		config.saveUseTranslate(false);
		AppHost.Peer partner = new AppHost.Peer("partner-" + System.nanoTime());
		// The peer joins first and waits for a reply holding its own id before the app's room is
		// opened.
		partner.send("randomtalkjoin|mkey=RTALKJOIN|gender=FEMALE");
		assertNotNull(partner.await("id=" + partner.id));
		
		ChatRoom room = openRoom();
		// The peer learns that the app user joined, and the send button enables once the pair is
		// formed.
		assertNotNull(partner.await("note=randomtalkjoin|id=" + id));
		assertTrue(AppHost.waitFor(() -> room.findViewById(R.id.send).isEnabled()));
		// The greeting goes out by itself.
		assertNotNull(partner.await("note=" + b64(config.getHelloMessage())));
		
		((EditText)room.findViewById(R.id.input)).setText("nice to meet you");
		room.findViewById(R.id.send).performClick();
		// Outgoing text reaches the peer as an rnote carrying the app user's id as sid.
		assertNotNull(partner.await("type=rnote|sid=" + id + "|note=" + b64("nice to meet you")));
		assertTrue(shows(room, "nice to meet you"));
		
		partner.send("randomtalknotify|type=rnote|note=" + b64("you too"));
		assertTrue(shows(room, "you too"));
		
		// After the peer detaches, the room shows user_part and disables sending.
		partner.send("randomtalkdetach|mkey=RTALKPART");
		assertTrue(shows(room, room.getString(R.string.user_part)));
		assertFalse(room.findViewById(R.id.send).isEnabled());
	}
	
	@Test
	public void friendRequestFromPartnerIsAccepted() throws Exception {
		AppHost.Peer partner = new AppHost.Peer("partner-" + System.nanoTime());
		partner.send("randomtalkjoin|mkey=RTALKJOIN|gender=FEMALE");
		ChatRoom room = openRoom();
		assertNotNull(partner.await("note=randomtalkjoin|id=" + id));
		
		// A friend request from the peer raises an alert; OK sends friendallow back.
		partner.send("friendrequest|mkey=FRIENDREQUEST|tid=" + id);
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		android.app.AlertDialog accept = ShadowAlertDialog.getLatestAlertDialog();
		accept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(partner.await("note=friendallow|sid=" + id));
		// The server asks both new friends for a name; the prompt opens by itself.
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != accept));
		android.app.AlertDialog alias = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)alias.findViewById(R.id.name)).setText("Mina");
		alias.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shows(room, room.getString(R.string.friendcomplete)));
		FriendDBAdapter friends = new FriendDBAdapter(host.app).open();
		android.database.Cursor c = friends.select(partner.id);
		assertTrue(c.moveToFirst());
		// The alias typed in the prompt is stored for the peer's id.
		assertEquals("Mina", c.getString(FriendDBAdapter.F_ALIAS));
		c.close();
		friends.close();
		
		// Asking again: the server says they are friends already.
		room.findViewById(R.id.addfriend).performClick();
		assertTrue(shows(room, room.getString(R.string.friendalreay)));
	}
	
	@Test
	public void friendRequestRepliesNameTheirReason() {
		ChatRoom room = openRoom();
		// Each call appends one row, so the last four rows follow the call order. OK maps to
		// friendrequest, TIDNOTONLINE to friend_error_tidnotonline, REJECT to friend_error_reject,
		// and any other code to friend_error_friend.
		room.resProc_FRIENDREQUEST("OK FRIENDREQUEST\r\nscode=1");
		room.resProc_FRIENDREQUEST("ERR FRIENDREQUEST\r\nTIDNOTONLINE");
		room.resProc_FRIENDREQUEST("ERR FRIENDREQUEST\r\nREJECT");
		room.resProc_FRIENDREQUEST("ERR FRIENDREQUEST\r\nSOMETHING");
		int n = room.m_alList.size();
		assertEquals(room.getString(R.string.friendrequest), room.m_alList.get(n - 4).m_contents);
		assertEquals(room.getString(R.string.friend_error_tidnotonline), room.m_alList.get(n - 3).m_contents);
		assertEquals(room.getString(R.string.friend_error_reject), room.m_alList.get(n - 2).m_contents);
		assertEquals(room.getString(R.string.friend_error_friend), room.m_alList.get(n - 1).m_contents);
	}
	
	@Test
	public void imageAndLocationMessagesComeBackAsRows() throws Exception {
		ChatRoom room = openRoom();
		
		// Menu item 11 sends a picture. Once uploaded, it comes back as an image row whose url
		// points at the image host.
		AppHost.pickPicture(room, 11);
		assertTrue(AppHost.waitFor(() -> room.m_alList.stream().anyMatch(b -> b.m_type.equals("image") && b.m_url.startsWith("http://img."))));
		// A tap on the image row downloads the picture and opens it in a viewer.
		ListView screen = room.findViewById(R.id.screen);
		int image = room.m_alList.indexOf(room.m_alList.stream().filter(b -> b.m_type.equals("image")).findFirst().get());
		// Tapping the image row starts an ACTION_VIEW activity for result.
		screen.performItemClick(null, image, image);
		assertTrue(AppHost.waitFor(() -> shadowOf(room).peekNextStartedActivityForResult() != null));
		assertEquals(Intent.ACTION_VIEW, shadowOf(room).getNextStartedActivityForResult().intent.getAction());
		
		// Item 12 sends the saved position, which comes back as a gps row with lat "37.5".
		config.saveGPS(37.5, 127.0);
		room.onContextItemSelected(new RoboMenuItem(12));
		assertTrue(AppHost.waitFor(() -> room.m_alList.stream().anyMatch(b -> b.m_type.equals("gps") && b.m_lat.equals("37.5"))));
	}
	
	
	@Test
	public void partnersTextGetsTranslationLine() {
		ChatRoom room = openRoom();
		// A partner note for "hola" gets m_translate "[en] hola". The row view shows it under the
		// text in brackets: "hola\n([en] hola)".
		room.notiProc("noti|type=rnote|sid=4321|note=" + b64("hola"));
		ChatBody row = room.m_alList.get(room.m_alList.size() - 1);
		assertEquals("[en] hola", row.m_translate);
		
		ListView screen = room.findViewById(R.id.screen);
		TextView text = screen.getAdapter().getView(room.m_alList.size() - 1, null, screen).findViewById(R.id.body_text);
		assertEquals("hola\n([en] hola)", text.getText().toString());
	}
}
