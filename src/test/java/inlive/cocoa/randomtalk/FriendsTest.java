/*
 * Tests the friends tab, the friend edit screen and the message room inside an AppHost. Each test
 * registers a fresh user, then seeds rows straight into FriendDBAdapter and MessageDBAdapter
 * before it builds the screen. Assertions then read both the views and the databases. Where a
 * friend must be online, ServiceTest.befriend supplies a Peer socket. The lines that Peer receives
 * show what the app sent.
 */
package inlive.cocoa.randomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The friends tab, friend editing and direct messages. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private AppHost host;
	private String udid;
	private String id;
	
	@Before
	public void setUp() throws Exception {
		// A udid that is new on every run, so register hands back a new user instead of a known
		// one.
		udid = "friends-" + System.nanoTime();
		host = new AppHost(udid);
		id = host.login(udid);
	}
	
	@After
	public void tearDown() {
		host.close();
	}
	
	/**
	 * Only the tid and the alias vary. Every seeded friend is FEMALE, OFFLINE, in kr, at the same
	 * coordinates.
	 */
	void addFriend(String tid, String alias) {
		FriendDBAdapter friends = new FriendDBAdapter(host.app).open();
		friends.insert(tid, "", "FEMALE", alias, "37.5", "127.0", "OFFLINE", "kr");
		friends.close();
	}
	
	/**
	 * The caller must close the returned adapter.
	 */
	MessageDBAdapter messages() {
		return new MessageDBAdapter(host.app).open();
	}
	
	/**
	 * Opens and closes its own adapter and cursor, so counting leaves nothing open.
	 */
	int stored(String tid) {
		MessageDBAdapter db = messages();
		Cursor c = db.select(tid);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}
	
	/**
	 * MyFriendEdit reads the chosen row from the menu info. This item carries the position as both
	 * the position and the id, as a long press on that row would.
	 */
	static RoboMenuItem contextItem(int itemId, final int position) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}
	
	/**
	 * Builds a new row view from the adapter each time, so the view reflects the adapter's current
	 * data and not a stale on-screen child.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
	
	@Test
	public void friendsTabListsUnreadCountsAndOpensConversation() {
		addFriend("501", "Lee");
		addFriend("502", "Park");
		MessageDBAdapter db = messages();
		// Two unread notes from 501 make Lee's row show "2". Park (502) has none, so that count
		// view is GONE.
		db.insert_receive("", "501", id, "note", "one", "", "", "", "");
		db.insert_receive("", "501", id, "note", "two", "", "", "", "");
		db.close();
		
		MyFriend tab = Robolectric.buildActivity(MyFriend.class).setup().get();
		ListView list = tab.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		TextView first = row(list, 0).findViewById(R.id.msgcnt);
		assertEquals("2", first.getText().toString());
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.msgcnt).getVisibility());
		
		// Position 1 is Park, so the room opens with tid 502.
		list.performItemClick(row(list, 1), 1, 1);
		Intent room = shadowOf(tab).getNextStartedActivity();
		assertEquals(MessageRoom.class.getName(), room.getComponent().getClassName());
		assertEquals("502", room.getStringExtra("tid"));
		
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
		assertEquals(MyFriendEdit.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		
		// The server lists no friends of this user: reloading marks both as gone.
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reload));
		// Reload's answer arrives asynchronously, so the test polls until Lee's alias gains the
		// outuser suffix.
		assertTrue(AppHost.waitFor(() -> ((TextView)row(list, 0).findViewById(R.id.alias)).getText().toString()
				.equals("Lee(" + tab.getString(R.string.outuser) + ")")));
	}
	
	@Test
	public void friendEditRemovesFriendWithMessagesAndChangesAlias() throws Exception {
		AppHost.Peer friend = ServiceTest.befriend(udid);
		addFriend(friend.id, "Choi");
		addFriend("503", "Jung");
		MessageDBAdapter db = messages();
		db.insert_receive("", friend.id, id, "note", "hello", "", "", "", "");
		db.close();
		
		MyFriendEdit edit = Robolectric.buildActivity(MyFriendEdit.class).setup().get();
		// Waits for login and for replies to earlier sends, so the removal goes out on a logged-in
		// connection.
		host.settle();
		// Item 100 on row 0 (the online friend) removes that friend. The peer gets a friendremove
		// note, the friend's messages are deleted, and one row (Jung) remains.
		edit.onContextItemSelected(contextItem(100, 0));
		assertNotNull(friend.await("sid=" + id + "|note=friendremove"));
		assertEquals(0, stored(friend.id));
		ListView list = edit.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		
		// Row 0 is now Jung; item 101 opens the rename dialog, whose name field is set before OK.
		edit.onContextItemSelected(contextItem(101, 0));
		android.app.AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dlg.findViewById(R.id.name)).setText("Jay");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that is always true makes waitFor idle the main looper exactly once, which
		// runs the work posted by the click.
		AppHost.waitFor(() -> true);
		assertTrue(((TextView)row(list, 0).findViewById(R.id.alias)).getText().toString().startsWith("Jay"));
	}
	
	
	@Test
	public void messageRoomShowsHistorySendsAndReceives() throws Exception {
		AppHost.Peer friend = ServiceTest.befriend(udid);
		addFriend(friend.id, "Han");
		MessageDBAdapter db = messages();
		db.insert_send("DM_" + friend.id + "_0", "", id, friend.id, "note", "sent before", "", "", "", "");
		db.insert_receive("", friend.id, id, "note", "got before", "", "", "", "");
		db.close();
		
		MessageRoom room = Robolectric.buildActivity(MessageRoom.class, new Intent().putExtra("tid", friend.id)).setup().get();
		// Row 0 is the ADMIN row. Row 1 is the earlier sent note, still marked trans_request. Row
		// 2 is the received note, which opening the room has marked read.
		assertEquals("ADMIN", room.m_alList.get(0).m_userid);
		assertTrue(room.m_alList.get(1).m_time.endsWith(room.getString(R.string.trans_request)));
		assertEquals("got before", room.m_alList.get(2).m_contents);
		MessageDBAdapter check = messages();
		assertEquals(0, check.count_noread());
		check.close();
		
		assertTrue(AppHost.waitFor(() -> host.isLogin()));
		String[] texts = {"are you there?", "hello?", "anyone?"};
		for (String text : texts) {
			((EditText)room.findViewById(R.id.input)).setText(text);
			room.findViewById(R.id.send).performClick();
			assertNotNull(friend.await("note=" + RandomChatTest.b64(text)));
			Thread.sleep(1000); // a message's key holds the second it was sent in
		}
		// Each sent row leaves SENDING: delivered, then read by the online friend.
		String sending = room.getString(R.string.trans_request);
		// READ must reach texts.length + 1 = 4: the three new notes plus the one seeded as sent
		// before.
		assertTrue(AppHost.waitFor(() -> ServiceTest.count(host.app, "READ", friend.id) == texts.length + 1
				&& room.m_alList.stream().filter(b -> b.m_contents.endsWith("?")).allMatch(b -> !b.m_time.endsWith(sending))));
		
		// The peer sends a direct message with its own DM_ key, which must appear as a "yes" row.
		friend.send("directtalknotify|mkey=DM_" + id + "_9|tid=" + id + "|type=note|note=" + RandomChatTest.b64("yes"));
		assertTrue(AppHost.waitFor(() -> room.m_alList.stream().anyMatch(b -> b.m_contents.equals("yes"))));
		
		room.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deletemessage));
		assertEquals(0, stored(friend.id));
		assertTrue(AppHost.waitFor(() -> room.m_alList.isEmpty()));
	}
	
	@Test
	public void messageRoomKeepsFiftyLines() {
		addFriend("504", "Yoon");
		MessageDBAdapter db = messages();
		for (int i = 0; i < 53; i++) db.insert_receive("", "504", id, "note", "line " + i, "", "", "", "");
		db.close();
		
		MessageRoom room = Robolectric.buildActivity(MessageRoom.class, new Intent().putExtra("tid", "504")).setup().get();
		assertEquals(51, room.m_alList.size());
		assertEquals("line 2", room.m_alList.get(0).m_contents);
		assertEquals(52, stored("504"));
		assertFalse(room.isFinishing());
	}
}
