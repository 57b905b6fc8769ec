/*
 * Wraps one private SharedPreferences file, RANDOMTALK_CONFIG, behind typed save/get pairs. Each
 * pair reopens the file through the stored Context and writes with a synchronous commit. Some
 * values live only in static fields: background mode, external mode, the friend-list-changed flag
 * and the password-check state. Every instance in the process shares these, and they return to
 * their initial values when the process restarts. Coordinates span both stores: saveGPS writes the
 * file and the statics, and each constructor reloads the statics from any stored values, so
 * construct an instance before relying on getLAT, getLNG or getNeedPassword.
 */
package inlive.cocoa.randomtalk;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.codec.binary.Base64;

public class RandomTalkConfig  {
	
	/**
	 * Every accessor opens this same file in MODE_PRIVATE, so all instances see each other's
	 * writes.
	 */
	private static final String m_strPrefrence = "RANDOMTALK_CONFIG";
	
	/**
	 * Static, so the last position loaded or saved is visible through any instance; it stays 0.0
	 * until a constructor finds stored LAT/LNG or saveGPS runs.
	 */
	private static double m_lat = 0.0;
	private static double m_lng = 0.0;
	
	private static boolean m_background = false;
	private static boolean m_external = false;
	private static boolean m_changefriendlist = true;
	/**
	 * Memory-only password-check state: empty until the constructor or saveNeedPassword sets it to
	 * "N" or "Y"; getNeedPassword reads it.
	 */
	private static String m_checkpassword = "";
	
	private final Context m_context;
	
	public RandomTalkConfig (Context context) {
		m_context = context;
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);

		// Coordinates are stored as text (see saveGPS). A missing key reads as "" and leaves the
		// static untouched; a stored "37.5" becomes 37.5.
		if (spf.getString("LAT", "").length() > 0) m_lat = Double.parseDouble(spf.getString("LAT", ""));
		if (spf.getString("LNG", "").length() > 0) m_lng = Double.parseDouble(spf.getString("LNG", ""));
		
