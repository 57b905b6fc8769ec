/*
 * Checks what the reply parsers and the friend and message database adapters are expected to do,
 * under Robolectric with the application context. The first test feeds pipe- and CRLF-separated
 * replies to ResultMap and ResultString. The other two write rows and read them back through
 * cursors, opening the adapter first and closing it last.
 */
package inlive.cocoa.randomtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing, storage and command rules that the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	
	@Test
	public void replyLinesParseIntoKeyValues() {
		// The input holds a repeated key, a value containing '=', an empty key and a part with no
		// '='. The asserts expect the last 'a' to win and the value to be split only at its first
		// '='. Both a bare word and an unknown key should read as an empty string, not null.
		ResultMap map = new ResultMap("a=1|b=x=y|=skip|plain|a=2");
		assertEquals("2", map.Get("a"));
		assertEquals("x=y", map.Get("b"));
		assertEquals("", map.Get("plain"));
		assertEquals("", map.Get("missing"));
		assertEquals("hi", new ResultMap("nick=aGk=").GetBase64("nick"));
		
		ResultString lines = new ResultString("OK AUTH\r\nscode=1\r\nlimit=0");
		assertEquals("OK AUTH", lines.Get(0).GetBody());
		assertEquals("0", lines.Get(2).Get("limit"));
		// Lines are indexed 0 to 2 here, so index 3 is expected to give null rather than throw.
		assertNull(lines.Get(3));
		assertNotNull(lines.Next());
		lines.Next();
		lines.Next();
		assertNull(lines.Next());
		assertEquals("limit=0", lines.Prev().GetBody());
	}
	
	@Test
	public void friendRowsAreAddedRefreshedAndMarkedGone() {
		FriendDBAdapter db = new FriendDBAdapter(RuntimeEnvironment.getApplication()).open();
		// A row with no tid is expected to be refused and to report 0 rows changed.
		assertEquals(0, db.update_row("alias=YQ==|gender=MALE"));
		db.update_row("tid=11|alias=S2lt|gender=MALE|latitude=1|longitude=2|ustatus=ONLINE|country=kr");
		// The alias is set locally so that the later refresh can show it survives a server row
		// that carries another alias.
		db.alias("Mine", "11");
		db.update_unreg();
		Cursor c = db.select("11");
		c.moveToFirst();
		assertEquals("UNREG", c.getString(FriendDBAdapter.F_STATUS));
		c.close();
		
		// Refreshing a known tid reports 1 and flips UNREG back to REG. It is expected to keep the
		// stored alias and gender but take the new latitude and status.
		assertEquals(1, db.update_row("tid=11|alias=T3RoZXI=|gender=FEMALE|latitude=3|longitude=4|ustatus=OFFLINE"));
		c = db.select("11");
		c.moveToFirst();
		assertEquals("REG", c.getString(FriendDBAdapter.F_STATUS));
		assertEquals("Mine", c.getString(FriendDBAdapter.F_ALIAS));
		assertEquals("MALE", c.getString(FriendDBAdapter.F_GENDER));
		assertEquals("3", c.getString(FriendDBAdapter.F_LATITUDE));
		assertEquals("OFFLINE", c.getString(FriendDBAdapter.F_ONLINE));
		c.close();
		assertEquals(1, db.count());
		db.close();
	}
	
	/**
	 * Returns column 7, the state compared below, for one row of a friend's messages in the order
	 * select gives.
	 */
	String state(MessageDBAdapter db, String tid, int row) {
		Cursor c = db.select(tid);
		c.moveToPosition(row);
		String s = c.getString(7);
		c.close();
		return s;
	}
	
	@Test
	public void messagesBelongToTheFriendAndChangeState() {
		MessageDBAdapter db = new MessageDBAdapter(RuntimeEnvironment.getApplication()).open();
		assertTrue(db.insert_send("DM_22_1", "", "me", "22", "note", "out", "", "", "", "") > 0);
		db.insert_receive("", "22", "me", "note", "in", "", "", "", "");
		db.insert_receive("", "33", "me", "note", "other", "", "", "", "");
		db.insert_send("DM_22_2", "", "me", "22", "note", "out 2", "", "", "", "");
		
		// Friend 22 has a sent row, a received row and another sent row, in that order, which
		// positions 0, 1 and 2 below rely on.
		assertEquals(3, db.select("22").getCount());
		assertEquals("SENDING", state(db, "22", 0));
		assertEquals("NOREAD", state(db, "22", 1));
		// Each friend has one unread row, so the count spans all friends. Column 4 of the first
		// unread row names friend 22.
		assertEquals(2, db.count_noread());
		Cursor noread = db.select_noread();
		noread.moveToFirst();
		assertEquals("22", noread.getString(4));
		noread.close();
		
		// A reply with a midx moves the row to AFTER, and update_read_midx later finds it by that
		// midx and marks it READ.
		db.update_send("DM_22_1", "7", "c2NvZGU=", "");
		assertEquals("AFTER", state(db, "22", 0));
		db.update_send("DM_22_2", "", "", "not delivered");
		assertEquals("ERROR", state(db, "22", 2));
		db.update_read_midx("7");
		assertEquals("READ", state(db, "22", 0));
		
		Cursor c = db.select("22");
		c.moveToPosition(1);
		// Column 0 serves as the row key for both marking read and deleting.
		db.update_read_seq(c.getString(0));
		assertEquals(1, db.count_noread());
		db.delete("22", c.getString(0));
		c.close();
		assertEquals(2, db.select("22").getCount());
		db.delete("22");
		assertEquals(0, db.select("22").getCount());
		assertEquals(1, db.select("33").getCount());
		db.close();
	}
}
