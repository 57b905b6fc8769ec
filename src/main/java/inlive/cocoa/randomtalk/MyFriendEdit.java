/*
 * Shows the user's friends as an editable list: each row is read from the local friend table, and
 * tapping a row opens a context menu to remove the friend or change its alias. Each change is
 * written to the local tables and also sent through the bound service. Once the service is ready,
 * the activity asks it for the friend list. Callbacks that report a friend-list result or a direct
 * message post getList() through m_handler to redraw the rows. Config flags decide whether the
 * activity must pass a password check when it comes back after being stopped.
 */
package inlive.cocoa.randomtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

public class MyFriendEdit extends Activity {	
	
	/**
	 * Given to ServiceManager as this screen's sender id; receiveMessage accepts friend-list
	 * replies only from sender 0 or this value.
	 */
	private final int MESSAGE_FILTER = 214;
	private final int MESSAGE_CHAT = 5;
	
	 private ListView		m_list;
	    public ArrayList<FriendRow>	m_alList;
	    private FriendListAdapter	m_aaList;
	
	private BBUtil					m_util;
	private FriendDBAdapter 		m_frienddb;
	private MessageDBAdapter 		m_messagedb;
	private RandomTalkConfig		m_config;
	private ServiceManager m_service;
	
	 /**
	  * Request code for the password check started in onRestart; onActivityResult matches it and
	  * finishes the activity unless the check returns RESULT_OK.
	  */
	 private final int PASSWORD_INPUT = 5;
	 /**
	  * Item ids of the two context-menu entries; onContextItemSelected dispatches on these values.
	  */
	 private int MENU_REMOVE = 100;
	 private int MENU_EDITALIAS = 101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.myfriend);
	    	    
	    m_util = new BBUtil();
		m_frienddb = new FriendDBAdapter(this);
		m_messagedb = new MessageDBAdapter(this);
		m_config = new RandomTalkConfig(this);
		// The friend-list request is sent only from the callback's onReady, so the rows first come
		// from the local table through getList below.
		m_service = new ServiceManager(this, MESSAGE_FILTER);

		if (m_service.bindService(m_callback) == false) {
			finish();
		}
		
	    m_alList = new ArrayList<FriendRow>();
	    m_aaList = new FriendListAdapter(this, R.layout.friendrow_edit, m_alList);
	    
	    m_list = (ListView)findViewById(R.id.list);
	    m_list.setAdapter(m_aaList);
	    
	    // A plain tap opens the same context menu as a long press, so both gestures lead to remove
	    // and alias.
	    m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_list.showContextMenuForChild(view);
			}
		});
	    
	    registerForContextMenu(m_list);
	    
	    
	    getList();
	}

	@Override  
	public void onRestart() {  
	    super.onRestart();
	    
	    // onStop sets this flag whenever a password is in use, so returning to this activity after
	    // it was stopped asks for the password again.
	    if (m_config.getNeedPassword() == true) {
	    	Intent intent_auth = new Intent(MyFriendEdit.this, PasswordCheck.class);  
	    	startActivityForResult(intent_auth, PASSWORD_INPUT);	
	    }
	}

	@Override  
	public void onStop() {  
	    super.onStop();
	    	    
	    if (m_config.isUsePassword() == true)
			m_config.saveNeedPassword(true);
	}
	
	@Override  
	public void onDestroy() {  
		// Clears the need-password flag that onStop may have set, then releases the friend table
		// and the service binding.
		m_config.saveNeedPassword(false);
	    m_frienddb.close();
	    m_service.unbindService();
		
	    super.onDestroy();
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored; a password check that is not RESULT_OK
		// closes the screen.
		if (requestCode == PASSWORD_INPUT) {
			if (resultCode != RESULT_OK) {
				finish();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		switch (v.getId()) {
		case R.id.list:
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
			// info.position indexes m_alList directly because the adapter is backed by that same
			// list.
			FriendRow p = m_alList.get(info.position);
			if (p != null) {
				menu.setHeaderTitle(R.string.menu_friendedit_title);
				
				menu.add(0, MENU_REMOVE, 0, R.string.menu_friendedit_remove);
				menu.add(0, MENU_EDITALIAS, 1, R.string.menu_friendedit_editalias);
		    }
		break;
		
		default:
		break;
		}
	    
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {		
		// Removal tells the service first, then deletes the friend's row and its messages locally
		// by tid; getList runs after the try block, so the list reloads even if one of these steps
		// throws.
		if (item.getItemId() == MENU_REMOVE) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
		    FriendRow p = m_alList.get(info.position);
		    if (p != null) {

		    	try {
		    		m_service.remove_friend(p.m_tid);
		    		
		    		m_frienddb.open();
			    	m_frienddb.delete(p.m_tid);
			    	m_frienddb.close();
			    	m_messagedb.open();
			    	m_messagedb.delete(p.m_tid);
			    	m_messagedb.close();
		    	}
		    	catch(Exception e) {
		    	}
		    	
		    	getList();
		    }
		} else if (item.getItemId() == MENU_EDITALIAS) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
		    FriendRow p = m_alList.get(info.position);
		    if (p != null) {
		    	// The current alias is passed in so the dialog opens with it filled in.
		    	aliasFriend(p.m_tid, p.m_alias);
		    }
		}
		
		return true;
	}
	

/**
 * Rebuilds m_alList from the friend table and opens and closes m_frienddb around the read. A null
 * cursor leaves the current rows on screen. Columns are read by the F_ indexes, which match
 * the order that select() returns.
 */
private void getList() {		
		
		m_frienddb.open();
		Cursor c = m_frienddb.select();
		if (c != null) {
			m_alList.clear();
			
			c.requery();
						
			if (c.moveToFirst()) {
				do {
					FriendRow row = new FriendRow();
					row.m_tid = c.getString(FriendDBAdapter.F_TID);
					row.m_alias = c.getString(FriendDBAdapter.F_ALIAS);
					row.m_gender = c.getString(FriendDBAdapter.F_GENDER);
					// Distance runs from the user's position kept in the config to the friend's
					// stored latitude and longitude, both parsed from strings.
					row.m_distance = m_util.getDistanceKm(m_config.getLAT(), m_config.getLNG(), m_util.str2double(c.getString(FriendDBAdapter.F_LATITUDE)), m_util.str2double(c.getString(FriendDBAdapter.F_LONGITUDE)));
					row.m_status = c.getString(FriendDBAdapter.F_STATUS);
					row.m_regdate = c.getString(FriendDBAdapter.F_REGDATE);
					row.m_country = c.getString(FriendDBAdapter.F_COUNTRY);
					
					// The first eight characters are split 4-2-2, so a value shaped YYYYMMDDhhmmss
					// becomes YYYY.MM.DD; a value of eight characters or fewer is shown unchanged.
					if (row.m_regdate != null && row.m_regdate.length() > 8) {
						row.m_regdate = row.m_regdate.substring(0, 4) + "." + row.m_regdate.substring(4, 6) + "." + row.m_regdate.substring(6, 8);
					}
					
					// The online column holds the presence state. Anything other than "ONLINE" is labelled
					// offline, and the label is appended to the distance text shown in the row.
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
		
		// The adapter wraps m_alList, so this notification is what makes the rebuilt rows appear.
		m_aaList.notifyDataSetChanged();
		
	}

/**
 * Shows a dialog holding one alias field. Pressing OK with text saves the alias locally, sends it
 * to the service and reloads the list. Pressing OK with an empty field reopens the dialog with an
 * empty alias, so this path never saves an empty alias.
 */
public void aliasFriend(String tid, String alias) {
	LayoutInflater factory = LayoutInflater.from(this);
	final View textEntryView = factory.inflate(R.layout.alias, null);
	
	AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle(R.string.title_friend_alias)
		.setView(textEntryView)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText edit = (EditText)textEntryView.findViewById(R.id.name);
				String name = edit.getText().toString();
				
				if (name.equals("")) {
					aliasFriend(tid, "");
				} else {
					// The keyboard is hidden before the dialog closes so it does not stay open
					// over the list.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					
					m_frienddb.open();
					m_frienddb.alias(name, tid);
					m_frienddb.close();
					m_service.change_friendalias(tid, name);
					
					getList();
				}
			}
		})
	.create();
	
	// The field is filled after create() and before show(), so the dialog opens with the current
	// alias.
	EditText editbox = (EditText)textEntryView.findViewById(R.id.name);
	editbox.setText(alias);
	
	dlg.show();
}
	
	/**
	 * Created on the activity's thread, so runnables posted to it run there; the service callbacks
	 * use it to run getList on that thread rather than on the thread that delivers them.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

				default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	private IRandomTalkServiceCallback m_callback = new IRandomTalkServiceCallback.Stub() {
		@Override
		public void resultSendDirectMessage(String message) {
			
		}

		@Override
		public void receiveMessage(int sender, String message) {
			// Only friend-list results trigger a reload. The sender must be 0 or MESSAGE_FILTER,
			// and the text must contain OK FRIENDLIST or ERR FRIENDLIST. For example, sender 214
			// with "OK FRIENDLIST" reloads, while sender 5 with the same text does not.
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
			// 친구 리스트
			m_service.start();
			// The reply to this request arrives through receiveMessage as an OK or ERR FRIENDLIST
			// message, which then reloads the rows.
			m_service.friendlist();
		}

		@Override
		public void receiveDirectMessage(String message) {
			// Every direct message, whatever its content, reloads the list on the handler's
			// thread.
			m_handler.post(new Runnable() {
				public void run() {
					getList();
				}
			});
		}
	};

	/**
	 * Adapter over m_alList that inflates the row layout passed to it and fills each row from a
	 * FriendRow, caching the row's child views in a ViewHolder kept as the view's tag.
	 */
	public class FriendListAdapter extends ArrayAdapter<FriendRow> {
    	public Boolean m_bEditMode = true;
    	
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
                ViewHolder holder;
                
                FriendRow item = getItem(position);
                // A row is inflated only when there is no view to recycle; a recycled view reuses
                // the holder stored in its tag.
                if (rowView == null) {
                        LayoutInflater vi = (LayoutInflater) this.m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        rowView = vi.inflate(m_nResourceId, null);
                        holder = new ViewHolder();
                        holder.alias = (TextView) rowView.findViewById(R.id.alias);
                        holder.info = (TextView) rowView.findViewById(R.id.info);
                        holder.lastdate = (TextView) rowView.findViewById(R.id.lastdate);
                        holder.image = (ImageView) rowView.findViewById(R.id.gender);
                        
                        rowView.setTag(holder);
                } else {
                        holder = (ViewHolder) rowView.getTag();
                }
                
                if (item != null) {
                	// A recycled row still shows the last friend's flag until it is cleared here.
                	((ImageView)rowView.findViewById(R.id.country)).setImageDrawable(null);
                	// A row with status UNREG shows the outuser label after the alias and a dash
                	// instead of the distance, and it skips the flag lookup. Every other row shows
                	// the distance and, if the country is not empty, a flag.
                	if (item.m_status.equals("UNREG") == true) {
                		holder.alias.setText(item.m_alias + "(" + MyFriendEdit.this.getString(R.string.outuser) + ")");
                		holder.info.setText("-");
                		holder.lastdate.setText(item.m_regdate);
                		
                		if (item.m_gender.equals("MALE"))
                			holder.image.setImageResource(R.drawable.icon_man);
                		else
                			holder.image.setImageResource(R.drawable.icon_women);
                		
                	} else {
                		holder.alias.setText(item.m_alias);
                		holder.info.setText(item.m_distance);
                	
                		holder.lastdate.setText(item.m_regdate);
                		// Any gender value other than MALE shows the women icon.
                		if (item.m_gender.equals("MALE"))
                			holder.image.setImageResource(R.drawable.icon_man);
                		else
                			holder.image.setImageResource(R.drawable.icon_women);
                		
                		if (item.m_country.equals("") == false) {
                			ImageView imagecountry = (ImageView)rowView.findViewById(R.id.country);
                			
                	    	// The flag is loaded from the assets at "flags/<country>.png". A
                	    	// missing or unreadable file leaves the row without a flag.
                	    	try {
                        		InputStream flag = getResources().getAssets().open("flags/" + item.m_country + ".png");
                        		imagecountry.setImageDrawable(BitmapDrawable.createFromStream(flag, item.m_country + ".png"));
                        		flag.close();
                        	} catch (Exception e) {
                    		}
                		}
                	}
                }
                
                return rowView;
        }
        
        /**
         * Holds four of the row's child views so findViewById runs for them once per inflated row;
         * the country image is still looked up on each call.
         */
        public class ViewHolder {
                TextView alias;
                TextView info;
                TextView lastdate;
                ImageView image;
        }
	}	
}