		// Acts only while the state is still empty, so the first construction in a process decides
		// it. With no active password it becomes "N". With USEPASSWORD true and a non-empty
		// PASSWORD it stays "", which getNeedPassword reads as true, so RandomTalkMain asks for
		// the password on start.
		if (this.isUsePassword()==false&&m_checkpassword.equals("")) m_checkpassword = "N";
	}
	
	public void setString(String key, String data) {
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();

		editor.putString(key, data);
		// commit writes synchronously before returning; its boolean result is not checked.
		editor.commit();
	}
	
	public String getString(String key, String data) {
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		// Returns the stored string, or "" when the key is absent; the second argument is not
		// passed on, so callers such as getHelloMessage handle the empty case themselves.
		return spf.getString(key, "");
	}
	
	public void setBoolean(String key, boolean data) {
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();

		editor.putBoolean(key, data);
		editor.commit();
	}
	
	public boolean getBoolean(String key, boolean nothing) {
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		// Unlike getString, the caller's default is used when the key is absent.
		return spf.getBoolean(key, nothing);
	}
	
	/**
	 * Memory-only flag shared through the static field; it starts true in each process and is
	 * never written to the preferences file.
	 */
	public void setFriendListChanged(boolean b) {
		m_changefriendlist = b;
	}
	
	public boolean getFriendListChanged() {
		return m_changefriendlist;
	}
	
	/**
	 * True only when the USEPASSWORD switch is on and a non-empty PASSWORD is stored; either one
	 * alone is not enough.
	 */
	public boolean isUsePassword() {
		if (!getUsePassword()) return false;
		if (getPassword().equals("")) return false;
		return true;
	}
	
	public boolean isBackgroundMode() {
		return m_background;
	}
	
	/**
	 * Memory-only like external mode; RandomTalkMain.onStop reads it and skips re-locking while it
	 * is true.
	 */
	public void saveBackgroundMode(boolean b) {
		m_background = b;
	}
	
	public boolean isExternalMode() {
		return m_external;
	}
	
	public void saveExternalMode(boolean b) {
		m_external = b;
	}
	
	public void setTopWindow(String name) {
		setString("NOWSCREEN", name);
	}
	
	public String getTopWindow() {
		return getString("NOWSCREEN", "");
	}
	
	public void setNeedProfile(boolean b) {
		setBoolean("NEEDPROFILE", b);
	}
	
	public boolean getNeedProfile() {
		// Reading before any save yields true.
		return getBoolean("NEEDPROFILE", true);
	}
	
	public void saveProfileNick(String str) {
		setString("PROFILE_NICK", str);
	}
	
	public String getProfileNick() {
		return getString("PROFILE_NICK", "");
	}
	
	public void saveProfileYear(String str) {
		setString("PROFILE_YEAR", str);
	}
	
	public String getProfileYear() {
		return getString("PROFILE_YEAR", "");
	}
	
	public void saveProfileGender(String str) {
		setString("PROFILE_GENDER", str);
	}
	
	public String getProfileGender() {
		return getString("PROFILE_GENDER", "");
	}
	
	public void saveProfilePic(String str) {
		setString("PROFILE_PIC", str);
	}
	
	public String getProfilePic() {
		return getString("PROFILE_PIC", "");
	}
	
	public void saveProfileIntro(String str) {
		setString("PROFILE_INTRO", str);
	}
	
	public String getProfileIntro() {
		return getString("PROFILE_INTRO", "");
	}
	
	public void saveAuth(boolean b) {
		setBoolean("AUTHCOMPLETE", b);
	}
	
	public boolean getAuth() {
		return getBoolean("AUTHCOMPLETE", false);
	}
	
	public void setNewMessage(boolean b) {
		setBoolean("NEWMESSAGE", b);
	}
	
	public boolean getNewMessage() {
		return getBoolean("NEWMESSAGE", false);
	}
	
	public void saveNoticeTime(String str) {
		setString("NOTICETIME", str);
	}
	
	public String getNoticeTime() {
		return getString("NOTICETIME", "");
	}
	
	public void saveNoticeNew(boolean b) {
		setBoolean("NOTICENEW", b);
	}
	
	public boolean getNoticeNew() {
		return getBoolean("NOTICENEW", false);
	}
	
	public void saveUseAutoKeyHide(boolean b) {
		setBoolean("AUTOKEYHIDDEN", b);
	}
	
	public boolean getUseAutoKeyHide() {
		return getBoolean("AUTOKEYHIDDEN", true);
	}
	
	public void saveUseAutoClean(boolean b) {
		setBoolean("AUTOCLEAN", b);
	}
	
	public boolean getUseAutoClean() {
		return getBoolean("AUTOCLEAN", true);
	}
	
	public void saveUseAutoHello(boolean b) {
		setBoolean("AUTOHELLO", b);
	}
	
	public boolean getUseAutoHello() {
		return getBoolean("AUTOHELLO", true);
	}
	
	public void saveHelloMessage(String str) {
		setString("HELLOMSG", str);
	}
	
	public String getHelloMessage() {
		// An absent or empty stored message both come back as "" from getString and are replaced
		// by "Hi".
		String str = getString("HELLOMSG", "Hi");
		if (str==null) str = "Hi";
		if (str.equals("")) str = "Hi";
		return str;
	}
	
	public void saveRegistStep(String str) {
		setString("REGSTEP", str);
	}
	
	public String getRegistStep() {
		return getString("REGSTEP", "");
	}
	
	public void savePhoneNumber(String str) {
		setString("PHONE_NUMBER", str);
	}
	
	public String getPhoneNumber() {
		return getString("PHONE_NUMBER", "");
	}
	
	public void savePhoneFullNumber(String str) {
		setString("PHONE_FULLNUMBER", str);
	}
	
	public String getPhoneFullNumber() {
		return getString("PHONE_FULLNUMBER", "");
	}
	
	public void saveCountryNumber(String str) {
		setString("COUNTRY_NUMBER", str);
	}
	
	public String getCountryNumber() {
		return getString("COUNTRY_NUMBER", "");
	}
	
	public void saveCountryCode(String str) {
		setString("COUNTRY_CODE", str);
	}
	
	public String getCountryCode() {
		return getString("COUNTRY_CODE", "");
	}
	
	public void saveConnectCountry(String str) {
		setString("CONNECT_COUNTRY_CODE", str);
	}
	
	public String getConnectCountry() {
		return getString("CONNECT_COUNTRY_CODE", "");
	}
	
	public void saveNeedPassword(boolean b) {
		// Only the static changes; nothing is persisted, so after a process restart the
		// constructor decides again.
		if (b) m_checkpassword = "Y";
		else m_checkpassword = "N";
	}
	
	public boolean getNeedPassword() {
		// Any value other than "N", including the empty string, counts as needing the password.
		if (m_checkpassword.equals("N")) return false;
		return true;
	}
	
	public void saveUsePush(boolean b) {
		setBoolean("USEPUSH", b);
	}
	
	public boolean getUsePush() {
		return getBoolean("USEPUSH", true);
	}
	
	public void saveUsePassword(boolean b) {
		setBoolean("USEPASSWORD", b);
		// Turning the switch off also blanks the stored password, so isUsePassword stays false
		// even if the switch is later turned back on without a new password.
		if (!b) savePassword("");
	}
	
	public boolean getUsePassword() {
		return getBoolean("USEPASSWORD", false);
	}
	
	public void savePassword(String pwd) {
		setString("PASSWORD", pwd);
	}
	
	public String getPassword() {
		return getString("PASSWORD", "");
	}
	
	public void saveUserid(String userid) {
		setString("USERID", userid);
	}
	
	public String getUserid() {
		return getString("USERID", "");
	}
	
	public String getEncUserid() {
		String userid = getUserid();
		
		// Base64 of the user id's bytes in the platform default charset, e.g. "ab" gives "YWI=";
		// an empty id gives "".
		return new String(Base64.encodeBase64(userid.getBytes()));
	}
	
	public void saveUseTranslate(boolean use) {
		this.setBoolean("USETRANSLATE", use);
	}
	
	public boolean getUseTranslate() {
		return this.getBoolean("USETRANSLATE", true);
	}
	
	public void saveUseWorldChat(boolean use) {
		this.setBoolean("USEWORLDCHAT", use);
	}
	
	public boolean getUseWorldChat() {
		return this.getBoolean("USEWORLDCHAT", false);
	}
	
	public void saveUseEnter(boolean use) {
		this.setBoolean("USEENTERKEY", use);
	}
	
	public boolean getUseEnter() {
		return this.getBoolean("USEENTERKEY", false);
	}
	
	public void saveGPS(double lat, double lng) {
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		
		// ""+lat uses Double.toString, whose text Double.parseDouble in the constructor reads back
		// to the same value.
		editor.putString("LAT", ""+lat);
		editor.putString("LNG", ""+lng);
		editor.commit();
		
		// The statics are updated after the commit so getLAT/getLNG agree with the file on every
		// instance.
		m_lat = lat;
		m_lng = lng;
	}
	
	public double getLAT() {
		return m_lat;
	}
	
	public double getLNG() {
		return m_lng;
	}
	
	public void saveC2DM_regid(String str) {
		setString("C2DM_REGID", str);
	}
	
	public String getC2DM_regid() {
		return getString("C2DM_REGID", "");
	}
	
	public void saveC2DM_sid(String str) {
		setString("C2DM_SID", str);
	}
	
	public String getC2DM_sid() {
		return getString("C2DM_SID", "");
	}
	
	public void saveC2DM_lsid(String str) {
		setString("C2DM_LSID", str);
	}
	
	public String getC2DM_lsid() {
		return getString("C2DM_LSID", "");
	}
	
	public void saveC2DM_auth(String str) {
		setString("C2DM_AUTH", str);
	}
	
	public String getC2DM_auth() {
		return getString("C2DM_AUTH", "");
	}
}
