/*
 * Manages a SQLite table of direct messages, one row per message, keyed by an autoincrement f_seq.
 * Callers call open() before any query and close() afterwards. insert_send and insert_receive add
 * rows stamped with BBUtil.now(), and update_send and the update_read methods move rows between
 * states. select, select_noread, count_noread and delete read or remove rows by friend or by
 * state. Apart from open, each method catches its own exceptions and returns -1, 0 or null instead
 * of throwing.
 */
package inlive.cocoa.randomtalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Stored direct messages. A sent row starts SENDING and becomes AFTER (delivered), ERROR or READ;
 * a received row starts NOREAD and becomes READ. f_friend is the friend of the conversation: the
 * recipient of a sent message, the sender of a received one.
 */
public class MessageDBAdapter {

	/**
	 * Indexes into m_field, in the column order of the cursors from select().
	 */
	public static final int F_SEQ       = 0;
	public static final int F_MKEY      = 1;
	public static final int F_MIDX      = 2;
	public static final int F_SID       = 3;
	public static final int F_FRIEND    = 4;
	public static final int F_DATE      = 5;
	public static final int F_TID       = 6;
	public static final int F_STATE     = 7;
	public static final int F_TYPE      = 8;
	public static final int F_NOTE      = 9;
	public static final int F_TRANSLATE = 10;
	public static final int F_URL       = 11;
	public static final int F_THMURL    = 12;
	public static final int F_LATITUDE  = 13;
	public static final int F_LONGITUDE = 14;
	public static final int F_SCODE     = 15;
	public static final int F_REASON    = 16;
	
	/**
	 * Also used as the projection of select() and select_noread(), so its order must stay in step
	 * with the F_ indexes.
	 */
	public String[] m_field = {
			"f_seq", "f_mkey", "f_midx", "f_sid", "f_friend", "f_date", "f_tid", "f_state", "f_type",
			"f_note", "f_translate", "f_url", "f_thmurl", "f_latitude", "f_longitude", "f_scode", "f_reason"
	};
	
	/**
	 * Raising this number makes DBHelper.onUpgrade drop the table along with every stored message.
	 */
	private static final int m_nVersion = 1;
	private static final String TAG = "MessageDBAdapter";
	// A database file of its own, so the table exists even when randomtalk.db was made earlier.
	private static final String m_strDBName = "randommessage.db";
	private static final String m_strTableName = "t_message";
	/**
	 * f_sid, f_friend and f_state are not null, so an insert that passes null for any of them is
	 * rejected and returns -1.
	 */
	private static final String m_strCreateQuery = 
			"create table " + m_strTableName + "(f_seq integer primary key autoincrement, "
			+ "f_mkey text default '', f_midx text default '', f_sid text not null, f_friend text not null, "
			+ "f_date datetime, f_tid text default '', f_state text not null, f_type text default 'note', "
			+ "f_note text default '', f_translate text default '', f_url text default '', f_thmurl text default '', "
			+ "f_latitude text default '', f_longitude text default '', f_scode text default '', f_reason text default ''"
			+ ");";
	
	/**
	 * Null until open() runs; a query method called before that falls into its catch and returns
	 * its failure value.
	 */
	private SQLiteDatabase m_db = null;
	private DBHelper       m_helper = null;
	private BBUtil         m_util;
	
	public MessageDBAdapter(Context context) {
		m_helper = new DBHelper(context, m_strDBName, null, m_nVersion);
		m_util = new BBUtil();
	}
	
	public MessageDBAdapter open() throws SQLiteException {
		try {
			// The writable handle is tried first; if only a read-only handle can be opened, later
			// inserts, updates and deletes fail and return their failure values.
			m_db = m_helper.getWritableDatabase();
		}
		catch (SQLiteException ex) {
			m_db = m_helper.getReadableDatabase();
		}
		return this;
	}
	
	public void close() {
		try {
			// Does nothing when the database was never opened or is already closed, and ignores
			// any error from closing.
			if (m_db != null && m_db.isOpen()) m_db.close();
		}
		catch (Exception e) {
		}
	}
	
