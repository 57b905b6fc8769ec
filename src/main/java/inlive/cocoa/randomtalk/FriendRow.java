/*
 * Holds one friend entry's display fields as public strings plus a checked flag, all starting
 * empty or false.
 */
package inlive.cocoa.randomtalk;

public class FriendRow {
	public String m_tid = "";
	public String m_nick = "";
	public String m_alias = "";
	public String m_gender = "";
	public String m_regdate = "";
	public String m_distance = "";
	public String m_status = "";
	public String m_noread = "";
	public String m_country = "";
	public boolean m_checked = false; 
	public FriendRow() {}
}
