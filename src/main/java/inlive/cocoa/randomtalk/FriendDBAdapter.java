package inlive.cocoa.randomtalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FriendDBAdapter {

	/**
	 * Indexes into m_field. They also match the column order of cursors from select(), so
	 * c.getString(F_NICK) reads f_nick.
	 */
	public static final int F_SEQ       = 0;
	public static final int F_TID 	    = 1;
	public static final int F_NICK 	    = 2;
	public static final int F_ALIAS 	= 3;
	public static final int F_GENDER    = 4;
	public static final int F_LATITUDE  = 5; // 위도
	public static final int F_LONGITUDE = 6; // 경도
	public static final int F_STATUS    = 7;
	public static final int F_ONLINE    = 8;
	public static final int F_COUNTRY   = 9;
	public static final int F_REGDATE   = 10;
	public static final int F_LOGINDATE = 11;
	public static final int F_MESSAGEDATE = 12;
	
	/**
	 * Order must stay aligned with the F_ constants above.
	 */
	public String[] m_field = {
			"f_seq", "f_tid", "f_nick", "f_alias", "f_gender", "f_latitude", "f_longitude", 
			"f_status", "f_online", "f_country", "f_regdate", "f_logindate", "f_messagedate"
	};
	
	/**
	 * Raising this runs onUpgrade, which drops the table and loses every stored friend.
	 */
	private static final int m_nVersion = 3;
	private static final String TAG = "FriendDBAdapter";
	private static final String m_strDBName = "randomtalk.db";
	private static final String m_strTableName = "t_friendlist";
	// database creation sql statement
	private static final String m_strCreateQuery = 
			"create table " + m_strTableName + "(f_seq integer primary key autoincrement, " // 기본번호
			+ "f_tid text not null, " 
			+ "f_nick text default 'NONAME', " 
			+ "f_alias text default 'NONAME', " 
			+ "f_gender text not null, " 
			+ "f_latitude text," 
			+ "f_longitude text," 
			+ "f_status text default 'NONE'," // 등록 상태
			+ "f_online text default 'OFFLINE', " // 온라인 상태
			+ "f_country text default '', " // 국가
			+ "f_regdate datetime, " // 등록일자
			+ "f_logindate datetime, " // 접속일자
			+ "f_messagedate datetime" // 채팅일자
			+ ");";
   
	private SQLiteDatabase m_db = null; 
	private DBHelper        m_helper = null;
	private Context         m_context = null;
	
	private BBUtil m_util;
	/**
	 * 	생성자
	 * @param context
	 */
	public FriendDBAdapter(Context context) { 
		m_context = context; 
		m_helper = new DBHelper(context, m_strDBName, null, m_nVersion); 
		m_util = new BBUtil();
	} 
  
    /** 
     * 데이터 베이스를 연다.
     */ 
    public FriendDBAdapter open() throws SQLiteException 
    { 
    	// If this falls back to read-only, later writes fail inside their catch blocks. insert
    	// then reports -1, and updates and deletes report 0.
    	try {
    		// 읽기 쓰기가 가능한 데이터 베이스 열기 시도 
    		m_db = m_helper.getWritableDatabase();
    	}
    	catch (SQLiteException ex) {
    		// 읽기 쓰기가 실패한 경우 읽기 전용으로 열기 시도
    		m_db = m_helper.getReadableDatabase();
    	}
    	return this; 
    } 
    
    
    /**
     * Does nothing when the database was never opened or is already closed.
     */
    public void close() {
    	try {
    		if(this.isConnected()) {
    			m_db.close();
    		}
    	}
    	catch(SQLiteException e) {
    		// db close fail
    	}
    	catch(NullPointerException e) {
    		// 객체를 호출하지 않음
    	}
    	catch(Exception e) {
    		// 기타 처리
    	}
    }
    
    /** 
     * 데이터 베이스가 열려 있는지 확인한다.
     */ 
    public boolean isConnected() { 
    	// 최종 데이터 베이스 객체가 생성되지 않았거나,
    	// 생성되었지만 커넥션이 끊어졌을때
    	try {
    		if( m_db != null && m_db.isOpen()) return true;
    	}
    	catch(SQLiteException e) {
    		// 확인 실패
    	}
    	catch(NullPointerException e) {
    		// 객체를 호출하지 않음
    	}
    	catch(Exception e) {
    		// 기타 처리
    	}
		return false; 
    } 
    
  	/**
  	 * DB에 랜덤톡친구 정보를 기록한다.
  	 * @param strTid - 친구 아이디
  	 * @param strNick - 닉네임
  	 * @param strGender - 성별
  	 * @param strAlias - 별명
  	 * @param strLatitude - 위도
  	 * @param strLongitude - 경도
  	 * @param strOnline - 온라인 상태
  	 * @param strCountry - 국가
  	 */
  	public long insert(String strTid, String strNick, String strGender, String strAlias ,
  		   String strLatitude, String strLongitude, String strOnline, String strCountry) {
  		// Returns 0 when not connected, otherwise the new row id, or -1 when SQLite rejects the
  		// insert. f_tid is not unique, so inserting the same tid twice adds a second row.
  		long lResult = 0;
  		if(!isConnected()) return 0;
  		try {
      		ContentValues values = new ContentValues();
      		values.put(m_field[F_TID], strTid);
      		values.put(m_field[F_NICK], strNick);
      		values.put(m_field[F_ALIAS], strAlias);
      		values.put(m_field[F_GENDER], strGender);
      		values.put(m_field[F_LATITUDE], strLatitude);
      		values.put(m_field[F_LONGITUDE], strLongitude);
      		values.put(m_field[F_ONLINE], strOnline);
      		// Login and message dates stay null until set elsewhere; chat() fills the message
      		// date.
      		values.put(m_field[F_STATUS], "REG"); // 등록됨 : 새로운  유저 추가
      		values.put(m_field[F_COUNTRY], strCountry);
      		values.put(m_field[F_REGDATE], m_util.now());
      		lResult = m_db.insert(m_strTableName, null, values);
  		} catch (SQLiteException e) {
  			// insert fail
  		} catch (NullPointerException e) {
  			// 객체를 호출하지 않음
          } catch(Exception e){
          	// 기타 처리
          }
  		return lResult;
  	} 

  	/** 
  	 * 데이터 전체 삭제 
  	 * @return 삭제 데이터 개수 
  	 */ 
  	public long delete() { 
  		long lResult = 0;
  		if(!isConnected()) return 0;
  		try
  		{
  			// A null where clause removes every row; the result is the number removed.
  			lResult = m_db.delete(m_strTableName, null, null);
  		} catch (SQLiteException e) {
  			// delete fail
  		} catch (NullPointerException e) {
  			// 객체를 호출하지 않음
          } catch(Exception e){
          	// 기타 처리
          }
  		return lResult;  
  	}
  	
    /** 
     * 데이터 삭제 
     * @return 삭제 데이터 개수 
     */ 
    public long delete(String tid) { 
		long lResult = 0;
		if(!isConnected()) return 0;
		try
		{
			lResult = m_db.delete(m_strTableName, m_field[F_TID] + "=?", new String[]{tid});
		} catch (SQLiteException e) {
			// delete fail
		} catch (NullPointerException e) {
			// 객체를 호출하지 않음
        } catch(Exception e){
        	// 기타 처리
        }
    	return lResult; 
    } 
  
    /** 
     * 데이터 추출 
     * @return 전체 데이터 Cursor 
     */ 
    public Cursor select() { 
    	if(!isConnected()) return null;
    	try
    	{
            // The caller owns the cursor and must close it. Columns come back in m_field order.
            return m_db.query(m_strTableName, m_field, null, null, null, null, null, null); 
    	}catch (SQLiteException e) {
			// select fail
		} catch (NullPointerException e) {
			// 객체를 호출하지 않음
        } catch(Exception e){
        	// 기타 처리
        }
		return null;
    } 
    
    /** 
     * 데이터 추출 
     * @param tid
     * @return tid에 해당하는 한 행의 Cursor 
     */ 
    public Cursor select(String tid) { 
    	if(!isConnected()) return null;
    	try
    	{
            // The limit "1" returns at most one row even if a tid was stored twice.
            return m_db.query( m_strTableName, m_field, m_field[F_TID] + "=?", new String[]{tid}, null, null, null, "1"); 
    	}catch (SQLiteException e) {
			// select fail
		} catch (NullPointerException e) {
			// 객체를 호출하지 않음
        } catch(Exception e){
        	// 기타 처리
        }
		return null;
    } 
  
    /**
     * 새로운 별명을 등록한다.
     * @param strAlias
     * @param tid
     */
    public int alias(String strAlias, String tid) { 
    	int nResult = 0;
    	if(!isConnected()) return 0;
    	try {
		    	ContentValues  values = new ContentValues();
		    	values.put(m_field[F_ALIAS], strAlias); 
		    	nResult = m_db.update( m_strTableName, values, m_field[F_TID] + "=?", new String[]{tid} );
    	}catch (SQLiteException e) {
			// update fail
		} catch (NullPointerException e) {
			// 객체를 호출하지 않음
        } catch(Exception e){
        	// 기타 처리
        }
    	return nResult;  
    } 
    
    /**
     * 마지막 채팅일을 업데이트 한다.
     * @param tid
     */
    public int chat(String tid) { 
    	int nResult = 0;
    	if(!isConnected()) return 0;
    	try {
		    	ContentValues  values = new ContentValues();
		    	values.put(m_field[F_MESSAGEDATE], m_util.now()); 
		    	nResult = m_db.update( m_strTableName, values, m_field[F_TID] + "=?", new String[]{tid} );
    	}catch (SQLiteException e) {
			// update fail
		} catch (NullPointerException e) {
			// 객체를 호출하지 않음
        } catch(Exception e){
        	// 기타 처리
        }
    	return nResult;  
    } 
    
    /** 
     * 상태 필드를 갱신한다. nField는 사용하지 않는다.
     * @param nField - 필드 항목
     * @param strData - 값 
     * @return 갱신 데이터 개수 
     */ 
    public int update(int nField, String strData, String tid) { 
    	int nResult = 0;
    	if(!isConnected()) return 0;
    	try
    	{
	    	ContentValues         values = new ContentValues(); 
	    	values.put(m_field[F_STATUS], strData); 
	        // Every row with this tid gets the new status.
	        nResult = m_db.update( m_strTableName, values, m_field[F_TID] + "=?", new String[]{tid} ); 
    	}catch (SQLiteException e) {
			// update fail
		} catch (NullPointerException e) {
			// 객체를 호출하지 않음
        } catch(Exception e){
        	// 기타 처리
        }
    	return nResult;  
    } 
  
    /** 
     * 서버 응답 데이터로 친구 행을 갱신하거나, 없으면 추가한다.
     * @param strData - 응답 데이터 
     * @return 갱신 데이터 개수 
     */ 
    public int update_row(String strData) {
    	// Parses the server reply with ResultMap. A reply without "tid" changes nothing and
    	// returns 0.
    	ResultMap row = new ResultMap(strData);
    	int nReturn = 0;
  		String tid,alias,gender,latitude,longitude, online, country;
  		if(row.Get("tid").equals("")) {
  			
  			return 0;
  		}
  		else {
  			tid = row.Get("tid");
  			alias = row.GetBase64("alias");
  			gender = row.Get("gender");
  			latitude = row.Get("latitude");
  			longitude = row.Get("longitude");
  			online = row.Get("ustatus");
  			country = row.Get("country");
  			
  			Cursor c = this.select(row.Get("tid"));
  			// For an existing friend only online state, position and status are refreshed. Nick,
  			// alias, gender and country keep their stored values.
  			if(c != null && c.moveToFirst() ) {
  				// exist data
  				try
  		    	{
  					ContentValues values = new ContentValues(); 
  			    	values.put(m_field[F_ONLINE], online);
  			    	values.put(m_field[F_LATITUDE], latitude);
  			    	values.put(m_field[F_LONGITUDE], longitude);
  			    	values.put(m_field[F_STATUS], "REG"); // 등록됨
  			    	
  			    	// The cursor is closed before the update, since its data is no longer needed.
  			    	c.close();
  			    	nReturn = m_db.update( m_strTableName, values, m_field[F_TID] + "=?", new String[]{tid} ); 
  					return nReturn;
  		    	}catch (SQLiteException e) {
  						// update fail
  				} catch (NullPointerException e) {
  						// 객체를 호출하지 않음
  		        } catch(Exception e){
  		        	// 기타 처리
  		        }
  			} 
  			else {
  				if(c != null) c.close();
  				// The decoded alias fills both the nick and the alias slots. This path leaves the
  				// return value at 0.
  				this.insert(tid,alias, gender, alias, latitude, row.Get("longitude"), online, country);
  			}
  		}
  		return nReturn;
    }

	/**
	 * Marks every row UNREG; update_row sets REG again on rows it touches. There is no connection
	 * check here, so a closed database ends in a caught exception and returns 0.
	 */
	public int update_unreg() {

		try
    	{
	    	ContentValues values = new ContentValues(); 
	    	values.put(m_field[F_STATUS], "UNREG"); 
	    	return m_db.update( m_strTableName, values, null, null ); 
    	}catch (SQLiteException e) {
			// update fail
		} catch (NullPointerException e) {
			// 객체를 호출하지 않음
        } catch(Exception e){
        	// 기타 처리
        }
		return 0;
	}
	
	
  	/** 
   	 * 테이블 전체 row count
  	 */ 
  	public int count() {
  		int _count = 0;
  		if(!isConnected()) return 0;
  		try 
  		{
	  		// f_seq is the autoincrement key and never null, so count(f_seq) equals the row count.
	  		Cursor cc = m_db.query(m_strTableName, new String[]{"count("+m_field[F_SEQ]+")"}, 
	  				null, null, null, null, null);
	  		if(cc.moveToFirst()){
	  			_count = cc.getInt(0);
	  		}
	  		cc.close();
  		} catch (SQLiteException e) {
			// select fail
		} catch (NullPointerException e) {
			// 객체를 호출하지 않음
        } catch(Exception e){
        	// 기타 처리
        }
  		return _count;
  	}

  	
  	/** 
   	 * input 이 정수인가?
   	 * @param strSource : 검색값 
   	 * @return  true-정수, false-아님 
  	 */ 
  	public boolean isNumber(String strSource) { 
  		// A null argument throws NullPointerException at the first equals; equals(null) never
  		// returns true.
  		if(strSource.equals("") || strSource.equals(null)) return false;
  		char[] sc = strSource.toCharArray();
  		 
  		for(int i = 0;i < strSource.length();i++) {
  			// A minus sign is rejected, so "-5" makes str2integer return 0.
  			if(!Character.isDigit(sc[i])) return false; 
  		}
        return true;
    }  
    
    /**
	 * 스트링을 정수형으로 변환
	 * @param strSource
	 */
	public int str2integer(String strSource)
	{
		if(!this.isNumber(strSource)) return 0;
		// Digit-only input beyond the int range, such as "2147483648", passes isNumber but throws
		// NumberFormatException here.
		return Integer.parseInt(strSource);
	}
  	
  	private static class DBHelper extends SQLiteOpenHelper {
		// SQLite 데이터 베이스를 오픈하기 위한 Helper 클래스
   
    	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    		super(context, name, factory, version);
    	}
      
    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		db.execSQL(m_strCreateQuery);
    	}
    
    	@Override
    	public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
    		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
    				+ newVersion + ", which wil destroy all old data");
    		// The upgrade keeps no data: it drops the table and recreates it empty.
    		db.execSQL("DROP TABLE IF EXISTS " + m_strTableName);
    		onCreate(db);
    	}
    } 
}
