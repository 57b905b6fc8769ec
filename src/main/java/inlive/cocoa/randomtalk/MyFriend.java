/*
 * Lists the stored friends with their unread message counts, and refreshes whenever the screen
 * resumes or the service reports a friend list or a direct message. getList first builds a
 * per-friend count from the NOREAD rows in MessageDBAdapter. It then turns FriendDBAdapter's rows
 * into FriendRow objects with a distance, an online mark and a short date, and FriendListAdapter
 * draws them. Service callbacks only post getList to m_handler, so all list changes happen on the
 * main thread. The friend list is requested once the service is ready and again from the reload
 * menu item; stopping the screen arms the password lock and restarting checks it.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The friends tab: the stored friend list with each friend's unread messages. A tap opens the
 * conversation in MessageRoom.
 */
public class MyFriend extends Activity {
	
	/**
	 * Tag for this screen's service requests; FRIENDLIST replies tagged with it or with 0 trigger
	 * a reload.
	 */
	private final int MESSAGE_FILTER = 210;
	private final int PASSWORD_INPUT = 5;
	
	private ListView m_list;
	/**
	 * Shared with m_aaList, which draws this same list, so it is changed only on the main thread
	 * and followed by notifyDataSetChanged.
	 */
	public ArrayList<FriendRow> m_alList;
	private FriendListAdapter m_aaList;
	