	private long insert(String mkey, String midx, String sid, String tid, String friend, String state, String type,
			String note, String url, String thmurl, String lat, String lng) {
		try {
			ContentValues values = new ContentValues();
			values.put(m_field[F_MKEY], mkey);
			values.put(m_field[F_MIDX], midx);
			values.put(m_field[F_SID], sid);
			values.put(m_field[F_TID], tid);
			values.put(m_field[F_FRIEND], friend);
			// f_date holds the local time as the fourteen-digit stamp that BBUtil.now() produces.
			values.put(m_field[F_DATE], m_util.now());
			values.put(m_field[F_STATE], state);
			values.put(m_field[F_TYPE], type);
			values.put(m_field[F_NOTE], note);
			values.put(m_field[F_URL], url);
			values.put(m_field[F_THMURL], thmurl);
			values.put(m_field[F_LATITUDE], lat);
			values.put(m_field[F_LONGITUDE], lng);
			// SQLiteDatabase.insert returns the new f_seq, or -1 when the row is rejected.
			return m_db.insert(m_strTableName, null, values);
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * A message this user sends to tid; returns the new row id, or -1.
	 */
	public long insert_send(String mkey, String midx, String sid, String tid, String type, String note,
			String url, String thmurl, String lat, String lng) {
		// tid is passed twice, as the recipient and as f_friend, so a sent message is filed under
		// the friend it went to; it starts in state SENDING.
		return insert(mkey, midx, sid, tid, tid, "SENDING", type, note, url, thmurl, lat, lng);
	}
	
	/**
	 * A message received from sid.
	 */
	public long insert_receive(String mkey, String sid, String tid, String type, String note,
			String url, String thmurl, String lat, String lng) {
		// The sender becomes f_friend, so sent and received messages with the same person share
		// one conversation; f_midx is stored empty.
		return insert(mkey, "", sid, tid, sid, "NOREAD", type, note, url, thmurl, lat, lng);
	}
	
	/**
	 * The server's answer to a sent message: delivered without a reason, an error with one.
	 */
	public int update_send(String mkey, String midx, String scode, String reason) {
		ContentValues values = new ContentValues();
		// An empty midx or scode leaves the stored value as it is, while reason and state are
		// always rewritten. For example, update_send("k", "", "", "busy") keeps f_midx and sets
		// f_reason to "busy" and f_state to ERROR on every row whose f_mkey is "k".
		if (!midx.equals("")) values.put(m_field[F_MIDX], midx);
		if (!scode.equals("")) values.put(m_field[F_SCODE], scode);
		values.put(m_field[F_REASON], reason);
		values.put(m_field[F_STATE], reason.equals("") ? "AFTER" : "ERROR");
		// Returns the number of rows changed, or 0 when no row has this mkey or the update fails.
		return update(values, m_field[F_MKEY] + "=?", mkey);
	}
	
	public int update_read_midx(String midx) {
		return read(m_field[F_MIDX] + "=?", midx);
	}
	
	public int update_read_mkey(String mkey) {
		return read(m_field[F_MKEY] + "=?", mkey);
	}
	
	public int update_read_seq(String seq) {
		return read(m_field[F_SEQ] + "=?", seq);
	}
	
	/**
	 * Sets READ whatever the previous state was, so a matched SENDING, ERROR or NOREAD row becomes
	 * READ all the same.
	 */
	private int read(String where, String arg) {
		ContentValues values = new ContentValues();
		values.put(m_field[F_STATE], "READ");
		return update(values, where, arg);
	}
	
	private int update(ContentValues values, String where, String arg) {
		try {
			return m_db.update(m_strTableName, values, where, new String[]{arg});
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * The conversation with one friend, oldest first. The caller closes the cursor.
	 */
	public Cursor select(String tid) {
		try {
			// Ordered by f_seq, which grows with each insert, so rows come oldest first; on
			// failure this returns null rather than an empty cursor.
			return m_db.query(m_strTableName, m_field, m_field[F_FRIEND] + "=?", new String[]{tid}, null, null, m_field[F_SEQ]);
		} catch (Exception e) {
			return null;
		}
	}
	
	public Cursor select_noread() {
		try {
			return m_db.query(m_strTableName, m_field, m_field[F_STATE] + "=?", new String[]{"NOREAD"}, null, null, m_field[F_SEQ]);
		} catch (Exception e) {
			return null;
		}
	}
	
	public int count_noread() {
		int count = 0;
		try {
			// A SQL count over the unread rows; if no result row comes back, count stays 0.
			Cursor c = m_db.query(m_strTableName, new String[]{"count(" + m_field[F_SEQ] + ")"},
					m_field[F_STATE] + "=?", new String[]{"NOREAD"}, null, null, null);
			if (c.moveToFirst()) count = c.getInt(0);
			c.close();
		} catch (Exception e) {
		}
		return count;
	}
	
	public long delete(String tid) {
		try {
			// Removes the whole conversation with tid and returns the number of rows deleted.
			return m_db.delete(m_strTableName, m_field[F_FRIEND] + "=?", new String[]{tid});
		} catch (Exception e) {
			return 0;
		}
	}
	
	public long delete(String tid, String seq) {
		try {
			// Both friend and seq must match, so a seq that belongs to another conversation
			// deletes nothing.
			return m_db.delete(m_strTableName, m_field[F_FRIEND] + "=? and " + m_field[F_SEQ] + "=?", new String[]{tid, seq});
		} catch (Exception e) {
			return 0;
		}
	}
	
	private static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(m_strCreateQuery);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			// The table is dropped rather than migrated, so any version change empties it.
			db.execSQL("DROP TABLE IF EXISTS " + m_strTableName);
			onCreate(db);
		}
	}
}