	private BBUtil m_util;
	private FriendDBAdapter m_frienddb;
	private MessageDBAdapter m_messagedb;
	private RandomTalkConfig m_config;
	private ServiceManager m_service;
	private Handler m_handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myfriend);
		
		m_util = new BBUtil();
		m_frienddb = new FriendDBAdapter(this);
		m_messagedb = new MessageDBAdapter(this);
		m_config = new RandomTalkConfig(this);
		m_service = new ServiceManager(this, MESSAGE_FILTER);
		
		if (m_service.bindService(m_callback) == false) {
			finish();
		}
		
		m_alList = new ArrayList<FriendRow>();
		m_aaList = new FriendListAdapter(this, R.layout.friendrow, m_alList);
		
		m_list = (ListView)findViewById(R.id.list);
		m_list.setAdapter(m_aaList);
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyFriend.this, MessageRoom.class);
				intent.putExtra("tid", m_alList.get(position).m_tid);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Coming back from MessageRoom or MyFriendEdit shows the changed list and counts.
		getList();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		if (m_config.getNeedPassword() == true) {
			Intent intent_auth = new Intent(MyFriend.this, PasswordCheck.class);
			startActivityForResult(intent_auth, PASSWORD_INPUT);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Arms the lock that onRestart checks, so leaving the tab while a password is in use means
		// being asked for it on return.
		if (m_config.isUsePassword() == true)
			m_config.saveNeedPassword(true);
	}
	
	@Override
	public void onDestroy() {
		m_frienddb.close();
		m_messagedb.close();
		m_service.unbindService();
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PASSWORD_INPUT) {
			if (resultCode != RESULT_OK) {
				finish();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.myfriend, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			startActivity(new Intent(this, MyFriendEdit.class));
			return true;
		case R.id.menu_reload:
			// The reply arrives in receiveMessage, which rebuilds the list.
			m_service.friendlist();
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds m_alList from the friend table as MyFriendEdit does, with the unread count of each
	 * friend.
	 */
	private void getList() {
		HashMap<String, Integer> noread = new HashMap<String, Integer>();
		// Each adapter is opened and closed around its own use, so no handle stays open between
		// refreshes.
		m_messagedb.open();
		Cursor m = m_messagedb.select_noread();
		if (m != null) {
			while (m.moveToNext()) {
				String tid = m.getString(MessageDBAdapter.F_FRIEND);
				// Counts unread rows per f_friend; for example, three NOREAD rows from one friend
				// give that friend a count of 3.
				noread.put(tid, noread.containsKey(tid) ? noread.get(tid) + 1 : 1);
			}
			m.close();
		}
		m_messagedb.close();
		
		m_frienddb.open();
		Cursor c = m_frienddb.select();
		if (c != null) {
			// Cleared only when the query succeeds, so a failed query leaves the rows shown
			// before.
			m_alList.clear();
			
			if (c.moveToFirst()) {
				do {
					FriendRow row = new FriendRow();
					row.m_tid = c.getString(FriendDBAdapter.F_TID);
					row.m_alias = c.getString(FriendDBAdapter.F_ALIAS);
					row.m_gender = c.getString(FriendDBAdapter.F_GENDER);
					// str2double turns unparseable friend coordinates into 0, so the distance is
					// then measured to latitude 0, longitude 0.
					row.m_distance = m_util.getDistanceKm(m_config.getLAT(), m_config.getLNG(), m_util.str2double(c.getString(FriendDBAdapter.F_LATITUDE)), m_util.str2double(c.getString(FriendDBAdapter.F_LONGITUDE)));
					row.m_status = c.getString(FriendDBAdapter.F_STATUS);
					row.m_regdate = c.getString(FriendDBAdapter.F_REGDATE);
					row.m_country = c.getString(FriendDBAdapter.F_COUNTRY);
					// An empty string, not "0", marks a friend with no unread messages, and
					// getView hides the badge for it.
					row.m_noread = noread.containsKey(row.m_tid) ? "" + noread.get(row.m_tid) : "";
					
					// A stamp longer than eight characters is shown as its first eight characters
					// with dots, so "aaaabbccXX" becomes "aaaa.bb.cc"; a stamp of eight characters
					// or fewer is shown as stored.
					if (row.m_regdate != null && row.m_regdate.length() > 8) {
						row.m_regdate = row.m_regdate.substring(0, 4) + "." + row.m_regdate.substring(4, 6) + "." + row.m_regdate.substring(6, 8);
					}
					
					// Any value other than "ONLINE" counts as offline; the mark is appended to
					// m_distance, which getView shows as the info line.
					if (c.getString(FriendDBAdapter.F_ONLINE).equals("ONLINE")) {
						row.m_distance += " (" + this.getString(R.string.online) + ")";
					} else {
						row.m_distance += " (" + this.getString(R.string.offline) + ")";
					}
					
					m_alList.add(row);
				} while (c.moveToNext());
			}
			c.close();
		}
		m_frienddb.close();
		
		// Called after every rebuild so the ListView redraws, even when the list ended up empty.
		m_aaList.notifyDataSetChanged();
	}
	
	private IRandomTalkServiceCallback m_callback = new IRandomTalkServiceCallback.Stub() {
		@Override
		public void resultSendDirectMessage(String message) {
		}
		
		@Override
		public void receiveMessage(int sender, String message) {
			// Both OK and ERR replies trigger a reload from the stored tables.
			if ((sender == 0 || sender == MESSAGE_FILTER) && (message.indexOf("OK FRIENDLIST") != -1 || message.indexOf("ERR FRIENDLIST") != -1)) {
				m_handler.post(new Runnable() {
					public void run() {
						getList();
					}
				});
			}
		}
		
		@Override
		public void onReady() {
			// Starts the service and asks for the friend list as soon as the binding is ready; the
			// reply reaches receiveMessage.
			m_service.start();
			m_service.friendlist();
		}
		
		@Override
		public void receiveDirectMessage(String message) {
			// Any incoming direct message reloads the list, so each friend's unread badge stays
			// current.
			m_handler.post(new Runnable() {
				public void run() {
					getList();
				}
			});
		}
	};
	
	public class FriendListAdapter extends ArrayAdapter<FriendRow> {
		private final Context m_context;
		public int m_nResourceId;
		
		public FriendListAdapter(Context context, int textViewResourceId, ArrayList<FriendRow> items) {
			super(context, textViewResourceId, items);
			this.m_context = context;
			this.m_nResourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Inflates a new row only when none is offered for reuse; in either case every field
			// below is set again, so nothing from the previous friend remains.
			if (rowView == null) {
				LayoutInflater vi = (LayoutInflater) this.m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = vi.inflate(m_nResourceId, null);
			}
			
			FriendRow item = getItem(position);
			TextView alias = (TextView) rowView.findViewById(R.id.alias);
			TextView info = (TextView) rowView.findViewById(R.id.info);
			TextView lastdate = (TextView) rowView.findViewById(R.id.lastdate);
			TextView msgcnt = (TextView) rowView.findViewById(R.id.msgcnt);
			ImageView gender = (ImageView) rowView.findViewById(R.id.gender);
			
			// A friend with status UNREG gets a suffix on the alias and "-" in place of the
			// distance and online mark.
			if (item.m_status.equals("UNREG")) {
				alias.setText(item.m_alias + "(" + getString(R.string.outuser) + ")");
				info.setText("-");
			} else {
				alias.setText(item.m_alias);
				info.setText(item.m_distance);
			}
			lastdate.setText(item.m_regdate);
			// Any gender other than "MALE" shows the women icon.
			gender.setImageResource(item.m_gender.equals("MALE") ? R.drawable.icon_man : R.drawable.icon_women);
			
			msgcnt.setText(item.m_noread);
			msgcnt.setVisibility(item.m_noread.equals("") ? View.GONE : View.VISIBLE);
			
			// A recycled row still shows the last friend's flag until it is cleared here.
			((ImageView) rowView.findViewById(R.id.country)).setImageDrawable(null);
			if (!item.m_country.equals("")) {
				ImageView imagecountry = (ImageView) rowView.findViewById(R.id.country);
				try {
					// Loads the flag image from assets at flags/<country>.png; if the file is
					// missing, the error is caught and the flag stays cleared.
					InputStream flag = getResources().getAssets().open("flags/" + item.m_country + ".png");
					imagecountry.setImageDrawable(BitmapDrawable.createFromStream(flag, item.m_country + ".png"));
					flag.close();
				} catch (Exception e) {
				}
			}
			
			return rowView;
		}
	}
}
